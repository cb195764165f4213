/*
 * Looks up one import scheme by id and returns the url stored on it.
 */
package kd.epm.emr.business.importscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Reads of the import schemes. */
public class ImportSchemeHelper {

    private ImportSchemeHelper() {
    }

    /** The download url of the file attached to the scheme (its attachment's url). */
    public static String queryFullUrlById(Object pkId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(ImportSchemeConstant.ENTITY, "id,attachment_url",
                new QFilter[]{new QFilter("id", "=", pkId)});
        // A missing scheme, a null url and an empty url all end in the same KDBizException, so a
        // caller never gets null or a blank url back.
        if (scheme == null || scheme.getString("attachment_url") == null || scheme.getString("attachment_url").isEmpty()) {
            throw new KDBizException("The import scheme has no attached file.");
        }
        return scheme.getString("attachment_url");
    }
}
