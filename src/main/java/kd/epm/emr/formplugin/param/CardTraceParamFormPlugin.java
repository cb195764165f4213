/*
 * Backs the card-style data trace parameter form: it loads the stored on/off flag into a checkbox,
 * returns it with a localized yes/no label when parameters are collected, and runs a
 * source-measure upgrade as a real-time job. The upgrade button first checks MDDX versions across
 * all systems, then sets a page-cache flag and opens the job form. The job form's close callback
 * is routed back by the same action id, and on success it ticks the checkbox and disables the
 * button. Saving through the OK button is refused while the checkbox is on and the model query
 * still finds un-upgraded models.
 */
package kd.epm.emr.formplugin.param;

import java.util.Collections;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.serviceHelper.MddxVersionCheckHelper;
import kd.epm.emr.business.upgrade.SourceMeasureUpgradeTask;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;

/**
 * 拓展多维-卡片式数据追溯参数设置
 * <p>
 * Form ID: emr_param_cardtrace。
 *
 * 升级前校验 MDDX 版本，不满足要求时提示并阻止升级。
 * 启用时若存在未升级的拓展多维模型，不允许保存。
 * 升级成功后自动勾选启用并禁用升级按钮。
 */
public class CardTraceParamFormPlugin extends ParamSetEditOperation {

    /**
     * Checkbox field key, read by both the load path and the save path.
     */
    private static final String KEY_ENABLE    = "isenablecardtrace";
    private static final String BTN_UPGRADE   = "btn_upgrade";
    private static final String I18N_MODULE   = "epm-emr-formplugin";
    /**
     * Serves both as the close-callback action id of the upgrade job and as the page-cache key for
     * the flag that doUpgrade sets.
     */
    private static final String CACHE_UPGRADE = "sourceMeasureUpgrade";

