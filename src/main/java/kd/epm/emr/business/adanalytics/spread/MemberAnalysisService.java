package kd.epm.emr.business.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.spread.MDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.epbs.common.model.bean.BizModelBean;

/**
 * The analysis of one saved parameter (first sheet version): the model, the row/column/page fields
 * and the data rows, plus the layout in progress.
 */
public class MemberAnalysisService {
    private final AdanalyticsSavaDto param;
    private final TableRunningParam running;
    private MDFilterDataParam mdFilterDataParam;
    private RDFilterDataParam rdFilterDataParam;

    public MemberAnalysisService(AdanalyticsSavaDto param) {
        this.param = param;
        this.running = TableRunningParamHelper.initTableRunningParam(param, null);
    }

    public AdanalyticsSavaDto getParam() { return param; }
    public TableRunningParam getRunning() { return running; }
    public BizModelBean getBizModelBean() { return running.getBizModelBean(); }
    public Long getBizModelId() { return running.getBizModelBean().getId(); }
    public long getModelId() { return running.getModelId(); }
    public String getMainEntityDim() { return running.getMainEntityDim(); }
    /** The row fields, without the value-field pseudo-field (the sheet adds it where measureInCol says). */
    public List<String> getRowDims() { return withoutMetric(running.getRowDims()); }
    public List<String> getColDims() { return withoutMetric(running.getColDims()); }
    public List<String> getRowOrColDims(boolean isRow) { return isRow ? getRowDims() : getColDims(); }
    public Map<String, SimpleDimMember> getSdmPVMap() { return running.getSdmPVMap(); }
    public boolean isRelation() { return running.getBizModelBean().isRelationModelOrExtMultiModel(); }
    /** Whether the value fields are laid out in the columns. */
    public boolean measureInCol() { return running.getColDims().contains(RDAnalysisServiceHelper.getMetricFieldNumber()); }

    private static List<String> withoutMetric(List<String> dims) {
        List<String> list = new ArrayList<>(dims);
        list.remove(RDAnalysisServiceHelper.getMetricFieldNumber());
        return list;
    }
    public MDFilterDataParam getMdFilterDataParam() { return mdFilterDataParam; }
    public void setMdFilterDataParam(MDFilterDataParam p) { this.mdFilterDataParam = p; }
    public RDFilterDataParam getRdFilterDataParam() { return rdFilterDataParam; }
    public void setRdFilterDataParam(RDFilterDataParam p) { this.rdFilterDataParam = p; }
}
