// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.model): detail of a data model indicator.
package kd.epm.epdm.business.quota.model;

import java.util.ArrayList;
import java.util.List;

public class DmQuotaDetail {
    private List<Item> detailList = new ArrayList<>();

    public List<Item> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<Item> detailList) {
        this.detailList = detailList;
    }

    /** A field condition of the indicator. */
    public static class Item {
        private String fieldName;
        private String fieldContent;

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldContent() {
            return fieldContent;
        }

        public void setFieldContent(String fieldContent) {
            this.fieldContent = fieldContent;
        }
    }
}
