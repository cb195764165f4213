/*
 * Connects a rule-task editing form (view, data model and page cache) to a flow-chart front end
 * held in the custom control "customcontrolap". Outgoing messages are built as PluginCallbackEvent
 * objects and sent through sendToVue. Incoming events (node selection, validation, save, picker
 * results) write into the data model or storage. String flags in the page cache
 * (cache_is_selectnode, cache_is_init, cache_is_ignore_nodeselect, cache_ruleexecute_is_modify)
 * are shared between calls so that field writes made by code are not handled as user edits. A task
 * is loaded by initData, which pushes the chart to the front end; saveTask expects checkTask to
 * have passed on the same chart JSON first.
 */
package kd.epm.emr.formplugin.rules.executeflow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.ruletask.constant.RuleExecuteConstants;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskAdditionalRefEnum;
import kd.epm.emr.business.rules.ruletask.enums.RuleTaskNodeTypeEnum;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandler;
import kd.epm.emr.business.rules.ruletask.handler.RuleTaskNodeHandlerFactory;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskConfig;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskEntity;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskExecuteRequestParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNode;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeDetail;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskNodeRelation;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskParam;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskRef;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteNodeUtil;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskExecuteUtil;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskHelper;
import kd.epm.emr.business.rules.ruletask.utils.RuleTaskNodeCustomBuilder;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.common.enums.MergeRuleTypeEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.rules.utils.RuleFormUtils;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

import org.jetbrains.annotations.NotNull;

/**
 * @Description 规则任务-执行流程插件辅助类
 */
public class RuleTaskExecuteFlowPluginManager {

	/**
	 * Form view that owns the custom control, entry grids and labels; every notification and every
	 * message to the front end goes through it.
	 */
	private IFormView view;
	/**
	 * Form model holding the header (model_id, domain_id, taskid, task fields), the node panel
	 * fields (nodeid, nodetype, ...) and the parameter, rule, container, ETL and sub-task entries.
	 */
	private IDataModel dataModel;
	/**
	 * Page cache for string flags shared between separate event calls on the same page, such as
	 * the selecting, init, ignore and modify flags and the lock id.
	 */
	private IPageCache pageCache;

	/**
	 * Stores the three collaborators as given; nothing is read or sent until initData or an event
	 * handler runs.
	 */
	public RuleTaskExecuteFlowPluginManager(IFormView view, IDataModel dataModel, IPageCache pageCache) {
		this.view = view;
		this.dataModel = dataModel;
		this.pageCache = pageCache;
	}


	//=============================服务端接受Vue消息事件处理====================================

	public void selectNode(final JSONObject param) {
		// Handles a node click in the chart. dealNodeContainerNumberNameChange sets
		// cache_is_ignore_nodeselect just before it pushes a node update, so the next selection
		// event is skipped once and the flag is cleared.
		if (Boolean.parseBoolean((String) pageCache.get("cache_is_ignore_nodeselect"))) {
			pageCache.remove("cache_is_ignore_nodeselect");
			//忽略本次节点选中
			return;
		}
		// While cache_is_selectnode is "true", dealNodeContainerNumberNameChange,
		// dealEtlTaskChange and dealSubTaskChange return early, so fields filled from the node are
		// not handled as edits; each exit path below removes the flag again.
		pageCache.put("cache_is_selectnode", "true");
		// Before the panel switches, the node currently held in the model is rebuilt and sent back
		// to the chart (isSave false), so edits made in the panel are kept on that node.
		requestUpdateCurrentNode(false);
		// A null param or a param without "node" means deselection: the task panel is shown, the
		// node panel hidden and the content label reset with a null type.
		boolean isNodeNull = param == null || param.get("node") == null;
		view.setVisible(isNodeNull, "taskflex");
		view.setVisible(!isNodeNull, "nodeflex");
		if (isNodeNull) {
			pageCache.remove("cache_is_selectnode");
			//取消节点选中时，内容区为空
			updateBizLabel(null);
			return;
		}
		JSONObject node = (JSONObject) param.get("node");
		//选中的节点id和当前节点id一样，不刷新
		if (LongUtil.toLong(node.getString("id")).equals(LongUtil.toLong(dataModel.getValue("nodeid")))) {
			pageCache.remove("cache_is_selectnode");
			return;
		}
		RuleTaskNodeTypeEnum nodeTypeEnum = RuleTaskNodeTypeEnum.getByType(node.getString("type"));
		updateBizLabel(nodeTypeEnum);
		this.dataModel.setValue("nodeid", node.getString("id"));
		this.dataModel.setValue("nodename", node.getString("label"));
		this.dataModel.setValue("nodetype", nodeTypeEnum.getType());
		this.dataModel.setValue("nodestatus", node.getString("status"));
		this.dataModel.setValue("nodenumber", node.getString("number"));
		this.dataModel.setValue("nodedesc", node.getString("desc"));

		// Ordinary nodes carry their content as a JSON string; a container passes its "children"
		// array instead, which nodeContentJson2Page receives as the content for that type.
		Object content = node.getString("content");

		//此处传递右侧为json对象，不过多处理
		if (nodeTypeEnum == RuleTaskNodeTypeEnum.CONTAINER) {
			content = node.get("children");
		}

		// Content is written while cache_is_selectnode is still set. The flag is cleared only
		// after that, then the panel matching the type is shown and the view refreshed.
		RuleTaskExecuteNodeUtil.nodeContentJson2Page(dataModel, content, nodeTypeEnum);
		pageCache.remove("cache_is_selectnode");
		RuleTaskExecuteNodeUtil.showNodeCorrectContent(view, nodeTypeEnum);
		view.updateView();
	}

	/**
	 * 向前段发送请求 更新当前节点的内容
	 *
	 * @param isSave
	 */
	public void requestUpdateCurrentNode(boolean isSave) {
		// Sends the model's current node to the chart with every field replaced
		// (isOnlyUpdateNonNull false).
		requestUpdateNode(isSave, false, null);
	}

