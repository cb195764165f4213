// Stand-in for the maker's base-service module (kd.epm.epbs.common): Java serialization to and from Base64 text.
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class ObjectSerialUtil {

    public static String toByteSerialized(Object o) {
        if (o == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException("Not serializable: " + o.getClass().getName(), e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read serialized value", e);
        }
    }

    public static <T> T deepCopy(T o) {
        return deSerializedBytes(toByteSerialized(o));
    }

    public static String toJson(Object o) {
        return JSON.toJSONString(o);
    }
}