    private static final String FORM_ID = "emr_param_cardtrace";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_UPGRADE);
    }

    protected void setParams() {
        Object stored = this.getParamSettingModel().getParamsWithDateType();
        // The stored value may arrive as a Boolean, a number or a string, so it is normalized
        // rather than cast.
        boolean isEnabled = this.toBooleanValue(stored);

        // Wrapping setValue in beginInit/endInit marks the load as initialization rather than a
        // user edit, and the finally block keeps endInit paired even if setValue throws.
        this.getModel().beginInit();
        try {
            this.getModel().setValue(KEY_ENABLE, isEnabled);
        } finally {
            this.getModel().endInit();
        }

        this.getView().setVisible(true, BTN_UPGRADE);
        // The button is clickable only while at least one matching model is found, so once every
        // model is upgraded it opens greyed out.
        this.getView().setEnable(this.hasUnUpgradedModels(), BTN_UPGRADE);
    }

    protected PsResultModel getCustomParams() {
        Boolean value = (Boolean) this.getModel().getValue(KEY_ENABLE);
        // An unset field returns null, which counts as false here.
        boolean isEnabled = Boolean.TRUE.equals(value);
        String label = isEnabled
                ? ResManager.loadKDString("是", "CardTraceParamFormPlugin_1", I18N_MODULE)
                : ResManager.loadKDString("否", "CardTraceParamFormPlugin_2", I18N_MODULE);
        return new PsResultModel(isEnabled, false,
                Collections.singletonList(label));
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        if (BTN_UPGRADE.equals(key)) {
            // 升级前校验 MDDX 版本，不满足要求则不允许执行升级
            MddxVersionCheckHelper.MddxVersionCheckResult checkResult = MddxVersionCheckHelper.checkAllSystems();
            if (!checkResult.isSuccess()) {
                this.getView().showTipNotification(String.format(
                        ResManager.loadKDString("MDDX 版本不满足要求，无法执行升级：%1$s",
                                "CardTraceParamFormPlugin_3", I18N_MODULE),
                        checkResult.getFailedMessage()));
                return;
            }
            this.doUpgrade();
            // Returning here keeps the upgrade button click away from the base class handler.
            return;
        }

        if ("btnok".equals(key)) {
            // 保存前校验：启用框为是时，若存在未升级的模型，不允许保存
            Boolean value = (Boolean) this.getModel().getValue(KEY_ENABLE);
            // Only the enabled state is blocked; saving with the checkbox off never runs the model
            // query.
            if (Boolean.TRUE.equals(value) && this.hasUnUpgradedModels()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "存在未升级的拓展多维模型，请先点击\"升级数据模型\"完成升级后再启用",
                        "CardTraceParamFormPlugin_4", I18N_MODULE));
                return;
            }
            // The base class handles the actual save, and the success log entry is written right
            // after it returns.
            super.click(evt);
            OperationLogUtil.writeLog("emr", FORM_ID,
                    OperationTypeEnum.SAVE,
                    new MultiLangEnumBridge("保存卡片式数据追溯参数设置成功。",
                            "CardTraceParamFormPlugin_5", "epm-emr-formplugin"),
                    "");
            return;
        }

        // Every other control key falls through to the base class unchanged.
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionCode = closedCallBackEvent.getActionId();
        if (CACHE_UPGRADE.equals(actionCode)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The lambda holds the success handling: it ticks the checkbox, disables the button so
            // the upgrade is not rerun, notifies the user and logs it.
            RealTimeJobBuilder.closeCallBack(this, CACHE_UPGRADE, returnData, jobResult -> {
                this.getModel().setValue(KEY_ENABLE, true);
                this.getView().setEnable(false, BTN_UPGRADE);
                this.getView().showSuccessNotification(ResManager.loadKDString("数据模型升级成功",
                        "CardTraceParamFormPlugin_6", I18N_MODULE));
                OperationLogUtil.writeLog("emr", FORM_ID,
                        OperationTypeEnum.EXECUTE,
                        new MultiLangEnumBridge("数据模型升级成功。",
                                "CardTraceParamFormPlugin_7", "epm-emr-formplugin"),
                        "");
            });
            String openFlag = this.getView().getPageCache().get(CACHE_UPGRADE);
            // Holds "1" when doUpgrade has stored its flag for this page.
            boolean otherButton = "1".equals(openFlag);
            // The failure branch runs only when the job form returned data and the cache flag is
            // not "1"; it re-enables the button and writes a failure log entry.
            if (returnData != null && !otherButton) {
                this.getView().setEnable(true, BTN_UPGRADE);
                OperationLogUtil.writeLog("emr", FORM_ID,
                        OperationTypeEnum.EXECUTE,
                        new MultiLangEnumBridge("数据模型升级失败。",
                                "CardTraceParamFormPlugin_8", "epm-emr-formplugin"),
                        "", true);
            }
        }
    }

    private void doUpgrade() {
        // The flag is stored before the job form opens, so it is already in the page cache when
        // closedCallBack reads it.
        this.getView().getPageCache().put(CACHE_UPGRADE, "1");
        // The progress form has no close button, and its CloseCallBack carries CACHE_UPGRADE so
        // its result reaches the branch in closedCallBack.
        new RealTimeJobBuilder()
                .setShowClose(false)
                .setJobTitle(ResManager.loadKDString("来源度量升级", "CardTraceParamFormPlugin_9", I18N_MODULE))
                .setTaskClassName(SourceMeasureUpgradeTask.class.getName())
                .showForm(this, new CloseCallBack(this, CACHE_UPGRADE));
    }

    /**
     * Examples: Integer 1 gives true and 0 gives false, "TRUE" and "1" give true, "yes" gives
     * false, and null or any other type gives false.
     */
    private boolean toBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }

    /**
     * 判断是否存在未升级的 MDDX 来源度量模型：
     * issrcmeasure=false AND storagedbtype=MDDX AND enable='1'
     *   AND model.srcappnum=EMR AND cubenumber非空
     */
    private boolean hasUnUpgradedModels() {
        QFilter qFilter = new QFilter("issrcmeasure", "=", false)
                .and("storagedbtype", "=", DataSourceTypeEnum.MDDX.getNumber())
                .and("enable", "=", "1")
                .and("model.srcappnum", "=", AppTypeEnum.EMR.getAppNum())
                .and("cubenumber", "!=", "");
        // Only the id column is fetched, because any returned row is enough to report that an
        // un-upgraded model exists.
        return !QueryServiceHelper.query("emr_bizmodel", "id", qFilter.toArray()).isEmpty();
    }
}
