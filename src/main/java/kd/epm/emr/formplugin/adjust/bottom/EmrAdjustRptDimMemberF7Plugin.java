/*
 * Drives a dialog where the user picks one member for each non-main dimension of a report scheme
 * and returns the picks to the caller. On new data it caches the model id and the serialized
 * preset member map, then builds one entry row per scheme dimension except the main one,
 * prefilling the member columns from that map. Clicking a row's member name opens a single-select
 * member F7 whose callback action id carries the row index, and closedCallBack writes the chosen
 * member into that row. OK requires every row to have a member, then returns a Pair of the
 * comma-joined names and a map from dimension number to member id.
 */
package kd.epm.emr.formplugin.adjust.bottom;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 报表方案维度成员选择插件
 */
public class EmrAdjustRptDimMemberF7Plugin extends AbstractEmrBaseFormPlugin {

    final private static String entryentity = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
        // The preset map is cached as its serialized string because getRptSchemeDimMember reads it
        // from the page cache, so it must be stored before initEntryEntity runs.
        this.getPageCache().put("reportSchemeDimMember", (String) getFormCustomParam("reportSchemeDimMember"));
        initEntryEntity();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("mname","btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("mname".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing the name also clears mid and mnum, so confirmData treats the row as
            // unfilled.
            if (newValue == null || "".equals(newValue)) {
                getModel().setValue("mid", null, rowIndex);
                getModel().setValue("mnum", null, rowIndex);
            }
        }

    }

    private void initEntryEntity() {
        // The grid is rebuilt from scratch on every call.
        this.getModel().deleteEntryData("entryentity");
        Long rptSchemaId = LongUtil.toLong(this.getFormCustomParam("rptSchemeId"));
        Map<String, Long> rptSchemeDimMember = getRptSchemeDimMember();
        // Without a scheme id the grid stays empty; confirmData then finds no unfilled row and
        // returns an empty name string with an empty map.
        if (rptSchemaId != 0L) {
            String mainDimNum = ReportSchemeProvider.getMainDImNum(rptSchemaId);
            DynamicObject dynamicObject = ReportSchemeProvider.loadReportScheme(rptSchemaId);
            DynamicObjectCollection dims = dynamicObject.getDynamicObjectCollection("dims_entryentity");
            // The counter advances only for inserted rows, so skipping the main dimension keeps
            // rows contiguous: dimensions A (main), B, C give B at row 0 and C at row 1.
            AtomicInteger row = new AtomicInteger(0);
            dims.forEach(dim -> {
                if (!mainDimNum.equals(dim.getString("dim.number"))) {
                    this.getModel().insertEntryRow("entryentity", row.get());
                    this.getModel().setValue("dimid", dim.getLong("dim.id"), row.get());
                    this.getModel().setValue("dimname", dim.getString("dim.name"), row.get());
                    this.getModel().setValue("dimnumber", dim.getString("dim.number"), row.get());
                    Long memberId = LongUtil.toLong(rptSchemeDimMember.get(dim.getString("dim.number")));
                    // The member columns are filled only for a nonzero preset id whose member is
                    // found in the cache for that dimension; otherwise the row stays blank and has
                    // to be picked.
                    if (memberId != 0L) {
                        MemberBean memberBean = EmrMemberCacheHelper.get(this.getModelId(), dim.getLong("dim.id")).getMember(memberId);
                        if (memberBean != null) {
                            this.getModel().setValue("mid", rptSchemeDimMember.get(dim.getString("dim.number")), row.get());
                            this.getModel().setValue("mname", memberBean.getNameString(), row.get());
                            this.getModel().setValue("mnum", memberBean.getNumber(), row.get());
                        }
                    }
                    row.incrementAndGet();
                }


            });
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control)evt.getSource()).getKey();
        // The key is lowercased before matching, so only the lowercase case labels need to be
        // listed.
        switch (clickKey.toLowerCase()) {
            case "mname":
                showMemberF7();
                break;
            case "btn_ok":
                confirmData();
                break;
            default:
                break;
        }
    }

    private void confirmData() {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryentity);
        // One row with mid 0 blocks confirmation for the whole grid.
        if (dynamicObjects.stream().anyMatch(d -> d.getLong("mid") == 0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写完整各维度成员。", "EmrAdjustRptDimMemberF7Plugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // If two rows share a dimension number, the merge function keeps the first row's member.
        Map<String, Long> dimMemberMap = dynamicObjects.stream().collect(Collectors.toMap(k -> k.getString("dimnumber"), v -> v.getLong("mid"), (v1, v2) -> v1));
        // Names are joined in row order; rows named X and Y give "X,Y".
        String showName = dynamicObjects.stream().map(e -> e.getString("mname")).collect(Collectors.joining(","));
        this.getView().returnDataToParent(Pair.onePair(showName,dimMemberMap));
        this.getView().close();

    }

    private void showMemberF7(){
        EntryGrid entryGrid = this.getControl("entryentity");
        // The row index comes from the grid's first selected row and travels in the callback
        // action id, so closedCallBack writes back to that same row.
        int row = entryGrid.getSelectRows()[0];

        Long dimId = LongUtil.toLong(this.getModel().getValue("dimid", row));

        MemberF7Parameter f7Param = new EmrMemberF7Parameter(this.getModelId(), dimId);

        f7Param.setShowCustomProperty(false);
        f7Param.setEnableView(true);
        f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
        f7Param.setVerifyPermission(true);
        f7Param.setOnlySelLeaf(true);
        f7Param.setMultiSelect(false);
        f7Param.setSelectId(LongUtil.toLong(this.getModel().getValue("mid", row)));
        // The bizModelId custom param is passed on to the member F7 along with the model and
        // dimension ids.
        f7Param.setBizModelId(LongUtil.toLong(getFormCustomParam("bizModelId")));
        NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, "dimF7_" + row));
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if (actionId.startsWith("dimF7_")) {
            // The row is the text after "dimF7_", so "dimF7_3" targets row 3.
            int row = Integer.parseInt(actionId.split("_")[1]);
            MultiF7Result values = (MultiF7Result) closedCallBackEvent.getReturnData();
            // A cancelled or empty selection leaves the row untouched.
            if (values == null || values.getSelectedMemberList() == null || values.getSelectedMemberList().isEmpty()) {
                return;
            }
            EpbsSelectedMember selectedMember = values.getSelectedMemberList().get(0);
            this.getModel().setValue("mname", selectedMember.getName(),row);
            this.getModel().setValue("mid", selectedMember.getId(),row);
            this.getModel().setValue("mnum", selectedMember.getNumber(),row);
        }
    }


    public Map<String, Long> getRptSchemeDimMember() {
        String mString = this.getPageCache().get("reportSchemeDimMember");
        // With nothing cached an empty map is returned; otherwise the cached string is
        // deserialized and cast to a map of dimension number to member id.
        if (StringUtils.isNotEmpty(mString)) {
            return (Map<String, Long>) ObjectSerialUtil.deSerializedBytes(mString);
        }
        return new HashMap<>(8);
    }

}
