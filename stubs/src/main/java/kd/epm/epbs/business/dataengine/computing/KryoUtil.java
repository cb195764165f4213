// Stand-in for the maker's base-service module (kd.epm.epbs.business.dataengine.computing): object to Base64 text.
package kd.epm.epbs.business.dataengine.computing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

public class KryoUtil {
    public static String serializeAndBase64(Object obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bos)) {
            out.writeObject(obj);
            out.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
