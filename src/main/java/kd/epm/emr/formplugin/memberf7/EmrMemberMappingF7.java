/*
 * Extends a member-range picker with share-factor settings: an accept object, a factor value
 * method, and an optional mapping relation. On new data it builds the accept-object options from
 * the business-model field, copies the preset values from the F7 parameter's custom params, and
 * shows or hides the related panels. The same show/hide step runs again whenever either setting
 * changes. A before-F7 listener limits the mapping relations offered. On confirm, a mapping
 * relation is required for the mapping method, and the settings are passed back with the data
 * params.
 */
package kd.epm.emr.formplugin.memberf7;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.enums.ShareFactorAcceptObjectEnum;
import kd.epm.emr.business.enums.ShareFactorValueMethodEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;

public class EmrMemberMappingF7 extends EmrMemberRangeF7 implements BeforeF7SelectListener {

	/**
	 * Cached picker parameter that getF7Parameter fills and resets. getDataParams uses this field
	 * directly, so getF7Parameter must have run before it; afterCreateNewData calls it first.
	 */
	protected MemberF7Parameter f7Parameter = null;

	@Override
	public void initialize() {
		super.initialize();

		// beforeF7Select returns at once for every property except mappingrelation, so this
		// registration puts no filter on the parent field's F7.
		BasedataEdit parent = (BasedataEdit) this.getControl("parent");
		if (parent != null) {
			parent.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化承接对象下拉列表
		initAcceptObjectComboItems();
		//设置系统参数值
		MemberF7Parameter f7Parameter = this.getF7Parameter();
		Map<String, Object> customParams = f7Parameter.getCustomParams();

		// 是否锁定份额因子
		this.getView().setEnable(!Boolean.parseBoolean((String) customParams.get("is_lockmapping")),"factorvaluemethod");

		// The combo options are built first because getAcceptObjectComboItems also writes a
		// default accept object. A preset acceptobject param here then overrides that default.
		Object acceptObject = customParams.get("acceptobject");
		if (acceptObject != null) {
			this.getModel().setValue("acceptobject", acceptObject);
		}

		Object factorValueMethod = customParams.get("factorvaluemethod");
		if (factorValueMethod != null) {
			this.getModel().setValue("factorvaluemethod", factorValueMethod);
		}

		// Written without a null check, so the field takes whatever the param holds, including
		// null when the key is absent.
		this.getModel().setValue("mappingrelation", customParams.get("mappingrelation"));

		// Applies the visibility rules to the values just written.
		this.showCorrectContent();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// This hook lets beforeF7Select narrow the mapping relations the user can pick.
		BasedataEdit mappingEdit = this.getControl("mappingrelation");
		if (mappingEdit != null) {
			mappingEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * 初始化承接对象下拉列表
	 */
	private void initAcceptObjectComboItems() {
		ComboEdit comboEdit = this.getControl("acceptobject");
		comboEdit.setComboItems(getAcceptObjectComboItems());
		this.getView().updateView("acceptobject");
	}

	/**
	 * Reads model, bizmodel and fieldId from the custom params and throws KDBizException naming
	 * the id if the business model has no such field. As a side effect it sets the model's
	 * acceptobject default. For a field whose create type is business dim and whose dimension type
	 * is Year, the options are DIM_MEMBER and PARAM_ONLY, with PARAM_ONLY as default. Any other
	 * business-dim type adds PARAM_DIRECTSUB_EXCLUDE and PARAM_ALL_NOTDETAIL, giving four options.
	 * Every other create type offers only DIM_MEMBER, which is also the default.
	 */
	protected List<ComboItem> getAcceptObjectComboItems() {
		Map<String, Object> customParams = this.getF7Parameter().getCustomParams();
		Long modelId = LongUtil.toLong(customParams.get("model"));
		Long bizModelId = LongUtil.toLong(customParams.get("bizmodel"));
		Long fieldId = LongUtil.toLong(customParams.get("fieldId"));

		BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
		BizModelFieldBean bizModelDim = (BizModelFieldBean)bizModelBean.getBizModelDim(fieldId);
		if (bizModelDim == null) {
			throw new KDBizException(ResManager.loadKDString("%s字段不存在。",
					"EmrMemberMappingF7_2", "epm-emr-formplugin",
					String.valueOf(fieldId)));
		}

		List<ComboItem> comboItems = new ArrayList<>(16);
		//控制承接对象
		comboItems.add(new ComboItem(ShareFactorAcceptObjectEnum.DIM_MEMBER.getLocaleName(), ShareFactorAcceptObjectEnum.DIM_MEMBER.getCode()));
		if(BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(bizModelDim.getCreateType())){
			this.getModel().setValue("acceptobject", ShareFactorAcceptObjectEnum.PARAM_ONLY.getCode());
			comboItems.add(new ComboItem(ShareFactorAcceptObjectEnum.PARAM_ONLY.getLocaleName(), ShareFactorAcceptObjectEnum.PARAM_ONLY.getCode()));
			// Year and Period fields are kept to the member and param-only choices.
			if(bizModelDim.getDimType()!=DimTypeEnum.Year && bizModelDim.getDimType()!=DimTypeEnum.Period){
				comboItems.add(new ComboItem(ShareFactorAcceptObjectEnum.PARAM_DIRECTSUB_EXCLUDE.getLocaleName(), ShareFactorAcceptObjectEnum.PARAM_DIRECTSUB_EXCLUDE.getCode()));
				comboItems.add(new ComboItem(ShareFactorAcceptObjectEnum.PARAM_ALL_NOTDETAIL.getLocaleName(), ShareFactorAcceptObjectEnum.PARAM_ALL_NOTDETAIL.getCode()));
			}
		}else {
			this.getModel().setValue("acceptobject", ShareFactorAcceptObjectEnum.DIM_MEMBER.getCode());
		}
		return comboItems;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String actionKey = e.getProperty().getName();
		// Only these two properties change what is visible. Every other property changes nothing
		// here.
		switch (actionKey) {
			case "acceptobject":
			case "factorvaluemethod":
				showCorrectContent();
		}

	}

	/**
	 * The mapping relation filter applies only to the mappingrelation field.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (!"mappingrelation".equals(evt.getProperty().getName())) {
			return;
		}
		MemberF7Parameter f7Parameter = this.getF7Parameter();
		Long fieldId = LongUtil.toLong(f7Parameter.getCustomParams().get("fieldId"));

		// Candidates are the enabled relations of the same business model that have this field
		// among both their origin and target dimension fields.
		QFilter qFilter = new QFilter("bizmodel", "=", f7Parameter.getBizModelId());
		qFilter.and(new QFilter("status", "=", StatusEnum.ENABLE.getCode()));
		qFilter.and(new QFilter("origindimfield.fbasedataid_id", "=", fieldId));
		qFilter.and(new QFilter("targetdimfield.fbasedataid_id", "=", fieldId));

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_mapping_relation",
				"id,origindimfield,targetdimfield", qFilter.toArray());

		// Keeps only relations with exactly one origin and one target field. A multi-field
		// relation that merely includes this field is dropped.
		Set<Long> mappingIds = Arrays.stream(dynamicObjects)
				.filter(d -> d.getDynamicObjectCollection("origindimfield").size() == 1
						&& d.getDynamicObjectCollection("targetdimfield").size() == 1)
				.map(d -> d.getLong("id"))
				.collect(Collectors.toSet());

		// The picker is limited to the ids that passed this check.
		evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", mappingIds)));
	}

	/**
	 * Resolved once per plugin instance from the dimension id the parameter held at first use. A
	 * later reload of f7Parameter does not clear it.
	 */
	private DimTypeEnum dimTypeEnum = null;

	protected DimTypeEnum getDimTypeEnum() {
		if (dimTypeEnum == null) {
			DimTypeBean dimTypeBean = getModelCache().getDimTypeByDimensionId(getF7Parameter().getDimensionId());
			dimTypeEnum = dimTypeBean.getDimTypeEnum();
		}
		return dimTypeEnum;
	}

	protected EpbsModelCache getModelCache() {
		return EpbsModelCacheHelper.get(this.getF7Parameter().getModelId());
	}

	@Override
	public MemberF7Parameter getF7Parameter() {
		if (f7Parameter != null) {
			String version = getF7ParamVersion(getPageCache());
			// A page-cache version that differs from the cached parameter's version drops the
			// parameter so it is rebuilt. Long.valueOf throws NumberFormatException for a
			// non-numeric version.
			if (version != null && Long.valueOf(version).compareTo(f7Parameter.getVersion()) != 0) {
				f7Parameter = null;
			}
		}
		if (f7Parameter == null) {
			// The cast throws ClassCastException if the cache holds a parameter of another type.
			// When the cache holds none, a fresh default parameter is used.
			f7Parameter = (EmrMemberF7Parameter)getF7FromCache(getPageCache());
			if(f7Parameter == null){
				f7Parameter = new EmrMemberF7Parameter();
			}
			// 检查参数
			f7Parameter.check();
			// 检查权限和加载基本数据
			f7Parameter.loadData();
		}
		return f7Parameter;
	}

	@Override
	public void destory() {
		super.destory();
	}

	/**
	 * A null or other factor method hides mappingrelation. A null or non-member accept object
	 * hides all three member panels.
	 */
	private void showCorrectContent() {
		//控制份额因子取值方法
		String factorValueMethod = (String) this.getModel().getValue("factorvaluemethod");
		this.getView().setVisible(ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorValueMethod),"mappingrelation");
		//控制承接对象,选择成员时显示
		String acceptObject = (String) this.getModel().getValue("acceptobject");
		this.getView().setVisible(ShareFactorAcceptObjectEnum.DIM_MEMBER.getCode().equals(acceptObject), "flexpanelap","flexpanelap1","flexpanelap2");
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);

		// A click with no source control is ignored.
		Optional.ofNullable((Control) evt.getSource()).ifPresent(control -> {
			String clickKey = control.getKey();
			if ("btn_sure".equals(clickKey)) {
				//校验映射关系是否为空
				String factorValueMethod = (String) this.getModel().getValue("factorvaluemethod");
				if(ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorValueMethod)){
					// For the mapping method, an empty relation id cancels the confirm click and
					// shows an error, so nothing is returned.
					Long mappingrelationId = LongUtil.toLong(this.getModel().getValue("mappingrelation_id"));
					if(IDUtils.isNull(mappingrelationId)){
						this.getView().showErrorNotification(ResManager.loadKDString("映射关系不能为空。", "EmrMemberMappingF7_1", "epm-emr-formplugin"));
						evt.setCancel(true);
					}
				}
			}
		});
	}

	@Override
	protected Map<String,Object> getDataParams() {
		// Set before the parent builds the map, so the parent always sees the must-select flag as
		// false.
		f7Parameter.setMustSelected(false);
		Map<String, Object> dataParams = super.getDataParams();
		String acceptObject = (String) this.getModel().getValue("acceptobject");
		dataParams.put("acceptobject", acceptObject);
		String factorValueMethod = (String) this.getModel().getValue("factorvaluemethod");
		dataParams.put("factorvaluemethod",factorValueMethod);

		// The mappingrelation key is added only for the mapping method and is absent otherwise.
		if (ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorValueMethod)) {
			dataParams.put("mappingrelation", this.getModel().getValue("mappingrelation_id"));
		}

		return dataParams;
	}

	@Override
	protected Map<String, SelectedMember> getSelectedData() {
		String acceptObject = (String) this.getModel().getValue("acceptobject");
		// Members are returned only for DIM_MEMBER. For every other accept object the result is an
		// empty map, so members picked in the hidden panels are dropped.
		return ShareFactorAcceptObjectEnum.DIM_MEMBER.getCode().equals(acceptObject) ? super.getSelectedData() : Collections.emptyMap();
	}
}
