// Stand-in for the host platform (kd.bos): stored files kept in memory by path.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(String path, byte[] content) {
        files.put(path, content);
        return path;
    }

    /** The file's content, or null when there is no file at that path. */
    public InputStream getInputStream(String path) {
        byte[] b = files.get(path);
        return b == null ? null : new ByteArrayInputStream(b);
    }

    public void delete(String path) {
        files.remove(path);
    }

    public boolean exists(String path) {
        return files.containsKey(path);
    }
}
