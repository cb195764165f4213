/*
 * Edits a list of effective periods as entry grid rows, each holding an apply type, a year scope,
 * one year and several periods. On create, it turns a serialized list from the caller into grouped
 * rows. Year and period cells open a member F7 for the main Year or Period dimension, and
 * closedCallBack writes the picked members back into the selected row. propertyChanged keeps the
 * year and year scope consistent. The OK button turns the rows back into periods, checks that they
 * give at least one effective key, and returns them to the parent.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adjust.helper.EffectiveYearPeriodUtils;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.adjust.enums.YearScopeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class EmrEffectivePeriodF7Plugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EmrEffectivePeriodF7Plugin.class);

    public static final String APPLYTYPE = "applytypecol";
    public static final String YEAR = "yearcol";
    public static final String PERIOD = "periodcol";
    public static final String YEAR_SCOPE = "yearscopecol";
    public static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parameter is a serialized list of EffectivePeriod items; a blank value leaves the
        // grid empty.
        String param = (String) this.getFormCustomParam("effectivePeriods");
        // An AtomicInteger lets the lambda below advance the row index. The index starts at 0, so
        // it assumes the grid has no rows before this runs.
        AtomicInteger rowIndex = new AtomicInteger();
        if (StringUtils.isNotBlank(param)) {
            List<EffectivePeriod> effectivePeriods = (List<EffectivePeriod>) deSerializedBytes(param);
            // Items that share an apply type, year scope and year become one row. For example,
            // periods p1 and p2 with type A, scope S and year 7 give the key "A#S#7" and a single
            // row holding both periods. A year id of 0 gives "A#S#", a separate row. groupingBy
            // returns a HashMap, so row order follows hash order, not input order.
            effectivePeriods.stream().collect(Collectors.groupingBy(d ->
                    String.join("#", d.getApplyType().getType(), d.getYearScope().getType(),
                            // 年为空，用单独的一组展示
                            d.getEffectiveYearId() == 0 ? "" : d.getEffectiveYearId().toString())))
                    .forEach((k, v) -> {
                        this.getModel().createNewEntryRow(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY);
                        // Every item in a group shares the key fields, so the first item stands
                        // for the row.
                        String applyType = v.get(0).getApplyType().getType();
                        String yearScope = v.get(0).getYearScope().getType();
                        Long yearId = v.get(0).getEffectiveYearId();
                        // Drops null and 0 period ids and duplicates; a group that holds only a
                        // year gives an empty period array.
                        Object[] periods = v.stream().map(EffectivePeriod::getEffectivePeriodId).filter(d -> (d != null && d != 0)).distinct().toArray();
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.APPLYTYPE, applyType, rowIndex.get());
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, yearScope, rowIndex.get());
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR, yearId, rowIndex.get());
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.PERIOD, periods, rowIndex.get());
                        rowIndex.getAndIncrement();
                    });
        }
    }

    @Override
    public long getModelId() {
        // The ids come from the "model" and "bizmodel" custom parameters, which the caller must
        // supply as numbers.
        return (long) this.getFormCustomParam("model");
    }

    public long getBizModelId() {
        return (long) this.getFormCustomParam("bizmodel");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // Both member columns use beforeF7Select, so their lookups can be replaced with the member
        // F7.
        BasedataEdit yearcol = (BasedataEdit) this.getControl(EmrEffectivePeriodF7Plugin.YEAR);
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = (BasedataEdit) this.getControl(EmrEffectivePeriodF7Plugin.PERIOD);
        periodCol.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Resolves every grid row; p2 is the list of periods that are handed back.
            Pair<String, List<EffectivePeriod>> result = EffectiveYearPeriodUtils.resolveEffectivePeriod(this.getModel().getEntryEntity(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY), true);
            // 校验有效性
            if (!result.p2.isEmpty() && EffectiveYearPeriodUtils.getEffectiveKeys(this.getModelId(), this.getBizModelId(), result.p2).isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("解析后无有效适用期间，请检查填写的配置。", "EmrEffectivePeriodF7Plugin_1",
                        "epm-emr-formplugin", new Object[0]));
                return;
            }
            // Returns the whole pair, not only the list.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id is the column key passed to CloseCallBack in beforeF7Select, so it tells
        // which column the F7 was for.
        switch (actionId) {
            case EmrEffectivePeriodF7Plugin.YEAR:
                // Null return data means the F7 was closed without confirming, so the cell keeps
                // its value.
                if (null != evt.getReturnData()) {
                    MultiF7Result result = (MultiF7Result) evt.getReturnData();
                    EntryGrid entryentity = (EntryGrid) this.getControl(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY);
                    // Writes to the first selected grid row, which is the row the F7 was opened
                    // from.
                    int selRowIndex = entryentity.getSelectRows()[0];
                    // Confirming with no members clears the year.
                    if (result.getSelectedMemberList().isEmpty()) {
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR, null, selRowIndex);
                    } else {
                        // The year F7 is single-select, so only the first member is used.
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR, ((EpbsSelectedMember) result.getSelectedMemberList().get(0)).getId(), selRowIndex);
                    }
                }
                break;
            case EmrEffectivePeriodF7Plugin.PERIOD:
                if (null != evt.getReturnData()) {
                    MultiF7Result result = (MultiF7Result) evt.getReturnData();
                    EntryGrid entryentity = (EntryGrid) this.getControl(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY);
                    int selRowIndex = entryentity.getSelectRows()[0];
                    if (result.getSelectedMemberList().isEmpty()) {
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.PERIOD, null, selRowIndex);
                    } else {
                        // Stores the distinct member ids as an array, the form the multi-select
                        // period column takes.
                        this.getModel().setValue(EmrEffectivePeriodF7Plugin.PERIOD, result.getSelectedMemberList().stream()
                                .map(SelectedMember::getId).distinct().toArray(), selRowIndex);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if (EmrEffectivePeriodF7Plugin.YEAR.equals(f7Key) || EmrEffectivePeriodF7Plugin.PERIOD.equals(f7Key)) {
            // The Year column searches the main Year dimension, and the Period column the main
            // Period dimension, of this model and business model.
            DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(this.getModelId(), this.getBizModelId(),
                    (EmrEffectivePeriodF7Plugin.YEAR.equals(f7Key)) ? DimTypeEnum.Year : DimTypeEnum.Period);
            MemberF7Parameter f7Param = new EmrMemberF7Parameter(Long.valueOf(this.getModelId()), dimensionBean.getId());
            f7Param.setOrderBy("longnumber");
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
            f7Param.setVerifyPermission(true);
            // Only leaf members can be picked, sorted by long number, with permission checks; only
            // the period F7 allows several picks.
            f7Param.setOnlySelLeaf(true);
            f7Param.setMultiSelect(EmrEffectivePeriodF7Plugin.PERIOD.equals(f7Key));
            if (EmrEffectivePeriodF7Plugin.YEAR.equals(f7Key)) {
                // Preselects the row's current year id so the F7 opens on it.
                f7Param.setSelectId(LongUtil.toLong(this.getModel().getValue("yearcol_id", event.getRow())));
            } else {
                MulBasedataDynamicObjectCollection value = (MulBasedataDynamicObjectCollection) this.getModel().getValue(EmrEffectivePeriodF7Plugin.PERIOD, event.getRow());
                Set<Long> periodIds = new HashSet<>(10);
                if (null != value && !value.isEmpty()) {
                    for (DynamicObject period : value) {
                        // A collection item either wraps the member in "fbasedataid" or is the
                        // member itself; either way its id is collected. The HashSet drops
                        // repeats.
                        if (period.get("fbasedataid") == null) {
                            periodIds.add(LongUtil.toLong(period.getPkValue()));
                        } else {
                            periodIds.add(((DynamicObject) period.get("fbasedataid")).getLong("id"));
                        }
                    }
                }
                f7Param.setSelectIds(periodIds);
            }
            f7Param.setBizModelId(this.getBizModelId());
            // A click opens the member F7, and the callback key sends the result to
            // closedCallBack. Other sources keep the standard list F7 and only apply the same
            // member filter to it.
            if ("click".equals(event.getSourceMethod())) {
                // 点击时打开成员F7，并取消默认的列表选择
                NewF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, f7Key));
                event.setCancel(true);
            } else {
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(f7Param.listFilter().toFilter());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Applies the rules to the row being edited.
        int index = this.getModel().getEntryCurrentRowIndex(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY);
        if (EmrEffectivePeriodF7Plugin.YEAR.equals(key)) {
            // 年由无到有，默认仅选择年
            if (e.getChangeSet()[0].getOldValue() == null) {
                this.getModel().setValue(YEAR_SCOPE, YearScopeEnum.ONLYSELECT.getType(), index);
                this.getView().updateView(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, index);
            }
            // 若年为空，则只能选择目标年所有
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, YearScopeEnum.ALLYEAR.getType(), index);
                this.getView().updateView(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, index);
            }
        }
        if (EmrEffectivePeriodF7Plugin.YEAR_SCOPE.equals(key)) {
            // 若年为空，则只能选择目标年所有，即便选择了仅仅选择
            if (this.getModel().getEntryRowEntity(EmrEffectivePeriodF7Plugin.ENTRY_ENTITY, index).get(EmrEffectivePeriodF7Plugin.YEAR) == null) {
                this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, YearScopeEnum.ALLYEAR.getType(), index);
                this.getView().updateView(EmrEffectivePeriodF7Plugin.YEAR_SCOPE, index);
            }
            // 若选择目标年所有，则清空掉填写年
            else if (YearScopeEnum.ALLYEAR.getType().equals(e.getChangeSet()[0].getNewValue())) {
                this.getModel().setValue(EmrEffectivePeriodF7Plugin.YEAR, null, index);
                this.getView().updateView(EmrEffectivePeriodF7Plugin.YEAR, index);
            }
        }
    }
}
