// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.f7): parameters of the business model selector.
package kd.epm.epbs.business.model.bizmodel.f7;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BizModelF7Parameter implements Serializable {
    private boolean multiSelect;
    private boolean canSelectModel = true;
    private boolean canSelectDomain = true;
    private List<Long> selectedIds = new ArrayList<>();
    private String modelQFilter;
    private String domainQFilter;
    private String bizModelQFilter;

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isCanSelectModel() {
        return canSelectModel;
    }

    public void setCanSelectModel(boolean canSelectModel) {
        this.canSelectModel = canSelectModel;
    }

    public boolean isCanSelectDomain() {
        return canSelectDomain;
    }

    public void setCanSelectDomain(boolean canSelectDomain) {
        this.canSelectDomain = canSelectDomain;
    }

    public List<Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(List<Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    /** Serialized filters on the models, domains and business models shown. */
    public String getModelQFilter() {
        return modelQFilter;
    }

    public void setModelQFilter(String modelQFilter) {
        this.modelQFilter = modelQFilter;
    }

    public String getDomainQFilter() {
        return domainQFilter;
    }

    public void setDomainQFilter(String domainQFilter) {
        this.domainQFilter = domainQFilter;
    }

    public String getBizModelQFilter() {
        return bizModelQFilter;
    }

    public void setBizModelQFilter(String bizModelQFilter) {
        this.bizModelQFilter = bizModelQFilter;
    }
}
