// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): model F7 parameters with app and manager limits.
package kd.epm.epbs.business.bd.model;

import java.util.List;

import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.common.enums.AppTypeEnum;

public class ModelF7ParamContext extends F7ParamContext {
    private String srcAppNum;
    private List<AppTypeEnum> queryAppTypes;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setSrcAppNum(String srcAppNum) {
        this.srcAppNum = srcAppNum;
    }

    public void setQueryAppTypes(List<AppTypeEnum> queryAppTypes) {
        this.queryAppTypes = queryAppTypes;
    }

    public void setOnlyManager(boolean onlyManager) {
        this.onlyManager = onlyManager;
    }
}
