/*
 * Drives a list page of adjustment entries. The user first picks a model, a business model, an
 * entity dimension, its view, a scenario, a year and a period in the header. These choices build
 * two left-hand trees, one of entity members and one of catalogs. The focused node id of each tree
 * is kept in the page cache under ENTITY_ACTIVE_ID and CATALOG_ACTIVE_ID. getBillListFilter turns
 * the header values and those two ids into the list query. Any header change passes through
 * propertyChanged, which drops the cached AdjustOperationContext, clears the fields that depend on
 * it, and rebuilds the trees and the list; _ctx() later rebuilds the context from the current
 * field values. When the page is opened with a serialized context as a custom parameter, it works
 * as a copy-source page: it fills itself from that context, hides the model pickers, never writes
 * user memory and disables number links.
 */
package kd.epm.emr.formplugin.adjust;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.export.AdjustEntryExportHelper;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustTreeStructHelper;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.model.postman.EditManualAdjustPostman;
import kd.epm.emr.business.adjust.model.postman.ManualAdjustPostman;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.task.operation.AdjustOperTaskSchedulePlan;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.adjust.export.EmrAdjustImportPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Util;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Also implements SearchEnterListener, so pressing Enter in either tree search box reaches
 * search(). Toolbar, button, F7, tree-click and close-callback events are routed through the
 * overridden handlers below.
 */
public class EmrAdjustListPlugin extends AbstractEmrBaseListPlugin implements SearchEnterListener {

    private static final Log log = LogFactory.getLog(EmrAdjustListPlugin.class);


    /**
     * Page-cache and user-memory key for the focused entity tree node id, stored as a string. It
     * is also passed as a custom parameter to the copy-from and detail pages so they start on the
     * same entity node.
     */
    public static final String ENTITY_ACTIVE_ID = "entityActiveId";
    public static final String CATALOG_ACTIVE_ID = "catalogActiveId";
    /**
     * Search buttons without a suffix act on the entity tree; those ending in 1 act on the catalog
     * tree. searchTree treats any key starting with "searchnext" as a forward search, so
     * "searchnext1" counts as forward too.
     */
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final String SEARCH_BOX = "search_box";
    public static final String SEARCHBEFORE1 = "searchbefore1";
    public static final String SEARCHNEXT1 = "searchnext1";
    public static final String SEARCH_BOX1 = "search_box1";
    public static final String TAB_ENTITY = "tabpageap_entity";
    public static final String TAB_CATALOG = "tabpageap_catalog";
    public static final String TREEVIEW_ENTITY = "treeviewap_entity";
    public static final String TREEVIEW_CATALOG = "treeviewap_catalog";
    public static final String LABEL_CATALOG = "cataloglabel";
    public static final String LABEL_ENTITY = "entitylabel";
    /**
     * Header fields copied back from the "adjustlistPage" memory JSON in afterChangeUserMemoryKey,
     * in this order, so the entity dimension is set before its view.
     */
    private static final List<String> f7Fields = Arrays.asList("mainentity", "mainentityview", "scenario", "year", "period");


    public static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    public static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    public static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    /**
     * Close-callback action id of the basic-info dialog opened by openAddAdjustPage;
     * closedCallBack uses it to open the entry form after that dialog returns data.
     */
    public static final String SIGN_OPENADDADJUSTPAGE = "openAddAdjustPage";
    
    public static final String MODEL = "model";
    public static final String BIZMODEL = "bizmodel";
    public static final String MAIN_ENTITY = "mainentity";
    public static final String MAIN_ENTITY_VIEW = "mainentityview";
    public static final String SCENARIO = "scenario";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    
    /**
     * Custom-parameter key for a serialized AdjustOperationContext. Its presence alone makes
     * isFormCopyForm true. The same key passes the context on to the data-log and copy-from pages.
     */
    private static final String KEY_OPERATIONCONTEXT = "key_operationcontext";
    
	/**
	 * Cached operation context. Null means it must be rebuilt from the header fields by _ctx().
	 * resetCtx clears it on every header change. On a copy page it is set directly from the
	 * deserialized custom parameter.
	 */
	private AdjustOperationContext _ctx;