	/**
	 * 向前段发送请求 更新当前节点的内容
	 *
	 * @param isSave
	 */
	public void requestUpdateNode(boolean isSave, boolean isOnlyUpdateNonNull, RuleTaskNode ruleTaskNode) {
		// Builds an EVENT_NODE_UPDATE payload. When no node is given it is rebuilt from the model;
		// if that also gives null, only the isSave and isOnlyUpdateNonNull flags are sent. Empty
		// strings are sent as null, so a partial node (for example only id and number) leaves its
		// other fields null.
		JSONObject data = new JSONObject();
		if (ruleTaskNode == null) {
			ruleTaskNode = RuleTaskExecuteNodeUtil.buildNode(dataModel);
		}
		if (ruleTaskNode != null) {
			// The id is sent as a string, the same form in which the chart reports ids back to
			// selectNode.
			data.put("id", ruleTaskNode.getId() + "");
			data.put("number", StringUtils.isEmpty(ruleTaskNode.getNumber()) ? null : ruleTaskNode.getNumber());
			data.put("label", StringUtils.isEmpty(ruleTaskNode.getName()) ? null : ruleTaskNode.getName());
			data.put("desc",
					StringUtils.isEmpty(ruleTaskNode.getDescription()) ? null : ruleTaskNode.getDescription());
			List<RuleTaskNodeDetail> details = ruleTaskNode.getDetail();
			String content = null;
			// Only the first detail's property is serialized as the node content; other details
			// are not included.
			if (CollectionUtils.isNotEmpty(details)) {
				content = JSONUtils.toString(details.get(0).getProperty());
			}
			data.put("content", StringUtils.isEmpty(content) ? null : content);
		}
		data.put("isSave", isSave);
		data.put("isOnlyUpdateNonNull", isOnlyUpdateNonNull);
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_NODE_UPDATE.toString(), data);
		sendToVue(event);
	}

	/**
	 * 选择节点类型后 传给前端
	 *
	 * @param param
	 */
	public void requestAddNode(final JSONObject param) {
		// Completes a node the user just picked a type for: a new global id, the type's
		// description as label and its default number. The incoming param object is modified in
		// place, position is passed back unchanged, and the object is returned as
		// EVENT_NODE_GENERATE.
		String nodeId = DB.genGlobalLongId() + "";
		param.put("id", nodeId);
		RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType((String) param.get("type"));
		param.put("label", ruleTaskNodeTypeEnum.getDesc());
		param.put("number", ruleTaskNodeTypeEnum.getDefNumber());
		param.put("position", param.get("position"));
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_NODE_GENERATE.toString(), param);
		sendToVue(event);
	}

	/**
	 * 向前端自定义控件发送数据
	 */
	protected <T> void sendToVue(PluginCallbackEvent<T> data) {
		// Every outgoing event goes through this one control; setData hands the event object to
		// the front-end component.
		CustomControl custom = this.view.getControl("customcontrolap");
		custom.setData(data);
	}

	/**
	 * 校验执行流程图是否合法
	 */
	public boolean checkTask(final JSONObject param) {
		// Validates the chart JSON posted in "result" together with the header and parameter
		// entry. It stops at the first failure, shows a message and returns false; a result that
		// cannot be parsed returns false with no message. Checks run in this order: front-end
		// validity, header fields, parameter rows, merge rules, required entity/year/period, node
		// names, each node's handler, running task.
		final String executeFlow = (String) param.get("result");
		JSONObject result = JSONUtils.parse(executeFlow, JSONObject.class);
		if (result == null) {
			return false;
		}
		// The front end's own validation result comes first; its message is shown as given.
		boolean isValid = result.getBoolean("isValid");
		if (!isValid) {
			this.view.showErrorNotification(result.getString("message"));
			return false;
		}
		if (this.dataModel.getValue("model_id") == null) {
			this.view.showErrorNotification(ResManager.loadKDString("体系不能为空，请关闭页面重新打开。",
					"RuleTaskExecuteFlowPluginManager_1", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		if (this.dataModel.getValue("domain_id") == null) {
			this.view.showErrorNotification(ResManager.loadKDString("业务模型不能为空，请关闭页面重新打开。",
					"RuleTaskExecuteFlowPluginManager_2", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		OrmLocaleValue tempName = (OrmLocaleValue) this.dataModel.getValue("taskname");
		if (tempName == null || StringUtils.isBlank(tempName.getLocaleValue())) {
			this.view.showErrorNotification(ResManager.loadKDString("请填写任务名称。",
					"RuleTaskExecuteFlowPluginManager_3", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		String number = (String) this.dataModel.getValue("tasknumber");
		if (StringUtils.isBlank(number)) {
			this.view.showErrorNotification(ResManager.loadKDString("请填写任务编码。",
					"RuleTaskExecuteFlowPluginManager_4", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		//只能输入数字、字母、减号和下划线
		if (!RuleExecuteConstants.PATTERN.matcher(number)
				.matches()) {
			this.view.showErrorNotification(ResManager.loadKDString("任务编码[%s]不符合要求，只能输入数字、字母、减号和下划线。",
					"RuleTaskExecuteFlowPluginManager_5", "epm-emr-formplugin", new Object[]{number}));
			return false;
		}
		//校验任务执行参数
		final Long modelId = getModelId();
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		DynamicObjectCollection paramEntry = this.dataModel.getEntryEntity("taskparamentity");
		// A non-blank mergetype marks a task with an association function, and the extra rules in
		// the isMergeRule block apply.
		final boolean isMergeRule = StringUtils.isNotBlank((String) this.dataModel.getValue("mergetype"));
		boolean isHaveEntity = false;
		boolean isHaveYear = false;
		boolean isHavePeriod = false;
		boolean isHaveProcess = false;
		// entityCount counts every entity-type row whether or not it is required. entityDimId
		// keeps the last one, which is the dimension used in the duplicate lookup once the count
		// is known to be at most 1.
		int entityCount = 0;
		Long entityDimId = null;
		if (!paramEntry.isEmpty()) {
			for (int i = 0; i < paramEntry.size(); i++) {
				//任务执行参数的所有维度都要选择数据
				if (((DynamicObject) paramEntry.get(i)).getDynamicObject("taskdim") == null) {
					this.view.showErrorNotification(ResManager.loadKDString("请填写第%s行的执行参数。",
							"RuleTaskExecuteFlowPluginManager_6", "epm-emr-formplugin", new Object[]{i + 1}));
					return false;
				}
				long dimId = ((DynamicObject) paramEntry.get(i)).getDynamicObject("taskdim").getLong("id");
				final DimTypeEnum dimTypeEnum = ((DimensionBean) emrModelCache.getDimensionById(dimId)).getDimType()
						.getDimTypeEnum();
				if (isMergeRule && DimTypeEnum.Entity == dimTypeEnum) {
					entityCount++;
					entityDimId = dimId;
				}
				// These four flags become true only through rows with taskrequire checked. An
				// optional entity row still counts toward entityCount but does not set
				// isHaveEntity.
				isHaveEntity = (isHaveEntity
						|| (DimTypeEnum.Entity == dimTypeEnum
						&& ((DynamicObject) paramEntry.get(i)).getBoolean("taskrequire")));
				isHaveYear = (isHaveYear
						|| (DimTypeEnum.Year == dimTypeEnum
						&& ((DynamicObject) paramEntry.get(i)).getBoolean("taskrequire")));
				isHavePeriod = (isHavePeriod
						|| (DimTypeEnum.Period == dimTypeEnum
						&& ((DynamicObject) paramEntry.get(i)).getBoolean("taskrequire")));
				isHaveProcess = (isHaveProcess
						|| (DimTypeEnum.Process == dimTypeEnum
						&& ((DynamicObject) paramEntry.get(i)).getBoolean("taskrequire")));
			}
		}
		// For merge tasks: at most one entity dimension, a required process row, and no other task
		// in the domain with the same merge type on the same entity dimension.
		if (isMergeRule) {
			if (entityCount > 1) {
				this.view.showErrorNotification(ResManager.loadKDString("设置了关联功能，执行参数只允许存在一个主体维度。",
						"RuleTaskExecuteFlowPluginManager_7", "epm-emr-formplugin", new Object[0]));
				return false;
			}
			if (!isHaveProcess) {
				this.view.showErrorNotification(ResManager.loadKDString("设置了关联功能，执行参数必须包含过程，且是必填。",
						"RuleTaskExecuteFlowPluginManager_8", "epm-emr-formplugin", new Object[0]));
				return false;
			}
			// The current taskid is excluded so that re-saving an existing task does not match
			// itself. For a new task the id filter compares against the empty taskid value.
			if (QueryServiceHelper.exists("emr_rule_task_entity",
					new QFilter[]{new QFilter("domain", "=", this.dataModel.getValue("domain_id")),
							new QFilter("mergetype", "=", this.dataModel.getValue("mergetype")),
							new QFilter("paramentry.dimension", "=", entityDimId),
							new QFilter("id", "!=", this.dataModel.getValue("taskid"))})) {
				this.view.showErrorNotification(ResManager.loadKDString("主体“%1$s”已存在“%2$s”关联功能，不允许再新增。",
						"RuleTaskExecuteFlowPluginManager_9", "epm-emr-formplugin",
						new Object[]{((DimensionBean) emrModelCache.getDimensionById(entityDimId)).getNameString(),
								MergeRuleTypeEnum.getByValue((String) this.dataModel.getValue("mergetype")).getName()}));
				return false;
			}
		}
		// Applies to every task. For example, rows entity(required), year(required) and
		// period(optional) fail here because no required period row exists.
		if (!isHaveEntity || !isHaveYear || !isHavePeriod) {
			this.view.showErrorNotification(ResManager.loadKDString("执行参数必须包含主体、财年、期间，且是必填参数。",
					"RuleTaskExecuteFlowPluginManager_10", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		// When orderedNodes is missing or not a list, the name and handler checks are skipped and
		// only the running-task check remains.
		Object orderedNodes = result.get("orderedNodes");
		if (orderedNodes instanceof List) {
			//校验节点名称是否有重复
			Set<String> nodeNameSet = new HashSet<>(16);
			for (Map<String, Object> orderedNode : (List<Map<String, Object>>) orderedNodes) {
				Map<String, Object> dataMap = (Map<String, Object>) orderedNode.get("data");
				if (dataMap != null && !nodeNameSet.add((String) dataMap.get("label"))) {
					this.view.showErrorNotification(ResManager.loadKDString("节点名称“%1$s”重复。",
							"RuleTaskExecuteFlowPluginManager_15", "epm-emr-formplugin", new Object[]{dataMap.get("label")}));
					return false;
				}
			}
			// The id-to-node map lets each handler look up related nodes while it builds one. Ids
			// must be unique, because Collectors.toMap throws IllegalStateException on a repeated
			// key.
			Map<Long, Map<String, Object>> allNodeMap = ((List<Map<String, Object>>) orderedNodes).stream().collect(Collectors.toMap(o -> LongUtil.toLong(o.get("id")),
					Function.identity()));

			for (Map<String, Object> curNodeMap : ((List<Map<String, Object>>) orderedNodes)) {
				Map<String, Object> nodeData = (Map<String, Object>) curNodeMap.get("data");
				if (nodeData != null) {
					String nodeType = (String) nodeData.get("type");
					RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeType);
					// The node's type picks its handler, which both builds the RuleTaskNode and
					// returns a non-empty message when the node is invalid; that message is shown
					// as a tip rather than an error.
					RuleTaskNodeHandler handler = RuleTaskNodeHandlerFactory.getHandler(ruleTaskNodeTypeEnum);
					RuleTaskNode ruleTaskNode = handler.buildNodeByNodeMap(curNodeMap, allNodeMap);
					//校验
					String msg = handler.validNode(ruleTaskNode);
					if (StringUtils.isNotEmpty(msg)) {
						this.view.showTipNotification(msg);
						return false;
					}
				}
			}
		}
		// Checked last: a saved task that is running now cannot be saved. A new task (null id)
		// skips this check.
		Long taskId = LongUtil.toLong(this.dataModel.getValue("taskid"));
		if (IDUtils.isNotNull(taskId)) {
			boolean isTaskRunning = RuleTaskHelper.isTaskRunning(taskId);
			if (isTaskRunning) {
				this.view.showTipNotification(
						ResManager.loadKDString("当前任务正在执行，请稍后再试，详情请查看执行日志。", "EmrRuleTaskListPlugin_39",
								"epm-emr-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * 保存执行流程图
	 */
	public void saveTask(final JSONObject param) {
		// Builds a RuleTaskEntity from the chart and the form, persists it and writes the returned
		// id back into taskid. ruleTaskRefSet gathers references from nodes and parameters in
		// insertion order and keeps one of any equal pair.
		final JSONObject result = (JSONObject) JSONUtils.parse((String) param.get("result"), JSONObject.class);
		Set<RuleTaskRef> ruleTaskRefSet = new LinkedHashSet<>(16);
		if (result != null) {
			RuleTaskEntity ruleTaskEntity = new RuleTaskEntity();
			Object orderedNodes = result.get("orderedNodes");
			if (orderedNodes instanceof List) {
				List<RuleTaskNode> ruleTaskNodeList = new ArrayList<>(((List<?>) orderedNodes).size());
				Map<Long, Map<String, Object>> allNodeMap = ((List<Map<String, Object>>) orderedNodes).stream().collect(Collectors.toMap(o -> LongUtil.toLong(o.get("id")),
						Function.identity()));
				((List<Map<String, Object>>) orderedNodes).forEach((Map<String, Object> curNodeMap) -> {
					Map<String, Object> nodeData = (Map<String, Object>) curNodeMap.get("data");
					if (nodeData != null) {
						String nodeType = (String) nodeData.get("type");
						RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType(nodeType);
						RuleTaskNodeHandler handler = RuleTaskNodeHandlerFactory.getHandler(ruleTaskNodeTypeEnum);
						RuleTaskNode ruleTaskNode = handler.buildNodeByNodeMap(curNodeMap, allNodeMap);
						//添加关联实体
						handler.buildTaskRef(ruleTaskNode, ruleTaskRefSet);
						ruleTaskNodeList.add(ruleTaskNode);
					}
				});
				ruleTaskEntity.setRuleTaskNodeList(ruleTaskNodeList);
			}
			// Each edge becomes a source/target relation. A condition is stored only when the edge
			// data has isJudge exactly true: {isJudge:true, property:P} stores P, while false, a
			// missing flag or a non-Boolean value stores none.
			Object edges = result.get("edges");
			if (edges instanceof List) {
				List<RuleTaskNodeRelation> ruleTaskNodeRelationList = ((List<Map<String, Object>>) edges).stream()
						.map(edge -> {
							RuleTaskNodeRelation ruleTaskNodeRelation = new RuleTaskNodeRelation();
							ruleTaskNodeRelation.setSourceNode(LongUtil.toLong(edge.get("source")));
							ruleTaskNodeRelation.setTargetNode(LongUtil.toLong(edge.get("target")));
							Optional.ofNullable((Map<String, Object>) edge.get("data")).ifPresent(edgeData -> {
								Object isJudge = edgeData.get("isJudge");
								if (isJudge instanceof Boolean && (Boolean) isJudge) {
									ruleTaskNodeRelation.setCondition(edgeData.get("property"));
								}
							});
							return ruleTaskNodeRelation;
						})
						.collect(Collectors.toList());
				ruleTaskEntity.setRuleTaskNodeRelationList(ruleTaskNodeRelationList);
			}
			// A null taskid means a new task: no id is set on the entity, and a lock is taken
			// after the save.
			Long taskId = LongUtil.toLong(this.dataModel.getValue("taskid"));
			boolean isSave = IDUtils.isNull(taskId);
			if (!isSave) {
				ruleTaskEntity.setId(taskId);
			}
			ruleTaskEntity.setModel(getModelId());
			ruleTaskEntity.setDomain(getDomainId());
			ruleTaskEntity.setDescription((String) this.dataModel.getValue("taskdesc"));
			ruleTaskEntity.setMergeType((String) this.dataModel.getValue("mergetype"));
			//任务编码
			ruleTaskEntity.setNumber((String) this.dataModel.getValue("tasknumber"));
			//任务名称
			ruleTaskEntity.setName(((OrmLocaleValue) this.dataModel.getValue("taskname")).getLocaleValue());
			//设置流程图
			ruleTaskEntity.setFlowStyle((String) param.get("result"));
			//任务参数
			DynamicObjectCollection paramEntry = this.dataModel.getEntryEntity("taskparamentity");
			// Each parameter row gives one RuleTaskParam per selected member, or one without a
			// member when nothing is chosen. For example, a period row with members {101:1, 102:3}
			// gives two params that share the dimension and required flag.
			if (CollectionUtils.isNotEmpty(paramEntry)) {
				List<RuleTaskParam> ruleTaskParamList = new ArrayList<>(10);
				paramEntry.forEach(d -> {
					Long dimensionId = d.getDynamicObject("taskdim").getLong("id");
					if (IDUtils.isNull(dimensionId)) {
						return;
					}
					// Members are kept in the hidden companion field as id-to-scope JSON, the same
					// form that setTaskMember and initData write.
					String memberStr = d.getString(RuleTaskExecuteUtil.getHiddenControlKey("taskmember"));
					Map<Long, Integer> memberToMap = RuleFormUtils.parseMemberToMap(memberStr);
					//维度
					if (MapUtils.isNotEmpty(memberToMap)) {
						// The dimension is recorded as a reference only when members are chosen. A
						// member id that IDUtils treats as null adds no member reference but still
						// gives a param.
						ruleTaskRefSet.add(
								new RuleTaskRef(RuleTaskAdditionalRefEnum.DIMENSION.getType(), dimensionId));
						memberToMap.forEach((memberId, v) -> {
							RuleTaskParam ruleTaskParam1 = new RuleTaskParam();
							ruleTaskParam1.setDimension(dimensionId);
							ruleTaskParam1.setRequire(d.getBoolean("taskrequire"));
							if (IDUtils.isNotNull(memberId)) {
								ruleTaskRefSet.add(
										new RuleTaskRef(RuleTaskAdditionalRefEnum.MEMBER.getType(), memberId));
							}
							ruleTaskParam1.setMember(memberId);
							ruleTaskParam1.setMemberScope(v);
							ruleTaskParamList.add(ruleTaskParam1);
						});
					} else {
						RuleTaskParam ruleTaskParam = new RuleTaskParam();
						ruleTaskParam.setDimension(dimensionId);
						ruleTaskParam.setRequire(d.getBoolean("taskrequire"));
						ruleTaskParamList.add(ruleTaskParam);
					}
				});
				ruleTaskEntity.setRuleTaskParamList(ruleTaskParamList);
			}
			// References from nodes and from parameters are stored together in one list.
			ruleTaskEntity.setRuleTaskRefList(new ArrayList<>(ruleTaskRefSet));
			long saveTaskId = RuleTaskHelper.saveTaskEntity(ruleTaskEntity);
			this.dataModel.setValue("taskid", saveTaskId);
			// Only a first save takes the "modify" mutex for the new id and records that id in
			// cache_lockid; saving an existing task takes no lock here.
			if (isSave) {
				//新增,加锁，记录锁定的id
				MutexServiceHelper.request(RuleTaskExecuteUtil.generateMutexKey(saveTaskId),
						"emr_rule_task_entity", "modify");
				pageCache.put("cache_lockid", saveTaskId + "");
			}
		}
		// Marks the page as unmodified in the page cache before success is shown.
		setModify(false);
		this.view.showSuccessNotification(ResManager.loadKDString("保存成功。",
				"RuleTaskExecuteFlowPluginManager_11", "epm-emr-formplugin", new Object[0]));
	}

	/**
	 * 初始化数据
	 *
	 * @param taskId
	 */
	public void initData(Long taskId) {
		//新建任务
		if (IDUtils.isNull(taskId)) {
			//刷新页面或切换tab后，isModify为true,不初始化流程节点为开始节点
			if (!isModify()) {
				// Creating the begin node only when the page is unmodified keeps a chart the user
				// is editing from being replaced after a refresh.
				createDefaultNodes();
			}
			return;
		}
		// For an existing task, cache_is_init makes dealNodeContainerNumberNameChange ignore the
		// writes below; it is removed at the end of the branch where the task is found.
		pageCache.put("cache_is_init", "true");
		this.dataModel.setValue("taskid", taskId);
		// Loads the whole task record, including its paramentry and ruleentry collections.
		DynamicObject dyn = BusinessDataServiceHelper.loadSingle(taskId, "emr_rule_task_entity");
		if (dyn != null) {
			this.dataModel.setValue("tasknumber", dyn.get("number"));
			this.dataModel.setValue("taskname", dyn.get("name"));
			this.dataModel.setValue("tasksourcetype", dyn.get("sourcetype"));
			String status = dyn.getString("status");
			this.dataModel.setValue("taskstatus", status);
			this.dataModel.setValue("taskdesc", dyn.get("description"));
			this.dataModel.setValue("mergetype", dyn.get("mergetype"));
			//启用状态编码不可编辑
			this.view.setEnable(StatusEnum.DISABLE.getCode().equals(status), "tasknumber");
			DynamicObjectCollection params = dyn.getDynamicObjectCollection("paramentry");
			// Existing parameter rows are removed first, so reloading replaces them instead of
			// adding to them.
			this.dataModel.deleteEntryData("taskparamentity");

			if (!params.isEmpty()) {
				// Stored params have one row per dimension-member pair. Grouping them into a
				// LinkedHashMap keeps the first-seen order and gives one grid row per dimension:
				// (D1,m1), (D1,m2), (D2,m3) become two grid rows.
				Map<Long, List<DynamicObject>> dimParams = params.stream().collect(
						Collectors.groupingBy(param -> param.getLong("dimension.id"), LinkedHashMap::new, Collectors.toList()));
				this.dataModel.batchCreateNewEntryRow("taskparamentity", dimParams.size());

				int rowIndex = 0;
				for (Map.Entry<Long, List<DynamicObject>> entry : dimParams.entrySet()) {
					Long dimId = entry.getKey();
					this.dataModel.setValue("taskdim", dimId, rowIndex);

					List<DynamicObject> dimParamList = entry.getValue();
					if (CollectionUtils.isNotEmpty(dimParamList)) {
						// The required flag of the grid row comes from the first stored param of
						// that dimension.
						this.dataModel.setValue("taskrequire", dimParamList.get(0).getBoolean("require"), rowIndex);

						// A stored scope of 0 is shown as RangeEnum.ONLY's index. This toMap has
						// no merge function, so one dimension must not repeat a member id.
						Map<Long, Integer> memberScopeMap = dimParamList.stream()
								.collect(Collectors.toMap(param -> param.getLong("member"),
										param1 -> param1.getInt("memberscope") == 0 ? RangeEnum.ONLY.getIndex() : param1.getInt("memberscope")));
						this.dataModel.setValue(RuleTaskExecuteUtil.getHiddenControlKey("taskmember"),
								JSONUtils.toString(memberScopeMap), rowIndex);

						// The visible field shows the member names joined with commas. The hidden
						// field keeps the id-to-scope JSON that saveTask and openTaskDimF7 read
						// back.
						RuleFormUtils.MemberInfo memberInfo = RuleFormUtils.expandMemberInfo(memberScopeMap, getModelId(), dimId);
						this.dataModel.setValue("taskmember", String.join(",", memberInfo.getNames()), rowIndex);
					}
					rowIndex++;
				}
			}

			// A stored chart style is refreshed with node data from the database and sent as
			// EVENT_INIT. Without one, the chart is rebuilt from the ruleentry rows.
			String executeFlow = buildExecuteFlow(dyn);
			if (StringUtils.isNotEmpty(executeFlow)) {
				initFlow(executeFlow);
			} else {
				createNodes((DynamicObjectCollection) dyn.get("ruleentry"));
			}
			pageCache.remove("cache_is_init");
		}
	}

	/**
	 * 生成默认的开始节点
	 */
	public void createDefaultNodes() {
		// A new task starts with a single begin node, sent as EVENT_CREATE with isInit true.
		JSONArray nodeArray = new JSONArray();
		// 初始化规则流程的开始
		nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByType(RuleTaskNodeTypeEnum.BEGIN));
		JSONObject param = new JSONObject();
		param.put("nodeArray", nodeArray);
		param.put("isInit", true);
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_CREATE.toString(), param);
		sendToVue(event);
	}

	public void createNodes(DynamicObjectCollection ruleentryCollection) {
		// Rebuilds a chart from ruleentry rows grouped by seq. Seq 0 holds the boundary nodes:
		// exactly two rows there are sorted by nodetype and used as begin and end; any other count
		// makes default begin and end nodes. Every other seq is one step.
		Map<Integer, List<DynamicObject>> seqDynList = ruleentryCollection.stream().collect(Collectors.groupingBy(d -> d.getInt("seq")));
		List<DynamicObject> zeroSeqDyns = seqDynList.getOrDefault(0, Collections.emptyList());
		// Sorting by nodetype string decides which of the two seq-0 rows becomes the begin node
		// and which the end node.
		zeroSeqDyns.sort(Comparator.comparing(d -> d.getString("nodetype")));
		JSONArray nodeArray = new JSONArray();
		if (CollectionUtils.isNotEmpty(zeroSeqDyns) && zeroSeqDyns.size() == 2) {
			// 初始化规则流程的开始
			nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByDbDyn(zeroSeqDyns.get(0)));
		} else {
			// 初始化规则流程的开始
			nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByType(RuleTaskNodeTypeEnum.BEGIN));
		}
		//存量容器节点名称编号
		int containerNum = 1;
		//第几组内容
		for (Map.Entry<Integer, List<DynamicObject>> entry : seqDynList.entrySet()) {
			Integer k = entry.getKey();
			List<DynamicObject> list = entry.getValue();
			if (k == 0) {
				continue;
			}
			// A step with a single row becomes a plain node.
			if (list.size() == 1) {
				DynamicObject dynamicObject = list.get(0);
				nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByDbDyn(dynamicObject));
			} else {
				// A step with several rows becomes a container. Its container-type row, if any, is
				// the container node and all other rows are its children; with no such row a new
				// container node is generated.
				DynamicObject containerDyn = list.stream()
						.filter(d -> RuleTaskNodeTypeEnum.CONTAINER.getType().equals(d.getString("nodetype")))
						.findFirst().orElse(null);
				list = list.stream()
						.filter(d -> !RuleTaskNodeTypeEnum.CONTAINER.getType().equals(d.getString("nodetype")))
						.collect(Collectors.toList());
				JSONObject containerNodeObject = containerDyn == null ? RuleTaskExecuteNodeUtil
						.generateNodeByType(RuleTaskNodeTypeEnum.CONTAINER)
						: RuleTaskExecuteNodeUtil.generateNodeByDbDyn(containerDyn);
				JSONArray childrens = new JSONArray(list.stream()
						.map(d -> d.getString("id"))
						.collect(Collectors.toList()));
				containerNodeObject.put("childrens", childrens);
				// Width is 200 per child, so three children give 600. The label gets a running
				// number, so the first two containers end in 1 and 2.
				containerNodeObject.put("width", list.size() * 200);
				containerNodeObject.put("label", (String) containerNodeObject.get("label") + containerNum++);
				nodeArray.add(containerNodeObject);
				// The container's nodedetail rows map child ids to properties. Each child gets a
				// new detail row carrying its mapped property (null when it has no entry) before
				// the children are turned into nodes below.
				if (containerDyn != null && containerDyn.getDynamicObjectCollection("nodedetail") != null) {
					Map<Long, String> nodeIdDetailMap = containerDyn.getDynamicObjectCollection("nodedetail")
							.stream()
							.collect(Collectors.toMap(d -> d.getLong("nodedata"), d -> d.getString("property")));
					for (DynamicObject dynamicObject : list) {
						DynamicObjectCollection nodedetails = dynamicObject.getDynamicObjectCollection("nodedetail");
						DynamicObject nodeDetail = nodedetails.addNew();
						nodeDetail.set("property", nodeIdDetailMap.get(dynamicObject.getLong("id")));
					}
				}
				for (DynamicObject dynamicObject : list) {
					// Children are generated with the container node's id so the chart places them
					// inside it.
					nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByDbDyn(dynamicObject, containerNodeObject.getString("id")));
				}
			}
		}
		if (CollectionUtils.isNotEmpty(zeroSeqDyns) && zeroSeqDyns.size() == 2) {
			// 初始化规则流程的结束
			nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByDbDyn(zeroSeqDyns.get(1)));
		} else {
			// 初始化规则流程的结束
			nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByType(RuleTaskNodeTypeEnum.END));
		}
		// The whole list (begin, steps with their containers and children, end) is sent as one
		// initializing EVENT_CREATE.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("nodeArray", nodeArray);
		jsonObject.put("isInit", true);
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_CREATE.toString(), jsonObject);
		sendToVue(event);
	}

	/**
	 * Sends the chart JSON string unchanged as EVENT_INIT.
	 */
	public void initFlow(String executeFlow) {
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_INIT.toString(), executeFlow);
		sendToVue(event);
	}

	/**
	 * Shows the message reported by the front end as an error.
	 */
	public void showErrorMessage(final JSONObject param) {
		this.view.showErrorNotification(param.getString("message"));
	}

	/**
	 * 打开新F7维度成员选择页面
	 *
	 * @param controlKey
	 */
	public void openTaskDimF7(String controlKey, CloseCallBack closeCallBack) {
		// 父子任务执行参数处理
		String entityName;
		String dimName;
		String memberName;
		// controlKey "taskmember" selects the task's own parameter grid; any other key selects the
		// sub-task grid and its fields.
		if ("taskmember".equals(controlKey)) {
			entityName = "taskparamentity";
			dimName = "taskdim";
			memberName = "taskmember";
		} else {
			entityName = "subtaskenttry";
			dimName = "subtask_taskdim";
			memberName = "subtask_taskmember";
		}
		// With no selected row, row 0 is used; a row without a dimension only shows a tip naming
		// that row (1-based).
		Integer selectRow = getSelectRowIndex(entityName);
		if (selectRow == null) {
			selectRow = 0;
		}
		DynamicObject row = this.dataModel.getEntryRowEntity(entityName, selectRow);
		DynamicObject dimension = row.getDynamicObject(dimName);
		if (dimension == null) {
			this.view.showTipNotification(ResManager.loadKDString("请先选择第%s行的维度。",
					"RuleTaskExecuteFlowPluginManager_12", "epm-emr-formplugin", new Object[]{selectRow + 1}));
			return;
		}
		final Long modelId = getModelId();
		// The picker opens on the row's dimension with write permission, multi-select and a
		// selectable root. Earlier picks are preselected from the hidden id-to-scope JSON.
		EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimension.getLong("id"));
		f7Param.setPermType(DataPermTypeEnum.WRITE);
		f7Param.setShowCustomProperty(false);
		f7Param.setEnableView(true);
		f7Param.setCanSelectRoot(true);
		f7Param.setMultiSelect(true);

		String memberStr = row.getString(RuleTaskExecuteUtil.getHiddenControlKey(memberName));
		Map<Long, Integer> memberToMap = RuleFormUtils.parseMemberToMap(memberStr);
		f7Param.setSelectIds(memberToMap);

		f7Param.setEnableDimension(false);
		f7Param.setLockRangeSelect(false);
		f7Param.setShowExclude(false);
		f7Param.setMultiSelect(true);
		// Only these five range choices are offered for each picked member.
		f7Param.setCustRangItems(
				Lists.newArrayList(RangeEnum.ONLY, RangeEnum.DIRECTSUB_EXCLUDE, RangeEnum.ALL_EXCLUDE, RangeEnum.ALL,
						RangeEnum.ALL_DETAIL));

		//设置业务模型
		Long domainId = LongUtil.toLong(this.dataModel.getValue("domain_id"));
		f7Param.setDomainId(domainId);

		//添加动态成员过滤条件
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(domainId);
		DimTypeEnum dimTypeEnum = ((DimensionBean) emrModelCache.getDimensionById(dimension.getLong("id"))).getDimType()
				.getDimTypeEnum();
		// When RuleHelper.isParamNeedFilterDyn says so for this domain and dimension type, members
		// stored as dynamic calculation are left out of the picker.
		if (RuleHelper.isParamNeedFilterDyn(domainBean, dimTypeEnum)) {
			QFilter qFilter = new QFilter("storagetype", "!=", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
			f7Param.addCustomCommFilter(qFilter);
		}
		openNewF7(closeCallBack, f7Param);
	}


	/**
	 * 打开成员F7
	 * @param closeCallBack
	 * @param f7Param
	 */
	public void openNewF7(CloseCallBack closeCallBack,EmrMemberF7Parameter f7Param){
		// Opens the member picker; the result comes back through closeCallBack and is then applied
		// by setTaskMember.
		MemberF7Utils.openF8(this.view, f7Param, closeCallBack);
	}

	/**
	 * 处理维度成员选择结果
	 *
	 * @param members
	 */
	public void setTaskMember(String actionId, MultiF7Result members) {
		// Writes the picker result into the row selected now. An empty result or no selected row
		// changes nothing. actionId "taskmember_select" targets the task grid; any other id
		// targets the sub-task grid.
		if (members != null && CollectionUtils.isNotEmpty(members.getSelectedMemberList())) {
			// 父子任务参数处理
			String entityName;
			String memberName;
			String dimName;
			if ("taskmember_select".equals(actionId)) {
				entityName = "taskparamentity";
				memberName = "taskmember";
				dimName = "taskdim";
			} else {
				entityName = "subtaskenttry";
				memberName = "subtask_taskmember";
				dimName = "subtask_taskdim";
			}

			Integer selectRowIndex = getSelectRowIndex(entityName);
			if (selectRowIndex != null) {
				// Repeated ids keep the first scope, and the LinkedHashMap keeps the pick order:
				// picks (5,s1), (5,s2), (7,s3) give {5:s1, 7:s3}.
				Map<Long, Integer> midMap = members.getSelectedMemberList().stream().collect(
						Collectors.toMap(SelectedMember::getId, SelectedMember::getScope, (v1, v2) -> v1,
								LinkedHashMap::new));
				String midValue = JSONUtils.toString(midMap);

				Long dimensionId = this.dataModel.getEntryRowEntity(entityName, selectRowIndex).getDynamicObject(dimName).getLong("id");
				this.dataModel.setValue(RuleTaskExecuteUtil.getHiddenControlKey(memberName), midValue, selectRowIndex);

				// Names are built from the raw pick list, not from midMap, so a member picked
				// twice appears twice in the visible text.
				List<String> names = new ArrayList<>();
				members.getSelectedMemberList().forEach(sm -> {
					String name = RuleFormUtils.buildMemberDisplayNameById(sm.getId(), sm.getScope(), dimensionId, getModelId());
					names.add(name);
				});
				this.dataModel.setValue(memberName, String.join(",", names), selectRowIndex);
			}

		}
	}

	/**
	 * Writes the new status to storage and to the form. Any status other than ENABLE shows the
	 * disable message.
	 */
	public void upateRuleTaskStatus(RuleStatusEnum status) {
		Long taskId = LongUtil.toLong(this.dataModel.getValue("taskid"));
		RuleTaskHelper.updateStatus(Collections.singleton(taskId), status);
		this.dataModel.setValue("taskstatus", status.getStatus());
		this.view
				.showSuccessNotification(RuleStatusEnum.ENABLE.equals(status) ? ResManager.loadKDString("启用成功。",
						"RuleTaskExecuteFlowPluginManager_13", "epm-emr-formplugin", new Object[0])
						: ResManager.loadKDString("禁用成功。",
								"RuleTaskExecuteFlowPluginManager_16", "epm-emr-formplugin", new Object[0]));
	}

	/**
	 * 更新内容标签
	 *
	 * @param nodeTypeEnum
	 */
	public void updateBizLabel(RuleTaskNodeTypeEnum nodeTypeEnum) {
		// On deselection selectNode passes null here, and getLabelName decides the text for that
		// case.
		updateLabel("bizlabel", RuleTaskExecuteUtil.getLabelName(nodeTypeEnum));
	}

	private void updateLabel(String labelName, String text) {
		// A form without this label control is left unchanged.
		Label bizLabel = this.view.getControl(labelName);
		if (bizLabel != null) {
			bizLabel.setText(text);
			this.view.updateView(labelName);
		}
	}

	public void openTaskExecuteLogView() {
		// Needs a saved task. The log page id is this page's id plus the model id; if that tab is
		// already open under the main view, it is activated and its list refreshed instead of a
		// second tab being opened.
		Long taskId = LongUtil.toLong(this.dataModel.getValue("taskid"));
		if (IDUtils.isNull(taskId)) {
			this.view.showErrorNotification(ResManager.loadKDString("请先保存规则任务。",
					"RuleTaskExecuteFlowPluginManager_14", "epm-emr-formplugin", new Object[0]));
			return;
		}

		IFormView mainPageView = this.view.getMainView();
		ListShowParameter listShowParameter = new ListShowParameter();
		String pageId = this.view.getPageId() + getModelId();
		if (mainPageView != null && mainPageView.getView(pageId) != null) {
			IFormView childView = mainPageView.getView(pageId);
			childView.activate();
			BillList billList = childView.getControl("billlistap");
			billList.refresh();

			this.view.sendFormAction(childView);
			return;
		}
		listShowParameter.setPageId(pageId);
		listShowParameter.setBillFormId("emr_rule_task_log");
		//设置打开方式
		OpenStyleUtil.setRightOpenStyle4MainNewTabPage(listShowParameter, this.view,
				this.view.getFormShowParameter().getAppId());
		// The log list receives the model, the domain and a JSON array holding only this task id.
		listShowParameter.setCustomParam("model", getModelId());
		listShowParameter.setCustomParam("domain", getDomainId());
		listShowParameter.setCustomParam("ruleTaskIds", SerializationUtils.toJsonString(Collections.singleton(taskId)));
		this.view.showForm(listShowParameter);
	}

	/**
	 * Header model id; checkTask refuses to save while it is empty.
	 */
	private Long getModelId() {
		return LongUtil.toLong(this.dataModel.getValue("model_id"));
	}

	private Long getDomainId() {
		return LongUtil.toLong(this.dataModel.getValue("domain_id"));
	}

	/**
	 * Stored as the string "true" or "false" in the page cache; initData reads it to decide
	 * whether a new task's chart is reset.
	 */
	public void setModify(boolean isModify) {
		pageCache.put("cache_ruleexecute_is_modify", String.valueOf(isModify));
	}

	/**
	 * A missing or blank flag counts as unmodified.
	 */
	public boolean isModify() {
		String flagStr = pageCache.get("cache_ruleexecute_is_modify");
		if (StringUtils.isNotBlank(flagStr)) {
			return Boolean.parseBoolean(flagStr);
		}
		return false;
	}

	/**
	 * 初始化合并类型
	 *
	 * @param isConsolidation
	 */
	public void initMergeType(boolean isConsolidation) {
		// mergetype is shown only for consolidation, with one choice for each MergeRuleTypeEnum
		// value.
		this.view.setVisible(isConsolidation, "mergetype");
		if (isConsolidation) {
			ComboEdit mergeType = this.view.getControl("mergetype");
			mergeType.setComboItems(Arrays.stream(MergeRuleTypeEnum.values())
					.map(e -> new ComboItem(new LocaleString(e.getName()), e.getValue())).collect(Collectors.toList()));
		}
	}

	/**
	 * 处理规则分录中的选择结果， 过滤已存在的规则
	 *
	 * @param returnData
	 */
	public void dealRuleSelect(DynamicObjectCollection returnData) {
		// Adds rules picked in a selector to ruleentry. Rules already in the entry are dropped,
		// except the one in the selected row, which may be picked again. The first remaining rule
		// overwrites the selected row, or a new row when none is selected, and the rest are
		// appended.
		if (CollectionUtils.isNotEmpty(returnData)) {
			//选中的规则行
			Integer selectRowIndex = getSelectRowIndex("ruleentry");
			//选中的规则id
			Long selectRuleId = null;
			//选中行不为空时
			if (selectRowIndex != null) {
				selectRuleId = this.dataModel.getEntryRowEntity("ruleentry", selectRowIndex).getLong("ruleid");
			}
			//规则分录集合
			DynamicObjectCollection ruleDoc = this.dataModel.getEntryEntity("ruleentry");
			//原来的记录数
			int originSize = ruleDoc.size();
			Long finalSelectRuleId = selectRuleId;
			//移除在分录中已存在的规则
			Set<Long> ruleIds = ruleDoc.stream()
					.map(e -> e.getLong("ruleid"))
					.filter(e -> !e.equals(finalSelectRuleId) || e.longValue() == 0)
					.collect(Collectors.toSet());

			//规则类型
			Map<Long, String> ruleCategoryDetailByIds = RuleHelper.getRuleCategoryDetailByIds(
					returnData.stream()
							.map(d -> d.getLong("id"))
							.collect(Collectors.toList())
			);
			returnData.removeIf(e -> ruleIds.contains(e.getLong("id")));
			if (CollectionUtils.isNotEmpty(returnData)) {
				int j = 0;
				//选中一条规则数据
				if (selectRowIndex != null) {
					initRuleRow(returnData.get(0), selectRowIndex, ruleCategoryDetailByIds.get(returnData.get(0).getLong("id")));
					j = 1;
				} else {
					//未选中行，新增一条
					this.dataModel.batchCreateNewEntryRow("ruleentry", 1);
					initRuleRow(returnData.get(0), originSize, ruleCategoryDetailByIds.get(returnData.get(0).getLong("id")));
					j = 1;
					originSize++;
				}
				// Index trace: with a selected row, originSize 4 and three rules left, rule 0
				// fills the selected row and rules 1 and 2 go to rows 4 and 5. With no selection,
				// rule 0 goes to row 4, originSize becomes 5, and rules 1 and 2 go to rows 5 and
				// 6.
				if (returnData.size() > 1) {
					this.dataModel.batchCreateNewEntryRow("ruleentry", returnData.size() - 1);
					for (int i = j; i < returnData.size(); i++) {
						initRuleRow(returnData.get(i), originSize + i - 1, ruleCategoryDetailByIds.get(returnData.get(i).getLong("id")));
					}
				}
			}
		}
	}

	/**
	 * 获取分录当前选中的行索引
	 *
	 * @return
	 */
	public Integer getSelectRowIndex(String entryKey) {
		// Returns the first selected row of the grid with this key, or null when there is no
		// selection.
		EntryGrid paramGrid = this.view.getControl(entryKey);
		int[] selectRows = paramGrid.getSelectRows();
		if (selectRows != null && selectRows.length >= 1) {
			return selectRows[0];
		}
		return null;
	}

	/**
	 * 填充规则分录
	 *
	 * @param dyn            规则单据
	 * @param rowIndex       行索引
	 * @param categoryDetail 规则类型
	 */
	private void initRuleRow(DynamicObject dyn, int rowIndex, String categoryDetail) {
		// Fills one rule row with id, number, name and the category text looked up by the caller.
		this.dataModel.setValue("ruleid", dyn.getLong("id"), rowIndex);
		this.dataModel.setValue("rulenumber", dyn.getString("number"), rowIndex);
		this.dataModel.setValue("rulename", dyn.getString("name"), rowIndex);
		this.dataModel.setValue("rulecategorydetail", categoryDetail, rowIndex);
	}

	//==================子流程部分  start

	/**
	 * 处理节点类型选择结果
	 *
	 * @param returnData
	 */
	public void dealNodeTypeSelect(DynamicObjectCollection returnData) {
		// Each chosen type row becomes a new node whose container is the node now in nodeid. The
		// nodes are added to the container entry and sent as EVENT_CREATE without the isInit flag.
		if (CollectionUtils.isNotEmpty(returnData)) {
			JSONArray nodeArray = new JSONArray();
			String containerId = String.valueOf(this.dataModel.getValue("nodeid"));
			for (DynamicObject dynamicObject : returnData) {
				String type = dynamicObject.getString(RuleTaskNodeCustomBuilder.getSignByNumber(RuleTaskNodeCustomBuilder.getHiddenValue("type")));
				RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum.getByType(type);
				nodeArray.add(RuleTaskExecuteNodeUtil.generateNodeByType(ruleTaskNodeTypeEnum, containerId));
			}
			RuleTaskExecuteNodeUtil.containerJsonArray2PageEntry(dataModel, nodeArray);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("nodeArray", nodeArray);
			PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
					RuleExecuteConstants.RequestType.EVENT_CREATE.toString(), jsonObject);
			sendToVue(event);
		}
	}

	//==================子流程部分  end

	/**
	 * 容器子流程编码名称需和右侧流程图一致，无需保存
	 *
	 * @param actionName
	 */
	public void dealNodeContainerNumberNameChange(String actionName) {
		// Reacts only to user edits; writes made during selectNode or initData are ignored. The
		// edited container row's node is sent as a partial node with its id and either its number
		// (action "container_nodenumber") or its name (any other action), with isOnlyUpdateNonNull
		// true.
		if (Boolean.parseBoolean((String) pageCache.get("cache_is_selectnode")) || Boolean
				.parseBoolean((String) pageCache.get("cache_is_init"))) {
			return;
		}
		Integer selectRowIndex = getSelectRowIndex("containerentry");
		if (selectRowIndex != null) {
			Long nodeId = LongUtil.toLong(this.dataModel.getValue("container_nodeid", selectRowIndex));

			RuleTaskNode ruleTaskNode = new RuleTaskNode();
			ruleTaskNode.setId(nodeId);
			if (actionName.equals("container_nodenumber")) {
				ruleTaskNode
						.setNumber((String) this.dataModel.getValue("container_nodenumber", selectRowIndex));
			} else {
				ruleTaskNode.setName((String) this.dataModel.getValue("container_nodename", selectRowIndex));
			}
			// Set before the update so the next selectNode call is skipped once.
			pageCache.put("cache_is_ignore_nodeselect", "true");
			requestUpdateNode(false, true, ruleTaskNode);
		}
	}

	public void dealEtlTaskChange() {
		// Rebuilds the ETL parameter grid from the chosen ETL task's parameters, one row each: the
		// name, the value, and the parameter number in the hidden field. Skipped while selectNode
		// fills fields.
		if (Boolean.parseBoolean((String) pageCache.get("cache_is_selectnode"))) {
			return;
		}
		this.dataModel.deleteEntryData("etltaskenttry");
		Long etlTaskId = LongUtil.toLong(this.dataModel.getValue("eltlask_id"));
		DynamicObjectCollection dynamicObjectCollection = DataModelHelper
				.getParamsByTaskIds(Collections.singletonList(etlTaskId));
		Optional.ofNullable(dynamicObjectCollection).ifPresent(params -> {
			if (CollectionUtils.isNotEmpty(params)) {
				this.dataModel.batchCreateNewEntryRow("etltaskenttry", params.size());
				//行索引
				int rowIndex = 0;
				for (DynamicObject param : params) {
					this.dataModel.setValue("etltask_param", param.getString("params.param_name"), rowIndex);
					this.dataModel.setValue("etltask_paramvalue", param.getString("params.param_value"), rowIndex);
					this.dataModel
							.setValue(RuleTaskExecuteUtil.getHiddenControlKey("etltask_param"), param.getString("params.param_number"), rowIndex);
					rowIndex++;
				}
			}
		});
	}

	/**
	 * Clears the sub-task grid and refills it from the chosen sub-task's parameters; skipped while
	 * selectNode fills fields.
	 */
	public void dealSubTaskChange() {
		if (Boolean.parseBoolean((String) pageCache.get("cache_is_selectnode"))) {
			return;
		}
		this.dataModel.deleteEntryData("subtaskenttry");
		Long subTaskId = LongUtil.toLong(this.dataModel.getValue("subtask_id"));
		buildSubTaskParamEntry(subTaskId);
	}

	/**
	 * The query gives one row per param entry of the task, leaving out dimension id 0. Rows are
	 * written from index 0, so the grid should be empty first, as dealSubTaskChange ensures.
	 */
	public void buildSubTaskParamEntry(Long taskId) {
		//根据父子任务构造子任务执行参数
		Long modelId = LongUtil.toLong(this.dataModel.getValue("model_id"));
		DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
				.query("emr_rule_task_entity",
						"paramentry.dimension.id,paramentry.require,paramentry.member,paramentry.memberscope",
						new QFilter[]{
								new QFilter("id", "=", taskId)
										.and(new QFilter("paramentry.dimension.id", "!=", 0L))});
		if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
			Map<Long, List<DynamicObject>> dimParams = dynamicObjectCollection.stream().collect(
					Collectors
							.groupingBy(param -> param.getLong("paramentry.dimension.id"), LinkedHashMap::new,
									Collectors.toList()));
			this.dataModel.batchCreateNewEntryRow("subtaskenttry", dimParams.size());

			int rowIndex = 0;
			for (Map.Entry<Long, List<DynamicObject>> entry : dimParams.entrySet()) {
				Long dimId = entry.getKey();
				List<DynamicObject> dimParamList = entry.getValue();
				this.dataModel.setValue("subtask_taskdim", dimId, rowIndex);
				// Members with invalid ids are dropped, repeated ids keep the first scope, and
				// scope 0 becomes ONLY's index; a dimension with no valid member keeps only its
				// dimension cell.
				Map<Long, Integer> memberScopeMap = dimParamList.stream()
						.filter(param -> LongUtil.isvalidLong(param.getLong("paramentry.member")))
						.collect(Collectors.toMap(param -> param.getLong("paramentry.member"),
								param -> param.getInt("paramentry.memberscope") == 0 ? (RangeEnum.ONLY.getIndex()) : param
										.getInt("paramentry.memberscope"), (v1, v2) -> v1));
				if (MapUtils.isNotEmpty(memberScopeMap)) {
					this.dataModel.setValue(RuleTaskExecuteUtil.getHiddenControlKey("subtask_taskmember"),
							JSONUtils.toString(memberScopeMap), rowIndex);
					RuleFormUtils.MemberInfo memberInfo = RuleFormUtils.expandMemberInfo(memberScopeMap, modelId, dimId);
					this.dataModel.setValue("subtask_taskmember", String.join(",", memberInfo.getNames()), rowIndex);
				}
				rowIndex++;
			}
		}
	}

	/**
	 * Runs this task once with a single parameter set; doExecuteTaskNew passes a whole list
	 * instead.
	 */
	public void doExecuteTask(Long taskId,
							  BizRuleExecParam ruleParam) {
		EmrRuleExecuteServiceHelper.executeRuleTask(Collections.singletonList(new RuleTaskExecuteRequestParam(taskId)), Collections
				.singletonList(ruleParam));
	}

	public void doExecuteTaskNew(Long taskId,
								 List<BizRuleExecParam> ruleParamList) {
		EmrRuleExecuteServiceHelper.executeRuleTask(Collections.singletonList(new RuleTaskExecuteRequestParam(taskId)), ruleParamList);
	}


	/**
	 * 根据单据管理流程图
	 *
	 * @param dyn
	 * @return 流程图状态值
	 */
	public String buildExecuteFlow(DynamicObject dyn) {

		// Merges current database node data into the stored chart JSON. Every chart node whose id
		// matches a stored node gets its label, number and description replaced; chart nodes
		// without a match stay as stored. Returns "" when flowstyle is empty or cannot be parsed.
		// Stored node ids must be unique for the toMap call.
		RuleTaskEntity ruleTaskEntity = getRuleTaskEntity(dyn);
		List<RuleTaskNode> ruleTaskNodeList = ruleTaskEntity.getRuleTaskNodeList();
		Map<Long, RuleTaskNode> ruleTaskNodeIdMap = ruleTaskNodeList.stream()
				.collect(Collectors.toMap(RuleTaskNode::getId, Function.identity()));

		String executeFlow = dyn.getString("flowstyle");
		if (StringUtils.isEmpty(executeFlow))
			return "";
		JSONObject flow = JSONUtils.parse(executeFlow, JSONObject.class);
		//流程图解析失败
		if (flow == null)
			return "";

		Optional.ofNullable((List<Map<String, Object>>) flow.get("orderedNodes"))
				.ifPresent(
						nodes -> {
							//设置节点名称、编码、描述及内容
							nodes.forEach(node -> {
								Long nodeId = LongUtil.toLong(node.get("id"));
								Optional.ofNullable(ruleTaskNodeIdMap.get(nodeId))
										.ifPresent(ruleTaskNode -> {
											Map<String, Object> data = (Map<String, Object>) node.get("data");
											if (data != null) {
												data.put("label", ruleTaskNode.getName());
												data.put("number", ruleTaskNode.getNumber());
												data.put("desc", ruleTaskNode.getDescription());
												RuleTaskNodeTypeEnum ruleTaskNodeTypeEnum = RuleTaskNodeTypeEnum
														.getByType(ruleTaskNode.getNodeType());
												// Containers keep their stored content. Other nodes
												// take the first detail's property as JSON, or ""
												// when that property is null; with no details the
												// stored content stays.
												if (ruleTaskNodeTypeEnum != RuleTaskNodeTypeEnum.CONTAINER) {
													if (CollectionUtils.isNotEmpty(ruleTaskNode.getDetail())) {
														RuleTaskConfig property = ruleTaskNode.getDetail().get(0)
																.getProperty();
														data.put("content",
																property == null ? "" : JSONUtils.toJson(property));
													}
												}
											}
										});
							});
						});
		return JSONUtils.toString(flow);

	}

	public RuleTaskEntity getRuleTaskEntity(DynamicObject dyn) {
		// Converts the loaded record into the model type whose node list buildExecuteFlow reads.
		return (RuleTaskEntity) new RuleTaskEntity().genObjectFromDynamicObject(dyn);
	}

	/**
	 * 选中多个容器子流程节点进行删除时候，同容器子流程删除一并删除前端节点 当前容器子流程数据,其他子流程数据模型在保存调用服务时删除
	 *
	 * @param selectContainerId
	 * @param deleteNodeIds
	 */
	public void deleteContainerNodes(String selectContainerId, List<String> deleteNodeIds) {
		// Asks the chart to remove these nodes from the given container as EVENT_DELETE_CONTAINER.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("selectContainerId", selectContainerId);
		jsonObject.put("deleteNodeIds", deleteNodeIds);
		PluginCallbackEvent<Object> event = new PluginCallbackEvent<>(
				RuleExecuteConstants.RequestType.EVENT_DELETE_CONTAINER.toString(), jsonObject);
		sendToVue(event);
	}

	/**
	 * 容器子流程新增节点，同时更新节点子流程名称、编号、类型等
	 *
	 * @param _param
	 */
	public void requestChildNodeAdd(final JSONObject _param) {
		// Acts only when the panel shows a container and the added node's containerId matches it.
		// It then appends a row to containerentry with the node's id, number, label and type
		// description; otherwise nothing happens.
		Long nodeId = LongUtil.toLong(this.dataModel.getValue("nodeid"));
		String nodeType = (String) this.dataModel.getValue("nodetype");
		if (IDUtils.isNotNull(nodeId) && RuleTaskNodeTypeEnum.CONTAINER.getType().equals(nodeType) && _param != null) {
			if (_param.get("node") instanceof JSONObject) {
				JSONObject nodeParam = _param.getJSONObject("node");
				Long containerId = LongUtil.toLong(nodeParam.get("containerId"));
				if (nodeId.equals(containerId)) {
					// The row is added to the data entity directly and the grid is then refreshed
					// by key.
					DynamicObjectCollection entryEntity = this.dataModel.getDataEntity(true)
							.getDynamicObjectCollection("containerentry");
					DynamicObject dynamicObject = entryEntity.addNew();
					dynamicObject.set("container_nodeid", LongUtil.toLong(nodeParam.getString("id")));
					dynamicObject.set("container_nodenumber", nodeParam.getString("number"));
					dynamicObject.set("container_nodename", nodeParam.getString("label"));
					String type = nodeParam.getString("type");
					dynamicObject.set("container_nodetype", RuleTaskNodeTypeEnum.getByType(type).getDesc());

					this.view.updateView("containerentry");
				}
			}
		}
	}

	@NotNull
	public static List<Map<String, Object>> getParamList(DynamicObjectCollection params) {
		// Groups query rows by dimension in first-seen order, one map per dimension. "request"
		// holds the first row's required flag; "mid" holds id-to-scope JSON where invalid ids are
		// dropped, the first scope wins and 0 becomes ONLY. Rows (D1,m1,0), (D1,m2,3) give one
		// item for D1 with m1 at ONLY's index and m2 at 3.
		Map<Long, List<DynamicObject>> dimParams = params.stream().collect(
				Collectors.groupingBy(param -> param.getLong("paramentry.dimension.id"), LinkedHashMap::new,
						Collectors.toList()));
		List<Map<String, Object>> paramList = new ArrayList<>();
		dimParams.forEach((dimId, dimParamList) -> {
			Map<String, Object> item = new HashMap<>();
			item.put("dimension", dimId);
			item.put("request", dimParamList.get(0).getBoolean("paramentry.require"));

			Map<Long, Integer> memberScopeMap = dimParamList.stream()
					.filter(param -> LongUtil.isvalidLong(param.getLong("paramentry.member")))
					.collect(Collectors.toMap(param -> param.getLong("paramentry.member"),
							param -> param.getInt("paramentry.memberscope") == 0 ? (RangeEnum.ONLY.getIndex()) : param
									.getInt("paramentry.memberscope"), (v1, v2) -> v1));
			item.put("mid", JSONUtils.toString(memberScopeMap));

			paramList.add(item);
		});
		return paramList;
	}

	@NotNull
	public static List<Map<String, Object>> getParamList(long taskId) {
		// Reads every param entry row of the task, without the dimension filter used in
		// buildSubTaskParamEntry.
		DynamicObjectCollection doc = QueryServiceHelper.query("emr_rule_task_entity",
				"paramentry.dimension.id,paramentry.require,paramentry.member,paramentry.memberscope",
				new QFilter[]{new QFilter("id", "=", taskId)});
		return getParamList(doc);
	}
}
