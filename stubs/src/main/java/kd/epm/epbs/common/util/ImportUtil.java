// Stand-in for the maker's base-service module (kd.epm.epbs.common): reads uploaded import files as text.
package kd.epm.epbs.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.common.io.ByteStreams;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;

public class ImportUtil {

    /** The text (UTF-8) of each temporary file URL, in order. */
    public static List<String> getImportString(List<String> urls) {
        List<String> texts = new ArrayList<>();
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            try (InputStream in = cache.getInputStream(url)) {
                texts.add(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return texts;
    }
}