    @Override
    public void initialize() {
        super.initialize();
        // Wiring setFilter here makes every list query pass through getBillListFilter.
        // hyperLinkClick handles clicks on the number column.
        BillList billList = getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
		billList.addHyperClickListener(this::hyperLinkClick);
	}
	
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        // Remembers the business model and the "adjustlistPage" JSON block. setUserMemory writes
        // that block and afterChangeUserMemoryKey reads it back.
        userMemoryBean.getProp().setF7Fields(Arrays.asList(BIZMODEL, "adjustlistPage"));
        return userMemoryBean;
    }

    @Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// The copy page is filled before the first list refresh, so the first query already uses
		// the values from the passed context.
		if(isFormCopyForm()) {
			initFormCopyFormPage();
		}

		refreshBillList();	
	}

	/**
	 * @Description 源数据页面打开的复制页面初始化：隐藏体系、业务模型，按传入的上下文回填维度
	 **/
	private void initFormCopyFormPage() {
		// On a copy page the model and business model are fixed by the context, so their pickers
		// and the surrounding panel are hidden.
		getView().setVisible(false, "model", "flexpanelap6", MODEL, BIZMODEL);

		String ctxStr = (String) getFormCustomParam(KEY_OPERATIONCONTEXT);
		_ctx =(AdjustOperationContext)deSerializedBytes(ctxStr);

		getModel().setValue(MODEL, _ctx.getModelId());
		getModel().setValue(BIZMODEL, _ctx.getBizModelId());
		// Scenario visibility and the captions are set before the dimension values so the scenario
		// field matches the business model it comes from.
		setDimVisible(_ctx.getBizModelId());
		getModel().setValue(MAIN_ENTITY, _ctx.getEntityDimId());
		getModel().setValue(MAIN_ENTITY_VIEW, _ctx.getEntityViewId());
		getModel().setValue(SCENARIO, _ctx.getSceneId());
		getModel().setValue(YEAR, _ctx.getFyId());
		getModel().setValue(PERIOD, _ctx.getPeriodId());

		// Only a non-zero entity id is cached. When none is passed, initLefTree finds no cached id
		// and focuses the root node instead.
		if (LongUtil.toLong(getFormCustomParam(ENTITY_ACTIVE_ID)) != 0) {
			getPageCache().put(ENTITY_ACTIVE_ID, LongUtil.toLong(getFormCustomParam(ENTITY_ACTIVE_ID)).toString());
		}

		// Rebuilds both trees after the fields are filled. initLefTree then restores focus to the
		// cached entity node if it exists in the new tree.
		refreshLeftTree();
		
	}

	@Override
    public boolean beforeChangeUserMemoryKey(UserMemoryProp.Tree node, Object value, UserMemoryBean bean) {
		if(isFormCopyForm()) {
			return false;
		}
        if (MODEL.equals(node.getControlKey())) {
            return true;
        } else if (BIZMODEL.equals(node.getControlKey())) {
            if (IDUtils.isNotNull(IDUtils.toLong(value))) {
                bean.putLinkValue(BIZMODEL, IDUtils.toLong(value));
                return true;
            }
            return false;
        }
        return super.beforeChangeUserMemoryKey(node, value, bean);
    }

    /**
     * Restores a remembered page after the business model memory key changes. It sets the header
     * fields and the cached tree ids, then rebuilds the trees and the list, but only when every
     * required value is present.
     */
    public void afterChangeUserMemoryKey(UserMemoryProp.Tree curNode, Object value, UserMemoryBean bean) {
        try {
            if (BIZMODEL.equals(curNode.getControlKey())) {
                getView().updateView(BIZMODEL);
                Long bizModelId = IDUtils.toLong(value);
                // Works only when the id is valid and the business model field really holds a
                // value, because the restored dimensions are filtered by that business model.
                if (IDUtils.isNotNull(bizModelId) && getModel().getValue(BIZMODEL) != null) {
                    // 维度显示重取
                    setDimVisible(bizModelId);
                    // 主体、年度等重取，前提是体系、业务模型已选择
                    JSONObject json = bean.getSrcJson("adjustlistPage");
                    if (json != null) {
                        f7Fields.forEach(field ->
                                getModel().setValue(field, json.getLong(field))
                        );
                        // Tree focus ids are restored into the page cache before refreshLeftTree,
                        // which reads them to decide which node to focus.
                        getPageCache().put(ENTITY_ACTIVE_ID, json.getString(ENTITY_ACTIVE_ID));
                        getPageCache().put(CATALOG_ACTIVE_ID, json.getString(CATALOG_ACTIVE_ID));
                        // A silent check with the default settings. It needs every header field
                        // and both active tree ids, so a partly remembered page is filled but
                        // neither the trees nor the list are refreshed.
                        if (checkSelectParam(false)) {
                            // 刷新左树
                            refreshLeftTree();
                            // 刷新列表
                            refreshBillList();
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure during the restore is caught, logged and shown as a tip that includes
            // the exception text, so the page stays open.
            log.error(e);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("数据异常，请刷新页面，异常信息为%s。", "EmrAdjustListPlugin_20", "epm-emr-formplugin", new Object[0]),AdjustCommonServiceHelper.toString(e)));
        }
    }

	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		super.beforeCreateListColumns(args);

		args.getListColumns().forEach(listColumn->{						
			if("number".equals(listColumn.getFieldName()) && isFormCopyForm()) {
				listColumn.setHyperlink(false);
			}
		});

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addItemClickListeners("toolbarap");
        Search search = this.getControl(SEARCH_BOX);
        search.addEnterListener(this);

        Search search1 = this.getControl(SEARCH_BOX1);
        search1.addEnterListener(this);

        addClickListeners(SEARCHBEFORE, SEARCHNEXT, SEARCHBEFORE1, SEARCHNEXT1, "bizmodeltext");

		addItemClickListeners("toolbarap");

		addF7SelectListener(this, BIZMODEL, MAIN_ENTITY, MAIN_ENTITY_VIEW, SCENARIO, YEAR, PERIOD);
		
        // 左树绑定
        TreeView entityTreeView = this.getControl(TREEVIEW_ENTITY);
        // An entity node click caches the node id before refreshing the list, because
        // getBillListFilter reads the focused id from the page cache. The label and user memory
        // are updated with the same id.
        entityTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                Object nodeId = evt.getNodeId();
                getPageCache().put(ENTITY_ACTIVE_ID, nodeId + "");
                setLabelShowText(TREEVIEW_ENTITY, nodeId + "");
                setUserMemory(MapInitHelper.ofMap(ENTITY_ACTIVE_ID, nodeId + ""));
                refreshBillList();
            }
        });
        TreeView catalogTreeView = this.getControl(TREEVIEW_CATALOG);
        // The catalog tree does the same with CATALOG_ACTIVE_ID, so the catalog filter follows the
        // clicked node.
        catalogTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                TreeNodeClickListener.super.treeNodeClick(evt);
                Object nodeId = evt.getNodeId();
                getPageCache().put(CATALOG_ACTIVE_ID, nodeId + "");
                setLabelShowText(TREEVIEW_CATALOG, nodeId + "");
                setUserMemory(MapInitHelper.ofMap(CATALOG_ACTIVE_ID, nodeId + ""));
                refreshBillList();
            }
        });
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String name = event.getProperty().getName();
		if (Objects.equals(MODEL, name)) {
			// 体系
		} else if (Objects.equals(BIZMODEL, name)) {
			// 业务模型
			if (getModelId() == 0) {
				getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrAdjustListPlugin_1", "epm-emr-formplugin", new Object[0]));
				event.setCancel(true);
                return;
            }
            // A button click opens the dedicated business model picker, whose result comes back
            // through closedCallBack as "bizmodeltext". Other lookup sources get a QFilter with
            // the same conditions that getBizModelF7Parameter uses.
            if ("click".equals(event.getSourceMethod())) {
                showFormSelBizModelList();
				event.setCancel(true);
			} else {
				// 业务模型以体系过滤
				QFilter cusFilter = new QFilter("model", "=", getModelId()).and("enable", "!=", "2")
					.and(BizModelTypeEnum.getMultiAndNotExtModelQf())
					.and("businessdomainid.isconsolidation", "=", "1");
				event.addCustomQFilter(cusFilter);
			}
		} else if (Objects.equals(MAIN_ENTITY, name)) {
			// 主体维
			if (getValue(BIZMODEL) == null) {
				getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustListPlugin_2", "epm-emr-formplugin", new Object[0]));
				event.setCancel(true);
			} else {
				// Entity dimension choices are the subject dimensions of the business model. An
				// empty map adds the condition "1 = 0", so no rows match.
				Map<Long, SubjectDimensionBean> subjectDimBeanMap = AdjustMainDimProvider.getBizModelBean(getModelId(), LongUtil.toLong(getValue("bizmodel_id"))).getSubjectDimBeanMap();
				if (subjectDimBeanMap.isEmpty()) {
					event.addCustomQFilter(new QFilter("1", "=", 0));
				} else {
					event.addCustomQFilter(new QFilter("id", "in", subjectDimBeanMap.keySet()));
				}
			}
		} else if (Objects.equals(MAIN_ENTITY_VIEW, name)) {
			// 主体维维度视图：主体维归属的维度视图
			if (getValue(MAIN_ENTITY) == null) {
				getView().showErrorNotification(ResManager.loadKDString("请选择“主体维度”。", "EmrAdjustListPlugin_3", "epm-emr-formplugin", new Object[0]));
				event.setCancel(true);
			} else {
				// Views offered are non-group views that are in the domain's filtered list for
				// this dimension and whose group is a consolidation group. For example, with
				// consolidation group G1 holding V1 (listed) and V2 (not listed), only V1 is
				// offered. With no views, the condition "1 = 0" stays.
				Collection<ViewBean> viewCollection = getModelCache().getViewCollectionByDim(LongUtil.toLong(getValue("mainentity_id")));
				QFilter cusFilter = new QFilter("1", "=", 0);
				if (CollectionUtils.isNotEmpty(viewCollection)) {
					BizModelDomainBean domainBean = getDomainBean(LongUtil.toLong(getValue("bizmodel_id")));
					//主体维度下包含的维度视图，应为经过滤后的结果
					List<Long> dimViews = domainBean.getDimViewMap().get(LongUtil.toLong(getValue("mainentity_id")));

					Set<Long> groupIds = viewCollection.stream().filter(v -> v.isGroup() && v.isConsolidation()).map(BaseBean::getId).collect(Collectors.toSet());
					cusFilter = new QFilter("id", "in", viewCollection.stream()
						.filter(v -> !v.isGroup() && dimViews.contains(v.getId()) && groupIds.contains(v.getGroupId()))
						.map(BaseBean::getId).collect(Collectors.toSet()));
				}
				event.addCustomQFilter(cusFilter);
			}
		} else if (Objects.equals(YEAR, name) || Objects.equals(PERIOD, name) || Objects.equals(SCENARIO, name)) {
			// 维度成员
			if (getValue("bizmodel") == null) {
				event.setCancel(true);
				getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustListPlugin_2", "epm-emr-formplugin", new Object[0]));
			} else {
				// The field name picks the dimension type: scenario maps to Scenario, year to
				// Year, and anything else on this branch to Period.
				DimTypeEnum dimType = Objects.equals(SCENARIO, name) ? DimTypeEnum.Scenario : (Objects.equals(YEAR, name) ? DimTypeEnum.Year : DimTypeEnum.Period);
				Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getBizModelBean(getModelId(), LongUtil.toLong(getValue("bizmodel_id"))).getMainDimType2IdMap();
				DimensionBean dimensionBean = mainDimTypeMap.get(dimType);
				
				// If the business model has no dimension of that type, nothing is added and the
				// lookup is not cancelled.
				if ( dimensionBean != null) {
					// A button click opens a member picker instead. It is single-select and
					// leaf-only, checks permissions and preselects the current value. Its
					// close-callback action id is the field name, so closedCallBack passes the
					// result to dealF7Value.
					if ("click".equals(event.getSourceMethod())) {
						event.setCancel(true);
						MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimensionBean.getId());
						f7Param.setOrderBy("longnumber");
						f7Param.setShowCustomProperty(false);
						f7Param.setEnableView(true);
						f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
						f7Param.setVerifyPermission(true);
						f7Param.setOnlySelLeaf(true);
						f7Param.setMultiSelect(false);
						f7Param.setSelectId(LongUtil.toLong(getModel().getValue(name + "_id")));
						f7Param.setBizModelId(LongUtil.toLong(getValue("bizmodel_id")));
						NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, name));
					} else {
						// 业务模型有绑定
						BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(LongUtil.toLong(getValue("bizmodel_id")));
						
						// For a typed lookup, only leaf members of the dimension are offered.
						// Period members are also limited to the views the business model binds to
						// that dimension.
						QFilter qFilter = new QFilter("dimension", "=", dimensionBean.getId()).and(new QFilter("isleaf", "=", true));
						if (dimType == DimTypeEnum.Period) {
							qFilter.and(new QFilter("view", "in", bizModelBean.getBizModelFieldMap().get(dimensionBean.getId()).getViewIds()));
						}

						event.addCustomQFilter(qFilter);
					}
				}
			}
		}
	}

	/**
	 * 获取业务模型域
	 * @param bizModelId 业务模型
	 */
	private BizModelDomainBean getDomainBean(Long bizModelId) {
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
		BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
		return emrModelCache.getBizModelDomainById(bizModelBean.getBizModelDomainId());
	}

	/**
	 * @Description 动态取改名维度、显示情景维度等
	 **/
	private void setDimVisible(Long bizModeId) {
		if (bizModeId == 0) {
			return;
		}
		Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getBizModelBean(getModelId(), bizModeId).getMainDimType2IdMap();
		if (mainDimTypeMap.containsKey(DimTypeEnum.Year)) {
			DimensionBean yearDimBean = mainDimTypeMap.get(DimTypeEnum.Year);
			BasedataEdit yearEdit = getControl("year");
			yearEdit.setCaption(new LocaleString(yearDimBean.getName().getLocaleValue()));
		} else if (mainDimTypeMap.containsKey(DimTypeEnum.Period)) {
			DimensionBean periodDimBean = mainDimTypeMap.get(DimTypeEnum.Period);
			BasedataEdit periodEdit = getControl("period");
			periodEdit.setCaption(new LocaleString(periodDimBean.getName().getLocaleValue()));
		} else if (mainDimTypeMap.containsKey(DimTypeEnum.Scenario)) {
			DimensionBean scenarioDimBean = mainDimTypeMap.get(DimTypeEnum.Scenario);
			BasedataEdit scenarioEdit = getControl("scenario");
			scenarioEdit.setCaption(new LocaleString(scenarioDimBean.getName().getLocaleValue()));
		}
		getView().setVisible(mainDimTypeMap.containsKey(DimTypeEnum.Scenario), SCENARIO);
		getView().updateView(SCENARIO);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if (changeSet.length > 0) {
			// A model change empties every field that depends on it. clearDataAfterPropertyChanged
			// also rebuilds the trees and the list.
			if (Objects.equals("model", name)) {
				//体系变动
				resetCtx();
				clearDataAfterPropertyChanged(BIZMODEL, MAIN_ENTITY, MAIN_ENTITY_VIEW, SCENARIO, YEAR, PERIOD);
			} else if (Objects.equals(BIZMODEL, name)) {
				//业务模型变动
				setDimVisible(LongUtil.toLong(getValue(BIZMODEL + "_id")));
				resetCtx();
				clearDataAfterPropertyChanged(MAIN_ENTITY, MAIN_ENTITY_VIEW, SCENARIO, YEAR, PERIOD);
				//更新根节点
				AdjustCatalogHelper.initRootCatalogNode(getModelId(), LongUtil.toLong(getValue("bizmodel_id")));
				//刷新树
				refreshLeftTree();
				refreshBillList();
			} else if (Objects.equals(MAIN_ENTITY, name)) {
				resetCtx();
				//...用户缓存
                setUserMemory(MapInitHelper.ofMap(MAIN_ENTITY, LongUtil.toLong(getValue(MAIN_ENTITY + "_id"))));
                clearDataAfterPropertyChanged(MAIN_ENTITY_VIEW, SCENARIO, YEAR, PERIOD);
            } else if (Objects.equals(MAIN_ENTITY_VIEW, name)) {
                resetCtx();
                //...用户缓存
                if (changeSet[0].getNewValue() == null || changeSet[0].getNewValue() != null && changeSet[0].getNewValue() != changeSet[0].getOldValue()) {
                    setUserMemory(MapInitHelper.ofMap(MAIN_ENTITY_VIEW, LongUtil.toLong(getValue(MAIN_ENTITY_VIEW + "_id"))));
                    //左树无焦点
                    getPageCache().remove(ENTITY_ACTIVE_ID);
                    //刷新树
                    refreshLeftTree();
                    refreshBillList();
                }
            } else if (Objects.equals(YEAR, name) || Objects.equals(PERIOD, name) || Objects.equals(SCENARIO, name)) {
                // 期间、财年等
                resetCtx();
                //...用户缓存
                if (getModel().getValue(name) != null) {
                    setUserMemory(MapInitHelper.ofMap(name, LongUtil.toLong(getModel().getValue(name + "_id"))));
                }
                //刷新树
                refreshLeftTree();
                refreshBillList();
            } else if (Objects.equals("showorgtype", name)) {
                // A display-type change rebuilds only the tree it belongs to.
                initLefTree(TREEVIEW_ENTITY);
            } else if (Objects.equals("showcattype", name)) {
                initLefTree(TREEVIEW_CATALOG);
            } else if ("range".equals(name) || "rangecat".equals(name)) {
                // A range change needs only a list refresh, because getSelectedTreeIds reads the
                // range when the filter is built.
                refreshBillList();
            }

        }
        // The base class handler runs after the local cascade has finished.
        super.propertyChanged(e);
    }

    /**
     * @Description 刷新左树
     */
    protected void refreshLeftTree() {
        // Both trees are rebuilt, entity first and then catalog.
        initLefTree(TREEVIEW_ENTITY);
        initLefTree(TREEVIEW_CATALOG);
    }

    /**
     * @Description 绑定左树
     * @param treeSign TREEVIEW_ENTITY或TREEVIEW_CATALOG
     */
    private void initLefTree(String treeSign) {
        // All nodes are deleted first, so an early return below leaves the tree empty. The node
        // data cached by an earlier build is left as it was.
        TreeView treeView = getControl(treeSign);
        treeView.deleteAllNodes();

        TreeNode rootNode;
        if (TREEVIEW_ENTITY.equals(treeSign)) {
            Long mainDim = LongUtil.toLong(getValue("mainentity_id"));
            if (mainDim.longValue() == 0) {
                return;
            }
            Long viewId = LongUtil.toLong(getValue("mainentityview_id"));
            if (viewId.longValue() == 0) {
                return;
            }

            // A silent check without the org check. It needs the model, business model, entity,
            // view, year and period, plus scenario when the business model has one.
            if (!checkSelectParam(false, false, false)) {
                return;
            }
            // The entity tree is filtered by the domain, dimension, scenario, year and period
            // taken from the current context.
            BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(_ctx().getBizModelId());
            rootNode = AdjustTreeStructHelper.initMainEntity(getModelId(), mainDim, viewId, this.getShowTypeEnum(TAB_ENTITY), true,
                    new FilterOrgStructParam(_ctx().getModelId(), bizModelBean.getBizModelDomainId(), mainDim, _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId()));
        } else {
            rootNode = AdjustCatalogHelper.getAdjustCatalogTreeNode(LongUtil.toLong(getModel().getValue("model_id")), LongUtil.toLong(getModel().getValue("bizmodel_id")), getShowTypeEnum(TAB_CATALOG));
        }
        String id = rootNode.getId();

        // A blank root id means there is nothing to show. The label is reset, the focus id is
        // removed and the cached tree is cleared, so getSelectedTreeIds returns an empty list and
        // the list filter matches nothing.
        if (StringUtils.isBlank(id)) {
            setLabelShowText(treeSign, "0");
            getPageCache().remove(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID);
            F7TreeUtils.cacheTreeNodeData(getPageCache(), treeSign, null);
            return;
        }

        // The tree is cached before any label is set, because setLabelShowText and
        // getSelectedTreeIds read the node text and the subtree from this cache.
        F7TreeUtils.cacheTreeNodeData(getPageCache(), treeSign, rootNode);
        treeView.addNode(rootNode);
        treeView.expand(id);
        // When the root has children, the previously focused node is restored if its id exists in
        // the new tree. Otherwise focus falls back to the root, which is then written to the cache
        // and to user memory.
        if (rootNode.getChildren() != null && !rootNode.getChildren().isEmpty()) {
            //恢复上一次选中节点的焦点
            String cache = getPageCache().get(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID);
            boolean flag = true;
            if (StringUtils.isNotBlank(cache)) {
                TreeNode cacheNode = rootNode.getTreeNode(cache);
                if (cacheNode != null) {
                    treeView.expand(cacheNode.getId());
                    treeView.focusNode(cacheNode);
                    setLabelShowText(treeSign, cacheNode.getId());
                } else {
                    flag = false;
                }
            } else {
                flag = false;
            }
            if (!flag) {
                // 焦点落在根节点并展开第一层
                treeView.focusNode(rootNode);
                setLabelShowText(treeSign, rootNode.getId());
                treeView.expand(rootNode.getId());
                getPageCache().put(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID, rootNode.getId());
                setUserMemory(MapInitHelper.ofMap(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID, rootNode.getId()));
            }
        } else {
            //无子节点
            treeView.focusNode(rootNode);
            setLabelShowText(treeSign, rootNode.getId());
            getPageCache().put(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID, rootNode.getId());
            setUserMemory(MapInitHelper.ofMap(TREEVIEW_ENTITY.equals(treeSign) ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID, rootNode.getId()));
        }
        
    }

	/**
	 * @Description 左侧树label设置
	 **/
	private void setLabelShowText(String treeSign, String nodeId) {
		// Looks the node up in the cached tree and shows its text with an "entity" or "category"
		// prefix. If the tree or the node is missing, the label is left unchanged.
		TreeNode root = F7TreeUtils.getCacheTreeNodeData(getPageCache(),treeSign);
		if(root != null) {
			TreeNode treeNode = root.getTreeNode(nodeId);
			if(treeNode != null) {
				if(TREEVIEW_ENTITY.equals(treeSign)) {
					((Label)this.getControl(LABEL_ENTITY)).setText(String.format(ResManager.loadKDString("主体:%s", "EmrAdjustListPlugin_4", "epm-emr-formplugin", new Object[0]), treeNode.getText()));
				} else {
					((Label)this.getControl(LABEL_CATALOG)).setText(String.format(ResManager.loadKDString("分类:%s", "EmrAdjustListPlugin_5", "epm-emr-formplugin", new Object[0]), treeNode.getText()));
				}
			}
		}
	}

	private ShowTypeEnum getShowTypeEnum(String tabSign) {
		// The default is NUMNAME when the tree's display-type field is empty.
		ShowTypeEnum showTypeEnum = ShowTypeEnum.NUMNAME;
		Object showType = getModel().getValue(TAB_ENTITY.equals(tabSign) ? "showorgtype" : "showcattype");
		if (showType != null) {
			showTypeEnum = ShowTypeEnum.getShowTypeByValue(showType.toString());
		}
		return showTypeEnum;
	}


	/**
	 * 数据变化后，影响联动的数据则清空
	 * 如年度-> 期间、主体；模型->业务模型、主体，这种会导致过滤后的字段都需要清空
	 * @param fields 待清空字段
	 */
	private void clearDataAfterPropertyChanged(String... fields) {
		// Init mode keeps these null assignments from firing propertyChanged again for each
		// cleared field. That is why each field's view is updated by hand afterwards.
		getModel().beginInit();
		Arrays.stream(fields).forEach(field -> getModel().setValue(field, null));
		getModel().endInit();
		Arrays.stream(fields).forEach(field -> getView().updateView(field));

        //主体无焦点
		getPageCache().remove(ENTITY_ACTIVE_ID);
        //刷新树
        refreshLeftTree();
        refreshBillList();
	}
	
    /**
     * @Description 刷新单据列表
     */
    protected void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        // The selection is cleared before the refresh, so toolbar actions never act on rows from
        // an earlier query.
        billList.clearSelection();
        billList.refresh();
    }

	@Override
	public void setFilter(SetFilterEvent e) {
		// Adds the current page filter to every list query. When the check fails it adds the
		// condition "1 = 0".
		e.getQFilters().add(getBillListFilter());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The selected rows are read once here and used by the delete, save, audit and back items.
		ListSelectedRowCollection colls = ((BillList) this.getView().getControl("billlistap")).getSelectedRows();
		switch (itemKey) {

		// 刷新
		case "btn_refresh":
            // The trees are always rebuilt. The list is refreshed only after a check that reports
            // what is missing.
            refreshLeftTree();
            if (checkSelectParam(true)) {
                refreshBillList();
            }
			break;
		// 新增
		case "btn_addnew":
			if (checkSelectParam(true)) {
				// 校验是否允许操作
				AdjustCommonServiceHelper.checkBizModelStatus(getModelId(), IDUtils.toLong(getModel().getValue("bizmodel_id")));
				// 打开新增页面
				openAddAdjustPage();
			}
			break;

		// 删除
		case "btn_delete":

			// Nothing is deleted here. After confirmation, confirmCallBack calls handleDelete,
			// which reads the selection again.
			if (CollectionUtils.isEmpty(colls)) {
				getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
				return;
			}

			// 校验是否允许操作
			AdjustCommonServiceHelper.checkBizModelStatus(getModelId(), IDUtils.toLong(getModel().getValue("bizmodel_id")));
			getView().showConfirm(ResManager.loadKDString("确认删除调整分录记录？", "EmrAdjustListPlugin_7", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("deleteAdjustData", this));

			break;

			// 明细
		case "btn_detailed":
		case "btn_detail_link":
            // The detail list needs every header value and both tree focus ids.
            if (checkSelectParam(true, true, true)) {
                openAdjustDetailListPage(itemKey);
            }
            break;
		// 初始化自定义表单及数据表
		case "btn_init":
			// Runs the helper for the current model and business model without any other checks on
			// this page.
			AdjustDDLServiceHelper.initCustomizedFormAndTable(getModelId(), LongUtil.toLong(getValue("bizmodel_id")));
			break;

		case "btn_adjustcatalogset":
			if (checkSelectParam(true))
				openAdjustLayoutSetPage();
			break;
		case "btn_save":
			if (CollectionUtils.isEmpty(colls)) {
				getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
				return;
			}
			// Primary keys are converted to Long and duplicates are removed before dispatch. This
			// pattern is repeated for each bulk operation.
			dispatchOperTask(AdjustOperationTypeEnum.SAVEOPERATION,Arrays.stream(colls.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);
			break;
		case "btn_audit":
			if (CollectionUtils.isEmpty(colls)) {
				getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
				return;
			}
			dispatchOperTask(AdjustOperationTypeEnum.AUDITOPERATION,Arrays.stream(colls.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);					
			break;
		case "btn_back":
			if (CollectionUtils.isEmpty(colls)) {
				getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
				return;
			}
			dispatchOperTask(AdjustOperationTypeEnum.BACKOPERATION,Arrays.stream(colls.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);
			break;
		// The lock list opens without any checks or custom parameters.
		case "btn_showlockList":
			openMutiLockListPage();
			break;
		case "btn_showoperlog":
            if (checkSelectParam(true, true, true)) {
                openOperLogListPage();
            }
            break;
		// openCopyFromPage runs its own full check before opening.
		case "btn_copyfrom":
			openCopyFromPage();
			break;
		case "bar_export":
            exportData();
            break;
        case "bar_import":
            importData();
            break;
        case "btn_adjustdatalog":
            openAdjustDataLog();
            break;
        case "btn_createlinkage":
        	doCreatelinkage();
        	break;
        case "btn_clearlinkage":
        	doClearlinkage();
        	break;
		default:
			break;
		}
	}

	private void doClearlinkage() {
		// Reads the selection directly from the list and, if it is not empty, dispatches the
		// DELETELINK operation for the unique ids.
		ListSelectedRowCollection colls = getBillList().getSelectedRows();
		if (CollectionUtils.isEmpty(colls)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
			return;
		}
		dispatchOperTask(AdjustOperationTypeEnum.DELETELINK,Arrays.stream(colls.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);
	}

	private void doCreatelinkage() {
		// Same as doClearlinkage, but it dispatches CREATELINK.
		ListSelectedRowCollection colls = getBillList().getSelectedRows();
		if (CollectionUtils.isEmpty(colls)) {
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrAdjustListPlugin_6", "epm-emr-formplugin", new Object[0]));
			return;
		}
		dispatchOperTask(AdjustOperationTypeEnum.CREATELINK,Arrays.stream(colls.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);
	}

	private void openAdjustDataLog() {
		// Needs only the model and business model. The whole context is serialized into the custom
		// parameters of the data-log report.
		if (checkSelectParam(true, true, false)) {
			ReportShowParameter formShowParameter = new ReportShowParameter();
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(), getView().getFormShowParameter().getAppId());
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.setFormId("emr_adjustdatalog_list");
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam(KEY_OPERATIONCONTEXT, toByteSerialized(_ctx()));
			getView().showForm(formShowParameter);
		}
	}
	
	private void importData() {
        // Checks the model and business model itself, with messages, instead of calling
        // checkSelectParam.
        if (getModel().getValue("model") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrAdjustListPlugin_1", "epm-emr-formplugin", new Object[0]));
			return;
		}
        if (getModel().getValue("bizmodel") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustListPlugin_2", "epm-emr-formplugin", new Object[0]));
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(getMetaDataEntity(getView(), "emr_import"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("modelId", getModelId());
		showParameter.setCustomParam("bizModelId", LongUtil.toLong(getModel().getValue("bizmodel_id")));
		showParameter.setCaption(ResManager.loadKDString("数据导入", "EmrDataAdjustPlugin_9", "epm-emr-formplugin", new Object[0]));
		// The import form gets its plugin added here. Closing it sends "refreshBillList" so the
		// list shows the imported rows.
		showParameter.addCustPlugin(EmrAdjustImportPlugin.class.getName());
		
		CloseCallBack callBack = new CloseCallBack(getPlugin(), "refreshBillList");
		showParameter.setCloseCallBack(callBack);
		getView().showForm(showParameter);
	}

	private void exportData() {
        if (!checkSelectParam(true)) {
            return;
        }
		BillList billList = (BillList) this.getView().getControl("billlistap");

		// Exports the selected rows. With no selection it exports every row that matches the
		// current list filter, ordered by creation time.
		Set<Long> needExportIds = Arrays.stream(billList.getSelectedRows().getPrimaryKeyValues()).map(IDUtils::toLong)
				.collect(Collectors.toSet());

		if (needExportIds.isEmpty()) {
			needExportIds = QueryServiceHelper.queryPrimaryKeys("emr_rptadjust", getBillListFilter().toArray(), "createtime", -1)
					.stream().map(IDUtils::toLong).collect(Collectors.toSet());
		}
		
		if (needExportIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "EmrDataAdjustPlugin_6","epm-emr-formplugin",new Object[0]));
			return;
		}

		// The export helper returns download URLs. If it returns none, the same "no data" tip is
		// shown as for an empty id set.
		List<String> urls = AdjustEntryExportHelper.exportData(_ctx().getModelId(), needExportIds);
		if(urls.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查查询条件。", "EmrDataAdjustPlugin_6","epm-emr-formplugin",new Object[0]));
			return;
		}

		urls.forEach(url -> {
			// Each file URL is first authorized for download, then pushed to the client as a
			// "download" action.
			DownFileUtil.authorizedDownLoadFileUrl(url, getModelId(), AppTypeEnum.EMR.getAppNum(), "emr_adjust_list", "4730fc9f000004ae");
			IClientViewProxy clientViewProxy = getPlugin().getView().getService(IClientViewProxy.class);
			clientViewProxy.addAction("download", url);
		});
		
	}
	
	
	private void openCopyFromPage() {
		// The full check guarantees that year and period ids are present before their names are
		// read below.
		if (checkSelectParam(true)) {
			DynamicObject yearDyn = (DynamicObject) getModel().getValue(YEAR);
			DynamicObject periodDyn = (DynamicObject) getModel().getValue(PERIOD);
			FormShowParameter formShowParameter = new FormShowParameter();
			String str = ResManager.loadKDString("复制其他期间分录到", "EmrAdjustListPlugin_21", "epm-emr-formplugin", new Object[0]);
			// The caption is the localized prefix followed by the year name and the period name
			// with no space between them, for example "Y1" and "P3" give "... Y1P3".
			formShowParameter.setCaption(String.format(str+" %s%s", yearDyn.getString("name"), periodDyn.getString("name")));
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.setFormId("emr_reportadjustcopyfrom");
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam(KEY_OPERATIONCONTEXT, toByteSerialized(_ctx()));
			formShowParameter.setCustomParam(ENTITY_ACTIVE_ID, this.getPageCache().get(ENTITY_ACTIVE_ID));
			// The copy-from page gets the serialized context and the focused entity id. When it
			// closes, the list is refreshed so copied entries appear.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "refreshBillList"));

			this.getView().showForm(formShowParameter);
		}
	}

	private void openOperLogListPage() {
		// Opens the operation log filtered to the context's model and business model and ordered
		// by creation time.
		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.setCaption(ResManager.loadKDString("分录操作日志", "EmrAdjustListPlugin_8", "epm-emr-formplugin", new Object[0]));
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("emr_operation_log");
		formShowParameter.setBillFormId("emr_adjustprogressentity");
		QFilter qFilter = new QFilter(MODEL, "=", _ctx().getModelId());
		qFilter.and(BIZMODEL, "=", _ctx().getBizModelId());
		formShowParameter.getListFilterParameter().setFilter(qFilter);
		formShowParameter.getListFilterParameter().setOrderBy("createtime");
		formShowParameter.setCustomParam(MODEL, _ctx().getModelId());
		formShowParameter.setCustomParam(BIZMODEL, _ctx().getBizModelId());

		this.getView().showForm(formShowParameter);

	}

	private void openMutiLockListPage() {
		// Opens the multi-lock list in a new tab, with this page as its parent.
		FormShowParameter formShowParameter = new FormShowParameter();
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.setFormId("emr_adjustmutilocklist");
		this.getView().showForm(formShowParameter);

	}
	
	/**
	 * Checks the business model status, dispatches the operation asynchronously with the current
	 * context, then opens its progress log. Closing that log refreshes the list. Every call in
	 * this class passes null for userDefineParam.
	 */
	public void dispatchOperTask(AdjustOperationTypeEnum adjustOperType, List<Long> pkIds, Map<String,Object> userDefineParam) {
		// 校验是否允许操作
		AdjustCommonServiceHelper.checkBizModelStatus(getModelId(), IDUtils.toLong(getModel().getValue("bizmodel_id")));
		AdjustOperTaskSchedulePlan.dispatchOperTaskUnSync(_ctx(), adjustOperType, pkIds, userDefineParam);
		AdjustOperTaskSchedulePlan.openAdjustOperLog(getView(),adjustOperType,_ctx(), new CloseCallBack(this, "refreshBillList"));
	}


	private void openAdjustLayoutSetPage() {
		// Opens the catalog layout settings for the current model and business model after a full
		// check.
		if (checkSelectParam(true)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.setFormId("emr_adjustcataloglist_new");
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			formShowParameter.setCustomParam("bizModelId", LongUtil.toLong(getModel().getValue("bizmodel_id")));

			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * 打开调整抵销分录列表(明细模式)界面
	 */
	private void openAdjustDetailListPage(String itemKey) {
		ListShowParameter formShowParameter = new ListShowParameter();
		// The page id is this page's id plus the form number. An already open detail page with
		// that id is activated before showForm is called.
		formShowParameter.setPageId(String.format("%s%s", getView().getPageId(),"emr_adjust_detail_list"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
		//设置过滤条件：
		Map<String, Object> filterParams = getViewFilterParam();
		// The filter values come from the context, so the detail list uses the same model,
		// business model, dimension and period as this page.
		formShowParameter.getCustomParams().putAll(filterParams);
		//数据操作
		formShowParameter.setCustomParam("data_handle", itemKey);
		//记录左侧参数
		formShowParameter.setCustomParam(ENTITY_ACTIVE_ID, getPageCache().get(ENTITY_ACTIVE_ID));
		formShowParameter.setCustomParam(CATALOG_ACTIVE_ID, getPageCache().get(CATALOG_ACTIVE_ID));

		// The bill form is the head form that belongs to this model and business model.
		formShowParameter.setBillFormId(AdjustDDLServiceHelper.queryHeadFormNum(_ctx().getModelId(), _ctx().getBizModelId()));
		formShowParameter.setFormId("emr_adjust_detail_list");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), getBizAppId());
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "close"));
		formShowParameter.setCaption(ResManager.loadKDString("调整抵销分录(明细式)列表", "EmrAdjustListPlugin_9", "epm-emr-formplugin", new Object[0]));

		if (getView().getMainView() != null) {
			IFormView view = getView().getMainView().getView(String.format("%s%s", getView().getPageId(),"emr_adjust_detail_list"));
			if (view != null) {
				view.activate();
			}
		}
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Builds the field-to-id map that openAdjustDetailListPage puts into the detail page's custom
	 * parameters.
	 */
	private Map<String, Object> getViewFilterParam() {
		Map<String, Object> filterParamMap = new HashMap<>(16);

		//模型
		filterParamMap.put(MODEL, _ctx().getModelId());
		filterParamMap.put(BIZMODEL, _ctx().getBizModelId());
		//主体
		filterParamMap.put(MAIN_ENTITY, _ctx().getEntityDimId());
		// The view id is read from the context's "subjectview" property, which _ctx() fills from
		// the view field.
		filterParamMap.put(MAIN_ENTITY_VIEW, _ctx().getProperty("subjectview"));
		filterParamMap.put(SCENARIO, _ctx().getSceneId());
		filterParamMap.put(YEAR, _ctx().getFyId());
		filterParamMap.put(PERIOD, _ctx().getPeriodId());

		return filterParamMap;
	}

    /**
	 * @Description 单据列表查询参数
	 **/
	protected QFilter getBillListFilter(){
		if (checkSelectParam(false)) {
			QFilter qFilter = new QFilter(MODEL, "=", _ctx().getModelId());
			qFilter.and(BIZMODEL, "=", _ctx().getBizModelId());
			qFilter.and(SCENARIO, "=", _ctx().getSceneId());
			qFilter.and(YEAR, "=", _ctx().getFyId());
			qFilter.and(PERIOD, "=", _ctx().getPeriodId());
			qFilter.and("belongsubject.number", "in", getSelectTreeOrgNum());
			qFilter.and("adjustcatalog", "in", getSelectedTreeIds(TREEVIEW_CATALOG));
			
			return qFilter;	
		}
		return new QFilter("1", "=", 0);

	}
	/**
	 * @Description 给出选中的树所有子孙节点ID
	 * @param treeViewSign 为TREEVIEW_ENTITY和TREEVIEW_CATALOG之一
	 **/
	protected List<Long> getSelectedTreeIds(String treeViewSign) {
		boolean isEntity = (TREEVIEW_ENTITY.equals(treeViewSign));
		
		String startId = isEntity ? getSelectedMainEntityId() : getSelectedCatalogId();
		if(StringUtils.isBlank(startId)) {
			return new ArrayList<>();
		}
		
		String range = (String) getModel().getValue(isEntity ? "range" : "rangecat");
		ReportListConstants.RangeEnum rangeEnum = ReportListConstants.RangeEnum.convert(range);

		TreeNode root = F7TreeUtils.getCacheTreeNodeData(getPageCache(),treeViewSign);
		if (root != null) {
			List<TreeNode> treeNodes = EmrEditReportHelper.getTreeNodes(root, startId, rangeEnum);
			// Node ids must be numeric strings, because each one is parsed as a Long.
			List<Long> ids = treeNodes.stream().map(x -> Long.parseLong(x.getId())).collect(Collectors.toList());
			if (isEntity) {
				// For entities, a user who is not an admin keeps only the members allowed by the
				// entity dimension's read-write permission. Admins keep every collected id.
				PermContext<EpbsPermContext> ctx = new EpbsPermContext(getModelId(), DataPermTypeEnum.READ_WRITE);
				if (!ctx.isAdmin()) {
					String mainDimNumber = ((DynamicObject) getValue(MAIN_ENTITY)).getString("number");
					return new ArrayList<>(DimPermFactory.getInstance().getMembIds(ctx, mainDimNumber, ids));
				}
			}

			return ids;
		}
		return new ArrayList<>();
	}
	
	/**
	 * @Description 获取选中的树(只需主体)所有子孙节点number列表
	 **/
	private Set<String> getSelectTreeOrgNum() {
		// Maps the entity ids to member numbers through the member cache of the chosen entity
		// dimension. The Set removes duplicate numbers.
		EmrMemberCache memberCache = EmrMemberCacheHelper.get(getModelId(), LongUtil.toLong(getModel().getValue(MAIN_ENTITY + "_id")).longValue());
		return getSelectedTreeIds(TREEVIEW_ENTITY).stream().map(id -> memberCache.getMember(id).getNumber()).collect(Collectors.toSet());
	}

	/**
	 * Can be null when no entity node is focused.
	 */
	public String getSelectedMainEntityId() {
		return getPageCache().get(ENTITY_ACTIVE_ID);
	}


	public String getSelectedCatalogId() {
		return getPageCache().get(CATALOG_ACTIVE_ID);
	}

	/**
	 * The default check covers every header field and both tree focus ids.
	 */
	protected boolean checkSelectParam(boolean isShowMsg) {
		return checkSelectParam(isShowMsg, false, true);
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure, showing its message only
	 * when isShowMsg is true. The flag isOnlyCheckModelAndBizModel stops after the business model.
	 * The flag isCheckOrg adds the two tree focus ids.
	 */
	protected boolean checkSelectParam(boolean isShowMsg, boolean isOnlyCheckModelAndBizModel, boolean isCheckOrg) {
		if (getModel().getValue(MODEL) == null) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“体系”。", "EmrAdjustListPlugin_1", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}

		if (getModel().getValue(BIZMODEL) == null) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“业务模型”。", "EmrAdjustListPlugin_2", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}

		//仅校验体系和业务模型时直接返回
		if(isOnlyCheckModelAndBizModel) {
			return true;
		}

		if (getModel().getValue(MAIN_ENTITY) == null) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“主体维度”。", "EmrAdjustListPlugin_3", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}

		if (getModel().getValue(MAIN_ENTITY_VIEW) == null) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“主体维度视图”。", "EmrAdjustListPlugin_10", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}

		Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getBizModelBean(getModelId(), LongUtil.toLong(getValue("bizmodel_id"))).getMainDimType2IdMap();
		// Scenario is required only when the business model has a scenario dimension. Year and
		// period are always required.
		if (mainDimTypeMap.containsKey(DimTypeEnum.Scenario) && LongUtil.toLong(getModel().getValue("scenario_id")) == 0) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“情景”。", "EmrAdjustListPlugin_11", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}
		if (LongUtil.toLong(getModel().getValue(YEAR + "_id")) == 0) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“财年”。", "EmrAdjustListPlugin_12", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}
		if (LongUtil.toLong(getModel().getValue(PERIOD + "_id")) == 0) {
			if (isShowMsg) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择“期间”。", "EmrAdjustListPlugin_13", "epm-emr-formplugin", new Object[0]));
			}
			return false;
		}
		if(isCheckOrg) {
			// A focus id stored as an empty string counts as missing, the same as null.
			if (getPageCache().get(ENTITY_ACTIVE_ID) == null || "".equals(getPageCache().get(ENTITY_ACTIVE_ID))) {
				if (isShowMsg) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择左树“主体成员”。", "EmrAdjustListPlugin_14", "epm-emr-formplugin", new Object[0]));
				}
				return false;
			}
			if (getPageCache().get(CATALOG_ACTIVE_ID) == null || "".equals(getPageCache().get(CATALOG_ACTIVE_ID))) {
				if (isShowMsg) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择左树“分类成员”。", "EmrAdjustListPlugin_15", "epm-emr-formplugin", new Object[0]));
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void search(SearchEnterEvent evt) {
		// Enter uses the "searchnext_all" key, so searchTree searches forward starting from the
		// tree root.
		searchTree(((Search) evt.getSource()).getKey(), SEARCHNEXT + "_all");
	}

	private void openAddAdjustPage() {
		// A user who is not an admin needs write permission on the focused entity member before
		// the add dialog opens.
		PermContext writePermCtx = new EpbsPermContext(_ctx().getModelId(), DataPermTypeEnum.WRITE);
		if (!writePermCtx.isAdmin()) {
			String mainDimNumber = ((DynamicObject)getValue(MAIN_ENTITY)).getString("number");
			if (!DimPermFactory.getInstance().check(writePermCtx, mainDimNumber, LongUtil.toLong(getSelectedMainEntityId()))) {
				this.getView().showErrorNotification(ResManager.loadKDString("所选主体成员无写入权限，不可新增分录。", "EmrAdjustListPlugin_16", "epm-emr-formplugin", new Object[0]));
				return;
			}
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam(MODEL, getModelId());
		showParameter.setCustomParam("domain", getDomainBean(IDUtils.toLong(getModel().getValue(BIZMODEL + "_id"))).getId());
		showParameter.setCustomParam(BIZMODEL, IDUtils.toLong(getModel().getValue(BIZMODEL + "_id")));
		showParameter.setCustomParam(SCENARIO, _ctx().getSceneId());
		showParameter.setCustomParam(YEAR, _ctx().getFyId());
		showParameter.setCustomParam(PERIOD, _ctx().getPeriodId());
		showParameter.setCustomParam("subjecttype", IDUtils.toLong(getModel().getValue(MAIN_ENTITY + "_id")));
		// The focused entity and catalog ids are passed on as the default entity and catalog of
		// the new entry.
		showParameter.setCustomParam("belongsubject", getSelectedMainEntityId());
		showParameter.setCustomParam("adjustcatalog", getSelectedCatalogId());

		// 配置dialog信息
		showParameter.setFormId("emr_adjust_basicinfo");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id is the value of SIGN_OPENADDADJUSTPAGE, so closedCallBack continues from
		// there.
		showParameter.setCloseCallBack(new CloseCallBack(this, "openAddAdjustPage"));
		
		this.getView().showForm(showParameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String callBackId = e.getCallBackId();
		// 删除
		if (MessageBoxResult.Yes == e.getResult() && "deleteAdjustData".equals(callBackId)) {
			handleDelete();
		}
	}

	private void handleDelete() {
		// Reads the current selection again and dispatches DELETEOPERATION for the unique ids.
		ListSelectedRowCollection selectedRows = ((BillList) this.getView().getControl("billlistap")).getSelectedRows();
        dispatchOperTask(AdjustOperationTypeEnum.DELETEOPERATION, Arrays.stream(selectedRows.getPrimaryKeyValues()).map(IDUtils::toLong).distinct().collect(Collectors.toList()),null);
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		// The key is lowercased before matching, so keys in any case still reach the search
		// branches.
		switch (clickKey.toLowerCase()) {
		// 主体树搜索：上一条/下一条
		case SEARCHBEFORE:
		case SEARCHNEXT:
			searchTree(SEARCH_BOX, clickKey);
			break;
		// 分类树搜索：上一条/下一条
		case SEARCHBEFORE1:
		case SEARCHNEXT1:
			searchTree(SEARCH_BOX1, clickKey);
			break;
		default:
			break;
		}
	}

	/**
	 * 业务模型F7参数
	 * @param modelId 体系
	 * @param selectId 已选业务模型
	 */
	protected BizModelF7Parameter getBizModelF7Parameter(long modelId, Long selectId) {
		BizModelF7Parameter bizModelF7Parameter = new BizModelF7Parameter();


		bizModelF7Parameter.setMultiSelect(false);
		bizModelF7Parameter.setCanSelectModel(false);
		bizModelF7Parameter.setCanSelectDomain(false);

		if(selectId != 0) {
			bizModelF7Parameter.setSelectedIds(Lists.newArrayList(selectId));
		}

		//体系过滤
		bizModelF7Parameter.setModelQFilter(new QFilter("id", "=", modelId).toSerializedString());
		//合并报表过滤
		bizModelF7Parameter.setDomainQFilter(new QFilter("isconsolidation", "=", "1").toSerializedString());
		//业务模型过滤：排除禁用状态2、限合并报表域、排除扩展模型
		bizModelF7Parameter.setBizModelQFilter(new QFilter("enable", "!=", "2")
			.and("businessdomainid.isconsolidation", "=", "1")
			.and(BizModelTypeEnum.getMultiAndNotExtModelQf())
			.toSerializedString());
		return bizModelF7Parameter;
	}
	
    private void showFormSelBizModelList() {
		long modelId = getModelId();
		// Repeats the model check for callers other than beforeF7Select.
		if (IDUtils.isNull(modelId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择体系。", "EmrAdjustListPlugin_17", "epm-emr-formplugin", new Object[0]));
			return;
		}
		Long selectId = IDUtils.toLong(getModel().getValue("bizmodel_id"));
		
		BizModelF7Parameter bizModelF7Parameter = getBizModelF7Parameter(modelId, selectId);

		// The picker's result comes back through closedCallBack with the action id "bizmodeltext".
		BizModelF7Util.openF7(getView(), new CloseCallBack(this, "bizmodeltext"), bizModelF7Parameter);
    }

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {		
		super.billListHyperLinkClick(args);
		// The list's default hyperlink handling is cancelled. Number clicks are handled by
		// hyperLinkClick instead.
		args.setCancel(true);
	}

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number".equals(fieldName)) {
            if(isFormCopyForm()) {
                return;//复制页面不可跳转
            }
            // Checks that the focused row still exists before opening it, because the list may
            // have been loaded before another user deleted the row.
            Object pkId = ((BillList) hyperLinkClickEvent.getSource()).getFocusRowPkId();
            if (!QueryServiceHelper.exists("emr_rptadjust", pkId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前选中数据已被删除，请刷新。", "EmrAdjustListPlugin_18", "epm-emr-formplugin", new Object[0]));
                return;
            }
            
            // Opens the existing entry with the period values from the context. Closing it
            // refreshes the list.
            EditManualAdjustPostman postman = new EditManualAdjustPostman(IDUtils.toLong(pkId));
            postman.setModelId(getModelId());
            postman.setSceneId(_ctx().getSceneId());
            postman.setFyId(_ctx().getFyId());
            postman.setPeriodId(_ctx().getPeriodId());
            postman.setBizModelId(_ctx().getBizModelId());
            postman.setLink(false);
			
			new AdjustFormOpenPageBuilder(postman)
				.openPage(this.getView(), new CloseCallBack(this, "refreshBillList"));
        }
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		switch (actionId) {
			case "refreshBillList":
				this.refreshBillList();
				break;
			case YEAR:
			case PERIOD:
			case SCENARIO:
				this.dealF7Value(actionId, evt.getReturnData());
				break;
            case "bizmodeltext":
				//业务模型
				List<BizModelF7SelectVO> vos = (List<BizModelF7SelectVO>) evt.getReturnData();
				if (CollectionUtils.isNotEmpty(vos)) {
					BizModelF7SelectVO vo = vos.get(0);
					// A business model id of 0 clears the field. Either way, setting the value
					// sets off the business model cascade in propertyChanged.
					if (vo.getBizModelId() == 0){
						//清空联动
						getModel().setValue(BIZMODEL, null);
					} else {
						getModel().setValue(BIZMODEL, vo.getBizModelId());
					}
				}
				break;
			case SIGN_OPENADDADJUSTPAGE:
				Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
				// Null return data means the basic-info dialog closed without data, so no entry
				// form opens.
				if (returnData != null) {
					ManualAdjustPostman postman = new ManualAdjustPostman();
					postman.setModelId(getModelId());
					postman.setSceneId(_ctx().getSceneId());
					postman.setFyId(_ctx().getFyId());
					postman.setPeriodId(_ctx().getPeriodId());
					postman.setBizModelId(_ctx().getBizModelId());
					postman.setOpenStatus(OperationStatus.ADDNEW);
					postman.setSubjectTypeId(_ctx().getEntityDimId());
					postman.setBelongSubjectId(IDUtils.toLong(getSelectedMainEntityId()));
					// The process id and all other returned values from the basic-info dialog are
					// passed to the new entry form.
					postman.setProcessId(IDUtils.toLong(returnData.get("process")));
					postman.setProperties(returnData);
					postman.setLink(false);
					
					new AdjustFormOpenPageBuilder(postman).openPage(this.getView(),new CloseCallBack(this,"refreshBillList"));
				}
				break;
			default:
				break;
		}
	}

    /**
     * Takes the first selected member and writes its id to the field named by the action id. A
     * null result or an empty selection leaves the field as it was.
     */
    private void dealF7Value(String actionId, Object returnData) {
        if (returnData != null) {
            MultiF7Result multiF7Result = (MultiF7Result) returnData;
            if (!multiF7Result.getSelectedMemberList().isEmpty()) {
                EpbsSelectedMember selectedMember = multiF7Result.getSelectedMemberList().get(0);
                getModel().setValue(actionId, selectedMember.getId());
            }
        }
	}

    /**
	 * @Description 搜索
	 * @param searchBoxSign SEARCH_BOX或SEARCH_BOX1
	 * @param clickKey  searchnext all/next/before
	 **/
	private void searchTree(String searchBoxSign, String clickKey) {
		// Clicking "searchbefore1", for example, gives isNext false and isEntity false, so the
		// search runs upwards in the catalog tree from the focused catalog node.
		boolean isNext = clickKey.startsWith(SEARCHNEXT);
		boolean isEntity = SEARCH_BOX.equals(searchBoxSign);
		Search search = this.getControl(searchBoxSign);
		if (search != null && StringUtils.isNotEmpty(search.getSearchKey())) {
			TreeNode root = F7TreeUtils.getCacheTreeNodeData(getPageCache(),isEntity ? TREEVIEW_ENTITY : TREEVIEW_CATALOG);
			TreeQueryHelper treeQueryHelper = new TreeQueryHelper(root);
			String focusedId = getPageCache().get(isEntity ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID);
			// "searchnext_all" and a missing focus both start the search from the root. Otherwise
			// it continues from the focused node.
			if (StringUtils.isNotBlank(focusedId) && !(SEARCHNEXT + "_all").equals(clickKey)) {
				TreeNode currNode = root.getTreeNode(focusedId);
				treeQueryHelper.setCurrentNode(currNode);
			} else {
				treeQueryHelper.setCurrentNode(root);
			}
			TreeNode treeNode = isNext ? treeQueryHelper.querySubtree(search.getSearchKey()) : treeQueryHelper.queryUpwards(search.getSearchKey());
			if (treeNode != null) {
				TreeView treeView = this.getControl(isEntity ? TREEVIEW_ENTITY : TREEVIEW_CATALOG);
				treeView.focusNode(treeNode);
				treeView.expand(treeNode.getId());
				// Besides focusing and expanding the node that was found, this raises a node click
				// for it and caches its id as the new focus.
				treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
				getPageCache().put(isEntity ? ENTITY_ACTIVE_ID : CATALOG_ACTIVE_ID, treeNode.getId());
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("未搜索到其它更多相关数据。", "EmrAdjustListPlugin_19", "epm-emr-formplugin", new Object[0]));
			}

		}	
	}

	/**
	 * @Description 保存用户记忆
	 **/
	public void setUserMemory(Map<String,Object> maps) {
		if(isFormCopyForm()) {
			return; //复制页面不保存用户记忆
		}
	    UserMemoryBean bean = getUserMemoryBean();
		 if(bean != null) {
            JSONObject json = bean.getSrcJson("adjustlistPage");
            if (json == null) {
                json = new JSONObject();
            }
            
            for(Map.Entry<String, Object> entry : maps.entrySet()) {
            	String k = entry.getKey();
            	Object v = entry.getValue();
            	json.put(k, v);
            }
            
            bean.replaceJson("adjustlistPage",json);
            UserQuerySelectHelper.saveAndCache(bean, getPageCache());
			}
	}
	
	/**
	 * Built from the current field ids the first time it is needed, then reused until resetCtx.
	 * The entity dimension and view ids are also stored as the "subjecttype" and "subjectview"
	 * properties.
	 */
	protected AdjustOperationContext _ctx() {
		if (_ctx == null) {
			_ctx = new AdjustOperationContext(getModelId());
			_ctx.setBizModelId(IDUtils.toLong(getModel().getValue(BIZMODEL + "_id")));
			_ctx.setSceneId(IDUtils.toLong(getModel().getValue(SCENARIO + "_id")));
			_ctx.setFyId(IDUtils.toLong(getModel().getValue(YEAR + "_id")));
			_ctx.setPeriodId(IDUtils.toLong(getModel().getValue(PERIOD + "_id")));
			_ctx.setEntityDimId(IDUtils.toLong(getModel().getValue(MAIN_ENTITY + "_id")));
			_ctx.setEntityViewId(IDUtils.toLong(getModel().getValue(MAIN_ENTITY_VIEW + "_id")));
			_ctx.setProperty("subjecttype", IDUtils.toLong(getModel().getValue(MAIN_ENTITY + "_id")));
			_ctx.setProperty("subjectview", IDUtils.toLong(getModel().getValue(MAIN_ENTITY_VIEW + "_id")));
		}

		return _ctx;
	}

	protected void resetCtx() {
		_ctx = null;
	}

	/**
	 * A page counts as a copy page only when the serialized-context parameter is present.
	 */
	private boolean isFormCopyForm() {
		return getFormCustomParam(KEY_OPERATIONCONTEXT) != null;
	}

}
