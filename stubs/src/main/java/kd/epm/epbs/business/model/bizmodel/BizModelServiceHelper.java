// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel): number checks of business models.
package kd.epm.epbs.business.model.bizmodel;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizModelServiceHelper {
    /** Letters, digits and underscores, starting with a letter, at most 50 characters. */
    public static void checkNumber(String number) {
        if (number == null || !number.matches("[A-Za-z][A-Za-z0-9_]{0,49}")) {
            throw new KDBizException(ResManager.loadKDString("编码只能由字母、数字和下划线组成，且以字母开头。", "BizModelServiceHelper_0", "epm-epbs-business"));
        }
    }

    /** A message when the model already has a row of the entity with this number; empty otherwise. */
    public static Optional<String> checkRepeatedNumber(String entity, String number, Long modelId) {
        boolean exists = QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return exists ? Optional.of(ResManager.loadKDString("编码“%s”已存在。", "BizModelServiceHelper_1", "epm-epbs-business", number))
                : Optional.empty();
    }
}
