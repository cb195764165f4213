// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.model): a dimension of an OLAP indicator.
package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.List;

public class OlapDetailDim {
    private String dimNumber;
    private String dimName;
    private List<Long> viewIds = new ArrayList<>();

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public List<Long> getViewIds() {
        return viewIds;
    }

    public void setViewIds(List<Long> viewIds) {
        this.viewIds = viewIds;
    }
}
