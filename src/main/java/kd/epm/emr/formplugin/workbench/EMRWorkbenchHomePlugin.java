/*
 * Home form of the filling workbench, which hands its work to three area helpers: filter, catalog
 * and tab page. Each form event is forwarded, in a fixed order, to the helpers that handle it. The
 * plugin also implements several platform interfaces and returns itself from getPlugin so their
 * default methods can reach it. After new data is created, the model is initialized before the
 * user memory bean is loaded.
 */
package kd.epm.emr.formplugin.workbench;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.formplugin.workbench.home.HomeCatelogAreaHelper;
import kd.epm.emr.formplugin.workbench.home.HomeFilterAreaHelper;
import kd.epm.emr.formplugin.workbench.home.HomeTabPageAreaHelper;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IModelId;
import kd.epm.epbs.formplugin.IPermItemCheckListener;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 填报工作台
 *
 */
public class EMRWorkbenchHomePlugin extends AbstractFormPlugin implements InetPluginProviderService<Map<String, Object>, Map<String, Object>>
        , InetConsumerService<Map<String, Object>, Map<String, Object>>
        , BeforeF7SelectListener, EpbsBaseFunction, IModelId, IPermItemCheckListener,DynamicPage, IUserMemoryPlugin {

	/**
	 * Delegates to HomeFilterAreaHelper.getModel, called with false.
	 */
	public long getModelId() {
		return HomeFilterAreaHelper.getModel(this, false);
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

	@Override
	public void initialize() {
		super.initialize();
		HomeTabPageAreaHelper.initialize(this);
	}

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        HomeFilterAreaHelper.registerListener(this);
        HomeCatelogAreaHelper.registerListener(this);
		HomeTabPageAreaHelper.registerListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // initModel runs first so the model is set before initUserMemoryBean. The bean that method
        // returns is not used here.
        super.afterCreateNewData(e);
        // 模型初始化
        HomeFilterAreaHelper.initModel(this);
		initUserMemoryBean();
    }

	/**
	 * Gets the user memory bean for this view and model sign, passing a supplier instead of a
	 * built model F7 context so that creating it is left to the helper.
	 */
	public UserMemoryBean initUserMemoryBean() {
		return UserQuerySelectHelper.get(this.getView(), getModelSign(), () -> ModelListHelper.createModelF7Ctx(this.getView()));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
        HomeFilterAreaHelper.beforeF7Select(this, evt);
    }

    @Override
	public void click(EventObject evt) {
        super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// An empty key returns before the permission check. Otherwise checkOperationPerm runs
		// first, and then the filter and catalog helpers each see every key.
		if (StringUtils.isEmpty(key)) {
			return;
		}
        checkOperationPerm(key);
        HomeFilterAreaHelper.click(this, key);
        HomeCatelogAreaHelper.click(this, key);
    }

	@Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The explicit interface call is needed because overriding propertyChanged here hides
		// IUserMemoryPlugin's default. It runs after the form's own handling and before the filter
		// helper.
		IUserMemoryPlugin.super.propertyChanged(e);
        HomeFilterAreaHelper.propertyChanged(this, e);
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
        HomeCatelogAreaHelper.closedCallBack(this, closedCallBackEvent);
		HomeTabPageAreaHelper.closedCallBack(this, closedCallBackEvent);
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
        HomeCatelogAreaHelper.confirmCallBack(this, mbce);
	}

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Always returns null; no message is processed.
     */
    public EpbsOperationResult receiveMessage(IContext<Map<String, Object>> context) {
        return null;
    }



}
