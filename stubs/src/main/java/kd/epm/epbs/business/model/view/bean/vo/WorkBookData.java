// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.bean.vo): one imported sheet and its check result.
package kd.epm.epbs.business.model.view.bean.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.valid.ValidResult;

public class WorkBookData {
    private final String sheetName;
    private final List<Map<String, Object>> rows = new ArrayList<>();
    private final ValidResult<String> validResult = new ValidResult<>();

    public WorkBookData(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public ValidResult<String> getValidResult() {
        return validResult;
    }
}
