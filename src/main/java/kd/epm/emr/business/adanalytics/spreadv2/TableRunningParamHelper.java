/*
 * Turns a saved analysis definition into the TableRunningParam that the table helpers read. That
 * covers the business model, page size, whether no-data members are loaded, the main entity field,
 * row and column dimensions with their selected members, page members, value fields and data rows.
 * The dimensions come in one of two shapes: relation or extended multi-model selections keyed by
 * field id, or multi-model selections keyed by dimension id. loadDataRows runs last because it
 * filters rows by the page members gathered before it. dispose clears those rows when the run
 * ends.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Builds the running parameter of the analysis table from the saved parameter, and frees it. */
public class TableRunningParamHelper {

    public static TableRunningParam initTableRunningParam(AdanalyticsSavaDto savaDto, IPageCache pageCache) {
        HeadAreaDto head = savaDto.getHeadAreaDto();
        // The head is checked before the model is looked up from its ids.
        AdanalyticsHelper.checkHead(head);
        BizModelBean bizModel = AdanalyticsModelHelper.getBizModel(head.getModelId(), head.getBizModelId());
        // With no business model the run stops with a localized business exception.
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。", "TableRunningParamHelper_0", "epm-emr-business"));
        }
        TableRunningParam p = new TableRunningParam();
        p.setAdanalyticsSavaDto(savaDto);
        p.setPageCache(pageCache);
        p.setBizModelBean(bizModel);
        p.setModelId(head.getModelId());
        p.setWorkSheetName(bizModel.getName());
        // Example: a page size of 0 or -5 becomes 100.
        p.setPageSize(head.getPageSize() > 0 ? head.getPageSize() : 100);
        // Relation and extended multi-models always run with only the members that have data,
        // whatever the head's filter says.
        p.setLoadNodataMember(!head.isFilterNodataMember() && !bizModel.isRelationModelOrExtMultiModel());
        // The first field of Entity type becomes the main entity field; with none it stays unset.
        for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
            if (f.getDimType() == DimTypeEnum.Entity) {
                p.setMainEntityDim(f.getNumber());
                break;
            }
        }
        // Without a right area both are null, neither branch runs, and the parameter has no row or
        // column dimensions.
        RelationModelParam relation = savaDto.getRightAreaDto() == null ? null : savaDto.getRightAreaDto().getRelationModelParam();
        MuiltModelParam multi = savaDto.getRightAreaDto() == null ? null : savaDto.getRightAreaDto().getMuiltModelParam();
        // A relation model without a relation parameter falls through to the multi-model branch.
        if (bizModel.isRelationModelOrExtMultiModel() && relation != null) {
            addRelation(p, bizModel, relation.getRowMap(), p.getRowDims());
            addRelation(p, bizModel, relation.getColMap(), p.getColDims());
            // Only the first selected member of each page field is used; fields with no member are
            // skipped.
            for (Map.Entry<Long, RelationModelParam.SelectedItem> e : relation.getPageMap().entrySet()) {
                IBizModelDim f = bizModel.getBizModelDim(e.getKey());
                List<EmrDefaultDimMember> ms = e.getValue() == null ? null : e.getValue().getMembers();
                if (f != null && ms != null && !ms.isEmpty()) {
                    p.getSdmPVMap().put(f.getNumber(), new SimpleDimMember(f.getNumber(), ms.get(0).getNumber()));
                }
            }
            // Value fields are found by id, and unknown ids are skipped.
            for (Long id : relation.getValList()) {
                IBizModelDim f = bizModel.getBizModelDim(id);
                if (f != null) {
                    p.getMetricFields().add(f.getNumber());
                }
            }
            (relation.isValIsInCol() ? p.getColDims() : p.getRowDims()).add(RDAnalysisServiceHelper.getMetricFieldNumber());
            List<CellMember> metrics = new ArrayList<>();
            for (String number : p.getMetricFields()) {
                // Every number here was added from a field found earlier, so the lookup finds a
                // field.
                IBizModelDim f = bizModel.getBizModelDim(number);
                // a value field's member carries the field's own number; its header key is the value pseudo-field
                CellMember m = new CellMember(number, f.getId(), number, f.getName());
                m.setMetric(true);
                metrics.add(m);
            }
            p.getSelectedMembers().put(RDAnalysisServiceHelper.getMetricFieldNumber(), metrics);
            // Example: one value field with columns [period, value] gives a size of 2, so the
            // measure is hidden; with columns [value] alone it is shown.
            p.setHideMeasure(metrics.size() == 1 && (relation.isValIsInCol() ? p.getColDims() : p.getRowDims()).size() > 1);
        } else if (multi != null) {
            addMulti(p, bizModel, multi.getRowMap(), p.getRowDims());
            addMulti(p, bizModel, multi.getColMap(), p.getColDims());
            for (Map.Entry<Long, List<EmrDefaultDimMember>> e : multi.getPageMap().entrySet()) {
                // Multi-model keys are dimension ids, resolved to the model's field through
                // fieldOfDimension.
                IBizModelDim f = fieldOfDimension(bizModel, e.getKey());
                if (f != null && e.getValue() != null && !e.getValue().isEmpty()) {
                    p.getSdmPVMap().put(f.getNumber(), new SimpleDimMember(f.getNumber(), e.getValue().get(0).getNumber()));
                }
            }
            for (IBizModelDim f : bizModel.getMetricFields()) {
                p.getMetricFields().add(f.getNumber());
            }
            // With no value field in the model, "fmoney" is used as the only one.
            if (p.getMetricFields().isEmpty()) {
                p.getMetricFields().add("fmoney");
            }
        }
        loadDataRows(p);
        return p;
    }

    private static void addRelation(TableRunningParam p, BizModelBean bizModel, LinkedHashMap<Long, RelationModelParam.SelectedItem> map, List<String> dims) {
        for (Map.Entry<Long, RelationModelParam.SelectedItem> e : map.entrySet()) {
            IBizModelDim f = bizModel.getBizModelDim(e.getKey());
            // Value fields are skipped here; they enter only through the value list.
            if (f == null || f.isMetric()) {
                continue;
            }
            dims.add(f.getNumber());
            // A null selection gives an empty member list, not a missing entry.
            p.getSelectedMembers().put(f.getNumber(), toCellMembers(f, e.getValue() == null ? null : e.getValue().getMembers()));
        }
    }

    private static void addMulti(TableRunningParam p, BizModelBean bizModel, LinkedHashMap<Long, List<EmrDefaultDimMember>> map, List<String> dims) {
        for (Map.Entry<Long, List<EmrDefaultDimMember>> e : map.entrySet()) {
            IBizModelDim f = fieldOfDimension(bizModel, e.getKey());
            if (f != null) {
                dims.add(f.getNumber());
                p.getSelectedMembers().put(f.getNumber(), toCellMembers(f, e.getValue()));
            }
        }
    }

    private static IBizModelDim fieldOfDimension(BizModelBean bizModel, Long dimId) {
        for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
            // A null id never matches; when several fields share a dimension, the first one wins.
            if (dimId != null && dimId.equals(f.getDimensionId())) {
                return f;
            }
        }
        return null;
    }

    private static List<CellMember> toCellMembers(IBizModelDim f, List<EmrDefaultDimMember> members) {
        List<CellMember> list = new ArrayList<>();
        if (members != null) {
            for (EmrDefaultDimMember m : members) {
                list.add(TableMemberHelper.createMember(f, m.getNumber(), m.getName()));
            }
        }
        return list;
    }

    /** The rows of the model's data entity that fit the page members, as field -> member number. */
    private static void loadDataRows(TableRunningParam p) {
        BizModelBean bizModel = p.getBizModelBean();
        // The data entity is the model's form id, or the model number when that is null.
        String entity = bizModel.getDynFormId() == null ? bizModel.getNumber() : bizModel.getDynFormId();
        // Example: fields entity and account give the selector "id,entity,account".
        StringBuilder selector = new StringBuilder("id");
        for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
            selector.append(',').append(f.getNumber());
        }
        // No filter is passed, so every row of the entity is read and filtered in memory below.
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, selector.toString(), null)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
                if (row.containsProperty(f.getNumber())) {
                    Object v = row.get(f.getNumber());
                    // Reference values are stored as their "number" property, so they can be
                    // compared with member numbers.
                    values.put(f.getNumber(), v instanceof DynamicObject ? ((DynamicObject) v).getString("number") : v);
                }
            }
            // A row is kept only if it matches every page member; with no page members every row
            // is kept.
            boolean fits = true;
            for (SimpleDimMember pv : p.getSdmPVMap().values()) {
                fits &= TableMemberHelper.matches(p, pv.getDimNum(), pv.getNumber(), values.get(pv.getDimNum()));
            }
            if (fits) {
                p.getDataRows().add(values);
            }
        }
    }

    /** The measure (value field) pseudo-field in the rows (isRow) or columns, or null. */
    public static TableRowColInfo getRowOrColOfMeasure(TableRunningParam param, boolean isRow) {
        List<String> dims = isRow ? param.getRowDims() : param.getColDims();
        int i = dims.indexOf(RDAnalysisServiceHelper.getMetricFieldNumber());
        // Holds the index of the pseudo-field within that axis's dimension list.
        return i < 0 ? null : new TableRowColInfo(i);
    }

    /** Frees the data rows the run held. */
    public static void dispose(TableInput tableInput) {
        // Clearing is skipped when there is no input or no running parameter.
        if (tableInput != null && tableInput.getRunningParam() != null) {
            tableInput.getRunningParam().getDataRows().clear();
        }
    }
}
