// Stand-in for the host platform (kd.bos): temporary files kept in memory under a URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    /**
     * Keeps the bytes in a map in process memory, unlike the platform, which puts temporary files
     * in its cache server.
     */
    public String saveAsUrl(String name, byte[] bytes, int timeoutSeconds) {
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
        files.put(url, bytes);
        expiry.put(url, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return url;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return saveAsUrl(name, out.toByteArray(), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's content, or null when it is unknown or has expired. */
    public InputStream getInputStream(String url) {
        Long until = expiry.get(url);
        if (until == null || until < System.currentTimeMillis()) {
            files.remove(url);
            return null;
        }
        return new ByteArrayInputStream(files.get(url));
    }
}
