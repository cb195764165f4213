/*
 * Runs a floating paging bar for one report area. It keeps the current AreaPageResult serialized
 * in its page cache under "area_a_p_s", seeded from the opening custom parameter and replaced by
 * each message from the parent. Navigation buttons and edits to currentpage or pagesize work out a
 * target page and send the updated result to the parent form, which answers with a new result
 * through receiveMessage. A message without a paged result closes the bar.
 */
package kd.epm.emr.formplugin.report;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.control.Control;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * 分页弹框协助插件
 */
public class PageingFloatPlugin extends AbstractBaseFormPlugin implements IReportConstant, IPluginProviderService, IConsumerService {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("pagecountlabel");
		this.addClickListeners("first_v");
		this.addClickListeners("before_v");
		this.addClickListeners("next_v");
		this.addClickListeners("last_v");
		this.addClickListeners("notfilter");
		this.addClickListeners("selected");
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		// Only the four navigation keys act here; the other registered controls fall through to
		// default and do nothing.
		switch (key) {
			case "first_v":
			case "before_v":
			case "next_v":
			case "last_v":
				// 翻页
				refreshDataByVectorap(key);
				break;
			default:
				break;
			}
	}

	/**
	 * Target pages are first → 1, before → max(1, current − 1), next → min(current + 1, total),
	 * last → total. Example: with current 5 of 5, next gives 5, and with current 1, before gives
	 * 1, so neither sends a message because only a real page change is sent.
	 */
	private void refreshDataByVectorap(String key) {
		// pagesize
		int pageSize = this.getIntegerValByKey("pagesize");
		//当前页
		int currentPage = this.getIntegerValByKey("currentpage");
		// 总页数
		AreaPageResult areaPageResult = this.getAreaPageResult();
		int totalPages = areaPageResult.getTotalPages();

		int changePage = 0;
		switch (key) {
			case "first_v":
				changePage = 1;
				break;
			case "before_v":
				changePage = Math.max(1,Math.min(currentPage, currentPage - 1));
				break;
			case "next_v":
				changePage = Math.min(Math.max(currentPage, currentPage + 1), totalPages);
				break;
			case "last_v":
				changePage = totalPages;
				break;
			default:
				break;
		}
		if(currentPage!=changePage) {
			loadDataByPageResult(changePage, pageSize);
		}
	}

	/**
	 * A typed current page is clamped to the total page count before loading. A page-size change
	 * recomputes the result with the same total records and current page, then clamps the current
	 * page to the new page count.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		 String name = e.getProperty().getName();
		// currentpage变化
		if ("currentpage".equals(name)) {
			// 加载其它页数据
			loadDataByPageResult(Math.min(this.getAreaPageResult().getTotalPages(), ((Integer) e.getChangeSet()[0].getNewValue()).intValue()),
					getIntegerValByKey("pagesize"));
		}else if("pagesize".equals(name)){
			AreaPageResult areaPageResult = this.getAreaPageResult();
			int pageSize = Integer.parseInt(e.getChangeSet()[0].getNewValue().toString());

			areaPageResult.updateProperty(pageSize, areaPageResult.getTotalRecords(), areaPageResult.getCurrentPage());

			loadDataByPageResult(Math.min(areaPageResult.getCurrentPage(), areaPageResult.getTotalPages()), pageSize );
		}
	}

	/**
	 * Page 0 means there is no page to go to, for example when the total is 0, so the cached state
	 * is re-displayed and the parent is not messaged. Otherwise a fresh copy from the cache gets
	 * the page and size and is sent; the cache itself is rewritten only when the parent's reply
	 * reaches receiveMessage.
	 */
	private  void loadDataByPageResult(int currentPage, int pageSize){
		if(currentPage == 0){
			//回显
			PagingService.updatePageControl(this.getAreaPageResult(), this.getView());
			return;
		}
		EpbsContext<AreaPageResult> context = new EpbsContext<>();
		AreaPageResult areaPageResult = this.getAreaPageResult();
		areaPageResult.setCurrentPage(currentPage);
		areaPageResult.setPageSize(pageSize);
		context.setData(areaPageResult);
		this.sendMessage(this.getParantFormId(), context);//发送分页信息到父页面
	}

	/**
	 * Uses the parent view's entity id, falling back to "emr_reportprocess" when there is no view,
	 * no parent or an empty id.
	 */
	private String getParantFormId() {
		String formId = "emr_reportprocess";
		if(this.getView()!=null && this.getView().getParentView()!=null){
			formId = this.getView().getParentView().getEntityId();
		}
		if(StringUtils.isEmpty(formId)){
			formId = "emr_reportprocess";
		}
		return formId;
	}


	/**
	 * A null model value throws on toString, and non-numeric text throws NumberFormatException.
	 */
	private int getIntegerValByKey(String key) {
		return Integer.parseInt(this.getView().getModel().getValue(key).toString());
	}

	/**
	 * A blank cache entry throws KDBizException, so every navigation path needs afterCreateNewData
	 * or receiveMessage to have cached a result first.
	 */
	private AreaPageResult getAreaPageResult(){
		String s = this.getPageCache().get("area_a_p_s");
		if(StringUtils.isNotBlank(s)){
			return (AreaPageResult) deSerializedBytes(s);
		}else{
			throw new KDBizException("AreaPageResult is null");
		}
	}

	private void cacheAreaPageResult(AreaPageResult areaPageResult){
		if(areaPageResult != null)
		this.getPageCache().put("area_a_p_s", toByteSerialized(areaPageResult));
	}



	/**
	 * The bar stays open only for an AreaPageResult with isExitPage true. A KDException while
	 * updating the controls is ignored, and the result is still cached.
	 */
	public EpbsOperationResult receiveMessage(IContext context){
		boolean isClose = true;
		if(context.getData() instanceof AreaPageResult) {
				AreaPageResult areaPageResult = (AreaPageResult) context.getData();
				if(areaPageResult.isExitPage()) {//如果页面存在
					isClose = false;
					try {
						PagingService.updatePageControl(areaPageResult, this.getView());
					}catch (KDException e){
						// 更新分页控件失败时忽略
					}
					cacheAreaPageResult(areaPageResult);
				}
		}
		//关闭自己
		if(isClose) {
			this.getView().close();
		}
		return new EpbsOperationResult();

	}

	/**
	 * The "area_a_p_s" parameter comes from the parent's handlePagingFloat. When it is present and
	 * deserializes, it is shown and then cached, so later reads from the page cache find it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object val = this.getFormCustomParam("area_a_p_s");
		AreaPageResult areaPageResult;
		if(val != null && (areaPageResult = (AreaPageResult)deSerializedBytes(val.toString())) != null){
			PagingService.updatePageControl(areaPageResult, this.getView());//回显
			//设置好，放一份到缓存中
			cacheAreaPageResult(areaPageResult);
		}
	}
}
