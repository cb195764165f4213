/*
 * Lets a user clear the cached route data for one pair of model and data model. Registration hooks
 * the bizmodel F7 picker and the clearcache button to this plugin. The click handler needs both
 * model_id and bizmodel_id before it calls DataAdjustCustomFormHelper.clearRouteBeanCache. The F7
 * handler limits the bizmodel picker to the chosen model. Both handlers stop with a tip when no
 * model is set.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 数据调整路由单据插件
 *
 */
public class EmrDataAdjRouteFormPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the button that clears the cache; used both to register the click listener and to
     * match it in click.
     */
    public static final String CLEAR_CACHE = "clearcache";
    /**
     * Key of the data model field whose F7 picker is filtered by the selected model.
     */
    public static final String BIZMODEL = "bizmodel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations neither beforeF7Select nor click would be called for these
        // controls.
        addF7SelectListener(this, BIZMODEL);
        addClickListeners(CLEAR_CACHE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String clickKey = ((Control) evt.getSource()).getKey();
        if (CLEAR_CACHE.equals(clickKey)) {
            // The model is checked before the data model, so when neither is set only the model
            // tip is shown.
            Long modelId = getLongValue("model_id");
            if (IDUtils.isNull(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "EmrDataAdjRouteFormPlugin_1", "epm-emr-formplugin", new Object[]{}));
                return;
            }
            Long bizmodelId = getLongValue("bizmodel_id");
            if (IDUtils.isNull(bizmodelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据模型。", "EmrDataAdjRouteFormPlugin_2", "epm-emr-formplugin", new Object[]{}));
                return;
            }
            // The success text says the cache is local to each node, so on several nodes the user
            // may need to click more than once.
            DataAdjustCustomFormHelper.clearRouteBeanCache(modelId, bizmodelId);
            getView().showSuccessNotification(ResManager.loadKDString("清除成功，由于是本地缓存，如果存在多节点，请多点击几次。", "EmrDataAdjRouteFormPlugin_3", "epm-emr-formplugin", new Object[]{}));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control control = (Control) beforeF7SelectEvent.getSource();
        String key = control.getKey();
        if (BIZMODEL.equals(key)) {
            Long modelId = getLongValue("model_id");
            if (IDUtils.isNull(modelId)) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "EmrDataAdjRouteFormPlugin_1", "epm-emr-formplugin", new Object[]{}));
                // Cancelling keeps the picker from opening unfiltered over the data models of
                // every model.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only data models whose model field equals the selected model_id are offered.
            QFilter qFilter = new QFilter("model", "=", modelId);
            beforeF7SelectEvent.addCustomQFilter(qFilter);
        }
    }
}
