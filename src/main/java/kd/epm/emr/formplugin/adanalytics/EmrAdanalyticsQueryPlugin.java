/*
 * Drives a report query form whose condition area is built from one of three sources: parameters
 * passed in when the form opens, the JSON saved in the "dimsvalue" field of a filter scheme, or a
 * newly chosen model. Each form event is handed to the head, tool, spread and field area helpers.
 * Flags kept per view through LockHelper set the order of these sources. afterCreateNewData can
 * defer the opening parameters until afterSetModelValue has loaded the default scheme, and the
 * in-property-change and scheme-set flags stop a model change from rebuilding the area or running
 * a query. verifyQuery writes the current state into "dimsvalue" so that a saved scheme keeps it.
 */
package kd.epm.emr.formplugin.adanalytics;

import com.google.common.base.Strings;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.filter.ReportFilter;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticParamsInput;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.query.FieldAreaHelper;
import kd.epm.emr.formplugin.adanalytics.query.HeadAreaHelper;
import kd.epm.emr.formplugin.adanalytics.query.LockHelper;
import kd.epm.emr.formplugin.adanalytics.query.SpreadAreaHelper;
import kd.epm.emr.formplugin.adanalytics.query.ToolAreaHelper;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IPermItemCheckListener;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrAdanalyticsQueryPlugin extends EpbsAbstractReportFormPlugin implements DynamicPage, EpbsBaseFunction, IPluginProviderService, IPermItemCheckListener, InetConsumerService {

    /**
     * Records failures that verifyQuery and receiveMessage catch and swallow.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EmrAdanalyticsQueryPlugin.class);
    @Override
    public void initialize() {
        super.initialize();
        dynamicInit();
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        HeadAreaHelper.registerListener(this);
        ToolAreaHelper.registerListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        licenseCheck(e);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        SpreadAreaHelper.initV2(this);//加载差异报表模板
        //初始化隐藏缺失数据引导页
        this.getView().setVisible(false, "defaultimagepanelap");
        // This is read before the opening parameters are handled because it decides whether they
        // are applied now or after the scheme loads.
        boolean isDefault = FilterSchemeHelper.hadDefaultScheme("emr_adanalyticsquery");
        //上一个方案重定向
        AdanalyticParamsInput input = FormHelper.getFormInputParam(getView(), AdanalyticParamsInput.class, false);
        if (input != null) {
            if (isDefault) {
                // When a default scheme exists, the parameters are not applied here; the lock
                // makes afterSetModelValue call executeDataQueryParamsInput once the scheme values
                // are set.
                LockHelper.setLockDefaultSchemeRefresh(this, true);
            } else {
                executeDataQueryParamsInput();
            }
            // The default scheme is pointed back to the scheme id carried by the parameters,
            // whichever branch ran.
            FilterSchemeHelper.setDefaultScheme("emr_adanalyticsquery", input.getOldSchemeId());
        }

    }


    /**
     * 根据上一方案引用寻参 构建查询结果
     */
    protected boolean executeDataQueryParamsInput() {
        AdanalyticParamsInput input = FormHelper.getFormInputParam(getView(), AdanalyticParamsInput.class, false);
        if (input != null) {
            //数据集匹配处理
            if (SourceTypeEnum.Scheme.getType().equalsIgnoreCase(input.getSourceType())) {
                FilterSchemeHelper.setDefaultScheme("emr_adanalyticsquery", input.getOldSchemeId());
                return false;
            }
            //构建查询条件界面
            if (input.getAdanalyticsSavaDto() != null) {
                // The model is set before the user memory is changed and the head area is built
                // from the passed DTO.
                getModel().setValue("model" ,input.getAdanalyticsSavaDto().getHeadAreaDto().getModelId());

                changeUserMemoryBean();

                HeadAreaHelper.init(this, input.getAdanalyticsSavaDto(), false);
            }
            //默认方案最后重定向
            if( input.getOldSchemeId()!=null){
                FilterSchemeHelper.setDefaultScheme("emr_adanalyticsquery", input.getOldSchemeId());
            }
            // True whenever parameters exist, even without a DTO, and in afterSetModelValue that
            // skips the scheme's own restore.
            return true;
        }
        return false;
    }

    @Override
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value,UserMemoryBean bean) {
        super.afterChangeUserMemoryKey(curNode, value, bean);
        //先判断是否已经存在暂存方案，有则不触发获取最近使用模型初始化
        //是否从数据集跳转过来，有参数不触发
        //从方案展示查询，不重复加载模型
        if ((curNode.getKey().equals("model") || curNode.getKey().equals("$model$"))
                && !LockHelper.getHadSetScheme(this) && !LockHelper.getInPropertyChanged(this)) {
            // Reached only for a model key change made outside propertyChanged and before any
            // scheme has been applied; opening parameters take priority, so nothing is rebuilt
            // when they exist.
            AdanalyticParamsInput input = FormHelper.getFormInputParam(getView(), AdanalyticParamsInput.class, false);
            if (input == null) {
                //重新创建数据
                AdanalyticsSavaDto savaDto = AdanalyticsHelper.createNewSaveDto(TypeUtils.convertToLong(value));
                // With no DTO for the chosen model, the head area is left as it is.
                if (savaDto == null) {
                    return;
                }
                savaDto = AdanalyticsHelper.getValidSaveDto(savaDto);//过滤无ID 和非法数值
                HeadAreaHelper.init(this, savaDto, true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        HeadAreaHelper.beforeF7Select(this, evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control, so this expects every click to come from a control.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        HeadAreaHelper.click(this, key);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if( kd.bos.util.StringUtils.isNotEmpty(evt.getItemKey()) ){

            // Only non-empty item keys get a permission check, but the tool helper receives every
            // item click.
            checkOperationPerm(evt.getItemKey());
        }
        ToolAreaHelper.itemClick(this, evt);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        HeadAreaHelper.beforePropertyChanged(this, e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        try {
            // The flag is set before super so that afterChangeUserMemoryKey and afterQuery, if
            // they fire during this change, can see it; the finally block clears it even when an
            // exception is rethrown, otherwise later events would stay suppressed.
            LockHelper.setInPropertyChanged(this, true);
            super.propertyChanged(e);
            HeadAreaHelper.propertyChanged(this, e);
        } catch (Exception ex) {
            throw ex;
        } finally {
            LockHelper.setInPropertyChanged(this, false);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        getDynamicEntityType(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // The DynamicPage default is named explicitly to choose that interface's implementation of
        // getDynamicControl.
        DynamicPage.super.getDynamicControl(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getModelSign() {
        return EpbsBaseFunction.super.getModelSign();
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try{
            AdanalyticsSavaDto adanalyticsSavaDto = ToolAreaHelper.getSaveDto(this);
            // A failure to serialize is logged and ignored, so the query still goes through
            // super.verifyQuery, though "dimsvalue" may then hold an older value.
            getModel().setValue("dimsvalue",  JSONUtils.toJson(adanalyticsSavaDto));
        }catch(Exception ex){
            log.error("emr verifyQuery DIMS_VALUE_KEY save fail", ex);
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        //再从方案中获取保存的数据
        if(LockHelper.getLockDefaultSchemeRefresh(this)){
            // The lock is cleared first so the deferred parameters are applied only once; later
            // scheme loads take the normal path.
            LockHelper.setLockDefaultSchemeRefresh(this, false);
            boolean isSuccess = executeDataQueryParamsInput();
            // On success the scheme's stored values are not applied, and hadSetScheme is not set
            // in this branch.
            if (isSuccess) {
                return;
            }
        }

        super.afterSetModelValue(scheme);
        Object dimsvalueValue = this.getView().getModel().getValue("dimsvalue");
        // Only a String value restores the head area; any other value, null included, skips
        // straight to setting the scheme flag.
        if(dimsvalueValue instanceof String){
            AdanalyticsSavaDto savaDto = new AdanalyticsSavaDto();
            // An empty string keeps a blank DTO and does not try to parse it.
            if (!Strings.isNullOrEmpty(dimsvalueValue.toString())) {
                savaDto = JSONUtils.parse(dimsvalueValue.toString(), AdanalyticsSavaDto.class);
            }
            // If the parse returns null, the DTO is rebuilt from the head area's current data, so
            // the init below still gets usable input.
            if (savaDto == null) {
                savaDto = new AdanalyticsSavaDto();
                savaDto.setHeadAreaDto( HeadAreaHelper.getData(this));
            }
            savaDto = AdanalyticsHelper.getValidSaveDto(savaDto);//过滤无ID 和非法数值
            HeadAreaHelper.init(this, savaDto, false);
        }
        // From now on a model change no longer recreates the head area in
        // afterChangeUserMemoryKey.
        LockHelper.setHadSetScheme(this,true);//锁定重新获取，默认方案被设置
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        ReportFilter reportFilter = (ReportFilter) this.getView().getControl("reportfilterap");
        // The filter panel is collapsed after each query so the result area gets more room.
        reportFilter.setCollapse(true);
        super.afterQuery(queryParam);

        //不执行查询
        if(LockHelper.getInPropertyChanged(this)){
            // Queries fired while propertyChanged runs stop here, and ToolAreaHelper.query is not
            // called for them.
            return;
        }
        ToolAreaHelper.query(this);
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            FieldAreaHelper.receiveMessage(this, context);
        } catch (KDBizException kdBizException) {
            // Business exceptions show their own message as a tip, while any other exception shows
            // a generic error and is logged; the caller always receives a new EpbsOperationResult
            // either way.
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_5", "epm-emr-formplugin"));
            log.error("emr dataquery mainform receiveMessage fail", ex);
        }
        return new EpbsOperationResult();
    }
}
