// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.context): what an Excel import works on (the rows read and how to write them).
package kd.epm.epbs.business.model.view.context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ImportContext {
    private List<Map<String, Object>> excelDataList = new ArrayList<>();
    private MemberOperEnum operationType = MemberOperEnum.ADD;

    public List<Map<String, Object>> getExcelDataList() {
        return excelDataList;
    }

    public void setExcelDataList(List<Map<String, Object>> excelDataList) {
        this.excelDataList = excelDataList;
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }
}
