/*
 * Everything one run of the analysis table works from. It holds the saved parameter and page
 * cache, the business model and model id, and the sheet and display options. It also holds the row
 * and column fields in order, the chosen members per field, the fixed page members, the value
 * fields and the data rows. The lists and maps are final and exposed live, so building a run means
 * filling them through their getters, while scalar settings come through setters.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * What one run of the analysis table works with, built from the saved parameter: the business model,
 * the row/column/page fields, the members chosen for each, the value fields and the data rows.
 */
public class TableRunningParam {
    /**
     * The saved parameter this run was built from, kept so the run can be traced back to it.
     */
    private AdanalyticsSavaDto adanalyticsSavaDto;
    private IPageCache pageCache;
    private BizModelBean bizModelBean;
    /**
     * A primitive long, so 0 means the model id was never set.
     */
    private long modelId;
    private String mainEntityDim;
    private String workSheetName;
    private boolean loadNodataMember;
    private boolean hideMeasure;
    /**
     * A primitive int that defaults to 0 until set.
     */
    private int pageSize;
    /**
     * Field numbers in the order they are laid out on the rows; colDims does the same for the
     * columns.
     */
    private final List<String> rowDims = new ArrayList<>();
    private final List<String> colDims = new ArrayList<>();
    /** field -> members chosen for it (empty: the values found in the data). */
    private final Map<String, List<CellMember>> selectedMembers = new LinkedHashMap<>();
    /**
     * Insertion order is kept, so the page fields come out in the order they were added.
     */
    private final Map<String, SimpleDimMember> sdmPVMap = new LinkedHashMap<>();
    /**
     * The value fields whose data fills the cells, in the order given.
     */
    private final List<String> metricFields = new ArrayList<>();
    /**
     * Each row maps a string key to its value, and rows keep the order they were added.
     */
    private final List<Map<String, Object>> dataRows = new ArrayList<>();

    public AdanalyticsSavaDto getAdanalyticsSavaDto() { return adanalyticsSavaDto; }
    public void setAdanalyticsSavaDto(AdanalyticsSavaDto dto) { this.adanalyticsSavaDto = dto; }
    public IPageCache getPageCache() { return pageCache; }
    public void setPageCache(IPageCache pageCache) { this.pageCache = pageCache; }
    public BizModelBean getBizModelBean() { return bizModelBean; }
    public void setBizModelBean(BizModelBean bizModelBean) { this.bizModelBean = bizModelBean; }
    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public String getMainEntityDim() { return mainEntityDim; }
    public void setMainEntityDim(String mainEntityDim) { this.mainEntityDim = mainEntityDim; }
    public String getWorkSheetName() { return workSheetName; }
    public void setWorkSheetName(String workSheetName) { this.workSheetName = workSheetName; }
    public boolean isLoadNodataMember() { return loadNodataMember; }
    public void setLoadNodataMember(boolean loadNodataMember) { this.loadNodataMember = loadNodataMember; }
    public boolean isHideMeasure() { return hideMeasure; }
    public void setHideMeasure(boolean hideMeasure) { this.hideMeasure = hideMeasure; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public List<String> getRowDims() { return rowDims; }
    public List<String> getColDims() { return colDims; }
    public Map<String, List<CellMember>> getSelectedMembers() { return selectedMembers; }
    /** Page field -> the member the page area fixes. */
    public Map<String, SimpleDimMember> getSdmPVMap() { return sdmPVMap; }
    public List<String> getMetricFields() { return metricFields; }
    public List<Map<String, Object>> getDataRows() { return dataRows; }
}
