// Stand-in for the maker's base-service module (kd.epm.epbs.common): a tree read from one entity (id, number, name, parent).
package kd.epm.epbs.common.tree;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.ShowTypeEnum;

public class DynamicTreeContext extends TreeContext {

    private static final long serialVersionUID = 1L;
    private String baseEntityId;
    private String selectFields = "id,number,name,parent";
    private String orderby = "number";
    private QFilter[] qFilters = new QFilter[0];
    private final Map<String, Object> customParams = new HashMap<>();
    private ShowTypeEnum showTypeEnum = ShowTypeEnum.NAME;
    private String focusTreeId;
    private boolean multiRoot;
    private boolean clickFirstChild;
    private String rootName = "全部";

    public DynamicTreeContext(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderby() {
        return orderby;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters == null ? new QFilter[0] : qFilters;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public ShowTypeEnum getShowTypeEnum() {
        return showTypeEnum;
    }

    public void setShowTypeEnum(ShowTypeEnum showTypeEnum) {
        this.showTypeEnum = showTypeEnum;
    }

    public String getFocusTreeId() {
        return focusTreeId;
    }

    public void setFocusTreeId(String focusTreeId) {
        this.focusTreeId = focusTreeId;
    }

    public boolean isMultiRoot() {
        return multiRoot;
    }

    public void setMultiRoot(boolean multiRoot) {
        this.multiRoot = multiRoot;
    }

    public boolean isClickFirstChild() {
        return clickFirstChild;
    }

    public void setClickFirstChild(boolean clickFirstChild) {
        this.clickFirstChild = clickFirstChild;
    }

    public String getRootName() {
        return rootName;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }
}
