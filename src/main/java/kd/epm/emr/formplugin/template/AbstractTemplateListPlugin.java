/*
 * Runs a template list page that pairs a catalog tree with a bill list of templates for the
 * selected model. Clicking a tree node stores its id in the page cache under
 * "templatecatalogtree". setFilter then turns that id, the include-children checkbox and the
 * history-version flag into a query filter for the list. Toolbar items are dispatched in itemClick
 * and catalog buttons in click. Child forms and confirmations report back through closedCallBack
 * and confirmCallBack, keyed by the action or callback id given when they were opened.
 * afterCreateNewData sets isInit, so the list filter is configured without a reload during page
 * setup.
 */
package kd.epm.emr.formplugin.template;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.ITemplateCatalogService;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.service.impl.TemplateCatalogServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.template.importexport.TemplateFileExportTask;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.status.ResultStatusEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

/**
 * T is the template info type; getTemplateClass resolves it through getClazz(0) and passes it to
 * getSimpleTemplateInfo. Entity and form ids such as getEpbsTemplateEntity, getEpbsTemplateCatalog
 * and the version form ids come from inherited or implemented members, so one concrete subclass
 * serves one template entity.
 */
public abstract class AbstractTemplateListPlugin<T extends TemplateInfo>
		extends AbstractEmrBaseListPlugin
		implements TreeNodeClickListener, ITemplateOpenPage, ITemplateForm, ITemplateConstant {
	/**
	 * In this class it only records failures caught in handleExportCallBack.
	 */
	protected static final Log log = LogFactory.getLog(AbstractTemplateListPlugin.class);
	//初始化标志
	protected boolean isInit = false;

	/**
	 * Filled lazily by getTemplateService, so code here reads it through that getter instead of
	 * the field, which can still be null.
	 */
	protected ITemplateService templateService; // 模板服务
	protected ITemplateCatalogService templateCatalogService; // 模板分类服务

	/**
	 * Lazy initialisation without locking; each plugin instance keeps the service it first
	 * obtained.
	 */
	public ITemplateService getTemplateService() {
		if (null == templateService) {
			templateService = TemplateServiceImpl.getInstance(null);
		}
		return templateService;
	}
	
	/**
	 * Same lazy pattern as getTemplateService, for the catalog service.
	 */
	public ITemplateCatalogService getTemplateCatalogService() {
		if (null == templateCatalogService) {
			templateCatalogService = TemplateCatalogServiceImpl.getInstance();
		}
		return templateCatalogService;
	}
	
	@Override
	public void initialize() {
		// The parent's setup runs first; then the list is bound to the template entity and this
		// plugin is registered so treeNodeClick fires on tree clicks.
		super.initialize();
		// Rows are loaded from the template entity, so every filter built by setFilter and
		// refreshBillList refers to that entity's fields.
		this.getBillList().setBillFormId(getEpbsTemplateEntity());
		this.getTreeView().addTreeNodeClickListener(this);
	}
	
	@Override
	public void packageData(PackageDataEvent e) {
		// Only the dynamic text column keyed "refbizmodels" is filled. Its text is looked up by
		// the row's id in the map returned by TemplateProcessHelper.getTemplateBizModels for the
		// current model. The helper is called once per such cell, and a row missing from the map
		// gets a null value.
		super.packageData(e);
		if (e.getSource() instanceof DynamicTextColumnDesc
				&& "refbizmodels".equals(((DynamicTextColumnDesc) e.getSource()).getKey())) {
			e.setFormatValue(TemplateProcessHelper.getTemplateBizModels(getModelId(), true).get(e.getRowData().getLong("id")));
		}
	}

	//@formatter:off
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These plain click listeners reach click(). The item listeners on the next line reach
		// itemClick.
		this.addClickListeners("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down"); 
		this.addItemClickListeners("btn_import", "btn_export", "btn_enable", "btn_disable");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Both buttons are hidden after every bind, although itemClick still has cases for them.
		this.getView().setVisible(false, "btn_viewdimsetting");
		this.getView().setVisible(false, "btn_modulelist");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// While isInit is true, refreshBillList only sets selection, order and filter and skips
		// billList.refresh().
		isInit = true;
		showOrHideBtn();
		// The steps run in a fixed order: pick the model, make sure the catalog root exists for
		// it, then build tree and list. Building the tree before the root exists would leave
		// nothing to show.
		setDefaultModel();
		initCatalogRoot();
		refreshPage(null);
		// Cleared here so that every later refreshBillList reloads the list.
		isInit = false;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		// Only keys in getCheckModelOp are blocked when no model is chosen. Other items, such as
		// export, pass through.
		if(!checkModel(itemkey)) {
			return;
		}
		switch (itemkey) {
			case "btn_addtemplate":
				openTemplatePage();
				break;

			case "btn_deltemplate":
				 // Needs at least one selected row and the manage permission. The base permission
				 // hook returns true.
				 if(!isSelectedRows() || !hasTmplateManagerPerm(getSelectedIds())) {
					 return;
				 }
				// The listener carries the item key as callback id, so confirmCallBack routes a
				// Yes answer to deleteConfirm.
				deleteShowConfirm(new ConfirmCallBackListener(itemkey, this));
				break;
	
			case "btn_version":
				openVersionPage();
				break;
	
			case "btn_showhistory":
			case "btn_hidehistory":
				 // showBtnhistory writes the history flag, and when showing also the currently
				 // selected ids, before refreshBillList clears the selection.
				 // getTemplateIdsQFilter reads both values back from the page cache.
				 showBtnhistory("btn_showhistory".equals(itemkey), true);
				 refreshBillList();
				 break;
				
			case "btn_refresh":
				 Long catalogId = getCatalogId();
				 // The current node is passed back as a string, so the tree keeps its focus. For
				 // catalog 1001 the call becomes refreshPage("1001"). When IDUtils reports no id,
				 // null is passed.
				 refreshPage(IDUtils.isNotNull(catalogId) ? catalogId + "" : null);
				 break;
				 
			case "btn_viewdimsetting":
				openViewDimSettingPage();
				break;

			case "btn_copy":
				// The list is refreshed even when copyTemplate returned early for lack of a
				// selection.
				copyTemplate();
				refreshBillList();
				break;

			case "btn_modulelist":
				moduleList();
				break;
				 
			case "btn_movetemplate":
				if(!isSelectedRows() || !hasTmplateManagerPerm(getSelectedIds())) {
		        	return;
				}
				moveTemplate();
				break;

			case "btn_reportrecords":
				// Opens the report records form for the model and the template ids taken from the
				// selected rows.
				OpenReportEditHelper.showFormReportRecords(getView(), getModelId(), OpenReportEditHelper.getTemplateIds(getSelectedRows(), false));
				break;

			case "btn_import":
				openTemplateImportPage();
				break;

			case "btn_export":
				exportTemplate();
				break;

			case "btn_enable":
			case "btn_disable":
				// One method handles both items. The flag picks the target status.
				enableOrDisableTemplate("btn_enable".equals(itemkey));
				break;

			default:
				break;
		}
	}

	protected void moveTemplate() {
		// Opens the move form as a modal dialog. The selected ids travel base64-serialized. The
		// form's answer, a map with successIds and msg, is handled under the "btn_movetemplate"
		// case of closedCallBack.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("emr_templatemove");
		showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		showParameter.setCustomParam("selectedIds", SerializationUtils.serializeToBase64(getSelectedIds()));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, "btn_movetemplate"));
		getView().showForm(showParameter);
	}

	protected void copyTemplate() {
		if (!isSelectedRows()) {
			return;
		}
		// The full template objects are loaded for the selected primary keys, so the copy helper
		// gets complete records rather than list rows.
		BillList list = (BillList) getControl("billlistap");
		Map<Object, DynamicObject> templateObjs = list.getModel().loadReferenceDataBatch(list.getEntityType(),
				list.getSelectedRows().getPrimaryKeyValues());
		List<DynamicObject> savedTemplates = TemplateProcessHelper.copyTemplate(getModelId(), new HashSet<>(templateObjs.values()));
		// A COPY log entry is written with the ids of the saved copies, and only when the helper
		// returned any.
		if (CollectionUtils.isNotEmpty(savedTemplates)) {
			writeLog(getEpbsTemplateEntity(), OperationTypeEnum.COPY, savedTemplates.stream().map(e -> e.getLong("id")).toArray());
		}
		 getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "AbstractTemplateListPlugin_21", "epm-emr-formplugin"));
	}

	protected void openViewDimSettingPage() {
		// Opens the view dimension setting form for the current model. The open style is set by
		// OpenStyleUtil for this app.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("emr_viewdimsetting");
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getBizAppId());
		getView().showForm(formShowParameter);
	}
	//@formatter:on

	/**
	 * 删除校验
	 */
	protected boolean checkCanDelete(List<Long> selectedIds) {
		// The base rule allows any selection. deleteConfirm passes the selected ids here before it
		// queries them, and subclasses may override it.
		return true;
	}

	@Override
	public void click(EventObject evt) {
		// Only the catalog toolbar buttons registered in registerListener reach this method; the
		// control key decides the action.
		String itemKey = ((Control) evt.getSource()).getKey();
		if(!checkModel(itemKey)) {
			return;
		}
		switch (itemKey) {
			case "btn_addnew":
			case "btn_modify":
				editCatalog(itemKey);
				break;

			case "btn_delete":
				// The permission hook is checked against the focused catalog before the
				// confirmation is shown.
				if(!hasCategoryManagerPerm(getCatalogId())) {
					return;
				}
				deleteCatalogShowConfirm();
				break;

			case "btn_up":
			case "btn_down":
				// Both buttons share one method, and the boolean gives the direction.
				upAndDownCatalog(Objects.equals(itemKey, "btn_up"));
				break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returndata = closedCallBackEvent.getReturnData();
		// Each case matches the action id given to the CloseCallBack when that child form was
		// opened.
		switch (actionId) {
			case "btn_addtemplate":
				// The add form returns a serialized TemplateInfo string. It is restored with
				// deSerializedBytes and opened in the editor as a new template.
				if (returndata instanceof String) {
					TemplateInfo templateBaseInfo = (TemplateInfo) deSerializedBytes((String) returndata);
					openTemplateProcessPage(templateBaseInfo, OperationStatus.ADDNEW);
				}
				break;

			case "btn_version":// 版本化界面返回
				// The version list returns the id of the chosen version. Its info is loaded and
				// the editor opens in edit mode.
				if (returndata instanceof Long) {
					@SuppressWarnings("unchecked")
					TemplateInfo templateBaseInfo = getTemplateService().getSimpleTemplateInfo(getTemplateClass(), (Long) returndata);
					openTemplateProcessPage(templateBaseInfo, OperationStatus.EDIT);// 状态为编辑
				}
				break;

			case "openTemplateProcessPage":
				// Closing the editor reloads the list so saved changes show.
				refreshBillList();
				break;

			case "btn_addnew":
			case "btn_modify":
				// The catalog form returns a list of ids. The first one becomes the focused node
				// of the rebuilt tree. For [205] the tree is refreshed at "205"; an empty list
				// refreshes with no node.
				if (returndata instanceof List) {
					String msg = Objects.equals(actionId, "btn_addnew")
							? ResManager.loadKDString("新增模板分类成功。", "AbstractTemplateListPlugin_0", "epm-emr-formplugin") : ResManager.loadKDString("修改模板分类成功。", "AbstractTemplateListPlugin_1", "epm-emr-formplugin");
					getView().showSuccessNotification(msg);
					@SuppressWarnings("unchecked")
					List<Long> ids = (List<Long>) returndata;
					refreshTree(CollectionUtils.isNotEmpty(ids) ? IDUtils.toString(ids.get(0)) : null);
				}
				break;

			case "btn_movetemplate":
				if (returndata instanceof Map) {
					Map returnDataMap = (Map) returndata;
					Object successIds = returnDataMap.get("successIds");
					// The move is logged and announced only when successIds is a non-empty
					// collection. The msg tip and the list refresh happen whenever a map came
					// back.
					if (successIds instanceof Collection && CollectionUtils.isNotEmpty(((Collection<?>) successIds))) {
						getView().showSuccessNotification(ResManager.loadKDString("移动成功。", "AbstractTemplateListPlugin_23", "epm-emr-formplugin"));
						writeLog(getEpbsTemplateEntity(), OperationTypeEnum.MOVE, ((Collection<?>) successIds).toArray());
					}
					Object msg = returnDataMap.get("msg");
					if (msg != null) {
						getView().showTipNotification(msg.toString());
					}
					refreshBillList();
				}
				break;

			case "callback_tpl_export_mode":
				// Mode chosen in the export mode form for a multi-row export.
				handleExportModeConfirm(returndata);
				break;

			case "callback_tpl_export":
				// Result of the background export job started by doExportWithMode.
				handleExportCallBack(returndata);
				break;

			case "callback_tpl_import":
				// Reloads the list so imported templates appear.
				refreshBillList();
				break;

			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);

		String callBackId = mbce.getCallBackId();
		// The callback ids are the ones passed to ConfirmCallBackListener in deleteShowConfirm and
		// deleteCatalogShowConfirm. Only a Yes answer acts.
		switch (callBackId) {
			case "btn_deltemplate":
				// 确认删除
				if (MessageBoxResult.Yes == mbce.getResult()) {
					deleteConfirm();
				}
				break;

			case "btn_delete":
				if (MessageBoxResult.Yes == mbce.getResult()) {
					deleteCatalogConfirm();
					// deleteCatalogConfirm does not rebuild the tree, so the focus node still
					// names the deleted catalog, and its parentid becomes the node selected after
					// the refresh.
					refreshPage(getCatalogParentId());
				}
				break;

			default:
				break;
		}

	}

	protected void handleExportModeConfirm(Object exportMode) {
		// A null mode means the dialog closed without a choice. The cached ids are dropped in that
		// case as well, so they cannot leak into a later export.
		if (exportMode == null) {
			getPageCache().remove("tpl_export_ids");
			return;
		}
		// The ids were cached as JSON by exportTemplate before the mode dialog opened. They are
		// read and then removed, so each cached list is used at most once.
		String idsJson = getPageCache().get("tpl_export_ids");
		getPageCache().remove("tpl_export_ids");
		if (idsJson == null || idsJson.isEmpty()) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Long> templateIds = (List<Long>) SerializationUtils.fromJsonString(idsJson, List.class);
		if (CollectionUtils.isEmpty(templateIds)) {
			return;
		}
		doExportWithMode(templateIds, exportMode.toString());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Changing the model ensures the new model has a catalog root and rebuilds the page with
		// no focused node. Toggling the include-children checkbox only reloads the list, because
		// getCatalogQFilter reads it.
		switch (name) {
			case "model":
				initCatalogRoot();
				refreshPage(null);
				break;

			case "treecheckbox":
				refreshBillList(); // 刷新单据列表
				break;

			default:
				break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		// Opens the focused row in the template editor. Cancelling stops the list's own hyperlink
		// handling.
		openTemplateProcessPage((BillList) args.getHyperLinkClickEvent().getSource());
		args.setCancel(true);
	}

	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		super.listRowDoubleClick(evt);
		// Double-clicking a row behaves like the hyperlink and opens the editor. Cancelling stops
		// the list's own row action.
		openTemplateProcessPage((BillList) evt.getSource());
		evt.setCancel(true);
	}

	// @formatter:off
	@Override
	public void setFilter(SetFilterEvent e) {
		// The list calls this before each query. The catalog-based filter gives the ids of
		// templates to show.
		QFilter filter = this.getCatalogQFilter(false);
		e.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(true)); // 设置排序
		if (null == filter) {
			// Without a selected catalog, getCatalogQFilter returns null, and a condition on id -1
			// is added instead of leaving the list unfiltered.
			e.getQFilters().add(new QFilter("id", "=", -1));
		} else {
			e.getQFilters().add(filter);
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// The page cache is the only place getCatalogId reads the current catalog from, so this
		// put must happen before the refresh.
		this.getPageCache().put("templatecatalogtree", (String) evt.getNodeId());
		this.refreshBillList();
	}
	// @formatter:on

	public TreeView getTreeView() {
		// The catalog tree control, which also keys the page-cache entry holding the selected
		// node.
		return (TreeView) this.getView().getControl("templatecatalogtree");
	}

	/**
	 * 是否包含子节点
	 */
	protected boolean isAllChild() {
		// Reads the include-children checkbox. getCatalogQFilter uses it to widen the filter to
		// descendant catalogs.
		Boolean isallchild = (Boolean) getModel().getValue("treecheckbox");
		return isallchild;
	}

	/**
	 * 当前选中的目录
	 */
	protected Long getCatalogId() {
		// Converts the node id cached by treeNodeClick back to a Long.
		String catalog = this.getPageCache().get("templatecatalogtree");
		return IDUtils.toLong(catalog);
	}

	/**
	 * 目录及子目录的id
	 */
	protected List<Long> getCatalogIdsWithChild(boolean containSelf) {
		// Walks the tree cached for the control from the current catalog's node. containSelf
		// decides whether that node's own id is in the result; for node 10 with children 11 and
		// 12, true gives [10, 11, 12] and false gives [11, 12].
		TreeNode treeNode = AbstractTreeBuilder.getRootWithCache(getTreeView()).getTreeNode(getCatalogId().toString());
		List<String> allNodeIds = AbstractTreeBuilder.getAllChildNodeIds(treeNode, containSelf);
		return IDUtils.toLongs(allNodeIds);
	}

	/**
	 * 根据目录构建过滤条件
	 */
	protected QFilter getCatalogQFilter(boolean isContainNull) {
		// For catalog 10 with children 11 and 12 and the checkbox set, the filter becomes
		// templatecatalog = 10 OR templatecatalog in (11, 12). With isContainNull, catalog 0 is
		// also OR-ed in. The result is then narrowed to concrete ids by getTemplateIdsQFilter.
		Long catalogId = getCatalogId();
		if (IDUtils.isNull(catalogId)) {
			return null;
		}
		QFilter filter = new QFilter("templatecatalog", "=", catalogId);
		if (isContainNull) {
			// 同时包含未分类（分类为0）的模板
			filter.or("templatecatalog", "in", new Object[]{0});
		}
		if (isAllChild()) {
			// Descendants only, because the equality term already covers the selected catalog.
			List<Long> allNodeIds = getCatalogIdsWithChild(false);
			if (!allNodeIds.isEmpty()) {
				filter.or("templatecatalog", "in", allNodeIds);
			}
		}
		return getTemplateIdsQFilter(filter);
	}
	
	protected QFilter getTemplateIdsQFilter(QFilter filter) {
		// Reads id, number, versionnumber and group for the matching templates and keys them by
		// id, so the version helpers get the fields they need.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(getEpbsTemplateEntity(),
				String.join(",", "id", "number", "versionnumber", "group"), filter.toArray());
		Map<Long, DynamicObject> templateMap = dynamicObjects.stream()
				.collect(Collectors.toMap(e -> e.getLong("id"), e -> e));

		List<Long> templateIds;
		boolean supportVersion = isSupportVersion();// 是否支持版本化模板
		// In normal mode with versioning, the helper gets the map's live values view. The ids are
		// read back from that same view, so the result reflects whatever the helper leaves in it.
		if (supportVersion && !isShowhistory()) {
			Collection<DynamicObject> values = templateMap.values();
			TemplateVersionHelper.filterVersionTemplateTree(values, getEpbsTemplateEntity());
			templateIds = values.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		} else { // 历史数据
			// In history mode, or without versioning, the ids saved by showBtnhistory narrow the
			// versions shown. With no saved ids, every matched template id is kept.
			String seria = getPageCache().get("showhistory_ids");
			List<Long> selectIds = StringUtils.isNotEmpty(seria)
					? (List<Long>) SerializationUtils.fromJsonString(seria, List.class)
					: null;
			if (CollectionUtils.isNotEmpty(selectIds)) {
				Collection<DynamicObject> values = templateMap.values();
				TemplateVersionHelper.filterVersionTemplateTree(values, getEpbsTemplateEntity(), selectIds);
				templateIds = values.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
			} else {
				templateIds = Lists.newArrayList(templateMap.keySet());
			}
		}
		return new QFilter("id", "in", templateIds);
	}

	/** 是否支持模板版本化 */
	protected boolean isSupportVersion() {
		// Versioning counts as supported only when both the version edit form id and the version
		// list form id are non-empty.
		return StringUtils.isNotEmpty(getEpbsTplVersionEdit()) && StringUtils.isNotEmpty(getEpbsTplVersionList());
	}


	/** 是否查看历史版本 */
	protected boolean isShowhistory() {
		// The flag is stored as the string form of a Boolean, so only the exact text "true" counts
		// as on.
		return Objects.equals(Boolean.TRUE.toString(), this.getPageCache().get("showhistory"));
	}

	/**
	 * 历史版本控制按钮
	 */
	protected void showBtnhistory(boolean isShowHistory, boolean isClick) {
		// With versioning, the show and hide buttons swap visibility and the history flag is
		// cached. Selected ids are cached only when history is turned on. Without versioning, all
		// three version buttons are hidden and the flag is not written.
		if (isSupportVersion()) {
			getView().setVisible(!isShowHistory, "btn_showhistory");
			getView().setVisible(isShowHistory, "btn_hidehistory");
			this.getPageCache().put("showhistory", Boolean.toString(isShowHistory)); // 历史版本标志
			if (isShowHistory) {
				this.getPageCache().put("showhistory_ids", SerializationUtils.toJsonString(getSelectedIds()));
			}
		} else {
			getView().setVisible(false, "btn_version", "btn_showhistory", "btn_hidehistory");
		}
	}
	
	//@formatter:off
	protected void showOrHideBtn() {
		// Page setup starts in normal mode, with history versions hidden.
		showBtnhistory(false, false); // 隐藏历史版本
	}

	/**
	 * 初始化分类
	 */
	protected void initCatalogRoot() {
		// Asks the catalog service to create the root catalog of the current model in the catalog
		// entity. It runs before every tree build that follows a model change.
		getTemplateCatalogService().createCatalogRoot(getEpbsTemplateCatalog(), getModelId());
	}
	
	/**
	 * 刷新界面
	 */
	protected void refreshPage(String nodeId) {
		// Builds the tree, then the list, then the button states.
		refreshTree(nodeId); // 刷新分类树
		refreshBillList(); // 刷新单据列表
		dealItemLogic(); // 按钮控制
	}

	protected DynamicTreeContext createTreeContext() {
		// Tree context for the current model and catalog entity, passed to buildTree by
		// refreshTree.
		return  ReportPermTreeHelper.createTreeContext(getModelId(), getEpbsTemplateCatalog());
	}

	protected BizTreeListPermContext getBizTreeListPermContext() {
		// Permission context built with the MANAGE permission type over the catalog and template
		// entities.
		return  ReportPermTreeHelper.getBizTreeListPermContext(getModelId(), getEpbsTemplateCatalog(), getEpbsTemplateEntity(), DataPermTypeEnum.MANAGE);
	}
	
	/**
	 * 刷新分类树
	 */
	protected void refreshTree(String nodeId) {
		// Rebuilds the tree with MANAGE permission for the model and focuses nodeId when one is
		// given.
		ReportPermTreeHelper.buildTree(getTreeView(), Long.valueOf(getModelId()), nodeId, getEpbsTemplateCatalog(),
				getEpbsTemplateEntity(), true, DataPermTypeEnum.MANAGE, createTreeContext(), EmrCatalogTypeEnum.TEMPLATECATALOG.getName());
	}

	/**
	 * 刷新单据列表
	 */
	protected void refreshBillList() {
		BillList billList = getBillList(); // 单据列表
		// Clearing the selection means selected ids must be read before any refresh.
		// showBtnhistory and deleteConfirm do so.
		billList.clearSelection(); // 清空当前选中行
		billList.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(true)); // 设置排序字段
		
		FilterParameter fp = new FilterParameter();
		// Limits the list to the current model. The catalog and version conditions are added
		// separately in setFilter.
		fp.setFilter(new QFilter("model", "=", getModelId()));
		billList.setQueryFilterParameter(fp);
		if (!isInit) {
			billList.refresh();
		}
	}
	
	protected boolean isSelectedRows() {
		// Shows the "please select a template" tip when nothing is selected.
		return isSelectedRows(ResManager.loadKDString("请选择模板。", "AbstractTemplateListPlugin_3", "epm-emr-formplugin"));
	}

	protected boolean isSelectedOneRow() {
		// Shows the "only one template allowed" tip when more than one row is selected.
		return isSelectedOneRow(ResManager.loadKDString("只允许选择一个模板进行操作。", "AbstractTemplateListPlugin_4", "epm-emr-formplugin"));
	}
	
	/** The items that need a model chosen first: the catalog and template buttons. */
	protected Set<String> checkModelOp = com.google.common.collect.Sets.newHashSet("btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down", "btn_addtemplate");

	/**
	 * Subclasses can override this getter to change which item keys need a model.
	 */
	protected Set<String> getCheckModelOp(){
		return checkModelOp;
	}

	/**
	 * For example, with no model "btn_addnew" shows the tip and returns false, while "btn_export"
	 * returns true.
	 */
	protected boolean checkModel(String itemkey) {
		boolean hasModel = IDUtils.isNotNull(getModelId());
		if (!hasModel && getCheckModelOp().contains(itemkey)) {
			getView().showTipNotification(ResManager.loadKDString("请选择体系。", "AbstractTemplateListPlugin_5", "epm-emr-formplugin"));
			return false;
		}
		return true;
	}
	
	/**
	 * 判断来自报表
	 */
	protected boolean fromReport() {
		// Any non-null "fromReport" custom parameter counts, whatever its value.
		return getFormCustomParam("fromReport") != null;
	}

	// ============================子类操作===========================
	protected boolean checkCatalog(Long catalogId) {
		// No catalog is accepted only when the focus node counts as root. The permission hook then
		// decides.
		if (IDUtils.isNull(catalogId) && !isRootCatalog()) {
			getView().showTipNotification(ResManager.loadKDString("请选择一条模板分类。", "AbstractTemplateListPlugin_6", "epm-emr-formplugin"));
			return false;
		}
		return hasCategoryManagerPerm(catalogId);
	}
	
	/**
	 * 打开模板基本信息界面
	 */
	protected void openTemplatePage() {
		Long catalogId = getCatalogId();
		if (checkCatalog(catalogId)) {
			String caption = ResManager.loadKDString("报表模板", "AbstractTemplateListPlugin_7", "epm-emr-formplugin");
			// The catalog id goes to the base info form. Its result returns under
			// "btn_addtemplate" in closedCallBack.
			openTemplateBaseInfoPage("btn_addtemplate", caption, OperationStatus.ADDNEW, getModelId(),
					(formShowParameter) -> formShowParameter.setCustomParam("KEY_TEMPLATE_CATALOG_ID", catalogId));
		}
	}

	/**
	 * 打开编辑模板-主单据
	 */
	protected void openTemplateProcessPage(BillList billList) {
		// Checks permission on the focused row's id before loading its template info.
		if (hasTmplateManagerPerm(Collections.singleton((Long) billList.getFocusRowPkId()))) {
			TemplateInfo templateBaseInfo = getTemplateService().getSimpleTemplateInfo(getTemplateClass(),
					(Long) billList.getFocusRowPkId());
			openTemplateProcessPage(templateBaseInfo, OperationStatus.EDIT);
		}
	}

	/**
	 * 打开编辑模板界面
	 */
	protected void openTemplateProcessPage(TemplateInfo templateBaseInfo, OperationStatus operationStatus) {
		String caption = String.format(ResManager.loadKDString("编辑模板-%s", "AbstractTemplateListPlugin_8", "epm-emr-formplugin"),
				templateBaseInfo.getNameString());
		// The editor gets the catalog entity id. Closing it triggers "openTemplateProcessPage",
		// which reloads the list.
		openTemplateProcessPage("openTemplateProcessPage", caption, operationStatus, templateBaseInfo,
				(formShowParameter) -> formShowParameter
						.setCustomParam("KEY_TEMPLATE_CATALOG_ENTITY", getEpbsTemplateCatalog()));
	}

	/**
	 * 打开版本化界面
	 */
	protected void openVersionPage() {
		// The two checks short-circuit, so only the first failing tip is shown.
		if (isSelectedRows() && isSelectedOneRow()) {
			Long templateId = (Long) this.getSelectedRows().getPrimaryKeyValues()[0];
			TemplateInfo templateBaseInfo = getTemplateService().getSimpleTemplateInfo(getTemplateClass(), templateId);
			
			String caption = String.format(ResManager.loadKDString("版本化-%1$s %2$s ", "AbstractTemplateListPlugin_9", "epm-emr-formplugin"),
					templateBaseInfo.getNumber(), templateBaseInfo.getNameString());
			// The opened page is the version list form of this entity, limited to the template's
			// group. Its chosen version id comes back under "btn_version".
			ListShowParameter formShowParameter = (ListShowParameter) openPage("btn_version", caption,
					ShowType.Modal, 1);
			formShowParameter.setFormId(getEpbsTplVersionList());
			formShowParameter.setBillFormId(getEpbsTemplateEntity());
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam("version_edit_formid", getEpbsTplVersionEdit());
			formShowParameter.setCustomParam("group", templateBaseInfo.getGroup());// 组号
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * 删除确认
	 */
	protected void deleteShowConfirm(ConfirmCallBackListener confirmCallBack) {
		String msg = ResManager.loadKDString("是否删除模板？", "AbstractTemplateListPlugin_10", "epm-emr-formplugin");
		// OK and Cancel buttons. confirmCallBack acts only on MessageBoxResult.Yes.
		getView().showConfirm(msg, MessageBoxOptions.OKCancel, confirmCallBack);
	}

	/**
	 * 执行删除
	 */
	protected void deleteConfirm() {
		if (!isSelectedRows()) {
			return;
		}
		// The ids are read before refreshBillList clears the selection. Then number, name and
		// versionnumber are queried and one DELETE log entry is written per returned template.
		List<Long> deleteIds = getSelectedIds();
		checkCanDelete(deleteIds);
		if (CollectionUtils.isNotEmpty(deleteIds)) {
			DynamicObjectCollection dyns = getTemplateService().queryTemplateDyns(getEpbsTemplateEntity(), deleteIds, Lists.newArrayList("number", "name", "versionnumber"));
			refreshBillList();
			String prefixTips = OperationTypeEnum.DELETE.getNameString();
			String suffixTips = ResultStatusEnum.SUCCESS.getName();
			for (DynamicObject d : dyns) {
				writeTemplateLog(OperationTypeEnum.DELETE, d, prefixTips, suffixTips);
			}
		}
	}

	protected Class<T> getTemplateClass() {
		// Resolves the class passed to getSimpleTemplateInfo.
		return getClazz(0);
	}
	
	//-------------------分类处理---------------------------------------
	/**
	 * 判断根节点
	 */
	protected boolean isRootCatalog() {
		// With no focus node or no parent id, the node is treated as root. A focused node whose
		// parentid is missing also counts as root.
		if (IDUtils.isNull(IDUtils.toLong(getCatalogParentId()))) {
			return true;
		}
		return false;
	}

	/**
	 * 返回当前节点的父节点ID
	 */
	protected String getCatalogParentId() {
		// Reads parentid from the focus node of the tree state; returns null when no node is
		// focused.
		Map<String, Object> node = getTreeView().getTreeState().getFocusNode();
		return MapUtils.isNotEmpty(node) ? (String) node.get("parentid") : null;
	}

	/**
	 * 打开分类界面(包括新增和修改)
	 */
	protected void editCatalog(String itemKey) {
		// Adding is allowed under any node, including root. Modifying is refused on root. For add,
		// pkId is null and the focused catalog is passed as parent. The form's result comes back
		// under btn_addnew or btn_modify.
		boolean isAddNew = Objects.equals(itemKey, "btn_addnew");
		if (!isAddNew && isRootCatalog()) {
			getView().showTipNotification(ResManager.loadKDString("根节点不能修改。", "AbstractTemplateListPlugin_12", "epm-emr-formplugin"));
			return;
		}
		if(!hasCategoryManagerPerm(getCatalogId())) {
			return;
		}
		Long pkId = !isAddNew ? getCatalogId() : null;
		openTemplateCatalogPage(itemKey, null, getEpbsTemplateCatalog(), pkId, getModelId(),
				(formShowParameter) -> {
					if (isAddNew) {
						formShowParameter.setCustomParam("parent", getCatalogId()); // 父结点ID
					}
				});
	}

	protected boolean hasTmplateManagerPerm(Collection<Long> tplIds) {
		// The base hook grants template management for any ids. Subclasses may override it to
		// enforce permissions.
		return true;
	}

	protected boolean hasCategoryManagerPerm(Long cateId) {
		// The base hook grants catalog management for any id, including null.
		return true;
	}
	
	/**
	 * 删除分类确认
	 */
	protected void deleteCatalogShowConfirm() {
		// The root catalog cannot be deleted.
		if (isRootCatalog()) {
			getView().showTipNotification(ResManager.loadKDString("根节点不能删除。", "AbstractTemplateListPlugin_13", "epm-emr-formplugin"));
			return;
		}

		// Any template in the catalog or one of its descendants blocks deletion, so no template is
		// left pointing at a removed catalog.
		List<Long> allCatalogIds = getCatalogIdsWithChild(true);
		if (QueryServiceHelper.exists(getEpbsTemplateEntity(),
				new QFilter("templatecatalog", "in", allCatalogIds).toArray())) {
			getView().showTipNotification(ResManager.loadKDString("该分类下存在模板不允许删除分类，请移动模板后再操作。", "AbstractTemplateListPlugin_14", "epm-emr-formplugin"));
			return;
		}

		String msg = ResManager.loadKDString("是否删除模板分类？", "AbstractTemplateListPlugin_15", "epm-emr-formplugin");
		getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete", this));
	}

	/**
	 * 执行分类删除
	 */
	protected void deleteCatalogConfirm() {
		// The numbers are read before deleteCatalog removes the records, because the log message
		// is built from them.
		List<Long> allCatalogIds = getCatalogIdsWithChild(true);
		List<String> numbers = getEntityDataNumber(getEpbsTemplateCatalog(), allCatalogIds.toArray());
		getTemplateCatalogService().deleteCatalog(getEpbsTemplateCatalog(), allCatalogIds, getEpbsTemplateEntity());
		getView().showSuccessNotification(ResManager.loadKDString("删除模板分类成功。", "AbstractTemplateListPlugin_16", "epm-emr-formplugin"));
		OperationLogUtil.writeLog(getBizAppId(), getEpbsTemplateCatalog(), OperationTypeEnum.DELETE, getOpDescriotionByNumber(numbers), Long.valueOf(getModelId()));
	}

	/**
	 * 上下级移动
	 */
	protected void upAndDownCatalog(boolean isUp) {
		// For siblings [A, B, C] with B selected, moving up finds index 1 and swaps the sequence
		// of B and A. Moving A up or C down is refused with a tip.
		Long catalogId = getCatalogId();
		if (!checkCatalog(catalogId)) {
			return;
		}

		String selectNodeId = IDUtils.toString(catalogId);
		TreeNode rootNode = AbstractTreeBuilder.getRootWithCache(getTreeView());
		TreeNode selectNode = rootNode.getTreeNode(selectNodeId);
		if (selectNode == null) {
			return;
		}

		TreeNode parentNode;
		// A missing parent, a parent not in the cached tree, or an only child all end in the same
		// tip.
		if (StringUtils.isEmpty(selectNode.getParentid()) || null == (parentNode = rootNode.getTreeNode(selectNode.getParentid()))
				|| parentNode.getChildren().size() == 1) {
			getView().showTipNotification(ResManager.loadKDString("该模板分类的父节点只有一个下级节点，不能上移下移。", "AbstractTemplateListPlugin_17", "epm-emr-formplugin"));
			return;
		}

		List<TreeNode> brothers = parentNode.getChildren();
		int index = brothers.indexOf(selectNode);
		if (isUp && index == 0) {
			getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最顶层，不能上移。", "AbstractTemplateListPlugin_18", "epm-emr-formplugin"));
			return;
		}

		if (!isUp && index == brothers.size() - 1) {
			getView().showTipNotification(ResManager.loadKDString("该模板分类已是当前父节点的最下层，不能下移。", "AbstractTemplateListPlugin_19", "epm-emr-formplugin"));
			return;
		}

		String swapNodeId = brothers.get(isUp ? index - 1 : index + 1).getId();
		getTemplateCatalogService().swapCatalogSeq(getEpbsTemplateCatalog(), IDUtils.toLong(selectNodeId),
				IDUtils.toLong(swapNodeId));
		// Rebuilds the tree focused on the moved node, so it stays selected.
		refreshTree(selectNodeId);
		writeLog(getEpbsTemplateCatalog(), isUp ? OperationTypeEnum.UP : OperationTypeEnum.DOWN, new Object[]{catalogId});
	}
	
	/**
	 * 按钮逻辑
	 */
	public void dealItemLogic() {
		boolean fromReport = fromReport();
		// Opened from a report, the page shows the open-report button, hides add and delete
		// template, and disables the catalog buttons. Otherwise the reverse holds.
		getView().setVisible(!fromReport, "btn_addtemplate", "btn_deltemplate");
		getView().setVisible(fromReport, "btn_openreport");
		
		//来自报表时禁用模板分类按钮
		getView().setEnable(!fromReport, "btn_addnew", "btn_delete", "btn_modify", "btn_up", "btn_down");
	}

	/**
	 * Writes one log entry whose message is built from the template's number via
	 * OperationMsgUtil.getWithNumber.
	 */
	public void writeTemplateLog(OperationTypeEnum op, DynamicObject dyo, String prefixTips, String suffixTips) {
		String version = "V1.0";
		Object versionnumber = dyo.get("versionnumber");
		if(versionnumber instanceof BigDecimal) {
			version = TemplateVersionHelper.formatVersionNumber((BigDecimal) versionnumber);
		}
		writeLog(op, OperationMsgUtil.getWithNumber(dyo.getString("number")));
	}
	
	/**
	 * 打开组件列表
	 */
	private void moduleList() {
		IFormView mainPageView = this.getView().getMainView();
		IFormView parentView = this.getView().getParentView();
		// The page id joins this page's id with the section list form id, so a second click finds
		// and activates the same tab instead of opening another.
		String pageId = this.getView().getPageId() + "emr_fidmsectionlist";
		
		QFilter filter = new QFilter("id", "=", getModelId());
		// The list is opened only when the current model id exists in the fidm_model entity.
		Boolean exists = QueryServiceHelper.exists("fidm_model", new QFilter[]{filter});
		if(!exists) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前体系未启用披露管理功能，无法查看组件列表。", "AbstractTemplateListPlugin_22", "epm-emr-formplugin"));
			return;
		}
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		} else {
			Map<String, Object> customParams = new HashMap<String, Object>(8);
			DynamicObject modelDy = (DynamicObject) this.getView().getModel().getValue("model");
			// Passes an empty string when the model field holds no object.
			customParams.put("dmmodelid", modelDy == null ? "" : modelDy.getString("id"));
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("emr_fidmsectionlist");
			formShowParameter.setCustomParams(customParams);
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter,
					parentView != null ? parentView : this.getView(), getBizAppId());
			formShowParameter.setPageId(pageId);
			// A new form is opened only through the parent view. Without one, no form is opened.
			if (parentView != null) {
				parentView.showForm(formShowParameter);
				this.getView().sendFormAction(parentView);
			}
		}
	}
	
	/**
	 * 打开模板导入页面
	 */
	protected void openTemplateImportPage() {
		Long catalogId = getCatalogId();
		// The catalog and permission checks match those for adding a template. Imports go into the
		// selected catalog, and closing the form reloads the list.
		if (checkCatalog(catalogId)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("emr_templateimport");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("modelId", getModelId());
			showParameter.setCustomParam("catalogId", getCatalogId());
			showParameter.setCloseCallBack(new CloseCallBack(this, "callback_tpl_import"));
			getView().showForm(showParameter);
		}
	}

	/**
	 * 启用/禁用选中模板，已是目标状态的跳过。
	 */
	protected void enableOrDisableTemplate(boolean isEnable) {
		if (!isSelectedRows()) {
			return;
		}
		List<Long> selectedIds = getSelectedIds();
		// Status is compared as a string, "1" for enabled and "0" for disabled. A null status
		// becomes "" and so is always updated.
		String targetStatus = isEnable ? "1" : "0";
		DynamicObject[] dyns = BusinessDataServiceHelper.load(getEpbsTemplateEntity(),
				"id,status,number,name,modifier,modifytime",
				new QFilter("id", "in", selectedIds).toArray());
		List<DynamicObject> toUpdate = new ArrayList<>();
		for (DynamicObject dyn : dyns) {
			Object currentStatus = dyn.get("status");
			String currentStatusStr = currentStatus == null ? "" : currentStatus.toString();
			if (!targetStatus.equals(currentStatusStr)) {
				toUpdate.add(dyn);
			}
		}
		// When every selected template already has the target status, only a tip is shown and
		// nothing is saved.
		if (toUpdate.isEmpty()) {
			String tip = isEnable
				? ResManager.loadKDString("所选模板均为启用状态，不需要重复操作。", "AbstractTemplateListPlugin_30", "epm-emr-formplugin")
				: ResManager.loadKDString("所选模板均为禁用状态，不需要重复操作。", "AbstractTemplateListPlugin_31", "epm-emr-formplugin");
			getView().showTipNotification(tip);
			return;
		}
		long currUserId = RequestContext.get().getCurrUserId();
		Date now = TimeServiceHelper.now();
		// Only the changed records are stamped with the current user and server time, then saved
		// together. The log lists just those ids.
		for (DynamicObject dyn : toUpdate) {
			dyn.set("status", targetStatus);
			dyn.set("modifier", currUserId);
			dyn.set("modifytime", now);
		}
		SaveServiceHelper.save(toUpdate.toArray(new DynamicObject[0]));
		String msg = isEnable
			? ResManager.loadKDString("启用成功。", "AbstractTemplateListPlugin_32", "epm-emr-formplugin")
			: ResManager.loadKDString("禁用成功。", "AbstractTemplateListPlugin_33", "epm-emr-formplugin");
		getView().showSuccessNotification(msg);
		writeLog(getEpbsTemplateEntity(), isEnable ? OperationTypeEnum.ENABLE : OperationTypeEnum.DISABLE,
				toUpdate.stream().map(d -> d.getLong("id")).toArray());
		refreshBillList();
	}

	/**
	 * 导出选中模板。单选直接按拆分模式导出，多选弹出导出模式选择界面。
	 */
	protected void exportTemplate() {
		if (!isSelectedRows()) {
			return;
		}
		List<Long> selectedIds = getSelectedIds();
		// One selected template is exported at once in SPLIT mode. Several first ask for a mode,
		// and the ids wait in the page cache until handleExportModeConfirm.
		if (selectedIds.size() == 1) {
			doExportWithMode(selectedIds, "SPLIT");
		} else {
			getPageCache().put("tpl_export_ids", SerializationUtils.toJsonString(selectedIds));
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("emr_tplexport_mode");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("modelId", getModelId());
			showParameter.setCloseCallBack(new CloseCallBack(this, "callback_tpl_export_mode"));
			getView().showForm(showParameter);
		}
	}

	protected void doExportWithMode(List<Long> templateIds, String exportMode) {
		// Runs TemplateFileExportTask as a real-time job with the ids, model and mode. The job can
		// be closed, stopped or sent to the background, and its result returns under
		// "callback_tpl_export".
		new RealTimeJobBuilder()
				.setShowClose(true).setCanStop(true).setCanBackground(true)
				.setJobTitle(ResManager.loadKDString("报表模板导出", "AbstractTemplateListPlugin_24", "epm-emr-formplugin"))
				.setTaskClassName(TemplateFileExportTask.class.getName())
				.addCustomParams("templateIds", templateIds)
				.addCustomParams("modelId", getModelId())
				.addCustomParams("exportMode", exportMode)
				.showForm(this, new CloseCallBack(this, "callback_tpl_export"));
	}

	protected void handleExportCallBack(Object returnData) {
		// The job result is expected as a map. A non-empty "error" entry shows a tip and writes a
		// failure log.
		if (!(returnData instanceof Map)) {
			return;
		}
		String msg = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> resultData = (Map<String, Object>) RealTimeJobBuilder.getResultData((Map) returnData);
			if (resultData == null) {
				return;
			}
			String error = (String) resultData.get("error");
			if (error != null && !error.isEmpty()) {
				msg = ResManager.loadKDString("导出失败：%s", "AbstractTemplateListPlugin_25", "epm-emr-formplugin", error);
				getView().showTipNotification(msg);
				OperationLogUtil.writeFailLog(getView().getEntityId(), OperationTypeEnum.EXPORT,
						new MultiLangEnumBridge(msg, "AbstractTemplateListPlugin_25", "epm-emr-formplugin"));
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, String> fileUrls = (Map<String, String>) resultData.get("fileUrls");
			List<String> fileNames = new ArrayList<>();
			if (MapUtils.isNotEmpty(fileUrls)) {
				// Each key of fileUrls is sent to the client as a download action, and each value
				// is kept as a file name for the success log. The count in the message is the
				// number of entries.
				for (Map.Entry<String, String> entry : fileUrls.entrySet()) {
					((IClientViewProxy) getPlugin().getView().getService(IClientViewProxy.class)).addAction("download", entry.getKey());
					fileNames.add(entry.getValue());
				}
				msg = ResManager.loadKDString("导出完成，共%s个文件。", "AbstractTemplateListPlugin_26", "epm-emr-formplugin", fileUrls.size());
				getView().showSuccessNotification(msg);
				String opDescription = ResManager.loadKDString("%s：导出成功。", "AbstractTemplateListPlugin_27", "epm-emr-formplugin", fileNames);
				OperationLogUtil.writeLog(getView().getEntityId(), OperationTypeEnum.EXPORT,
						new MultiLangEnumBridge(opDescription, "AbstractTemplateListPlugin_27", "epm-emr-formplugin"));
			} else {
				getView().showTipNotification(ResManager.loadKDString("没有可导出的模板数据。", "AbstractTemplateListPlugin_28", "epm-emr-formplugin"));
			}
		} catch (Exception e) {
			// Any failure while reading the result is logged and reported to the user, and is also
			// recorded as a failed export.
			log.error("handleExportCallBack error", e);
			msg = ResManager.loadKDString("导出异常：%s", "AbstractTemplateListPlugin_29", "epm-emr-formplugin", e.getMessage());
			getView().showTipNotification(msg);
			OperationLogUtil.writeFailLog(getView().getEntityId(), OperationTypeEnum.EXPORT,
					new MultiLangEnumBridge(msg, "AbstractTemplateListPlugin_29", "epm-emr-formplugin"));
		}
	}
}
