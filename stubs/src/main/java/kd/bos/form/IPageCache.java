// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

import java.util.Map;

/** Strings kept for one page between requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    String getBigObject(String key);

    void putBigObject(String key, String value);

    void removeBigObject(String key);

    Map<String, String> getAll();

    void saveChanges();
}
