/*
 * Runs a dynamically built member-selection (F7) page for a report model. When the page's data is
 * created, it builds the selection panel from the form input, but only if the input carries
 * display info with a valid model id and business model id. Clicks, property changes, F7 selection
 * and closed callbacks are forwarded to ModelExtendF7Helper and the two command helpers, which
 * share this plugin as their page. Other pages reach it through receiveMessage, whose op key is
 * routed to EMRF7CommandHelper and EMRF7DimCommandHelper. Each of those helpers caches its request
 * in the page cache and reads it back when the child window closes.
 */
package kd.epm.emr.formplugin.analysis.f7;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7Input;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.analysis.f7.extend.EMRF7CommandHelper;
import kd.epm.emr.formplugin.analysis.f7.extend.EMRF7DimCommandHelper;
import kd.epm.emr.formplugin.analysis.f7.extend.ModelExtendF7Helper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class ModelExtendF7Plugin extends AbstractBaseFormPlugin implements DynamicPage, BeforeF7SelectListener,
    InetPluginProviderService, InetConsumerService {
    /**
     * Shared static logger, used by receiveMessage to record each incoming payload and any failure
     * while dispatching it.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ModelExtendF7Plugin.class);

    /**
     * Key of the area that ModelExtendF7Helper.initPanel fills with the generated selection
     * controls.
     */
    protected static final String DIMF7AREA = "dimf7area";
    
    /**
     * Key of the confirm button; its clicks reach ModelExtendF7Helper.click through click(), like
     * every other registered click.
     */
    protected static final String BTNOK = "btnok";

    private ModelExtendF7Input getFormInputParam() {
        return FormHelper.getFormInputParam(this.getView(), ModelExtendF7Input.class, true);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Runs the DynamicPage initialization after the base plugin has initialized.
        dynamicInit();
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // Lets DynamicPage supply the entity type, so the data model is built from the dynamic
        // page definition.
        this.getDynamicEntityType(e);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        DynamicPage.super.getDynamicControl(e);
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        // DynamicPage and the command helpers reach the form view and page cache through this
        // instance.
        return this;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ModelExtendF7Input input = this.getFormInputParam();

        // Any of these three guards leaves the page without a panel. For example, a valid model id
        // with an invalid business model id returns here before initPanel runs.
        if (input.getModelDisplayInfoEx() == null) {
            return;
        }

        if (!LongUtil.isvalidLong(input.getModelDisplayInfoEx().getModelId())) {
            return;
        }

        if (!LongUtil.isvalidLong(input.getModelDisplayInfoEx().getEmrBizModel())) {
            return;
        }

        // Order matters: the panel controls are created first, then initValue fills them from the
        // input's F7 items, and initFinish runs last.
        ModelExtendF7Helper.initPanel(this, DIMF7AREA, input);
        ModelExtendF7Helper.initValue(this, input.getF7Items());
        ModelExtendF7Helper.initFinish(this, input.getModelDisplayInfoEx());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        ModelExtendF7Helper.registerListener(this, this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Assumes every click source registered for this page is a Control; its key selects the
        // action in the helper.
        String opkey = ((Control) evt.getSource()).getKey();
        ModelExtendF7Helper.click(this, opkey);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Callbacks without an action id or return data stop here. This also keeps the helpers'
        // actionId.startsWith calls from seeing a null id.
        if (Objects.isNull(actionId) || Objects.isNull(returnData)) {
            return;
        }

        // All three helpers are called, and each acts only on its own action-id prefix. A
        // dimension window returns "f7_dim_open_window_result…", which does not start with
        // "f7_open_window_result", so only the dimension helper responds to it.
        EMRF7CommandHelper.closedCallBack(this, closedCallBackEvent);
        EMRF7DimCommandHelper.closedCallBack(this, closedCallBackEvent);
        ModelExtendF7Helper.closedCallBack(this, closedCallBackEvent);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ModelExtendF7Helper.beforeF7Select(this, beforeF7SelectEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ModelExtendF7Helper.propertyChanged(this, e);
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            try {
                try {
                    // Logging has its own catch, so a payload that fails JSON serialization is
                    // still dispatched.
                    log.info("ModelExtendF7Plugin receiveMessage : " + JSON.toJSONString(context.getData()));
                } catch (Exception ex) {
                    log.error("ModelExtendF7Plugin receiveMessage log error", ex);
                }
                // Both command helpers get every message. Each compares the op key with its own
                // request name, so at most one of them opens a window.
                EMRF7CommandHelper.excute(this, context.getOpKey(), context.getData());
                EMRF7DimCommandHelper.excute(this, context.getOpKey(), context.getData());
            } catch (KDBizException kdBizException) {
                // Business errors are shown to the user as a tip. Other exceptions are only
                // logged, and a fresh default result is returned either way.
                this.getView().showTipNotification(kdBizException.getMessage());
            } catch (Exception ex) {
                log.error("ModelExtendF7Plugin receiveMessage fail", ex);
            }
        } catch (Throwable e) {
            throw e;
        }
        return new EpbsOperationResult();
    }
}
