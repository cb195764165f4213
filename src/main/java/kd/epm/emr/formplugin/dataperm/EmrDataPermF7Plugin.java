/*
 * Assigns data permissions to a role for one model, in one of two modes chosen by the entity
 * selected on the left. When that entity is "emr_bizmodel" (a referenced model), the plugin hides
 * the standard grid panels, embeds the "emr_dataperm_refmodel" form in a container, and later asks
 * that child form for its text conditions through sendMessage. Otherwise it uses the inherited
 * dimension and business tabs. It resolves member, property and document names into the grid from
 * model caches and queries. Clicking a "number_dim" column opens a member or template picker, and
 * the close callback writes the picked values back into the rows.
 */
package kd.epm.emr.formplugin.dataperm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.bean.TextPermMemberBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthBizTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.perm.RefModelPermTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropValueBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.permission.data.DataRoleRightAuthPlugin;

/**
 * 权限分配
 * 数据权限插件
 */
public class EmrDataPermF7Plugin extends DataRoleRightAuthPlugin implements IPluginProviderService {

	@Override
	public void afterCreateNewData(EventObject source) {
		super.afterCreateNewData(source);
	}

	@Override
	protected DataPermAssignPluginService initService() {
		DataPermAssignPluginService dataPermAssignPluginService = super.initService();
		// Referenced-model mode assigns only the REF_MODEL business type; every other left entity
		// gets both the dimension and business types.
		if ("emr_bizmodel".equals(getSelectLeftEntityNumber())) {
			dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.REF_MODEL});
		} else {
			dataPermAssignPluginService.setBizTypeEnums(new AuthBizTypeEnum[]{AuthBizTypeEnum.DIM, AuthBizTypeEnum.BIZ});
		}
		return dataPermAssignPluginService;
	}

	@Override
	protected void initAftercreateNewData() {
		super.initAftercreateNewData();
		if ("emr_bizmodel".equals(getSelectLeftEntityNumber())) {
			// In referenced-model mode only the embedded child container stays visible; in the
			// other mode that container is hidden instead.
			this.getView().setVisible(false, new String[]{"secondcontentflex", "emptyflexpanelap"});
		} else {
			this.getView().setVisible(false, new String[]{"refmodelsecondcontentflex"});
		}
	}



	@Override
	protected void changeCacheTree(Map<String, Object> params) {
		super.changeCacheTree(params);

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if ("emr_bizmodel".equals(getSelectLeftEntityNumber())) {
			// Only referenced-model mode embeds the child form, and it does so after binding so
			// that the tab data read by getRefModelValue is already loaded.
			FormShowParameter formShowParameter = FormShowParameterUtil.getFormShowParameter(getView(),
					"emr_dataperm_refmodel",
					ShowType.InContainer,
					null,
					null,
					getView().getPageId(),
					null);
			formShowParameter.setCustomParam("refModelId", getSelectLeftBizModelId()); // 被引用模型ID
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId()); // 模型ID
			//数据权限
			TextPermMemberBean permMemberBean = getRefModelValue(AuthTypeTabEnum.REFMODEL, "1");
			if (permMemberBean != null && permMemberBean.getText() != null) {
				formShowParameter.setCustomParam("filtergridValue", permMemberBean.getText());
			}
			permMemberBean = getRefModelValue(AuthTypeTabEnum.REFMODEL, "2");
			if (permMemberBean != null && permMemberBean.getText() != null) {
				formShowParameter.setCustomParam("refmodel_field_value", permMemberBean.getText());
			}
			formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(getPageCache(), formShowParameter.getFormId()));
			// Places the child form inside the container that initAftercreateNewData left visible.
			formShowParameter.getOpenStyle().setTargetKey("refmodelsecondcontentflex");
			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 获取被引用模型权限
	 */
	private TextPermMemberBean getRefModelValue(AuthTypeTabEnum tabEnum, String datatype) {
		// Only tabs whose key starts with the lower-cased enum name are scanned (REFMODEL gives
		// "refmodel"), and only the first row of each is read. The first bean whose type equals
		// datatype is returned, or null if none matches. Every bean in that row is cast to
		// TextPermMemberBean.
		TabManager<TabInfo<TabManagerBean>> tabManager = getTabManagerHelper().getTabManager(getCache(), "tab_refmodel");
		for (TabInfo<TabManagerBean> tab : tabManager.getTabs()) {
			if (tab.getTabKey().startsWith(tabEnum.name().toLowerCase(Locale.ENGLISH))) { //初始化时， 只会展示一个维度
				if (tab.getData()!=null && CollectionUtils.isNotEmpty(tab.getData().getTabRowBeans())) {
					TabRowBean tabRowBean = tab.getData().getTabRowBeans().get(0);
					if (CollectionUtils.isNotEmpty(tabRowBean.getPermMemberBeanList())) {
						for (PermMemberBean permMemberBean : tabRowBean.getPermMemberBeanList()) {
							if (((TextPermMemberBean) permMemberBean).getType().equals(datatype)) {
								return (TextPermMemberBean) permMemberBean;
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A change to field_visiableperm only sets DATA_CHANGED to "1" in the parent page cache
		// and bypasses the inherited handling; every other property goes to the base class.
		if (e.getProperty().getName().equals("field_visiableperm")) {
			this.getView().getParentView().getPageCache().put("DATA_CHANGED", "1");
		} else {
			super.propertyChanged(e);
		}
	}

	@Override
	protected void fillEntryEntity(TabManagerBean data) {
		// Referenced-model permissions are edited in the embedded child form, so their rows are
		// never written into this form's entry grid.
		if (data.getAuthType() == AuthTypeEnum.REF_MODEL.getType()) //被引用模型单独处理
		{ } else {
			super.fillEntryEntity(data);
		}
	}

	/**
	 * With non-empty text, a row is created if none exists. Every row is then marked
	 * not-permitted, beans of this type get the new text, and a fresh bean of this type is
	 * appended to the first row, its seq parsed from the type (type "2" gives seq 2). With empty
	 * text, beans of this type are removed from every row.
	 */
	private void genTextPermMemberBean(TabManagerBean data, RefModelPermTypeEnum typeEnum, String text) {
		if (StringUtils.isNotEmpty(text)) {
			if (CollectionUtils.isEmpty(data.getTabRowBeans())) {
				TabRowBean tabRowBean = new TabRowBean(data.getGroupId(), GlobalIdUtil.genGlobalLongId());
				data.addTabRowBean(tabRowBean);
			}
			for (TabRowBean tabRowBean : data.getTabRowBeans()) {
				tabRowBean.setPermVal(DataPermValEnum.NOT_PERM.getVal()); //默认不开启
				if (tabRowBean.getPermMemberBeanList() != null && StringUtils.isNotEmpty(text)) {
					//更新已存在的
					for (PermMemberBean bean : tabRowBean.getPermMemberBeanList()) {
						if (((TextPermMemberBean) bean).getType().equals(typeEnum.getType())) {
							((TextPermMemberBean) bean).setText(text);
						}
					}
				}
			}
			TextPermMemberBean bean = new TextPermMemberBean();
			bean.setSeq(Integer.parseInt(typeEnum.getType()));
			bean.setType(typeEnum.getType());
			data.getTabRowBeans().get(0).addPermMemberBean(bean);
			bean.setText(text);
		} else if (data.getTabRowBeans() != null) {
			for (TabRowBean tabRowBean : data.getTabRowBeans()) {
				if (tabRowBean.getPermMemberBeanList() != null) {
					tabRowBean.getPermMemberBeanList().removeIf(e -> ((TextPermMemberBean) e).getType().equals(typeEnum.getType()));
				}
			}
			// Rows whose bean list became empty or is null are dropped, so a tab with no condition
			// texts ends up with no rows.
			data.getTabRowBeans().removeIf(e -> CollectionUtils.isEmpty(e.getPermMemberBeanList()));
		}
	}

	@Override
	protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
		// For the referenced-model tab, the grid data comes from the child form's "queryValidate"
		// reply rather than from grid rows. The function returns the child's success flag; on
		// failure the tab data is left unchanged.
		if (firstLevelTab.equals("tab_refmodel")) {
			return data -> {
				EpbsOperationResult result = sendMessage("emr_dataperm_refmodel", new EpbsContext("queryValidate", null));
				if (result.isSuccess() && result.getData() != null) {
					Map<String, Object> map = (Map<String, Object>) result.getData();
					// Each reply key maps to one permission type; a missing or empty key removes
					// that type's beans through the empty-text branch.
					genTextPermMemberBean(data, RefModelPermTypeEnum.CONDITOIN, (String) map.get("filtergridValue"));
					genTextPermMemberBean(data, RefModelPermTypeEnum.QFILTER, (String) map.get("filtergridValue2"));
					genTextPermMemberBean(data, RefModelPermTypeEnum.FIELDS, (String) map.get("refmodel_field_value"));
				}
				if (StringUtils.isNotEmpty(result.getMsg())) {
					// The message is shown both on the parent view and on this view.
					this.getView().getParentView().showTipNotification(result.getMsg());
					this.getView().showTipNotification(result.getMsg());
				}
				return result.isSuccess();
			};
		} else {
			return super.requestEntryEntityData(firstLevelTab);
		}
	}

	@Override
	public void initialize() {
		super.initialize();
	}

	private EmrMemberF7Parameter getMemberF7Parameter(Long modelId, String dimNumber) {
		return new EmrMemberF7Parameter(modelId, dimNumber);
	}

	@Override
	protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn, List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
		super.customColumn(bean, authTypeTabEnum, showColumn, hiddenColumn, key2ColumnName);
		// Moves the "except" column from the shown list to the hidden list after the base class
		// has built both lists.
		showColumn.remove("except");
		hiddenColumn.add("except");
	}

	/**
	 *
	 *初始化单据表格数据；需要特殊处理为业务组织、年度等维度数据的，在子类中重新此方法
	 */
	protected void formatFillDatas(TabManagerBean tab) {
		// Column i of each row corresponds to detail i. The caches and dimensions arrays are
		// filled per column, and a null slot marks a column whose values are resolved by entity
		// query instead of the member cache.
		List<AuthSetDetailBean> details = tab.getAuthSetRowBean().getDetails();
		Map<String/*单据或者核算项*/, Map<Long, List<Pair<PermDimMemberBean,TabRowBean>>>> map = new HashMap<>(16);
		long modelId = getModelId();
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		DimensionBean dim = null;
		EmrMemberCache []emrMemberCaches = new EmrMemberCache[details.size()];
		DimensionBean[] dims = new DimensionBean[details.size()];
		// Business tabs, and admin tabs with the ADMIN_BIZ biz id, reserve the first column for
		// documents. That column's cache slot stays null, so its values go through the entity
		// query path.
		boolean hasBiz = tab.getAuthType() == AuthTypeEnum.BIZ.getType() || (tab.getAuthType()==AuthTypeEnum.ADMIN.getType()&& tab.getBizId()== AuthTypeTabEnum.ADMIN_BIZ.getBizId());
		for (int i = 0; i <details.size() ; i++) {
			if(i==0&&hasBiz){
				//业务权限
				continue;
			}
			dim = emrModelCache.getDimension(details.get(i).getDimNumber());
			if(dim==null){
				// One unknown dimension stops the whole fill: a tip is shown and all rows of the
				// tab are cleared.
				this.getView().showTipNotification(ResManager.loadKDString("维度【%s】不存在。", "EmrDataPermF7Plugin_2", "epm-emr-formplugin", details.get(i).getDimNumber()));
				tab.getTabRowBeans().clear();
				return;
			}
			emrMemberCaches[i]= EmrMemberCacheHelper.get(modelId,dim.getId());
			dims[i]=dim;
		}
		Iterator<TabRowBean> iterator = tab.getTabRowBeans().iterator();
		while (iterator.hasNext()) {
			TabRowBean tabRowBean = iterator.next();
			List<PermMemberBean> beans = tabRowBean.getPermMemberBeanList();
			for (int i = 0; i < beans.size(); i++) {
				EmrMemberCache emrMemberCache =emrMemberCaches[i] ;
				PermDimMemberBean bean = (PermDimMemberBean) beans.get(i);
				if(emrMemberCache==null){
					// 维度缺失，单据结构
					if(StringUtils.isNotEmpty(bean.getEntityNumber()) && StringUtils.isNotEmpty(bean.getDimnumber())){
						// Entity-column beans are grouped by entity number and then by member id,
						// keeping the bean with its row so that names can be filled, or rows
						// removed, after one query per entity.
						map.computeIfAbsent(bean.getEntityNumber(),k->new HashMap<>(16)).computeIfAbsent(IDUtils.toLong(bean.getMemberid()),k->new ArrayList<>(10)).add(Pair.onePair(bean,tabRowBean));
					}else{
						//其他情况
						iterator.remove();
						// A value with neither an entity number nor a dimension number cannot be
						// resolved, so its whole row is dropped and its remaining columns are
						// skipped.
						break;
					}
				}else{
					MemberBean member = emrMemberCache.getMember(IDUtils.toLong(bean.getMemberid()));
					if(member!=null){
						bean.setName(member.getNameString());
						// Found members also get the name of their view's group, cached per view
						// id by getViewGroupName.
						bean.setViewName(getViewGroupName(member.getViewId()));
					}else {
						PropValueBean prop=null;
						if(dims[i]!=null){
							//属性
							prop = EpbsPropCacheHelper.get(modelId, dims[i].getId()).getPropValue(IDUtils.toLong(bean.getMemberid()));
						}
						//不可修改维度，如果维度是不可用的，则也置灰
						bean.setDisableFields(new String[]{"range_dim"+i});
						if(prop!=null){
							bean.setName(prop.getNameString());
						}else{
							// A value that is neither a member nor a property of this dimension
							// removes the row.
							iterator.remove();
							break;
						}
					}
				}
			}
		}
		if(!map.isEmpty()){
			map.forEach((entityNum,ids)->{
				if(entityNum.equals("emr_templateentity")){
					//特殊处理，模板需要取出编码版本控制数据
					Collection<DynamicObject> tpls = TemplateVersionHelper.versionControlFilter(entityNum,new QFilter("group", "in", ids.keySet()).toArray());
					if(CollectionUtils.isNotEmpty(tpls)){
						tpls.forEach(dy->{
							ids.remove(dy.getLong("group")).forEach(a->a.p1.setName(dy.getString("name")));
						});
					}
				}else{
					QueryServiceHelper.query(entityNum,"id,name,number",new QFilter[]{new QFilter("id", "in", ids.keySet())}).forEach(dy->{
						// Each id that is found is removed from the map after naming its beans, so
						// the ids left afterwards have no record.
						ids.remove(dy.getLong("id")).forEach(a->a.p1.setName(dy.getString("name")));
					});
				}
				if(!ids.isEmpty()){
					// Rows holding ids that no query returned are removed from the tab.
					ids.values().forEach(e->e.forEach(a->tab.getTabRowBeans().remove(a.p2)));
				}
			});
		}
	}

	/**
	 * Caches view group names by view id for the life of this plugin instance. An empty string is
	 * cached when no group record exists, and a missing or invalid view id returns an empty string
	 * without caching.
	 */
	Map<Long,String> viewGpMap = new HashMap<>(16);
	private String getViewGroupName(Long viewId) {
		if(IDUtils.isNotNull(viewId)){
			return viewGpMap.computeIfAbsent(viewId,k->{
				ViewBean view = EmrModelCacheHelper.get(getModelId()).getViewById(viewId);
				DynamicObject query = QueryServiceHelper.queryOne("emr_struct_view", "id,number,name", new QFilter[]{new QFilter("id", "=", view.getGroupId())});
				if(query!=null)return query.getString("name");
				return "";
			});
		}
		return "";
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Tab switching is ignored in referenced-model mode, which shows no inherited tabs.
		if (!"emr_bizmodel".equals(getSelectLeftEntityNumber())) {
			super.tabSelected(tabSelectEvent);
		}
	}

	@Override
	protected boolean changeFirstLevelTab(String tabKey) {
		boolean b = super.changeFirstLevelTab(tabKey);
		return b;
	}

	@Override
	protected void renderSecondLevelTab(String firstLevelTabKey) {
		// The referenced-model tab has no second-level tabs, so nothing is rendered for it.
		if (firstLevelTabKey.equals("tab_refmodel")) {
			//不处理
		} else {
			super.renderSecondLevelTab(firstLevelTabKey);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the clicked control key that click passed to CloseCallBack, so it also
		// carries the column index read by getIndex.
		final String actionId = closedCallBackEvent.getActionId();//返回的数据
		if (actionId.startsWith("number_dim")) {
			// A null return means the picker was closed without a choice, and the grid is left as
			// is.
			if (closedCallBackEvent.getReturnData() == null) {
				return;
			}
			int colIndex = getIndex(actionId);
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			int entryRowCount = this.getModel().getEntryRowCount("entryentity");
			if (isBizSetColumn(actionId)) {
				AuthSetDetailBean bean = getDimNumberMap(colIndex);
				if(bean.getDimNumber().equals("tplentity")||bean.getDimNumber().equals("emr_rptscheme")){
					List<PermMemberF7SelectVO> dys = (List<PermMemberF7SelectVO>) closedCallBackEvent.getReturnData();
					// The first pick fills the current row, and each later pick inserts a row
					// below it. For example, three picks made on row 2 fill row 2 and then
					// inserted rows 3 and 4.
					for(int i = 0; i < dys.size(); i++){
						if (i > 0) {
							rowIndex++;
							this.getModel().insertEntryRow("entryentity", rowIndex);
						}
						PermMemberF7SelectVO catalogF7 = dys.get(i);
						PermDimMemberBean permMemberBean = new PermDimMemberBean();
						permMemberBean.setName(catalogF7.getName());
						permMemberBean.setDimnumber(catalogF7.getNumber());
						permMemberBean.setMemberid(String.valueOf(catalogF7.getDataId()));
						permMemberBean.setEntityNumber(catalogF7.getEntityNumber());
						if("emr_templateentity".equals(permMemberBean.getEntityNumber())){
							//取具体单据
							DynamicObject dy=QueryServiceHelper.queryOne(permMemberBean.getEntityNumber(),
									"id,name,number,group",
									new QFilter("id", "=",IDUtils.toLong(permMemberBean.getMemberid())).toArray());
							if(dy==null){
								throw new KDException(ResManager.loadKDString("找不到数据，可能已经删除。", "EmrDataPermF7Plugin_1", "epm-emr-formplugin"));
							}
							// A template pick is stored as the template's group id, which is what
							// formatFillDatas and click expect. A record that can no longer be
							// found raises an error.
							permMemberBean.setMemberid(dy.getString("group"));
						}
						fillEntryRowValue(permMemberBean, colIndex, rowIndex);
					}
				}
				// Business columns return here so that the member-picker handling below never runs
				// for them.
				return;
			}
			// 多选
			Object returnData = closedCallBackEvent.getReturnData();
			if (returnData instanceof MultiF7Result) {
				MultiF7Result res = (MultiF7Result) returnData;
				List<EpbsSelectedMember> listSelectedRows = ((MultiF7Result) returnData).getSelectedMemberList();
				List<EpbsSelectedMember> selectedMemberList = res.getSelectedMemberList();
				AuthSetDetailBean detailBean = getDimNumberMap(getIndex(actionId));
				EmrMemberCache memberCache = EmrMemberCacheHelper.get(getModelId(), detailBean.getDimNumber());
				EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
				// Rows are added with the same insert-below rule as business picks.
				for (int i = 0; i < listSelectedRows.size(); i++) {
					if (i > 0) {
						rowIndex++;
						this.getModel().insertEntryRow("entryentity", rowIndex);
					}
					EpbsSelectedMember selectedMember = selectedMemberList.get(i);
					PermDimMemberBean permMemberBean = new PermDimMemberBean();
					permMemberBean.setName(selectedMember.getName());
					permMemberBean.setDimnumber(selectedMember.getNumber());
					permMemberBean.setScope(selectedMember.getScope());
					permMemberBean.setMemberid(selectedMember.getId() + "");
					// Type "1" marks a dimension member. A shared member is replaced by the member
					// it refers to before its view is read, and the entity number comes from the
					// dimension type's member tree model.
					if ("1".equals(selectedMember.getType())) {
						String dimNumber = detailBean.getDimNumber();
						MemberBean member = memberCache.getMember(selectedMember.getId());
						if(member.isShare()){
							member=memberCache.getMember(member.getRefMemberId());
						}
						permMemberBean.setViewName(getViewGroupName(member.getViewId()));
						DimensionBean dimension = emrModelCache.getDimension(dimNumber);
						permMemberBean.setEntityNumber(dimension.getDimType().getMemberTreemodel());
					} else {
						// 属性
						permMemberBean.setEntityNumber("emr_propertydefinedvalue");
						// Any other pick is saved as a property value, and its range column is
						// disabled.
						permMemberBean.setDisableFields(new String[]{"range_dim"+getIndex(actionId)});
					}
					fillEntryRowValue(permMemberBean, colIndex, rowIndex);
				}
			}
		}

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		final String key = source.getKey();
		// Only "number_dim" controls open a picker; the control key becomes the callback action
		// id.
		if (key.startsWith("number_dim")) {
			long modelId = getModelId();
			int index = getIndex(key);
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			// Reads the value already stored in the current row at this column, so the picker can
			// open focused on it.
			PermDimMemberBean permMemberBean = DataRoleUtils.transformMemberBean(this.getModel().getEntryRowEntity("entryentity", rowIndex), index);
			AuthSetDetailBean detailBean = getDimNumberMap(index);
			String dimNumber = detailBean.getDimNumber();
			if (isBizSetColumn(key)) {
				boolean flag="emr_rptscheme".equals(dimNumber);
				//业务页面
				Map<String, Object> params= new HashMap<>(16);
				// An "emr_rptscheme" column opens report-scheme catalogs; any other business
				// column opens template catalogs.
				params.put("entryName",flag?"emr_rptscheme":"emr_templateentity");
				params.put("entityName",flag?"emr_reportschemecatalog":"emr_templatecatalog");
				params.put("model",getModelId());
				params.put("focusTreeId",permMemberBean.getMemberid());
				//焦点/已选，
				if("emr_templateentity".equals(dimNumber)){
					// Stored template values are group ids, so the focus is switched to the id of
					// the version-filtered template in that group; if several match, the last one
					// wins.
					Collection<DynamicObject> tpldys = TemplateVersionHelper.versionControlFilter(dimNumber, new QFilter[]{new QFilter("group", "=", IDUtils.toLong(permMemberBean.getMemberid()))});
					if(!CollectionUtils.isEmpty(tpldys)){
						tpldys.forEach(e->{
							params.put("focusTreeId",e.getString("id"));
						});
					}
				}
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("emr_template_f7");
				formShowParameter.setCaption(flag?ResManager.loadKDString("编制方案", "EmrDataPermF7Plugin_6", "epm-emr-formplugin"):ResManager.loadKDString("报表模板", "EmrDataPermF7Plugin_5", "epm-emr-formplugin"));
				formShowParameter.setCustomParams(params);
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setParentPageId(this.getView().getPageId());
				formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
				this.getView().showForm(formShowParameter);
				return;
			}
			MemberF7Parameter f7Param = getMemberF7Parameter(modelId, dimNumber);
			f7Param.setOrderBy("longnumber");
			f7Param.setShowCustomProperty(true);
			f7Param.setEnableView(true);
			f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
			f7Param.setMultiSelect(true);
			// Admin roles may pick only the member itself; other roles get every range whose index
			// is at most 110.
			if (getAuthType() == AuthTypeEnum.ADMIN) {
				f7Param.setCustRangItems(Collections.singletonList(RangeEnum.ONLY));
			} else {
				f7Param.setCustRangItems(Arrays.stream(RangeEnum.values()).filter(e -> e.getIndex() <= 110).collect(Collectors.toList()));
			}
			if (StringUtils.isNotEmpty(permMemberBean.getMemberid())) {
				try {
					Long memberId = IDUtils.toLong(permMemberBean.getMemberid());
					// Property values are preselected by id only; members also set the picker view
					// and carry their saved scope as the preselection.
					if("emr_propertydefinedvalue".equals(permMemberBean.getEntityNumber())){
						f7Param.setSelectId(memberId);
					}else{
						MemberBean member = EmrMemberCacheHelper.get(getModelId(),dimNumber).getMember(memberId);
						f7Param.setViewId(member.getViewId());
						f7Param.setSelectId(memberId );
						HashMap<Long,Integer> values = new HashMap<>();
						values.put(memberId,permMemberBean.getScope());
						f7Param.setSelectIds(values);
					}
				} catch (Exception e) {
					// A failed lookup is only logged, and the picker still opens, possibly without
					// a preselection.
					DataRoleUtils.LOG.error(e);
				}
			}
			NewF7Utils.openF8(this.getView(), f7Param, new CloseCallBack(this, key));
		}
	}
}
