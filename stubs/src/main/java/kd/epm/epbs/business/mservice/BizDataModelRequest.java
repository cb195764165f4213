// Stand-in for the maker's base-service module (kd.epm.epbs.business.mservice): a query on a business model's data.
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BizDataModelRequest implements Serializable {
    private Long modelId;
    private Long bizModelId;
    private String group;
    private List<SelectField> selects = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    private int top;
    private final Pager pager = new Pager();

    public BizDataModelRequest(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public List<SelectField> getSelects() {
        return selects;
    }

    public void setSelects(List<SelectField> selects) {
        this.selects = selects;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public Pager getPager() {
        return pager;
    }

    public static class SelectField implements Serializable {
        private String name;
        private String alias;
        private String func;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getFunc() {
            return func;
        }

        public void setFunc(String func) {
            this.func = func;
        }
    }

    public static class Pager implements Serializable {
        private int pageSize = 1000;
        private int total;

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }
    }
}
