// Stand-in for the host platform (kd.bos): moves an uploaded temporary file into the attachment file service.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {
    /** Stores the temporary file under appId/formId/pk/name and returns that path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pk, String name) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl)) {
            if (in == null) {
                throw new KDBizException("temporary file not found: " + tempUrl);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return FileServiceFactory.getAttachmentFileService().upload("/" + appId + "/" + formId + "/" + pk + "/" + name, out.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
