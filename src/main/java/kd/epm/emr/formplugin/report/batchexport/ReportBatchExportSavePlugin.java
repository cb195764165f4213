/*
 * Saves a batch export scheme, either as a new scheme or over an existing one. beforeBindData
 * picks the mode. A serialized ReportExportParamVO in emr_rptbatchexport means save-as. An
 * exportscheme id means editing, and the stored scheme is loaded into the form. The mode flag and
 * the VO are kept in the page cache. Save and update are validated first. After save, the cached
 * VO takes the form's values, is stored through ExportSchemeHelper, and the scheme id goes back to
 * the parent before the form closes.
 */
package kd.epm.emr.formplugin.report.batchexport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.report.export.helper.ExportSchemeHelper;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;

/**
 * 保存导出方案
 */
public class ReportBatchExportSavePlugin extends AbstractEmrBaseFormPlugin implements ClickListener, IReportExportConstant {



    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initPropertyData();
    }

    private void initPropertyData() {
        // With no custom parameters, the form stays empty and neither cache entry is written.
        if ( null != this.getView().getFormShowParameter().getCustomParams()) {

            // The batch export parameter takes precedence; exportscheme is checked only when it is
            // absent.
            if ( null != this.getFormCustomParam("emr_rptbatchexport")) {
                ReportExportParamVO reportExportParamVO = (ReportExportParamVO) deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("emr_rptbatchexport"));
                // The mode is kept as the text "true" or "false"; isSaveAs parses it.
                this.getPageCache().put("is_save_as", "true");

                this.fillSchemeFormData(reportExportParamVO);
            }
            else {
                // When the id fails IDUtils.isNotNull, no mode flag is written and isSaveAs falls
                // back to false.
                if ( IDUtils.isNotNull((Long) this.getFormCustomParam("exportscheme"))) {
                    Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("exportscheme");
                    this.getPageCache().put("is_save_as", "false");

                    this.fillSchemeFormData(schemeId);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("bar_confirm");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // Checks run in order: required fields, then the number rule, then checkFormData. The
        // first failure cancels the operation, so later checks and their tips are skipped.
        if ("save".equals(opKey) || "update".equals(opKey)) {
            if (ControlValIfNullUtil.validateFail2ShowTips(this.getView())) {
                args.setCancel(true);
            }
            else if (!NumberRuleUtils.checkNumber(this.getView())) {
                args.setCancel(true);
            }
            else if (!checkFormData()) {
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("save".equals(opKey)) {
            // Combines the cached VO with the values the user entered before storing it.
            ReportExportParamVO reportExportParamVO = updateReportExportParam();
            Map<String, Object> returnData = new HashMap<>(16);
            if(this.isSaveAs()) {
                // Save-as passes 0L and false to the helper and returns the id the helper gives
                // back; editing passes the existing id and true.
                Long schemeId = ExportSchemeHelper.saveReportExportScheme(reportExportParamVO,0L,false);
                returnData.put("exportscheme", schemeId);
                this.getView().returnDataToParent(returnData);
            }
            else{
                // In edit mode with no valid id, nothing is stored or returned, but the view still
                // closes.
                Long schemeId = (Long) this.getFormCustomParam("exportscheme");
                if(IDUtils.isNotNull(schemeId)) {
                    ExportSchemeHelper.saveReportExportScheme(reportExportParamVO,schemeId,true);
                    returnData.put("exportscheme", schemeId);
                    this.getView().returnDataToParent(returnData);
                }
            }
            this.getView().close();
        }
    }

    /*
     * 更新反序列的前台参数
     */
    private ReportExportParamVO updateReportExportParam() {
        // The VO cached by fillSchemeFormData; when the cache holds none, null is returned
        // unchanged.
        ReportExportParamVO reportExportParamVO = (ReportExportParamVO) deSerializedBytes(this.getPageCache().get("exportScheme_data"));
        if (null != reportExportParamVO) {
            // Form values replace those in the cached VO, so edits to number, name, model, report
            // scheme, access control and description take effect.
            reportExportParamVO.getExportContext().setExportSchemeNum(this.getValue("number").toString());
            reportExportParamVO.setExportSchemeName(new LocaleString(this.getValue("name").toString()));
            reportExportParamVO.getExportContext().setModelId((Long) this.getValue("model_id"));
            reportExportParamVO.getExportContext().setRptSchemeId((Long) this.getValue("rptscheme_id"));
            reportExportParamVO.setAccessControlEnum(ExportSchemeAccessControlEnum.getExportSchemeAccessControlEnum(this.getValue("accesscontrol").toString()));
            reportExportParamVO.setExportSchemeDesc(new LocaleString(this.getValue("description").toString()));
        }
        return reportExportParamVO;
    }

    private boolean checkFormData() {
        if (StringUtils.isEmpty((String) this.getValue("number"))) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写导出方案编码。", "ReportBatchExportSavePlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        // The name is a multilingual field, and only its value in the current locale is checked.
        if (StringUtils.isEmpty(((OrmLocaleValue)this.getValue("name")).getLocaleValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写导出方案名称。", "ReportBatchExportSavePlugin_2", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        if (this.checkNumberRepeat()) {
            this.getView().showTipNotification(ResManager.loadKDString("方案编码存在重复，请重新输入。", "ReportBatchExportSavePlugin_3", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    private boolean checkNumberRepeat() {
        // A duplicate is the same number within the same model. When editing, the scheme's own id
        // is excluded: editing scheme 100 with number N checks number = N, model = m and id !=
        // 100, so keeping its own number passes.
        QFilter filter = new QFilter("number", "=", this.getValue("number")).and("model", "=", this.getValue("model_id"));

        if (!this.isSaveAs()) {
            filter.and("id", "!=", this.getFormCustomParam("exportscheme"));
        }
        return QueryServiceHelper.exists("emr_export_scheme", filter.toArray());
    }

    private void fillSchemeFormData(Long schemeId) {
        // The form fields are set first, and getBaseReportExportParam then reads them back, so
        // this order must stay.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "emr_export_scheme");
        this.getModel().setValue("model", scheme.get("model"));
        this.getModel().setValue("rptscheme", scheme.get("rptscheme"));
        this.getModel().setValue("number", scheme.get("number"));
        this.getModel().setValue("name", scheme.get("name"));
        this.getModel().setValue("accesscontrol", scheme.get("accesscontrol"));
        this.getModel().setValue("description", scheme.get("description"));

        this.getPageCache().put("exportScheme_data", toByteSerialized(getBaseReportExportParam()));
    }

    private void fillSchemeFormData(ReportExportParamVO reportExportParamVO) {
        if (null != reportExportParamVO) {
            // Only model and report scheme are shown; the whole VO is cached so its export
            // settings survive until save.
            this.getModel().setValue("model", reportExportParamVO.getExportContext().getModelId());
            this.getModel().setValue("rptscheme", reportExportParamVO.getExportContext().getRptSchemeId());
            this.getPageCache().put("exportScheme_data", toByteSerialized(reportExportParamVO));
        }
    }

    private Boolean isSaveAs() {
        // A missing or empty flag means not save-as.
        return  StringUtils.isNotEmpty(this.getPageCache().get("is_save_as")) ? Boolean.parseBoolean(this.getPageCache().get("is_save_as")): false;
    }

    /**
     * Builds a fresh VO only from the form fields, so in edit mode the cached VO holds no export
     * settings beyond these values.
     */
    private ReportExportParamVO getBaseReportExportParam() {
        ReportExportParamVO reportExportParamVO = new ReportExportParamVO();

        ExportContext exportContext = new ExportContext();
        exportContext.setModelId((Long) this.getValue("model_id"));
        exportContext.setExportSchemeNum(this.getValue("number").toString());
        exportContext.setRptSchemeId((Long)this.getValue("rptscheme_id"));
        reportExportParamVO.setExportContext(exportContext);

        reportExportParamVO.setExportSchemeName(new LocaleString(this.getValue("name").toString()));
        reportExportParamVO.setExportSchemeDesc(new LocaleString(this.getValue("description").toString()));
        reportExportParamVO.setAccessControlEnum(ExportSchemeAccessControlEnum.getExportSchemeAccessControlEnum(this.getValue("accesscontrol").toString()));
        return reportExportParamVO;
    }
}
