// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd): parameters of a model F7 (which models a list may show).
package kd.epm.epbs.business.bd;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class F7ParamContext implements Serializable {
    protected String entityNumber = "epbs_model";
    protected AppTypeEnum srcAppType;

    public void setSrcAppType(AppTypeEnum srcAppType) {
        this.srcAppType = srcAppType;
    }

    /** Filter on the model rows the list may show. */
    public QFilter genQFilter() {
        return new QFilter("id", "!=", 0L);
    }
}
