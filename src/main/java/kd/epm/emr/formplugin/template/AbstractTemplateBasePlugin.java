/*
 * Keeps a spreadsheet form's template state: the base info, the multi-sheet template model, the
 * active sheet's template model and the sheet manager. Each is loaded lazily into a field, first
 * from the page cache, then from the form's custom show parameters, and otherwise created empty.
 * The cache methods write the fields back, the base info as a byte-serialized string and the
 * models and sheet manager as JSON. The template model depends on the multi-sheet model and the
 * active sheet, and the sheet manager falls back to the template model. Unless
 * isOpenPageCacheProxy returns false, the page cache is a proxy that is pushed to the original
 * cache on pushCache or destory.
 */
package kd.epm.emr.formplugin.template;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.IMultiSheetTemplateModel;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.model.MultiSheetTemplateModel;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.business.template.spread.IMultiSheetTemplateModelSupport;
import kd.epm.emr.common.spread.command.event.SpreadActionListener;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.IPageCacheProxy;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;

/**
 * 模板基础信息抽象
 *
 */
public class AbstractTemplateBasePlugin<T extends TemplateInfo> extends SpreadBasePlugin implements SpreadActionListener, IMultiSheetTemplateModelSupport<T>, ISheetModelSupplier, ISupportPageCacheProxy {
	public Class<T> getTemplateClass(){
		return (Class<T>)this.getClazz(0);
	}

	/**
	 * The page cache is read before the show parameter, so a value cached during this page's life
	 * wins over what the opener passed. When both are empty, a fresh instance of
	 * getTemplateClass() is returned instead.
	 */
	protected T getTemplateBaseInfoByCache() {
		String str  = this.getPlugin().getPageCache().get("MULTISHEET_TEMPLATE_INFO");
		if(StringUtils.isEmpty(str))
			str = (String) getPlugin().getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_INFO");
		T templateBaseInfo;
		if(StringUtils.isNotEmpty(str)){
			templateBaseInfo = (T)ObjectSerialUtil.deSerializedBytes(str);
		}else{
			templateBaseInfo = ReflectUtils.newInstance(getTemplateClass());
		}
		return templateBaseInfo;
	}

	/**
	 * Uses the same lookup order as the base info; an empty string in both places yields a new
	 * MultiSheetTemplateModel.getInstance(). With needBaseInfo set, getTemplateBaseInfo() is
	 * attached, which may itself read the cache.
	 */
	protected IMultiSheetTemplateModel<T> getMultiSheetTemplateModelByCache(boolean needBaseInfo){
		String template = this.getPlugin().getPageCache().get("MULTISHEET_TEMPLATE_MODEL");
		if(StringUtils.isEmpty(template)){
			template = (String) getPlugin().getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_MODEL");
		}
		IMultiSheetTemplateModel<T> multiSheetTemplateModel;
		if(StringUtils.isEmpty(template)){
			multiSheetTemplateModel = (IMultiSheetTemplateModel<T>) MultiSheetTemplateModel.getInstance();
		}else{
			multiSheetTemplateModel = (IMultiSheetTemplateModel<T>)TemplateModelJSONUtil.parseIMultiSheetTemplateModel(template);
		}
		if(needBaseInfo)
			multiSheetTemplateModel.setTemplateBaseInfo(getTemplateBaseInfo());
		return multiSheetTemplateModel;
	}

	/**
	 * Memo for the plugin instance: once it is set, getTemplateBaseInfo no longer reads the cache,
	 * so later cache writes are not seen through it.
	 */
	protected T templateBaseInfo = null;
	public T getTemplateBaseInfo(){
		if(templateBaseInfo == null)
			templateBaseInfo = getTemplateBaseInfoByCache();
		return templateBaseInfo;
	}
	public void cacheTemplateBaseInfo(T templateBaseInfo){
		this.getPageCache().put("MULTISHEET_TEMPLATE_INFO", toByteSerialized(templateBaseInfo));
	}

	protected IMultiSheetTemplateModel<T> multiSheetTemplateModel = null;
	public IMultiSheetTemplateModel<T> getMultiSheetTemplateModel(){
		return getMultiSheetTemplateModel(false);
	}
	/**
	 * For an already loaded model, base info is attached only when it is requested and the model
	 * has none, so an existing base info is never replaced here.
	 */
	public IMultiSheetTemplateModel<T> getMultiSheetTemplateModel(boolean needBaseInfo){
		if(multiSheetTemplateModel != null){
			if(needBaseInfo && multiSheetTemplateModel.getTemplateBaseInfo() == null)
				multiSheetTemplateModel.setTemplateBaseInfo(getTemplateBaseInfo());
		}else{
			multiSheetTemplateModel = getMultiSheetTemplateModelByCache(needBaseInfo);
		}
		return multiSheetTemplateModel;
	}

