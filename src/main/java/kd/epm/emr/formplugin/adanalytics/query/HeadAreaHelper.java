/*
 * Drives the parameter area of the analysis query page: it registers picker and button listeners,
 * narrows the model pickers' lists, reacts to field changes, and moves values between the page's
 * data model and a HeadAreaDto. Choosing a model builds a fresh save DTO and runs init, which
 * writes the model, the analysis model, the flags and the page size, rebuilds the main-entity
 * combo and the left panel, and then sets the display style and unit. init and updateBizModel set
 * the LockHelper page-cache lock before writing fields and clear it in finally. propertyChanged
 * skips its work while that lock is set, so their own setValue calls do not re-enter updateModel
 * or updateBizModel.
 */
package kd.epm.emr.formplugin.adanalytics.query;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;
import kd.epm.emr.formplugin.adanalytics.control.AdanalyticsStyleHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.permission.bean.PermQfilterResult;
import kd.epm.epbs.business.permission.data.service.RelationModelPermExtService;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 左侧选择参数区域帮助类
 *
 */
public class HeadAreaHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, HeadAreaHelper.class);
    /**
     * Field and control keys of the page; propertyChanged's switch matches MODEL, BIZMODEL,
     * FILTERAGG and FILTERNODATAMEMBER exactly, while click and the BIZMODEL branch of
     * beforeF7Select compare without case.
     */
    protected static final String MODEL="model";
    protected static final String BIZMODEL="bizmodelex";
    protected static final String MAINENTITY="mainentity";
    protected static final String FILTERAGG = "filteragg";
    protected static final String FILTERNODATAMEMBER = "filternodatamember";
    protected static final String PAGESIZECOM = "pagesizecom";
    protected static final String LEFTPANEL="leftpanel";
    protected static final String LEFTQUERY="leftquery";
    protected static final String MUTILPANEL="mutilpanel";
    protected static final String RELATIONPANEL="relationpanel";
    private static final String MEMBERPANEL="memberpanel";
    public static final String SHOWPAGE="showpage";
   /**
     * 注册控件监听
     * @param plugin
     */
    public static void registerListener(EmrAdanalyticsQueryPlugin plugin){
        // Adds the plugin as before-F7 listener on both pickers and as click listener for the
        // query button; this must run before those events can arrive.
        BasedataEdit bizmodel = plugin.getControl(BIZMODEL);
        bizmodel.addBeforeF7SelectListener(plugin);
        BasedataEdit modelEdit = plugin.getControl(MODEL);
        modelEdit.addBeforeF7SelectListener(plugin);
        plugin.addClickListeners(LEFTQUERY);
    }

    public static void click(EmrAdanalyticsQueryPlugin plugin, String key){
        // Null or empty keys are ignored; only the query button key does anything, and
        // propertyChanged also calls this to re-run the query after a filter checkbox changes.
        if(StringUtils.isEmpty(key)){
            return;
        }
        if(LEFTQUERY.equalsIgnoreCase(key)){
            Object reportFilterObj = plugin.getControl("reportfilterap");
            // If the "reportfilterap" control is missing or of another type, the click does
            // nothing.
            if(reportFilterObj instanceof ReportFilter){
                ReportFilter reportFilter = (ReportFilter) reportFilterObj;
                reportFilter.search();
            }
        }
    }

    /**
     * 选择事件
     * @param plugin
     * @param evt
     */
    public static void beforeF7Select(EmrAdanalyticsQueryPlugin plugin, BeforeF7SelectEvent evt ){
        // Events raised by anything other than a base-data picker are ignored.
        if(!(evt.getSource() instanceof BasedataEdit)){
            return ;
        }
        BasedataEdit bs = (BasedataEdit)evt.getSource();
        String key = bs.getKey();
        if(MODEL.equals(key)){
            // The model picker's list parameters are adjusted by ModelListHelper, using a context
            // built from the current view.
            ModelListHelper.handleModelShowParam((ListShowParameter)evt.getFormShowParameter(), ModelListHelper.createModelF7Ctx(plugin.getView()));
        }else if(BIZMODEL.equalsIgnoreCase(key)){
            // The analysis-model list depends on the chosen model, so getModelId is called without
            // throwing; an invalid id shows a notification and cancels the picker instead.
            Long modelId = HeadAreaHelper.getModelId(plugin,false);
            if(!LongUtil.isvalidLong(modelId)){
                plugin.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。","EmrAdanalyticsQueryPlugin_0","epm-emr-formplugin"));
                evt.setCancel(true);
            }else{
                // Limits the list to analysis models of the chosen model whose enable value is "1"
                // or "0".
                QFilter filter = new QFilter("model","=",modelId);
                filter.and(new QFilter("enable","in", Arrays.asList("1","0")));
                PermQfilterResult permQfilterResult = new RelationModelPermExtService().getQFilter(modelId);
                // The permission filter is added only when a result came back, it does not grant
                // full permission, and its own filter is non-null; in every other case only the
                // model and enable conditions apply.
                if(permQfilterResult!=null && !permQfilterResult.isHasAllPerm()){
                    if(permQfilterResult.qFilter() != null){
                        filter.and(permQfilterResult.qFilter());
                    }
                }
                evt.addCustomQFilter(filter);
            }
        }
    }

    /**
     * 数据变化
     * @param plugin
     * @param e
     */
    public static void propertyChanged(EmrAdanalyticsQueryPlugin plugin, PropertyChangedArgs e){
        String name = e.getProperty().getName();
        // Fields not listed here fall through the switch and are ignored; each branch first checks
        // the init lock, so changes written by init or updateBizModel cause no work.
        switch (name){
            case MODEL:
                if(!LockHelper.getLockInitModelPropertyChanged(plugin)){
                    //防止重复进入
                    updateModel(plugin, e.getChangeSet()[0].getNewValue());
                }
                break;
            case BIZMODEL:
                if(!LockHelper.getLockInitModelPropertyChanged(plugin)){
                    //防止重复进入
                    updateBizModel(plugin);
                }
                break;
            case FILTERAGG:
            case FILTERNODATAMEMBER:
                if(!LockHelper.getLockInitModelPropertyChanged(plugin)){
                    //防止重复进入
                    HeadAreaDto headAreaDto = HeadAreaHelper.getData(plugin);
                    // The query re-runs only when both the model and the analysis model hold valid
                    // ids; with either missing, the checkbox change just stays in the data model.
                    if(LongUtil.isvalidLong(headAreaDto.getModelId()) && LongUtil.isvalidLong(headAreaDto.getBizModelId())){
                        //点击
                        click(plugin,LEFTQUERY);
                    }
                }
                break;
        }
    }

    /**
     *   获取modelid
     * @param plugin
     * @param showKDBizException 弹出异常信息
     * @return
     */
    public static Long getModelId(EmrAdanalyticsQueryPlugin plugin,boolean showKDBizException){
        // Converts the MODEL field through FormHelper; with showKDBizException false, the value is
        // returned unchecked, so callers must test it themselves.
        Long modelId = FormHelper.getFormControlValueLong(plugin.getView().getModel().getValue(MODEL));
        if(showKDBizException){
            if(!LongUtil.isvalidLong(modelId)){
                throw new KDBizException(ResManager.loadKDString("请先选择“体系”。","EmrAdanalyticsQueryPlugin_0","epm-emr-formplugin"));
            }
        }
        return modelId;
    }

    /**
     * 页面初始化，根据页面已选取信息初始化headAreaDto
     * @param plugin
     * @param savaDto
     * @param isOpenMore 是否展开更多
     */
    public static void init(EmrAdanalyticsQueryPlugin plugin,AdanalyticsSavaDto savaDto,boolean isOpenMore){
       try{
           // Serializing the save DTO for the log is wrapped on its own, so a logging failure is
           // recorded and init still goes on.
           try{
               log.info("AdanalyticsSavaDto init : "+JSON.toJSONString(savaDto));
           }catch (Exception ex){
               log.error("AdanalyticsSavaDto log error",ex);
           }
           // The lock must be set before the setValue calls below, or each write would fire
           // propertyChanged and restart updateModel or updateBizModel.
           LockHelper.setLockInitModelPropertyChanged(plugin,true);
           HeadAreaDto headAreaDto = savaDto.getHeadAreaDto();
           IDataModel dataModel = plugin.getView().getModel();
           // MODEL must be written before initMainEntity runs, because that method reads it back
           // and throws when it is not a valid id.
           dataModel.setValue(MODEL,headAreaDto.getModelId());
           dataModel.setValue(BIZMODEL,headAreaDto.getBizModelId());
           dataModel.setValue(FILTERAGG,headAreaDto.isFilterAgg());
           dataModel.setValue(FILTERNODATAMEMBER,headAreaDto.isFilterNodataMember());
           Control control= plugin.getControl(PAGESIZECOM);
           if(control!=null){
               //分页默认值修改，最小显示100条
               if(headAreaDto.getPageSize()>0 && headAreaDto.getPageSize()<100){
                   headAreaDto.setPageSize(100);
               }
               dataModel.setValue(PAGESIZECOM,headAreaDto.getPageSize());
           }
            initMainEntity(plugin, headAreaDto.getBizModelId(), TypeUtils.convertToString(headAreaDto.getMainEntityId()));
            initLeftArea(plugin, headAreaDto, savaDto.getRightAreaDto(), isOpenMore);
            //呈现模式
           ToolAreaHelper.setDisplayStyle(plugin,headAreaDto.getDisplayStyle());
            //数据单位
           ToolAreaHelper.dataUnit(plugin,headAreaDto.getUnit(),false);
       }finally {
           // Clearing the lock in finally keeps change handling working even when init throws part
           // way.
           LockHelper.setLockInitModelPropertyChanged(plugin,false);
       }
    }

    /**
     * 初始化行维度
     * @param plugin
     * @param bizModelId
     * @param mainEntityId 需要设定的行维度值
     */
    private static void initMainEntity(EmrAdanalyticsQueryPlugin plugin,Long bizModelId,String mainEntityId){
        // Throws KDBizException if no valid model is on the page.
        Long modeId = HeadAreaHelper.getModelId(plugin,true);
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(100);
         // With no valid analysis model the item list stays empty, so the combo is cleared.
         if(LongUtil.isvalidLong(bizModelId)){
             List<DimensionBean> mainEntitys = AdanalyticsModelHelper.getMainEntitys(modeId, bizModelId);
             for (DimensionBean dimTypeBean : mainEntitys) {
                 items.add(new ComboItem(new LocaleString(dimTypeBean.getNameString()), dimTypeBean.getId().toString()));
             }
        }
        ComboEdit comboEdit = plugin.getControl(MAINENTITY);
        comboEdit.setComboItems(items);
        // An explicit valid id wins; otherwise a single option is chosen automatically, e.g. one
        // option is selected, while two or more options leave the value unset.
        if(LongUtil.isvalidLong(mainEntityId)){
            plugin.getView().getModel().setValue(MAINENTITY,mainEntityId);
        }else if(items.size()==1){
             //选择值
            plugin.getView().getModel().setValue(MAINENTITY,items.get(0).getValue());
        }
    }

    /**
     * 加载左侧参数区域，除设置框区域
     * @param plugin
     * @param headAreaDto
     * @param rightAreaDto
     */
    private static void initLeftArea(EmrAdanalyticsQueryPlugin plugin,HeadAreaDto headAreaDto,RightAreaDto rightAreaDto,boolean isOpenMore){
        // A missing DTO hides the whole left panel, and ToolAreaHelper.refresh is then not called.
        if(headAreaDto == null || rightAreaDto== null){
            plugin.getView().setVisible(false,LEFTPANEL);
            return;
        }
        ToolAreaHelper.refresh(plugin, rightAreaDto);
        // Both presentation panels are hidden first, so each branch below only has to show what it
        // needs.
        plugin.getView().setVisible(false,RELATIONPANEL,MUTILPANEL);
        if(RightAreaTypeEnum.DIM.getType().equalsIgnoreCase(rightAreaDto.getType())){
            //如果选择了维度,则显示维度呈现面板，显示数据单位，隐藏关联呈现，以及多维度呈现
            plugin.getView().setVisible(false,RELATIONPANEL);
            plugin.getView().setVisible(true,LEFTPANEL,MEMBERPANEL,FILTERNODATAMEMBER,FILTERAGG,"btn_dataunit");
            FieldAreaHelper.initParamsPlugin(plugin,headAreaDto,rightAreaDto,isOpenMore);
        }else if(RightAreaTypeEnum.FIELD.getType().equalsIgnoreCase(rightAreaDto.getType())){
            //导航中没有选择维度，但是选择了“字段属性:xxx”的维度，则显示，字段及对应内容的维度呈现区域，显示数据单位，隐藏关联呈现，以及多维度呈现
            plugin.getView().setVisible(false,MUTILPANEL,FILTERAGG);
            plugin.getView().setVisible(true,LEFTPANEL,MEMBERPANEL,FILTERNODATAMEMBER,"btn_dataunit");
            FieldAreaHelper.initParamsPlugin(plugin,headAreaDto,rightAreaDto,isOpenMore);
        }else{
            // Any other right-area type hides the left panel, both filter checkboxes and the
            // data-unit button.
            plugin.getView().setVisible(false,MUTILPANEL,FILTERNODATAMEMBER,FILTERAGG,LEFTPANEL,RELATIONPANEL,"btn_dataunit");
        }
    }

    /**
     * 更新“体系”
     * @param plugin
     * @param newValue
     */
    private static void updateModel(EmrAdanalyticsQueryPlugin plugin, Object newValue){
        Long modelId = null;
        // The new value may be a raw id or a loaded base-data object whose "id" is read; any other
        // type leaves the id null and the change is ignored.
        if(newValue instanceof Long){
            modelId = (Long)newValue;
        }else if(newValue instanceof DynamicObject){
            modelId = ((DynamicObject)newValue).getLong("id");
        }
        //如果不能转换为long，不做处理
        if(LongUtil.isvalidLong(modelId)){
            //获取初始化的viewData数据
            AdanalyticsSavaDto savaDto = AdanalyticsHelper.createNewSaveDto(modelId);
            //重新赋值
            init(plugin,savaDto,true);
        }
    }

    /**
     * 更新“分析模型”
     * @param plugin
     */
    private static void updateBizModel(EmrAdanalyticsQueryPlugin plugin) {
        try{
            //防止重复进入
            LockHelper.setLockInitModelPropertyChanged(plugin,true);
            // Reads the fields already on the page, including the newly chosen analysis model,
            // before the flags are reset.
            HeadAreaDto headAreaDto = HeadAreaHelper.getData(plugin);
            // Each change of analysis model resets the two filters: no-data members are shown
            // again and aggregation filtering is switched on.
            headAreaDto.setFilterNodataMember(false);
            headAreaDto.setFilterAgg(true);
            IDataModel dataModel = plugin.getView().getModel();
            dataModel.setValue(FILTERAGG,headAreaDto.isFilterAgg());
            dataModel.setValue(FILTERNODATAMEMBER,headAreaDto.isFilterNodataMember());

            // The current main entity is kept if it holds a valid id; the right area is rebuilt
            // from defaults for the model and analysis model pair.
            initMainEntity(plugin, headAreaDto.getBizModelId(),TypeUtils.convertToString(headAreaDto.getMainEntityId()));
            initLeftArea(plugin,headAreaDto,AdanalyticsHelper.createNewRightAreaDto(headAreaDto.getModelId(),headAreaDto.getBizModelId()),true);
        }finally {
            LockHelper.setLockInitModelPropertyChanged(plugin,false);
        }
    }

    /**
     * 获取分析报表入参区域headAreaDto
     * @param plugin
     * @return
     */
    public static HeadAreaDto getData(EmrAdanalyticsQueryPlugin plugin){
        IDataModel dataModel = plugin.getView().getModel();
        HeadAreaDto dto = new HeadAreaDto();
        dto.setModelId(FormHelper.getFormControlValueLong(dataModel.getValue(MODEL)));
        dto.setBizModelId(FormHelper.getFormControlValueLong(dataModel.getValue(BIZMODEL)));
        dto.setMainEntityId(FormHelper.getFormControlValueLong(dataModel.getValue(MAINENTITY)));
        dto.setFilterAgg(FormHelper.getFormControlValueBool(dataModel.getValue(FILTERAGG)));
        dto.setDisplayStyle(ToolAreaHelper.getDisplayStyle(plugin).getNumber());
        dto.setUnit(ToolAreaHelper.getAmountUnit(plugin).getCode());
        // hideNodata is always false here, whatever the page shows.
        dto.setHideNodata(false);
        dto.setFilterNodataMember(FormHelper.getFormControlValueBool(dataModel.getValue(FILTERNODATAMEMBER)));
        Control control= plugin.getControl(PAGESIZECOM);
        // Page size is read only when the page has the page-size control; otherwise the DTO keeps
        // its default value.
        if(control!=null){
            dto.setPageSize(FormHelper.getFormControlValueInt(dataModel.getValue(PAGESIZECOM)));
        }

        return dto;
    }

    /**
     * 左侧区域 展开
     * @param plugin
     * @param isOpenMore
     */
    public static void openLeftPanelMore(EmrAdanalyticsQueryPlugin plugin,boolean isOpenMore) {
        //修改宽度
        String witdh = "350px";
        // The left panel is 350px wide, or 700px when opened wide.
        if(isOpenMore) {
            witdh = "700px";
        }
        AdanalyticsStyleHelper.setControlWidth(plugin.getView(), LEFTPANEL, witdh);
    }
    /**
     * 展示界面:展开左侧面板显示
     * @param plugin
     * @param e
     */
    public static void beforePropertyChanged(EmrAdanalyticsQueryPlugin plugin, PropertyChangedArgs e){
        String name = e.getProperty().getName();
        // Only SHOWPAGE changes are handled, and only when the first change's new value is a
        // Boolean.
        if(SHOWPAGE.equalsIgnoreCase(name)){
            Object isShow = e.getChangeSet()[0].getNewValue();
            if(isShow instanceof Boolean){
                openLeftPanelMore(plugin,(Boolean)isShow);
            }
        }
    }
}
