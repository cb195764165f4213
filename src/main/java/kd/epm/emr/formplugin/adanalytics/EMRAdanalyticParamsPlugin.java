/*
 * Parameter panel for analytics that routes each form event to one of two helper families. If the
 * input's right area type is DIM, the dimension-mode MultiMode helpers handle it; any other input
 * goes to the RelationModel helpers. The input DTO is read from the view once and kept in a field.
 * Entity type and controls come from the DynamicPage support, which is set up in initialize.
 * Messages from other pages arrive through receiveMessage, which turns failures into
 * notifications.
 */
package kd.epm.emr.formplugin.adanalytics;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.adanalytics.params.MultiModeFieldlAreaHelper;
import kd.epm.emr.formplugin.adanalytics.params.RelationModelFieldAreaHelper;
import kd.epm.emr.formplugin.adanalytics.params.control.MultiModelSearchFieldHelper;
import kd.epm.emr.formplugin.adanalytics.params.control.RelationModelSearchFieldHelper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EMRAdanalyticParamsPlugin extends EpbsAbstractReportFormPlugin implements DynamicPage, EpbsBaseFunction, BeforeF7SelectListener
        , InetPluginProviderService, InetConsumerService {

    /**
     * Used here only to record unexpected failures in receiveMessage.
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EMRAdanalyticParamsPlugin.class);

    /**
     * Stays null until the first getFormInputParam call and is reused after that.
     */
    private AdanalyticsSavaDto inputParam;

    private AdanalyticsSavaDto getFormInputParam() {
        // If FormHelper returns null, the read is repeated on every call and the page is treated
        // as relation mode.
        if (inputParam == null) {
            inputParam = FormHelper.getFormInputParam(this.getView(), AdanalyticsSavaDto.class, true);
        }
        return inputParam;
    }

    private boolean isDimPage() {
        AdanalyticsSavaDto savaDto = getFormInputParam();
        // The dimension branch needs the DTO, its right area and a DIM type all present. A null at
        // any step, or any other type, selects relation mode.
        if (savaDto != null && savaDto.getRightAreaDto() != null && RightAreaTypeEnum.DIM.getType().equals(savaDto.getRightAreaDto().getType())) {
            return true;
        }
        return false;
    }

    private boolean isOpenMore() {
        // The form must be opened with a Boolean isOpenMore custom param. A missing value fails
        // when it is unboxed.
        return (Boolean) this.getFormCustomParam("isOpenMore");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Sets up the dynamic page from DynamicPage after the base initialization.
        dynamicInit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the helper for the current mode registers listeners.
        if (isDimPage()) {
            MultiModeFieldlAreaHelper.registerListener(this);

        } else {
            RelationModelFieldAreaHelper.registerListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The open event is passed on so licenseCheck can act on it before the form shows.
        licenseCheck(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only dimension mode handles F7 selection. In relation mode the event is left as it
        // arrived, and no base handling runs.
        if (isDimPage()) {
            MultiModeFieldlAreaHelper.beforeF7Select(this, e);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Clicks on controls with an empty key are ignored.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        if (isDimPage()) {
            // In each mode the click goes to the area helper first, then to the search helper.
            MultiModeFieldlAreaHelper.click(this, key);
            MultiModelSearchFieldHelper.click(this, key);
        } else {
            RelationModelFieldAreaHelper.click(this, key);
            RelationModelSearchFieldHelper.click(this, key);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);
        if (isDimPage()) {
            MultiModeFieldlAreaHelper.beforePropertyChanged(this, e);
        } else {
            RelationModelFieldAreaHelper.beforePropertyChanged(this, e);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (isDimPage()) {
            MultiModeFieldlAreaHelper.propertyChanged(this, e);

        } else {
            RelationModelFieldAreaHelper.propertyChanged(this, e);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (isDimPage()) {
            MultiModeFieldlAreaHelper.closedCallBack(this, closedCallBackEvent);

        } else {
            RelationModelFieldAreaHelper.closedCallBack(this, closedCallBackEvent);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The default image panel is hidden before the helpers initialise the field areas.
        this.getView().setVisible(false, "defaultimagepanelap");
        if (isDimPage()) {
            // Both modes get the same argument pattern: the input DTO, the open-more flag, then
            // the fixed values true and false.
            MultiModeFieldlAreaHelper.init(this, getFormInputParam(), isOpenMore(), true, false);
        } else {
            RelationModelFieldAreaHelper.init(this, getFormInputParam(), isOpenMore(), true, false);
        }
    }

    /**
     * Unlike the other handlers, this one calls no base method and only routes by mode.
     */
    public void customEvent(CustomEventArgs e) {
        if (isDimPage()) {// 维度模式
            MultiModeFieldlAreaHelper.customEvent(this, e);
        } else {// 按次模式
            RelationModelFieldAreaHelper.customEvent(this, e);
        }
    }


    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public String getModelSign() {
        // Delegates to EpbsBaseFunction's default getModelSign.
        return EpbsBaseFunction.super.getModelSign();
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            if (isDimPage()) {// 维度模式
                MultiModeFieldlAreaHelper.receiveMessage(this, context);
            } else {// 按次模式
                RelationModelFieldAreaHelper.receiveMessage(this, context);
            }
        } catch (KDBizException kdBizException) {
            getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_5", "epm-emr-formplugin", new Object[0]));
            log.error("emr EMRAdanalyticParamsPlugin fieldparams receiveMessage fail", ex);
        }

        // The same fresh result is returned whether handling succeeded or an exception was caught.
        // Errors reach the user only through notifications and the log.
        return new EpbsOperationResult();
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // The entity type is built by the dynamic page support instead of coming from fixed
        // metadata.
        this.getDynamicEntityType(e);
    }

    public void onGetControl(OnGetControlArgs e) {
        // Controls are resolved by DynamicPage's default getDynamicControl.
        DynamicPage.super.getDynamicControl(e);
    }
}
