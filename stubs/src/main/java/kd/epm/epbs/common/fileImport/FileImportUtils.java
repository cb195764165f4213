// Stand-in for the maker's base-service module (kd.epm.epbs.common): saves import templates as temporary files.
package kd.epm.epbs.common.fileImport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;

public class FileImportUtils {

    private final ImportEntity entity;

    private FileImportUtils(ImportEntity entity) {
        this.entity = entity;
    }

    public static FileImportUtils getInstance(ImportEntity entity) {
        return new FileImportUtils(entity);
    }

    /** Saves the workbook as a temporary file "<name>.xlsx" and gives its URL. */
    public String saveFileAsUrl(Workbook workbook, String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            workbook.write(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String fileName = (name == null ? entity.getTemplateName() : name) + ".xlsx";
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, out.toByteArray(), 3600);
    }
}
