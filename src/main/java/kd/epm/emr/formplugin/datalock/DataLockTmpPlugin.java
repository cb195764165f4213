/*
 * Backs a report form that locks and unlocks data by organization and period. The user picks a
 * domain, a year and entity and period members through member selectors. The query then shows a
 * tree grid of organizations with one boolean column per period. The toolbar lock and unlock items
 * act on the selected rows, and editing a period cell acts on that one cell. Dimension state lives
 * in a lazily created manager bound to the form model. Selector results flow through
 * closedCallBack into that manager's JSON dimension values and into the field's display text.
 */
package kd.epm.emr.formplugin.datalock;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.permission.util.DataRoleUtils;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.common.reportform.EpbsAbstractReportFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class DataLockTmpPlugin extends EpbsAbstractReportFormPlugin {

	/**
	 * Created on first use by getManager and reused afterwards; it holds the selected dimension
	 * values and does the grid building, locking and refreshing.
	 */
	private DataLockPluginManager manager;
	/**
	 * Cached tree entry grid control, looked up once by getTreeEntryGrid.
	 */
	private TreeEntryGrid entryGrid;

	public DataLockTmpPlugin() {
	}

	private DataLockPluginManager getManager() {
		if (manager == null) {
			manager = new DataLockPluginManager(getModel());
		}
		return manager;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on these two dimension fields are handled in click, which opens a member selector
		// instead of normal editing.
		addClickListeners("dim_period", "dim_entity");
		this.addF7SelectListener(this, "year", "domain");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The grid stays hidden until afterQuery shows it.
		getView().setVisible(false, "treeentryentity");
		super.afterCreateNewData(e);
	}

	/**
	 * @description: reset the dimension values when the domain or model changes
	 */
	public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
		super.afterChangeUserMemoryKey(curNode, value, bean);
		// A domain or model change clears every dependent selection; the domain itself is cleared
		// too when the model changed or the domain was emptied.
		if (curNode.getControlKey().equals("domain") || curNode.getControlKey().equals("model")) {
			if (curNode.getControlKey().equals("model") || value == null) {
				getModel().setValue("domain", null);
			}
			getModel().setValue("dim_entity", null);
			getModel().setValue("dim_period", null);
			getModel().setValue("year", null);
			getModel().setValue("dimsvalue", null);
		}
	}

	protected boolean formatDimsFormPanel(String key, DynamicObject scheme) {
		// With no key, a domain lookup for the current business model that throws resets the
		// domain and skips the panel formatting.
		if(StringUtils.isEmpty(key)
				&& ControlValIfNullUtil.hasCatchKDException(getView(),pre->EpbsModelCacheHelper.get(getModelId()).getBizModelDomainById(getBizModelId()))){
			setValueAndAfterChangeUserMemoryKey("domain",null);
			return false;
		}
		// Manager control values are initialised before the base class formats the panel.
		getManager().initControlValue("dim_period", "dim_entity");
		return super.formatDimsFormPanel(key, scheme);
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		DataRoleUtils.LOG.info("search....");
		getView().setVisible(true, "treeentryentity");
		// Columns are formatted before the rows are built and shown.
		getManager().formatEntryEntityColumn(getView());
		buildTreeEntryEntity();
	}

	@Override
	public UserMemoryBean initUserMemoryBean() {
		UserMemoryBean bean = super.initUserMemoryBean();
		bean.getProp().setF7Fields(Collections.singletonList("domain"));
		return bean;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String opkey = ((Control) evt.getSource()).getKey();
		if (opkey.startsWith("dim_")) {
			// The current selection is passed as preselected ids, and the field key is the
			// callback action id, so closedCallBack knows which field to fill.
			Map<Long, Integer> dimv = getManager().getDimSelectIds(opkey);
			NewF7Utils.openF8(getView(),
					getMemberF7Parameter(getManager().getDimBean(opkey), dimv, true),
					new CloseCallBack(this, opkey));
		}
	}

	protected MemberF7Parameter getMemberF7Parameter(DimensionBean dim, Map<Long, Integer> values, boolean multiSelect) {
		MemberF7Parameter f7Param = new EmrMemberF7Parameter(Long.valueOf(getModelId()), dim.getNumber());
		f7Param.setOrderBy("longnumber");
		f7Param.setShowCustomProperty(true);
		f7Param.setEnableView(true);
		f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
		f7Param.setDomainId(getBizModelId());
		f7Param.setShowCustomProperty(false);
		f7Param.setMultiSelect(multiSelect);
		// Non-entity dimensions allow only leaf members with the ONLY range; entity dimensions are
		// limited to dimensions of entity type and keep the default ranges.
		if (dim.getDimType().getDimTypeEnum() != DimTypeEnum.Entity) {
			f7Param.setOnlySelLeaf(true);
			f7Param.setCustRangItems(Collections.singletonList(RangeEnum.ONLY));
		} else {
			f7Param.setDimensionQfilter(
					new QFilter("dtypeid.type", "=", DimTypeEnum.Entity.getValue()).toSerializedString());
		}
		f7Param.setSelectIds(values);
		return f7Param;
	}

	/**
	 * @return the id of BizModel
	 */
	public long getBizModelId() {
		// Converts the selected domain value to a long id.
		return IDUtils.toLong2(getModel().getValue("domain"));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		super.beforeF7Select(e);
		if (e.getProperty().getName().equals("year")) {
			// The current year is preselected with the ONLY range, and selection is single.
			Long id = IDUtils.toLong2(getModel().getValue(e.getProperty().getName()));
			MemberF7Parameter f7Param = getMemberF7Parameter(getManager().getDim(DimTypeEnum.Year),
					MapInitHelper.ofMap(id, Integer.valueOf(RangeEnum.ONLY.getIndex())), false);
			// Lookups coming from the client list only get the member filter; any other trigger
			// cancels the standard list and opens the member selector instead.
			if ("getLookupList".equalsIgnoreCase(e.getSourceMethod())
					|| "setItemByIdFromClient".equalsIgnoreCase(e.getSourceMethod())) {
				((ListShowParameter) e.getFormShowParameter()).getListFilterParameter()
						.setFilter(f7Param.listFilter().toFilter());
			} else {
				e.setCancel(true);
				MemberF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, e.getProperty().getName()));
			}
		} else if ("domain".equals(e.getProperty().getName())) {
			((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().getQFilters()
					.add(new QFilter("model", "=", Long.valueOf(getModelId())));
		}
	}

	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType copy;
		try {
			// The form works on a clone of the original entity type rather than the original
			// instance; a clone failure is rethrown unchecked.
			copy = (MainEntityType) e.getOriginalEntityType().clone();
			e.setNewEntityType(copy);
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @description: build the org tree in the entry entity and expand it
	 */
	protected void buildTreeEntryEntity() {
		// Stops without building when validation fails, after tips have been shown.
		if (ControlValIfNullUtil.validateFail2ShowTips(getView())) {
			return;
		}
		int[] ints = getManager().buildTreeEntryEntity(getView());
		// First expands the whole tree, then collapses only the row indexes returned by the
		// manager.
		getTreeEntryGrid().setCollapse(false);
		getTreeEntryGrid().collapseOne(ints);
		getView().updateView("treeentryentity");
	}

	public TreeEntryGrid getTreeEntryGrid() {
		if (entryGrid == null) {
			entryGrid = (TreeEntryGrid) getView().getControl("treeentryentity");
		}
		return entryGrid;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Acts only for the lock and unlock items, and only when at least one row is selected.
		if ((evt.getItemKey().equals("lock") || evt.getItemKey().equals("unlock")) && validateSelectRow()) {
			DataLockDto dto = getSelectRowRecords();
			if (evt.getItemKey().equals("lock")) {
				DataLockServiceHelper.lock(dto);
			} else {
				DataLockServiceHelper.unLock(dto);
			}
			// Period ids map by position to columns, so for ids [a, b] the pairs are (a, p_0) and
			// (b, p_1); only these cells of the selected organizations are refreshed.
			List<Long> periodIds = (List<Long>) dto.getPeriodIds();
			getManager().refreshRow(dto,
					IntStream.range(0, periodIds.size()).mapToObj(i -> Pair.onePair(periodIds.get(i), "p_" + i))
							.collect(Collectors.toList()),
					getView());
			getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "DataLockTmpPlugin_1", "epm-emr-formplugin", new Object[0]));
		}

	}

	public boolean validateSelectRow() {
		int[] selectRows = getTreeEntryGrid().getSelectRows();
		// A null or empty selection shows a tip and blocks the operation.
		if (selectRows == null || selectRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择需要操作的行记录。", "DataLockTmpPlugin_2", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	private DataLockDto getSelectRowRecords() {
		// The set drops duplicate organization ids when the same organization is selected twice.
		Collection<Long> orgIds = new HashSet<>(16);
		for (int selectRow : getTreeEntryGrid().getSelectRows()) {
			DynamicObject dy = this.getModel().getEntryRowEntity("treeentryentity", selectRow);
			orgIds.add(dy.getLong("id"));
		}
		// The request combines the currently selected periods with the selected organizations,
		// keyed by the entity dimension's id.
		return getManager().getDto(getManager().getPeriodIds()).addOrgIds(getManager().getDimBean("dim_entity").getId(),
				orgIds);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().startsWith("dim_")) {
			// Emptying a dimension field removes that field's entry from the stored dimension
			// values JSON.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isEmpty(newValue)) {
				getManager().setDimValues(dimValues -> ((JSONObject) dimValues).remove(e.getProperty().getName()));
			}
		} else if (e.getProperty().getName().startsWith("p_")) {
			ChangeData changeData = e.getChangeSet()[0];
			// Editing a period cell locks or unlocks just that row and column, using the new
			// boolean value.
			getManager().lockCell(changeData.getRowIndex(), e.getProperty().getName(), (Boolean) changeData.getNewValue(), getView());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Only selector results for dimension fields or the year are handled here; other callbacks
		// are left to the base class.
		if ((closedCallBackEvent.getActionId().startsWith("dim_") || closedCallBackEvent.getActionId().equals("year"))
				&& closedCallBackEvent.getReturnData() instanceof MultiF7Result) {
			MultiF7Result res = (MultiF7Result) closedCallBackEvent.getReturnData();
			if (closedCallBackEvent.getActionId().equals("year")) {
				// The year selector is single select, so the id of the first member is used.
				this.getModel().setValue("year", ((EpbsSelectedMember) res.getSelectedMemberList().get(0)).getId());
				return;
			}
			getManager().setDimValues(dimValues -> {
				JSONArray list = new JSONArray();
				JSONObject dimJson = new JSONObject();
				dimJson.put("values", list);
				dimJson.put("viewId", res.getViewId());
				// dimId is rewritten for each member, so the last member's value remains; each
				// member contributes its id and scope.
				res.getSelectedMemberList().forEach(e -> {
					dimJson.put("dimId", e.getDimId());
					JSONObject json = new JSONObject();
					json.put("id", e.getId());
					json.put("scope", e.getScope());
					list.add(json);
				});
				((JSONObject) dimValues).put(closedCallBackEvent.getActionId(), dimJson);
				// The field shows the result's string form, while the JSON entry keeps the ids
				// used by later queries.
				getModel().setValue(closedCallBackEvent.getActionId(), res.toString());
	        });
		}
	}
}
