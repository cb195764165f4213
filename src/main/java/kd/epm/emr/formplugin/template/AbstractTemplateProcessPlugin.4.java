package kd.epm.emr.formplugin.template;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.RowColFieldInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 *  模板设计时基类
 */
public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
        implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
        ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {


    private List<IDimension> allDims;
    private List<PropertyEntry> allPropertys;

    /**
     * 记录维度编码（域前缀+编码）-《域编码+编码》,属性《域编码+属性编码+属性实体编号》的映射关系, 与前端面板保持一致，提高判断效率
     */
    private Map<String, String> numberMap              = null;

    /**
     * 修复页面维信息
     * @param areaSetting
     * @param old
     */
    private void setAreaViewpointmembentry(IDataAreaSetting areaSetting, IDataAreaSetting old) {
        //没有旧设置时不处理
        if(old == null){
            return;
        }
        //模板存在的所有维度，域编码_编码
        Set<String> allFieldsInTemplate = areaSetting.getPagemembentry().stream().map(e -> e.getNumber()).collect(Collectors.toSet());

        // The model is taken from the old setting's biz model id, which getBizModelId may resolve
        // by number and write back into that setting.
        BizModelBean modelBean = getRelationModelBean(getBizModelId(old));
        Set<String> allFieldsInModel = new HashSet<>(getColFields(modelBean));
        // View points are filled in only for relation areas.
        if (old.isRelation()) {
            //关联维增加表格上面的字段
            if (areaSetting.getRelationAreaInfo() != null) {
                allFieldsInTemplate.addAll(areaSetting.getRelationAreaInfo().getRowColFields());
            }
            //关联维增加表格中的字段
            Map<String, String> numberMap = getNumberMap();
            if(MapUtils.isNotEmpty(numberMap)){
                List<String> col = getCol();
                // A column sign with no entry in numberMap adds null to the set.
                col.forEach(c -> allFieldsInTemplate.add(numberMap.get(c)));
            }
            //去除重复的视图维
            List<IViewPointDimensionEntry> areaViewpointmembentry = areaSetting.getAreaViewpointmembentry();
            if(CollectionUtils.isNotEmpty(areaViewpointmembentry)){
                // Removing through the iterator edits the list in place. An entry already on the
                // page, in the header area or in the table is dropped, and the first of several
                // entries with the same number is kept.
                Iterator<IViewPointDimensionEntry> iterator = areaViewpointmembentry.iterator();
                while (iterator.hasNext()) {
                    IViewPointDimensionEntry entry = iterator.next();
                    if(allFieldsInTemplate.contains(entry.getNumber())){
                        iterator.remove();
                    }else {
                        allFieldsInTemplate.add(entry.getNumber());
                    }
                }
            }

            //去除公用的字段，其余字段补充为视图维
            if(CollectionUtils.isNotEmpty(allFieldsInModel)){
                // Model fields still unused after the template and the remaining view points are
                // taken out become new view points.
                allFieldsInModel.removeAll(allFieldsInTemplate);
                Map<String, BizModelFieldBean> fieldBeanMap = getFieldBeanMap(modelBean);
                if(allFieldsInModel.size() > 0){
                    allFieldsInModel.forEach(c -> {
                        BizModelFieldBean fieldBean = fieldBeanMap.get(c);
                        // Skips fields with no bean, basic-data relation fields and fields from
                        // route dimensions.
                        if(fieldBean != null && RelationTypeEnum.BASICDATA != fieldBean.getRelationType() && !DomainProvider.isFromRouteDims(fieldBean)){
                            IViewPointDimensionEntry vpde = new DefaultViewPointDimensionEntry();
                            vpde.setId(fieldBean.getId());
                            vpde.setNumber(fieldBean.getNumber());
                            vpde.setName(fieldBean.getNameString());
                            // Cannot duplicate an existing entry, because every kept entry's
                            // number was removed from allFieldsInModel above.
                            areaSetting.getAreaViewpointmembentry().add(vpde);
                        }
                    });
                }
            }
        }
    }

    /**
     * 将行列字段从面板同步到设置
     */
    protected void syncSettingFromPanel(){
        IDataAreaSetting afterSync = buildFromRowColDimsPanel();
        // Repaints only when a setting was built and the flag was set; the flag is not cleared
        // here, so it stays set for later syncs.
        if(afterSync != null && Boolean.TRUE.toString().equals(getPageCache().get("needRepaint"))){
            getSpreadContainer().getSpreadJson("showAreaSetting");
        }
    }

    protected void needRepaint() {
        // Kept in the page cache as the string "true" so it lasts across requests and matches the
        // check in syncSettingFromPanel.
        getPageCache().put("needRepaint", Boolean.TRUE.toString());
        setDataChanged(true);   //标志着发生了变化
    }

    /**
     * 获取视图维度实体信息
     * @return
     */
    protected List<IViewPointDimensionEntry> getAreaViewPoints(){

        List<IViewPointDimensionEntry> avps = new ArrayList<>(16);
        for(String view : getViewEntry()){
            IDimension dim = this.getDimByNumber(getNumberMap().get(view));
            IViewPointDimensionEntry viewPointDimensionEntry = new DefaultViewPointDimensionEntry();
            viewPointDimensionEntry.setDimension(dim);
            //获取值
            Map<String, String> value = getDynamicPageHelper().getDimMemberValueMap(reverseConvertSign("areaviewpanel",view));
            // With no stored value the entry keeps its dimension but has no member.
            if(MapUtils.isNotEmpty(value)){
                IDimensionMember member = getDynamicPageHelper().buildDimensionMember(value);
                member.setViewNumber(getViewNumber(member.getViewId()));
                viewPointDimensionEntry.setMember(member);
            }

            avps.add(viewPointDimensionEntry);
        }

        return avps;
    }



    /**
     * Appends to the caller's lists in the order of the row or column entries. Null lists make
     * this a no-op.
     */
    protected void addDimsAndHeaders(List<String> dimNumbers, List<IHeaderInfo> headerInfos, boolean isRow){

        if(dimNumbers == null || headerInfos == null){
            return;
        }

        List<String> rowCols = this.getRowColEntry(isRow);
        for(String rowcol : rowCols){
            QuoteTypeEnum type = this.getSignType(rowcol);
            switch (type){
                case PROPERTY:
                    // Properties add only a header, not a dimension number.
                    EmrPropertyEntry prop = this.getPropertyEntryFromSign(rowcol);
                    if(prop != null){
                        headerInfos.add(new HeaderInfo(prop.getId(), prop.getNumber(), prop.getName(), "Property", prop.getRefDimNumber(), prop.getRefField()));
                    }
                    break;
                case MEMBER:
                    //维度
                    IDimension dim = this.getDimByNumber(getNumberMap().get(rowcol));
                    if(dim != null){
                        dimNumbers.add(dim.getNumber());
                        headerInfos.add(new HeaderInfo(dim.getId(), dim.getNumber(), dim.getName(), "Dimension",""));
                    }
                    break;
                case FIELD:
                    BizModelFieldBean field = this.getRelaFieldMap().get(getNumberMap().get(rowcol));
                    if(field != null){
                        dimNumbers.add(field.getNumber());
                        DimensionBean rd = field.getDimensionBean();
                        headerInfos.add(new HeaderInfo(field.getId(), field.getNumber(), field.getNameString(), "RelField", rd != null ? rd.getNumber(): null));
                    }
                    break;
                case METRIC:
                    // Metric adds only a header; sign types not listed are ignored.
                    headerInfos.add(new HeaderInfo("Metric", "Metric", null));
                    break;
                default:
                    break;
            }
        }

    }


    public abstract ITemplateMemberService getTemplateMemberService();


    public Long getBizModelId(IDataAreaSetting areaSetting) {
        if (areaSetting != null) {
            Long id = areaSetting.getBizModelId();
            // With no id but a number, the id is looked up in the model cache and stored back into
            // the setting, so later calls skip the lookup.
            if (IDUtils.isNull(id) && StringUtils.isNotEmpty(areaSetting.getBizModelNum())) {
                BizModelBean modelBean = getModelCache().getBizModelByNum(areaSetting.getBizModelNum());
                id = modelBean.getId();
                areaSetting.setBizModelId(id);
            }
            return id;
        }
        // A null setting falls back to the current biz model.
        return getCurrentBizModelId();
    }

    /*
	 *获取所有维度
	 */
    protected List<IDimension> getAllDims() {
        return this.getTemplateMemberService().getAllDims(null);
    }
    protected List<IDimension> getAllDimsCache(){
        // Checks the field first, then the serialized copy in the page cache, and calls the
        // service only when both are missing. An empty list counts as not loaded.
        if(CollectionUtils.isEmpty(allDims)){
            String seria = getPageCache().get("allDims");
            if(StringUtils.isNotEmpty(seria)){
                allDims = (List<IDimension>) ObjectSerialUtil.deSerializedBytes(seria);
            }else{
                allDims = getAllDims();
                getPageCache().put("allDims", ObjectSerialUtil.toByteSerialized(allDims));
            }
        }

        return allDims;
    }

    /*
         * 根据编码获取维度
         */
    protected IDimension getDimByNumber(String dimNumber) {
        IDimension dimension = this.getTemplateMemberService().getDimension(dimNumber);
        return dimension;
    }
    protected String getPropertyEntity(){
        return this.getTemplateMemberService().getPropertyEntity();
    }

    protected List<PropertyEntry> getAllPropertys() {
        return this.getTemplateMemberService().getAllPropertys(null);
    }
    protected List<PropertyEntry> getAllPropertysCache(){
        if(CollectionUtils.isEmpty(allPropertys)){
            String seria = getPageCache().get("allPropertys");
            if(StringUtils.isNotEmpty(seria)){
                allPropertys = (List<PropertyEntry>) ObjectSerialUtil.deSerializedBytes(seria);
            }else{
                allPropertys = getAllPropertys();
                getPageCache().put("allPropertys", ObjectSerialUtil.toByteSerialized(allPropertys));
            }
        }

        return allPropertys;
    }

    protected EmrPropertyEntry getPropertyEntry(String dimNumber, String propNumber, String fieldNumber){
        // Uses the uncached property list, so each call goes to the service.
        return DimPropertyHelper.getPropertyEntry(dimNumber, propNumber, fieldNumber, getAllPropertys());
    }
    @Override
    public void customEvent(CustomEventArgs e) {
        String name=e.getEventName();
         // Only the "drop" event is handled; others are ignored.
         if("drop".equals(name)){
             //元素放置
             String eventArgs=e.getEventArgs();
             dealElementDrop(eventArgs);
         }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        Object returndata = closedCallBackEvent.getReturnData();
        switch (key) {
            case "index_close_callback":
                // A non-null return value means the metric dialog saved.
                if (closedCallBackEvent.getReturnData() !=null) {//返回值不为空时候保存成功
                    getView().showSuccessNotification(ResManager.loadKDString("指标信息保存成功。", "AbstractTemplateProcessPlugin_57", "epm-emr-formplugin", new Object[0]));
                }
                break;//指标维护界面保存方法
             case "btn_areasetting":
                 areaDesignCallBack(returndata);
                 controlSpreadAndBtn("selectArea", false);
                 break;
             case "btn_baseinfo":
                 updateTemplateBaseInfo(returndata);
                 break;
             case "callBack4SeqSetting":
                 controlSpreadAndBtn("VIEW_DEFAULT", false);
                 break;
             case "rowCellF7":
             case "colCellF7":
                 handleCellF7ReturnValues(closedCallBackEvent);
                 break;
             case "rowCellField":
             case "colCellField":
                 handleFieldSettingReturnValue(closedCallBackEvent);
                 break;
             case "CALLBACK_ROWPROPERTYSETTING":
                 propertySettingCallBack(closedCallBackEvent, true);
                 break;
             case "CALLBACK_COLPROPERTYSETTING":
                 propertySettingCallBack(closedCallBackEvent, false);
                 break;
             case "CALLBACK_SETCOLFIELDS":
                 colFieldsSettingCallBak(closedCallBackEvent);
                 break;
             case "spreadF7Click_rela":
                 spreadF7ClickCallBack_Rela(closedCallBackEvent);
                 break;
             case "btn_sortsetting":
                 sortSettingCallBack(closedCallBackEvent);
                 break;
             case "btn_floatparametersetting":
                 floatParameterSettingCallBack(closedCallBackEvent);
                 break;
             case "rowfieldsortlab":
             case "colfieldsortlab":
                 handleFieldSortCallBack(closedCallBackEvent);
                 break;
             case "btn_component":
                 handleComponentCloseCallBack(closedCallBackEvent);
                 break;
             case "setFormula":
             case "selectFormula":
                 if (closedCallBackEvent.getReturnData() != null) {
                     handleCallBackFormula(closedCallBackEvent.getReturnData().toString());
                 }
             // The formula cases fall through here and end at break.
             default:
                 break;
        }

        //方便扩展，先判断
        if(checkControlKey(key)){
            Pair<String, List<Map<String, String>>> result = getTemplateMemberService().f7ClosedCallBack(key, returndata);
            if(null != result){
                // An empty member list still writes an empty map, so the panel value for this key
                // is cleared rather than kept.
                this.getDynamicPageHelper().putDimMemberValueAndUpdateAllPoint(key, CollectionUtils.isNotEmpty(result.p2) ? result.p2.get(0) : Maps.newHashMap(), result.p1);
                //刷新维度和属性
                this.needRepaint();
                this.syncSettingFromPanel();
            }
        }
    }

    public void handleFieldSortCallBack(ClosedCallBackEvent cbe) {
        if(cbe.getReturnData() instanceof String){
            boolean isRow = "rowfieldsortlab".equals(cbe.getActionId());
            // Rows or columns are chosen by the action id; the return data is a serialized list of
            // field infos.
            List<RowColFieldInfo> rowColFieldInfoList = (List<RowColFieldInfo>)deSerializedBytes((String)cbe.getReturnData());
            TemplateProcessHelper.adjustRowColHeader(getMultiAreaSetting(),isRow,rowColFieldInfoList);
            // The panel cache is cleared after reordering so the panel is rebuilt from the
            // adjusted headers.
            clearDimsPanelCache();
            cacheSheetManager();
            getSpreadContainer().getSpreadJson("showAreaSetting");
        }
    }

    public void areaDesignCallBack(Object returnDataObj) {
        if (returnDataObj instanceof String) {
            Map<String, String> returnData = SerializationUtils.fromJsonString((String)returnDataObj,Map.class);
            String returnDataAreaStr = returnData.get("returnDataArea");
            boolean isNewArea = "true".equals(returnData.get("isNewArea"));
            boolean isResetArea ="true".equals(returnData.get("isResetArea"));
            boolean isAreaExpended = false;

            if (returnDataAreaStr != null) {
                // Drops the cached selection and verification state once the dialog returns an
                // area.
                getPageCache().remove("selectArea");
                getPageCache().remove("verifyArea");
                IDataAreaSetting newAreaSet = (IDataAreaSetting)deSerializedBytes(returnDataAreaStr);

                IDataAreaSetting oldMul = null;
                if (!isNewArea) {

                    // The returned setting still carries the range it had before editing; the
                    // edited range comes separately under "area".
                    String oldRange = newAreaSet.getAreaRange();
                    String newRange = returnData.get("area");
                    for (IDataAreaSetting ds : getSheetManager().getAreaRanges()) {
                        if (ds.getAreaRange().equals(oldRange)) {
                            oldMul = ds;
                            if(!oldRange.equals(newRange)) {//区域发生了调整
                                isAreaExpended = true;
                                int expendedColCnt = TemplateProcessHelper.getExpendedRowColSize(oldRange,newRange,false);
                                List<Integer> insertCols = TemplateProcessHelper.getInsertIndex2BottomRightArea(getSheetManager().getAreaRanges(),expendedColCnt,false);
                                // Columns are inserted before the new range is applied. The last
                                // flag tells whether the old area's last column is one of the
                                // insert positions.
                                insertRowCol(false, insertCols, insertCols.contains(new RangeModel(oldRange).getX_end()));
                                newAreaSet.setAreaRange(newRange);
                            }
                            break;
                        }
                    }
                }

                // Floats are rebuilt while the old setting is still known, before it is replaced
                // in the sheet manager.
                reGenerateFloatArea(oldMul,newAreaSet);
                getSheetManager().replaceAreaRange(oldMul,newAreaSet);
                getSheetManager().syncCommonPages(getModelId(),newAreaSet);
                cacheSheetManager();

                // A newly created area alone does not mark the data as changed; only a reset or an
                // expanded range does.
                setDataChanged(isResetArea || isAreaExpended);//区域发生了变化
                if (isNewArea || isResetArea || isAreaExpended) {
                    //调整当前模型
                    setCurrentBizModel(newAreaSet.getBizModelId());
                    setActiveDataArea(newAreaSet.getAreaRange());

                    if(isEditDataArea()){
                        clearDimsPanelCache();
                    }

                       //刷新表格背景
                    getSpreadContainer().getSpreadJson("showAreaSetting");

                }
            }
        }
    }

    /**自动处理浮动区域开始****/

    private void reGenerateFloatArea(IDataAreaSetting oldSetting, IDataAreaSetting newSetting) {

        // Old row floats (true) and column floats (false) are cleared first, then both kinds are
        // rebuilt from the new setting.
        if (oldSetting != null && CollectionUtils.isNotEmpty(oldSetting.getFloatInfos(true)))
            getFloatAreaHandler(oldSetting, true, true,false).drawRedPoint(false).startToInvoke();
        if (oldSetting != null && CollectionUtils.isNotEmpty(oldSetting.getFloatInfos(false)))
            getFloatAreaHandler(oldSetting, false, true,false).drawRedPoint(false).startToInvoke();
        autoGenerateFloatArea(newSetting,true,true,true,false,true);
        autoGenerateFloatArea(newSetting,false,true,true,false,true);

    }

    private void sortSettingCallBack(ClosedCallBackEvent closedCallBackEvent){
        if(closedCallBackEvent != null && closedCallBackEvent.getReturnData() instanceof String){

            Map<String, Pair<Integer, List<SortDiminfo>>> returnMap =
                    (Map<String, Pair<Integer, List<SortDiminfo>>>)deSerializedBytes((String)closedCallBackEvent.getReturnData());
            List<IDataAreaSetting> areaSettings = getSheetManager().getAreaRanges();
            for(IDataAreaSetting as : areaSettings){
                List<IFloatInfo> floatInfos = new LinkedList<>();
                floatInfos.addAll(as.getFloatInfos(true));
                floatInfos.addAll(as.getFloatInfos(false));
                for(IFloatInfo f : floatInfos){
                    String floatRange = as.getFloatRange(f).toString();
                    // A float range missing from the returned map has its top and sort info
                    // cleared, so the dialog must return every range whose sorting should stay.
                    Pair<Integer, List<SortDiminfo>> pair = returnMap.get(floatRange);
                    if(pair != null){
                        f.setTop((Integer)pair.p1);
                        f.setSortDimInfos(pair.p2);
                    }else{
                        f.setTop(null);
                        f.setSortDimInfos(null);
                    }
                }
            }

            cacheSheetManager();
        }

    }

    private void floatParameterSettingCallBack(ClosedCallBackEvent closedCallBackEvent){
        if(closedCallBackEvent != null && closedCallBackEvent.getReturnData() instanceof String){

            Map<String, FloatParameterSetting> returnMap =
                    (Map<String, FloatParameterSetting>)deSerializedBytes((String)closedCallBackEvent.getReturnData());
            List<IDataAreaSetting> areaSettings = getSheetManager().getAreaRanges();
            for(IDataAreaSetting as : areaSettings){
                List<IFloatInfo> floatInfos = new LinkedList<>();
                floatInfos.addAll(as.getFloatInfos(true));
                floatInfos.addAll(as.getFloatInfos(false));
                for(IFloatInfo f : floatInfos){
                    String floatRange = as.getFloatRange(f).toString();
                    FloatParameterSetting floatParameterSetting = returnMap.get(floatRange);
                    // Unlike sorting, a float range missing from the returned map keeps its
                    // current parameter setting.
                    if(floatParameterSetting != null){
                        f.setFloatParameterSettingInfo(floatParameterSetting);
                    }
                }
            }
            cacheSheetManager();
        }

    }
    /**自动处理浮动区域结束****/


}