	@Override
	public void cacheMultiSheetTemplateModel(){
		cacheMultiSheetTemplateModel(false);
	}

	/**
	 * Does nothing while the model has never been loaded, so the cached JSON stays as it was.
	 */
	public void cacheMultiSheetTemplateModel(boolean isCacheBaseInfo) {
		if(multiSheetTemplateModel != null){
			this.getPageCache().put("MULTISHEET_TEMPLATE_MODEL", TemplateModelJSONUtil.toJsonMulti(multiSheetTemplateModel));
			if(isCacheBaseInfo)
				cacheTemplateBaseInfo((T)multiSheetTemplateModel.getTemplateBaseInfo());
		}
	}

	protected ITemplateModel<T> templateModel = null;
	/**
	 * The entry for the active sheet's name is created and inserted by computeIfAbsent, so the
	 * returned model is already part of the multi-sheet map. Because the result is memoized,
	 * switching the active sheet later does not change it.
	 */
	public ITemplateModel<T> getTemplateModel(){
		if(templateModel != null) return templateModel;
		templateModel = (ITemplateModel<T>) getMultiSheetTemplateModel().getTemplateModels().computeIfAbsent(getActiveSheet().getSheetName(),sheetName-> TemplateModel.getInstance());
		templateModel.setTemplateBaseInfo(getTemplateBaseInfo());
		return templateModel;
	}
	/**
	 * Stores the model back under the current active sheet name, then caches the multi-sheet model
	 * together with its base info.
	 */
	public void cacheTemplateModel(){
		if(templateModel != null){
			getMultiSheetTemplateModel().getTemplateModels().put(getActiveSheet().getSheetName(),templateModel);
			cacheMultiSheetTemplateModel(true);
		}
	}

	protected ISheetManager sm;
	/**
	 * Lookup order is the field, then the page cache under key_new_spread_model, then the custom
	 * parameter of the same key, and last the template model's own manager, which may create a
	 * template model for the active sheet.
	 */
	@Override
	public ISheetManager getSheetManager(){
		if(sm != null)
			return sm;
		String s = getPageCache().get("key_new_spread_model");
		if(StringUtils.isNotEmpty(s)){
			sm = SpreadDataModelUtil.getSheetManager(s);
		}else{
			s = (String) getFormCustomParam("key_new_spread_model");
			if(StringUtils.isNotEmpty(s)){
				sm = SpreadDataModelUtil.getSheetManager(s);
			}else{
				sm = getTemplateModel().getSheetManager();
			}
		}
		return sm;
	}

	public void cacheSheetManager(){
		cacheSheetManager(getSheetManager());
	}

	@Override
	public void cacheSheetManager(ISheetManager sheetManager) {
		if(sheetManager != null){
			sm = sheetManager;
			getPageCache().put("key_new_spread_model", SpreadDataModelUtil.toJson(sheetManager));
		}else{
			sm = null;
			getPageCache().remove("key_new_spread_model");
		}
	}

	private IPageCache pageCacheProxy = null;

	private IPageCacheProxy.PageCacheProxy proxy;

	@Override
	public IPageCache getPageCache() {
		if(isOpenPageCacheProxy()){
			if(pageCacheProxy == null){
				IPageCacheProxy.PageCacheProxy proxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
				pageCacheProxy = proxy.getProxy();
				this.proxy = proxy;
				getView().addService(IPageCache.class,pageCacheProxy);
			}
			return pageCacheProxy;
		}else{
			return super.getPageCache();
		}
	}

	public void pushCache(){
		forcePushCache();
	}

	/**
	 * 先回调beforeDestroy，再把代理中的缓存统一推送到原页面缓存
	 */
	protected void forcePushCache(){
		// Does nothing when no proxy was ever created, for example when getPageCache was never
		// called.
		if(proxy != null){
			beforeDestroy();
			proxy.pushCache();
		}
	}

	protected void beforeDestroy(){

	}

	/**
	 * 默认开启代理，子类重写此方法返回false即可关闭代理
	 */
	public boolean isOpenPageCacheProxy(){
		return true;
	}

	@Override
	public void destory() {
		if(isOpenPageCacheProxy() && proxy != null){
			forcePushCache();
			getView().addService(IPageCache.class, proxy.getOriginalPageCache());
		}
		super.destory();
	}
}
