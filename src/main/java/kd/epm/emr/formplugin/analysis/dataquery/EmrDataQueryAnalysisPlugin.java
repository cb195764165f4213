/*
 * Drives the main data-query analysis report form, handing each area of the page to its own
 * helper: head, filter grid, tool bar, result tabs, field area and lock. On creation it applies a
 * DataQueryParamsInput handed over by another page. If a default filter scheme exists, that work
 * is put off through a lock flag until the scheme's values are set in afterSetModelValue. A search
 * builds parameters from the head area and passes them to TabAreaHelper.queryResult. verifyQuery
 * serializes the current parameters into the jsonvalues field so a saved scheme carries them, and
 * afterSetModelValue reads them back. receiveMessage takes pivot models, field-area messages and
 * the signal that starts an automatic search.
 */
package kd.epm.emr.formplugin.analysis.dataquery;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.epm.emr.business.analysis.AnalysisParamHelper;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.base.EmrDataQueryConstant;
import kd.epm.emr.business.analysis.base.SourceTypeEnum;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.FieldAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.FilterGridAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.HeadAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.LockHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.TabAreaHelper;
import kd.epm.emr.formplugin.analysis.dataquery.query.ToolAreaHelper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IPermItemCheckListener;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrDataQueryAnalysisPlugin extends EpbsAbstractReportFormPlugin implements DynamicPage, EpbsBaseFunction,
        InetConsumerService, EmrDataQueryConstant, BeforeFilterF7SelectListener, InetPluginProviderService,
        IPermItemCheckListener {
    protected final static Log logger = LogFactory.getLog(EmrDataQueryAnalysisPlugin.class);
    /**
     * Field that holds the query parameters as JSON; verifyQuery writes it and afterSetModelValue
     * reads it back when a scheme loads.
     */
    public static final String JSONVALUES = "jsonvalues";

    @Override
    public void initialize() {
        this.dynamicInit();
        // 汇总筛选控件 自定义
        this.getView().addCustomControls(new String[]{"reportfilterap"});

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        licenseCheck(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.TRUE,
                "reportlistap", "toolbarap");// 显示数据分析
        this.getView().setVisible(Boolean.FALSE,
                "maintain_dims");
        // Four cases follow. Input plus a default scheme sets the lock and leaves the work to
        // afterSetModelValue. Input without a default scheme is applied at once. No input and no
        // default scheme fills the head area from the current values. No input with a default
        // scheme does nothing here, since loading the scheme drives the page.
        boolean isDefault = FilterSchemeHelper.hadDefaultScheme("emr_dataqueryanalytics");
        DataQueryParamsInput input = (DataQueryParamsInput) FormHelper.getFormInputParam(this.getView(),
                DataQueryParamsInput.class, false);
        if (input != null) {
            HeadAreaHelper.setLimitDtos(this, input.getLimitDtos());
            // 如果带入的方案为当前的默认方案，则标记需要重新计算
            /**
             * 有默认方案的时候有一个先后顺序问题 1、 有默认方案， 这时候不能刷新数据集（afterCreateNewData）。先刷新界面控件（行列条件、筛选、显示格式)。
             * 此后再刷新数据集（afterSetModelValue），这个时候判断默认上下问是否是本适用，是则继续计算 不是则终止后续处理。
             * 2、如果没有默认方案，可以先刷新数据集。 因为afterCreateNewData和afterSetModelValue会同时触发。
             * 所以这里在afterSetModelValue是进行数据集的防重复刷新处理
             **/
            if (isDefault) {
                LockHelper.setLockDefaultSchemeRefresh(this, true);
            } else {
                executeDataQueryParamsInput();
            }
        } else if (!isDefault) {
            EmrDataQueryParams queryParams = HeadAreaHelper.getData(this, false);
            if (queryParams != null) {
                HeadAreaHelper.init(this, queryParams);
            }
        }

        // 系统参数：是否启用BI分析模式
        if (AnalysisParamHelper.isShowFarpivot()) {
            this.getView().setVisible(Boolean.FALSE, "qinganalysis");
            this.getView().setVisible(Boolean.TRUE, "bianalysis");// BI分析
        } else {
            this.getView().setVisible(Boolean.TRUE, "qinganalysis");
            this.getView().setVisible(Boolean.FALSE, "bianalysis");// BI分析
        }
    }

    /**
     * Returns true only when a free query was applied to the page. A scheme switch, or missing
     * input, returns false, and afterSetModelValue then goes on with normal scheme handling.
     */
    protected boolean executeDataQueryParamsInput() {
        DataQueryParamsInput input = (DataQueryParamsInput) FormHelper.getFormInputParam(this.getView(),
                DataQueryParamsInput.class, false);
        if (input != null) {
            // For a scheme switch, the old scheme is only made default again; the head area is not
            // touched.
            if (SourceTypeEnum.Scheme.getType().equalsIgnoreCase(input.getSourceType())) {
                // 来源为切换方案
                FilterSchemeHelper.setDefaultScheme("emr_dataqueryanalytics", input.getOldSchemeId());
                return false;
            } else {
                // 来源为自由查询,且可以执行计算
                getModel().setValue("model", input.getEmrDataQueryParams().getModelId());
                changeUserMemoryBean();
                HeadAreaHelper.init(this, input.getEmrDataQueryParams());
                if (input.getOldSchemeId() != null) {
                    FilterSchemeHelper.setDefaultScheme("emr_dataqueryanalytics", input.getOldSchemeId());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The head, filter-grid and tool areas each add their own listeners on top of the base
        // ones.
        HeadAreaHelper.registerListener(this);
        FilterGridAreaHelper.registerListener(this);
        ToolAreaHelper.registerListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        HeadAreaHelper.beforeF7Select(this, evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Controls with an empty key are ignored; every other click goes to the tool area helper.
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        ToolAreaHelper.click(this, evt);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HeadAreaHelper.propertyChanged(this, e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The permission check runs only for items that have a key, before the tool area handles
        // the click.
        if (kd.bos.util.StringUtils.isNotEmpty(itemKey)) {
            this.checkOperationPerm(evt.getItemKey());
        }
        ToolAreaHelper.itemClick(this, evt);
    }

    @Override
    public void search(SearchEvent searchEvent) {
        // A null result means no query is run. The parameters are stored on the head area before
        // the result tabs are queried with them.
        EmrDataQueryParams query = HeadAreaHelper.getData(this, true);
        if (query != null) {
            HeadAreaHelper.setParams(this, query);
            TabAreaHelper.queryResult(this, query);
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        // The F7 lookup in the filter grid is scoped by the model and business model ids currently
        // chosen in the head area.
        FilterGridAreaHelper.beforeF7Select(this, beforeFilterF7SelectEvent, HeadAreaHelper.getModelId(this),
                HeadAreaHelper.getBizModelId(this));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        FilterGridAreaHelper.closedCallBack(this, closedCallBackEvent);
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        this.getDynamicEntityType(e);
    }

    public void onGetControl(OnGetControlArgs e) {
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
    protected boolean formatDimsFormPanel(String key, DynamicObject modelDy) {
        return super.formatDimsFormPanel(key, modelDy);
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        ReportFilter reportFilter = (ReportFilter) this.getView()
                .getControl("reportfilterap");
        // Keeps the filter panel expanded after each query, before the base class handles it.
        reportFilter.setCollapse(false);
        super.afterQuery(queryParam);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme) {
        // The lock is cleared first, so the deferred input is applied at most once. If the free
        // query succeeds, base handling and the scheme's stored parameters are skipped, so they
        // cannot overwrite it.
        if (LockHelper.getLockDefaultSchemeRefresh(this)) {
            LockHelper.setLockDefaultSchemeRefresh(this, false);
            boolean isSuccess = executeDataQueryParamsInput();
            if (isSuccess) {
                return;
            }
        }

        super.afterSetModelValue(scheme);
        // With no scheme, only base handling runs. Otherwise the parameters come from the scheme's
        // JSON first. Failing that, they come from the head area, upgraded by getNewVersionParams.
        // Either way they pass through getValidDataQueryParams before the head area is
        // initialised.
        if (scheme != null) {
            EmrDataQueryParams query = null;
            // 先从方案读取
            String json = FormHelper.getFormControlValueStr(getView().getModel().
                    getValue(JSONVALUES));
            if (StringUtils.isNotEmpty(json)) {
                query = (EmrDataQueryParams) JSONUtils.parse(json, EmrDataQueryParams.class);
            }

            // 方案中没有时取当前界面参数
            if (query == null) {
                query = HeadAreaHelper.getData(this, false);
                if (query != null) {
                    query = DataQueryHelper.getNewVersionParams(query);
                }
            }
            query = DataQueryHelper.getValidDataQueryParams(query);
            HeadAreaHelper.init(this, query);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        try {
            // Runs before base verification, so a scheme saved from this query stores the current
            // parameters and a cleared dimsvalue. A failure here is only logged, and the query
            // still goes ahead.
            EmrDataQueryParams queryParams = HeadAreaHelper.getData(this, false);
            if (queryParams != null) {
                getModel().setValue(JSONVALUES, JSONUtils.toJson(queryParams));
                getModel().setValue("dimsvalue", "");
            }
        } catch (Exception ex) {
            logger.error("emr verifyQuery DIMS_VALUE_KEY save fail", ex);
        }
        return super.verifyQuery(param);
    }

    /**
     * Searches automatically only when the input marks it as an active search. A business
     * exception is logged rather than shown; any other exception reaches receiveMessage.
     */
    protected void focuseSerach() {
        DataQueryParamsInput input = (DataQueryParamsInput) FormHelper.getFormInputParam(this.getView(),
                DataQueryParamsInput.class, false);
        try {
            // 需要从主动查询发起来，且数据集已经准备好
            if (input != null && input.isSearch()) {
                this.search(new SearchEvent(this));
            }
        } catch (KDBizException kdBizException) {
            logger.error("emr focuseSerach", kdBizException);
        }
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            // A PivotModel message stores the pivot JSON, or an empty string when it has no data.
            // Every message is then passed to the field area. f7_init_finish also tries the
            // automatic search. Errors end as a tip or as a logged generic error, and an empty
            // result is always returned.
            if ("PivotModel".equalsIgnoreCase(context.getOpKey())) {
                HeadAreaHelper.setPivotParams(this,
                        context.getData() == null ? "" : context.getData().toString());
            }
            FieldAreaHelper.receiveMessage(this, context);
            if ("f7_init_finish".equalsIgnoreCase(context.getOpKey())) {
                // 尝试自动查询
                focuseSerach();
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。",
                    "WorkbenchReportSpreadArea_5", "epm-emr-formplugin", new Object[0]));
            logger.error("emr dataquery mainform receiveMessage fail", ex);
        }
        return new EpbsOperationResult();
    }
}
