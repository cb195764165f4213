package kd.epm.emr.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.multi.IReportTabModelDataProvider;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabManager;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.postman.ReportPostmanFactory;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.business.workbench.report.PublishedMenuHelper;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.ReportModelTypeEnum;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.command.rangedefined.ToolBarItemsEnum;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IPageCacheProxy;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin
		implements BeforeF7SelectListener,MainPage,ISheetModelSupplier,DynamicPage,EpbsBaseFunction, ISupportPageCacheProxy,IReportConstant,
		AppendReportTab,UploadListener,AttachmentMarkListener,HyperLinkClickListener, CellClickListener,
		IPluginProviderService,IConsumerService,IUserMemoryPlugin,HideShowSpreadRowCols {

	//报表缓存
	protected ReportCacheService cacheService;
	private ReportTabManager manager;

	protected ITemplateModel<T> templateModel;
	protected AbstractReportPostman postman;
	private Map<String,ReportRecordDimMember> reportRecordDimMemberMap;

	protected ITemplateService templateService;


	private void setCustomStyle(Element element,String name,String tipsContent){
		element.setCustomStyle(f->{
			FieldAp newfilap = (FieldAp) f;
			// 下拉框的快速添加
			newfilap.setQuickAddNew(false);
			newfilap.setFireUpdEvt(true);
			newfilap.setFieldTextAlign("left");
			newfilap.setTextAlign("left");
			newfilap.setAlignSelf("left");
			newfilap.setWidth(new LocaleString("150px"));
			if(tipsContent!=null){
				Tips tips =new Tips("text", "0");
				tips.setContent(new LocaleString(tipsContent));
				newfilap.setCtlTips(tips);
			}
			else{
				newfilap.setLabelWidth(new LocaleString(""));
			}
			newfilap.setFieldFontSize(12);
			newfilap.setFontSize(12);
			newfilap.setLabelDirection("");
			newfilap.setStyle(getDefaultStyle());
		});
	}
	
	public ReportAreaDimInfo getReportAreaDimInfo(String sign) {
		return getReportAreaDimInfos().get(sign);
	}

	/**
	 * The map is deserialized from the cache, so changes only last once they are put back. An
	 * empty cache gives a new empty map.
	 */
	protected Map<String, ReportAreaDimInfo> getReportAreaDimInfos() {
		if (StringUtils.isNotEmpty(getPageCache().get("ReportAreaDimInfo"))){
			return (Map<String, ReportAreaDimInfo>) deSerializedBytes(getPageCache().get("ReportAreaDimInfo"));
		}else {
			return new HashMap<>(16);
		}
	}

	/**
	 * A null argument is ignored. An existing entry with the same sign is replaced.
	 */
	public void cacheSingleAreaDimInfo(ReportAreaDimInfo areaDimInfo) {
		if (areaDimInfo != null) {
			Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();
			areaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
			getPageCache().put("ReportAreaDimInfo", toByteSerialized(areaDimInfoMap));
		}
	}

	/**
	 * 缓存页面维度信息
	 * @param map
	 * @param isClear
	 */
	public void cacheReportAreaDimInfo(Map<String, ReportAreaDimInfo> map, boolean isClear) {
		// isClear wins over map. An empty map with isClear false leaves the cache untouched.
		if (isClear) {
			getPageCache().remove("ReportAreaDimInfo");
		} else if (MapUtils.isNotEmpty(map)) {
			Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();
			areaDimInfoMap.putAll(map);
			getPageCache().put("ReportAreaDimInfo", toByteSerialized(areaDimInfoMap));
		}
	}

	/**
	 * The three control signs are skipped, and the first four other elements stay visible. With 7
	 * ordinary elements, the 5th, 6th and 7th signs are cached. The key is removed when nothing
	 * overflows, so an old list does not linger.
	 */
	public void cacheMoreFields(Area area){
		List<String> moreFields = new ArrayList<>(16);
		Set<String> sets = Sets.newHashSet(new String[] { "show_more",
				"show_less", "refresh_currentpage" });
		int size = 0;
		for (Element element : area.getElementListList()) {
			if (sets.contains(element.getSign())) {
				continue;
			}
			if (size >= 4) {
				moreFields.add(element.getSign());
			}
			size++;
		}
		if (CollectionUtils.isNotEmpty(moreFields)) {
			getPageCache().put("more_field_signs", toByteSerialized(moreFields));
		} else {
			getPageCache().remove("more_field_signs");
		}
	}

	public List<String> getMoreFieldSigns() {
		if (StringUtils.isNotEmpty(getPageCache().get("more_field_signs"))){
			return (List<String>) deSerializedBytes(getPageCache().get("more_field_signs"));
		}else {
			return new ArrayList<>(16);
		}
	}

	protected ReportModelTypeEnum getLoadReportModelType(){
		return isFromQuery()?ReportModelTypeEnum.REALTEMPLATE:ReportModelTypeEnum.REPORT;
	}

	public void cacherReportTabManager() {
		cacheService.cacheReportTabInfoManager(getReportTabInfoManager());
	}

	/**
	 * Every tab is flagged selected while building. setFirstReportTab2Selected later picks the
	 * active one. Closable is applied per page key only after the tab control metadata is updated.
	 */
	private void contructReportTab(){
		TabAp tabap = new TabAp();//页签1
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys=new ArrayList<>();

		Iterator<ReportTabInfo> it =
				getReportTabInfoManager().iterator();
		while(it.hasNext()){
			ReportTabInfo tab = it.next();
			TabPageAp page =new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
			tab.setSelected(true);
		}

		Map<String, Object> features = tabap.createControl();
		Map<String,Object> busyTips=new HashMap<>(1);
		busyTips.put("zh_CN",ResManager.loadKDString("数据加载中，请稍候...", "AbstractReportProcessPlugin_5" , "epm-emr-formplugin", new Object[0]));
		features.put("busyTip",busyTips);
		getView().updateControlMetadata("reporttab", features);

		Map<String,Object> closeMap=new HashMap<>();
		closeMap.put("closable",true);
		keys.forEach((key)->{
			getView().updateControlMetadata(key, closeMap);
		});
	}

	/**
	 * Loaded from the report cache once per instance. When the cache has none, a new empty manager
	 * is used, and it is not stored until cacherReportTabManager runs.
	 */
	protected ReportTabManager getReportTabInfoManager() {
		if(manager!=null) {
			return manager;
		}
		manager = cacheService.getReportTabInfoManager();
		if(manager==null){
			manager = new ReportTabManager();
		}

		return manager;
	}

	/**
	 * The open lock is taken before any initialization. Any Throwable is turned into the
	 * user-facing initialization message.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			// 锁版本
			EmrDLockUtil.lockOpenReport(this.getView().getPageId());

			super.afterCreateNewData(e);
			initReportTabEnv();
			initHideShowRowCols(); // 隐藏行列
			// 报表的导入，导出，锁定单元格都不能用
			getSpreadContainer().lockToolbarItems(Lists.newArrayList(ToolBarItemsEnum.UPLOADFILE,ToolBarItemsEnum.EXPORTFILE,ToolBarItemsEnum.LOCKCELLS),new ArrayList<>());
		}  catch (Throwable ex) {
			throwException(ResManager.loadKDString("报表初始化出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_28" , "epm-emr-formplugin", new Object[0]), "afterCreateNewData:", ex);
		}

	}

	/**
	 * Order matters here. The model is reset first. Tabs are released and rebuilt from the postman
	 * before the tab control is built from them, and the selection runs last because it activates
	 * a page of the "reporttab" control built just before.
	 */
	public void initReportTabEnv(){

		resetModel2Null();
		// This local variable shadows the field.
		AbstractReportPostman postman = getReportPostman();
		//缓存报表的固定维度
		cacheReportRecordDimensions(postman);

		//初始化页签
		initReportTabInfoByPostman(postman);
		contructReportTab();

		//设置第一个页签为选中状态
		setFirstReportTab2Selected(postman.getSelectTemplateId());
	}

	/**
	 * Lookup order is the field, then the page cache, then the form parameter, then the publishId
	 * mapping. Only the publishId path stores KEY_MODEL_ID, and a postman found there is not
	 * written to the page cache. Finding none throws KDBizException.
	 */
	public AbstractReportPostman getReportPostman(){
		if(postman==null){
			String postmanSerial  = getPageCache().get("reportpostman");
			if(StringUtils.isEmpty(postmanSerial))
				postmanSerial = (String)getFormCustomParam("reportpostman");
			if(StringUtils.isEmpty(postmanSerial)){
				//如果当前页面没有获取到报表邮递员，则尝试从已分配的映射关系中获取报表信息
				Long publishId = IDUtils.toLong(getFormCustomParam("publishId"));
				if(IDUtils.isNotNull(publishId)){
					postman = ReportPostmanFactory.getReportPostmanByTemplate(PublishedMenuHelper.getTemplateIds(publishId));
					if(postman!=null){
						getPageCache().put("KEY_MODEL_ID", postman.getModelId() + "");
					}
				}
			}else{
				postman =  (AbstractReportPostman)deSerializedBytes(postmanSerial);
			}
			if(postman==null)
				throw new KDBizException("not found ReportPostman Info!");
		}
		return postman;
	}

	/**
	 * Only the page cache is updated. A postman already held in the field stays in use for this
	 * instance.
	 */
	public void updateAbstractReportPostman(AbstractReportPostman postman){
		 getPageCache().put("reportpostman", toByteSerialized(postman));
	}

	//把报表的固定维度存起来
	public void cacheReportRecordDimensions(AbstractReportPostman postman){
		Map<String,ReportRecordDimMember> dimMap = new HashMap<>(16);
		long modelId = LongUtil.toLong(postman.getModelId());
		postman.getReportRecordDimMap().forEach((k,v)->{
			MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId,k,LongUtil.toLong(v));
			dimMap.put(k,ReportRecordDimMember.loadReportRecordDimMember(memberBean,modelId));
		});
		updateReportRecordDimensions(dimMap);
	}

	public void updateReportRecordDimensions( Map<String,ReportRecordDimMember>  dimMap){
		if(MapUtils.isEmpty(dimMap)){
			getPageCache().remove("reportRecordDimension");
		}else{
			getPageCache().put("reportRecordDimension",toByteSerialized(dimMap ));
		}
		// Clearing the field makes the next getReportRecordDimensions read the new cache content.
		reportRecordDimMemberMap = null;
	}

	/**
	 * 获取报表的固定维度
	 * @return
	 */
	public Map<String,ReportRecordDimMember> getReportRecordDimensions(){
		// Nothing is loaded in query mode, so this returns null there. A loaded map is kept until
		// updateReportRecordDimensions clears it.
		if(reportRecordDimMemberMap==null&&!isFromQuery()){
			reportRecordDimMemberMap =(Map<String,ReportRecordDimMember>)deSerializedBytes(getPageCache().get("reportRecordDimension"));
			//动态多页签模式, 缓存中主表主表维度成员会被覆盖
			if(getReportPostman().isSortByTemplate() && getCurrentReportTabInfo()!=null){
				//1. 获取主表维度
				String mainDImNum= getMainDimNum();
				//2. 再跟新成页签的主表维度成员
				ReportRecordDimMember member = getCurrentReportTabInfo().getFilterVal(mainDImNum);
				// In dynamic multi-tab mode, the current tab's own member replaces the cached main
				// dimension member, but only when the tab defines one.
				if(member!=null){
					reportRecordDimMemberMap.put(mainDImNum, member);
				}
			}
		}
		return reportRecordDimMemberMap;
	}

	/**
	 * 根据页面视图获取报表的维度成员
	 * @return
	 */
	public Map<String,ReportRecordDimMember> getPageViewDimMems(Map<String,ReportRecordDimMember> map){
		return SpreadMemberHelper.getPageViewDimMems(map,
				getSheetManager().getFilterView(),this.getModelId());
	}

	public Map<String,ReportRecordDimMember> getCurReportRecordDimMems(){
		return getPageViewDimMems(getReportRecordDimensions());
	}

	/**
	 * All existing tabs are released before rebuilding. A tab gets an empty name when no entity
	 * matches its sort key. Report list ids are matched by position: with 3 pairs and 2 ids, the
	 * third tab gets no report list id.
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman postman){
		getReportTabInfoManager().releaseAll();
		//查询排序主键对应的名称等信息
		Map<Object,DynamicObject> namesMap = collectSortNameByIds(postman);
		int index = 0;
		for(Pair<Object, Object> e : postman.getPairs()){
			String tabName = "";
			DynamicObject object =  namesMap.get(postman.querySortPrimaryPK(e));
			if(object!=null){
				tabName = object.getString("name");
			}
			ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),tabName,e.p2,
					postman.getTemplatePK(e),getLoadReportModelType());

			//返回对象填充报表信息
			postman.fillMainEntityToReportTabInfo(tabInfo, e);
            // 设置报表记录id
			if(postman.getReportListId().size() > index)
                tabInfo.setReportListId((Long)postman.getReportListId().get(index));
            index ++;
			getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}

	/**
	 * Sort keys are deduplicated through the set, and no query runs when there are none. Template
	 * sorting loads fewer fields than entity sorting.
	 */
	public Map<Object,DynamicObject> collectSortNameByIds(AbstractReportPostman postman){
		//根据排序方案id查询name
		Map<Object,DynamicObject> nameMap = new HashMap<>(16);
		Set<Object> ids = new HashSet<>();
		postman.getPairs().forEach((e)->{
			ids.add(postman.querySortPrimaryPK(e));
		});
		if(!ids.isEmpty()){
			String tmplSelector = "id,name,number";
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(),
					postman.isSortByTemplate()?tmplSelector:entitySelector, new QFilter[] { new QFilter("id","in",ids) });
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}

	/**
	 * The template id must match a built tab, because tabInfo is used without a null check. The
	 * selection is cached before the tab is activated on the view.
	 */
	private void setFirstReportTab2Selected(Object selectTemplateId){

		ReportTabInfo tabInfo = getReportTabInfoManager().searchTabByTemplateId(selectTemplateId);
		getReportTabInfoManager().setSelectReportTabInfo(tabInfo.getTabKey());
		cacherReportTabManager();
		Tab reporttab = this.getControl("reporttab");
		reporttab.activeTab(tabInfo.getTabKey());
	}

	/**
	 * Lookup order is the field, then the page cache, then TemplateCacheHelper for the current
	 * tab's template. That last path also stores the model id and caches the model.
	 */
	public ITemplateModel<T> getTemplateModel(){

		if(templateModel == null){
			String str  = getPageCache().get("MULTISHEET_TEMPLATE_MODEL");
			if(StringUtils.isNotEmpty(str)){
				templateModel = (ITemplateModel<T>)deSerializedBytes(str);
			}else{
				templateModel = TemplateCacheHelper.get(getModelId(), getTemplateId());
				getPageCache().put("KEY_MODEL_ID", getModelId()+"");
				cacheTemplateModel();
			}
		}
		return templateModel;
	}

	/**
	 * 缓存模板模型
	 *
	 */
	public void cacheTemplateModel() {
		if(templateModel!=null) {
			getPageCache().put("MULTISHEET_TEMPLATE_MODEL", toByteSerialized(templateModel));
		}
	}

	/**
	 * Gives 0L when no tab is current.
	 */
	protected Long getTemplateId() {
		if(getCurrentReportTabInfo()==null){
			return 0L;
		}
		return IDUtils.toLong(getCurrentReportTabInfo().getTemplateId());
	}

	public ITemplateService getTemplateService(){
		if(null==templateService){
			templateService=TemplateServiceImpl.getInstance(getTemplateMemberService());
		}
		return templateService;
	}

	/**
	 * The form parameter takes precedence over the page cache value.
	 */
	@Override
	public long getModelId() {
		Long modelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
		if(IDUtils.isNull(modelId))
			modelId = IDUtils.toLong(getPageCache().get("KEY_MODEL_ID"));
		return modelId;
	}

	/**
	 * 获取泛型实际的类型
	 * @return
	 */
	public Class<T> getTemplateClass(){
		return getClazz(0);
	}

	@Override
	public String getSpreadKey() {
		return "report";
	}

	protected abstract IReportTabModelDataProvider getTabModelDataProvider();

	public abstract ITemplateMemberService getTemplateMemberService();

	/**
	 * Returns the business model of the first data area that contains the selection. It gives 0L
	 * when there is no selector or no area contains it.
	 */
	public Long getBizModelId(){
		SpreadSelector spreadSelector = getSpreadSelector(getSpreadKey(), false);
		if(null != spreadSelector){
			RangeModel curRangeModel = new RangeModel(spreadSelector.getRect());
			for(IDataAreaSetting m : getSheetManager().getAreaRanges()){
				RangeModel dataRange = new RangeModel(m.getAreaRange());
				if (dataRange.checkIsInArea(curRangeModel)) {
					return EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(m.getBizModelNum()).getId();
				}
			}
		}
		return 0L;
	}

	protected kd.epm.emr.business.template.dimension.IDimension getDimByNumber(String dimNumber) {
		return getTemplateMemberService().getDimension(dimNumber);
	}

	/**
	 * An unknown sign throws. The current value is preselected only when it is a DynamicObject.
	 */
	protected MemberF7Parameter getPageDimF7ParamBySign(String sign){
		ReportAreaDimInfo areaDimInfo = getReportAreaDimInfo(sign);
		if(areaDimInfo==null)
			throw new KDBizException("not find sign");
		MemberF7Parameter f7Param = getPageDimF7Param(areaDimInfo);
		Object object;
		if((object = getValue(sign))!=null && object instanceof DynamicObject){
			DynamicObject dyo = (DynamicObject)object;
			f7Param.setSelectId(dyo.getLong("id"));
		}
		return f7Param;
	}

	/**
	 * 组装弹出框成员f7
	 * @param areaDimInfo
	 * @return
	 */
	protected MemberF7Parameter getPageDimF7Param(ReportAreaDimInfo areaDimInfo){
		String dimNum = areaDimInfo.getDimNum();
		String fieldNum = areaDimInfo.getFieldNum();
		MemberF7Parameter p = getTemplateMemberService().getMemberF7Parameter(dimNum);


		List<Long> views = new ArrayList<>(16);
		//普通维度，按照页面维度进行过滤
		List<QFilter> qFilters = new ArrayList<>(16);


		IPageDimensionEntry pageDimensionEntry = null;
		IDataAreaSetting dsa = null;
		boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
		//公共页面和过滤维度取公共页面成员范围，其余取当前数据区域的页面维度
		if(areaDimInfo.isCommonPage()||areaDimInfo.isFilterDim()){
			// The business model number is passed only for newly created fields.
			String bizModelNum =isNewCreateField?areaDimInfo.getBizModelNum():null;
			pageDimensionEntry = getSheetManager().getCommonPageEntry(getModelId(),dimNum,fieldNum,bizModelNum);
		}else{
			dsa = getActiveDataAreaSetting();
			pageDimensionEntry = getPageDimensionByDimNum(areaDimInfo,dsa);
		}

		if(pageDimensionEntry!=null&&CollectionUtils.isNotEmpty(pageDimensionEntry.getMembers())){
			qFilters.add(addMemberRangeFilter(pageDimensionEntry));

			views.addAll(SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(),dimNum,pageDimensionEntry.getMembers()));
		}

		//公共或过滤维度，按报表方案的成员范围过滤
		if(!isNewCreateField&&pageDimensionEntry!=null&&pageDimensionEntry.isCommonOrFilterDim()){
			List<IDimensionMember> memberRanges = ReportSchemeProvider.getMemberRanges(getReportSchemeId(),dimNum);
			if(CollectionUtils.isNotEmpty(memberRanges)){
				qFilters.add(addMemberRangeFilter(ReportSchemeProvider.toPageMemberEntries(getModelId(),dimNum,memberRanges)));
				views.clear();
				views.addAll(
						SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(),dimNum,memberRanges));
			}
		}

		//设置数据区域的业务模型id
		if(dsa!=null){
			p.setBizModelId(EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum()).getId());
		}
		// 添加视图范围过滤
		SpreadMemberHelper.addViewQFilterForF7Param(p,qFilters,views,false);
		return p;
	}


	private IPageCache pageCacheProxy = null;
	private IPageCacheProxy.PageCacheProxy proxy;

	/**
	 * The proxy is created once per plugin instance and registered as the view's IPageCache
	 * service. Later lookups of that service then get the same object.
	 */
	@Override
	public IPageCache getPageCache(){
		if(isOpenPageCacheProxy()){
			if(pageCacheProxy==null){
				IPageCacheProxy.PageCacheProxy proxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
				pageCacheProxy = proxy.getProxy();
				this.proxy = proxy;
				this.getView().addService(IPageCache.class,pageCacheProxy);
			}
			return pageCacheProxy;
		}else{
			return super.getPageCache();
		}
	}

	/**
	 * 推送代理中的页面缓存
	 */
	public void pushCache(){
		forcePushCache();
	}

	/**
	 * This does nothing unless getPageCache created a proxy. beforeDestroy runs before the proxy
	 * pushes.
	 */
	protected void forcePushCache(){
		if(proxy!=null){
			this.beforeDestroy();
			proxy.pushCache();
		}
	}
}
