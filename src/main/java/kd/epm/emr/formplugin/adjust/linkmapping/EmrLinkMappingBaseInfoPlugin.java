/*
 * Edits the header of one link mapping: number, name, description, scenario, process and entity
 * scopes, and effective periods. The working LinkageMappingBaseInfo is kept serialized in the page
 * cache under CACHE_LINKMAPPINGBASEINFO, seeded from the form's custom parameter when the form is
 * created. Each read deserializes a new copy, so every change has to be written back with
 * cacheLinkbaseInfo or it is lost. Member and period pickers return through closedCallBack, which
 * updates one part, shows its text in the matching field and caches the result. The OK button
 * validates the fields and returns the serialized info to the parent form before closing.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.helper.EmrF7Util;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * 联动映射
 * 分录基础信息编辑界面
 * 
 */
public class EmrLinkMappingBaseInfoPlugin extends AbstractEmrBaseFormPlugin {

    private static final Log log = LogFactory.getLog(EmrLinkMappingBaseInfoPlugin.class);

	private static final String NUMBER = "number";
	private static final String DESCRIPTION = "description";

	/**
	 * These keys are used both as model property names and as click control keys, and
	 * EFFECTIVEPERIOD is also the callback action id of the period picker.
	 */
	public static final String SCENARIOSET = "scenarioset";
	public static final String APPLYENTITY = "applyentity";
	public static final String PROCESSSET = "processset"; 
	public static final String EFFECTIVEPERIOD = "effectiveperiod"; 

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e); 

		getPageCache().put("model", getModelId() + "");
		// The cached info has to be in place before initPageValue, because getLinkbaseInfo reads
		// only from the page cache.
		getPageCache().put("CACHE_LINKMAPPINGBASEINFO", (String)getFormCustomParam("CACHE_LINKMAPPINGBASEINFO"));
		initPageValue(getLinkbaseInfo()); 
	}

	private void initPageValue(LinkageMappingBaseInfo baseInfo){
		// 初始化适用情景
		// 获取情景维度
		DimensionBean scenarioBean =  AdjustMainDimProvider.getMainDimByDimType(baseInfo.getModelId(), baseInfo.getBizModelId(), DimTypeEnum.Scenario);
		// The scenario field stays hidden when the business model has no scenario main dimension.
		this.getView().setVisible(!(scenarioBean == null), SCENARIOSET);

		getModel().setValue(NUMBER, baseInfo.getNumber());
		getModel().setValue("name", baseInfo.getName());
		getModel().setValue(DESCRIPTION, baseInfo.getDescription());

		// Each scope field is filled only when that part of the info is present, so absent parts
		// leave the field empty.
		if (scenarioBean != null && baseInfo.getScenarioScope() !=null) {
			getModel().setValue(SCENARIOSET, baseInfo.getScenarioScope().toPlantString());
		}
		if (baseInfo.getProcessScope() !=null) {
			getModel().setValue(PROCESSSET, baseInfo.getProcessScope().toPlantString());
		}
		if (baseInfo.getEntityScopes() !=null && !baseInfo.getEntityScopes().isEmpty()) {
			getModel().setValue(APPLYENTITY, baseInfo.getEntityScopes().stream().map(dimensionVersionScope -> dimensionVersionScope.toPlantString()).collect(Collectors.joining(";")));
		}
		if (baseInfo.getEffectivePeriods() !=null && !baseInfo.getEffectivePeriods().isEmpty()) {
			getModel().setValue(EFFECTIVEPERIOD, baseInfo.getEffectivePeriodPlainString());
		}
	}

	@Override
	public long getModelId() {
		// Reads the custom param as a Long and unboxes it, so the opener has to pass "model" as a
		// Long value.
		return (Long) getFormCustomParam("model");
	}

	private long getBizModelId() {
		return (Long) getFormCustomParam("bizmodel");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok", SCENARIOSET, APPLYENTITY,
				PROCESSSET, EFFECTIVEPERIOD});
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only a blank new value acts here, clearing the matching part of the cached info.
		// Non-blank text is ignored because the structured scopes are set by the picker callbacks.
		switch (name) {
			case SCENARIOSET:
				// 情景
				if (StringUtils.isBlank((String) changeSet [0].getNewValue())){
					LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
					baseInfo.setScenarioScope(null);
					cacheLinkbaseInfo(baseInfo);
				}
				break;
			case PROCESSSET:
				// 业务流程
				if (StringUtils.isBlank((String) changeSet [0].getNewValue())){
					LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
					baseInfo.setProcessScope(null);
					cacheLinkbaseInfo(baseInfo);
				}
				break;
			case APPLYENTITY:
				// 适用主体
				if (StringUtils.isBlank((String) changeSet [0].getNewValue())){
					LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
					baseInfo.setEntityScopes(null);
					cacheLinkbaseInfo(baseInfo);
				}
				break;
			case EFFECTIVEPERIOD:
				// 有效期
				if (StringUtils.isBlank((String) changeSet [0].getNewValue())){
					LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
					baseInfo.setEffectivePeriods(null);
					cacheLinkbaseInfo(baseInfo);
				}
				break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// OK checks the number, its format, uniqueness, the name, and the scenario scope, stopping
		// at the first failure with a tip.
		if ("btnok".equals(key)) {
			LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();

			String number = (String)getModel().getValue(NUMBER);
			if (StringUtils.isBlank(number)) {
				getView().showTipNotification(ResManager.loadKDString("请输入编码。", "EmrLinkMappingBaseInfoPlugin_1", "epm-emr-formplugin", new Object[0]));
				return;
			}
			if (!AdjustCommonServiceHelper.checkNumber(number)) {  
				getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
						"EmrLinkMappingBaseInfoPlugin_2", "epm-emr-formplugin", new Object[0]));
				return;
			}

			// 判断编码是否重复
			QFilter filter = new QFilter("model", "=", getModelId());
			filter.and("bizmodel", "=", getBizModelId());
			filter.and(NUMBER, "=", number);
			filter.and("id","!=",baseInfo.getId());

			if (QueryServiceHelper.exists("emr_linkmappingentity", filter.toArray())) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("编码“%s”已存在。", "EmrLinkMappingBaseInfoPlugin_3",
								"epm-emr-formplugin", new Object[0]),
						number));
				return;
			}
			baseInfo.setNumber(number); 

			ILocaleString name = (ILocaleString)getModel().getValue("name");
			// The name is a locale string: it is rejected when null, when it has no locales, or
			// when every locale value is blank.
			if (name==null || name.isEmpty() || name.values().stream().allMatch(StringUtils::isBlank)) {
				getView().showTipNotification(ResManager.loadKDString("请输入名称。", "EmrLinkMappingBaseInfoPlugin_4","epm-emr-formplugin", new Object[0]));
				return;
			}
			baseInfo.setName(name); 

			// 判断适用情景是否为空
			// 获取情景维度
			DimensionBean scenarioBean = AdjustMainDimProvider.getMainDimByDimType(baseInfo.getModelId(), baseInfo.getBizModelId(), DimTypeEnum.Scenario);
			// A scenario scope with at least one range is required only when a scenario main
			// dimension exists.
			if (scenarioBean != null ) {
				// 为空判断
				if ( baseInfo.getScenarioScope() ==null || baseInfo.getScenarioScope().getSelectRangeList().isEmpty()) {
					getView().showTipNotification(ResManager.loadKDString("请输入适用情景。", "EmrLinkMappingBaseInfoPlugin_5","epm-emr-formplugin", new Object[0]));
					return;
				}
			}
			baseInfo.setDescription((String)getModel().getValue(DESCRIPTION));

			// The parent receives serialized bytes, not the object itself.
			getView().returnDataToParent(toByteSerialized(baseInfo));
			getView().close();

		} else if (SCENARIOSET.equals(key)) {
			showMemberSelectPage(DimTypeEnum.Scenario);
		} else if (APPLYENTITY.equals(key)) {
			showMemberSelectPage(DimTypeEnum.Entity);
		} else if (PROCESSSET.equals(key)) {
			showMemberSelectPage(DimTypeEnum.Process);
		} else if (EFFECTIVEPERIOD.equals(key)) { 
			// Opens the period picker with the current periods, and its result comes back under
			// the EFFECTIVEPERIOD action id.
			EmrF7Util.showEffectivePeriodF7Page(getView(), getModelId(), getBizModelId(), getLinkbaseInfo().getEffectivePeriods(), new CloseCallBack(this, EFFECTIVEPERIOD));
		} 
	}
	 
	/**
	 * Builds a multi-select member picker preselected with the members already chosen for the
	 * dimension type. Entity selection spans all subject dimensions of the business model, while
	 * other types use their single main dimension.
	 */
	private void showMemberSelectPage(DimTypeEnum dimTypeEnum){
		MemberF7Parameter f7Param;
		if(dimTypeEnum == DimTypeEnum.Entity){
			AdjustBizModelBean bizModelBean =  AdjustMainDimProvider.getBizModelBean(getModelId(), getBizModelId());
			// A business model with no subject dimensions cannot supply entity members, so the
			// picker is not opened.
			if (bizModelBean.getSubjectDimBeanMap().isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("当前业务模型无主体维度。", "EmrLinkMappingBaseInfoPlugin_6", "epm-emr-formplugin", new Object[0]));
				return;
			}

			// The first subject dimension id is the picker's starting dimension, and dimensions
			// are limited to the subject dimension ids.
			f7Param = new EmrMemberF7Parameter(getModelId(),bizModelBean.getSubjectDimBeanMap().keySet().iterator().next());
			f7Param.setModelId(getModelId());
			f7Param.setBizModelId(getModelId());
			f7Param.setDomainId(bizModelBean.getDomainBean().getId());  

			f7Param.setClearSelectWhenChangeDimension(false);
			//限制维度   
			f7Param.setDimensionQfilter(new QFilter("id","in",bizModelBean.getSubjectDimBeanMap().keySet()).toSerializedString());

			//设置视图过滤
			List<Long> allViewIds=new ArrayList<>(16);
			// Only subject dimensions that the domain marks as consolidation dimensions add their
			// view ids to the view filter.
			bizModelBean.getSubjectDimBeanMap().keySet().forEach(dId -> {
				if (bizModelBean.getDomainBean().isConsolidationDim(dId)) {
					allViewIds.addAll(bizModelBean.getDomainBean().getDimViewIds(dId));
				}
			});
			f7Param.setViewFilterList(allViewIds);
		}else{
			DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), dimTypeEnum);
			f7Param =new EmrMemberF7Parameter(getModelId(),dimensionBean.getId());
		}

		f7Param.setClearSelectWhenChangeView(false); 
		f7Param.setOrderBy("longnumber");
		f7Param.setShowCustomProperty(false);
		f7Param.setEnableView(true);
		f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
		f7Param.setMultiSelect(true);
		f7Param.setMustSelected(false);
		f7Param.setShowExclude(true);
		getLinkbaseInfo().getDimensionMembers(dimTypeEnum).forEach(f7Param::addSelectedMember);
        // The business model id is set here for every dimension type, after the branch.
        f7Param.setBizModelId(getBizModelId());
		f7Param.setVerifyPermission(true);
		// The action id is "F8_" plus the dimension type's short number, which closedCallBack
		// switches on.
		NewF7Utils.openF8(this.getView(),f7Param,new CloseCallBack(this, "F8_" + dimTypeEnum.getShortNumber()));
	}

	/**
	 * 关闭回调
	 * 
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) { 
		case "F8_S": //情景
			// Null return data leaves the cached info and the field unchanged.
			if (evt.getReturnData() != null) { 
				MultiF7Result result = ((MultiF7Result) evt.getReturnData());
				DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Scenario);
				// One scope is built on the scenario main dimension and holds all selected ranges.
				DimensionVersionScope scope = new DimensionVersionScope(getModelId(), getBizModelId(), dimensionBean.getId());
				scope.addDimeMemRangeList(result.getSelectedMemberList()); 
				LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
				baseInfo.setScenarioScope(scope);
				getModel().setValue(SCENARIOSET, scope.toPlantString()); 
				cacheLinkbaseInfo(baseInfo);
			}
			break;
		case "F8_BP": //业务流程
			if (evt.getReturnData() != null) { 
				MultiF7Result result = ((MultiF7Result) evt.getReturnData());
				DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getBizModelId(), DimTypeEnum.Process);
				DimensionVersionScope scope = new DimensionVersionScope(getModelId(), getBizModelId(), dimensionBean.getId());
				scope.addDimeMemRangeList(result.getSelectedMemberList()); 
				LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
				baseInfo.setProcessScope(scope);
				cacheLinkbaseInfo(baseInfo);

				getModel().setValue(PROCESSSET, scope.toPlantString()); 
			}
			break;
		case "F8_E": //适用主体
			if (evt.getReturnData() != null) { 
				MultiF7Result result = ((MultiF7Result) evt.getReturnData());
				List<DimensionVersionScope> scopeList = new ArrayList<>(16);
				// Selected members are grouped by dimension id into one scope per dimension. For
				// example, picks from two subject dimensions give two scopes, and a null member
				// list leaves an empty scope list.
				if(result.getSelectedMemberList()!=null){
					Map<Long,List<EpbsSelectedMember>> selectedMemberList =result.getSelectedMemberList().stream().collect(Collectors.groupingBy(EpbsSelectedMember::getDimId));
					selectedMemberList.forEach((dimId,members)->{
						DimensionVersionScope scope = new DimensionVersionScope(getModelId(), getBizModelId(), dimId);
						scope.addDimeMemRangeList(members); 
						scopeList.add(scope);
					});
				} 

				getModel().setValue(APPLYENTITY, AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(scopeList, ShowTypeEnum.NUMNAME)); 
				LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
				baseInfo.setEntityScopes(scopeList);
				cacheLinkbaseInfo(baseInfo);
			}
			break;  
		case EFFECTIVEPERIOD: 
			if (evt.getReturnData() != null) {
				@SuppressWarnings("unchecked")
				Pair<String,List<EffectivePeriod>> res = (Pair<String,List<EffectivePeriod>>)evt.getReturnData();
				getModel().setValue(EFFECTIVEPERIOD, res.p1); 
				
				LinkageMappingBaseInfo baseInfo = getLinkbaseInfo();
				baseInfo.setEffectivePeriods(res.p2);  
				cacheLinkbaseInfo(baseInfo);
			}
			break; 
		}
	}

	private void cacheLinkbaseInfo(LinkageMappingBaseInfo head){
		// 缓存界面设置的基础
		getPageCache().put("CACHE_LINKMAPPINGBASEINFO", toByteSerialized(head));
	}

	private LinkageMappingBaseInfo getLinkbaseInfo(){
		// Each call deserializes the cached bytes into a new object, so edits to it are not stored
		// until they are cached again.
		return (LinkageMappingBaseInfo) deSerializedBytes(getPageCache().get("CACHE_LINKMAPPINGBASEINFO"));
	}
}
