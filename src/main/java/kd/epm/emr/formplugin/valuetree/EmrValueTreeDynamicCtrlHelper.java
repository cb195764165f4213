/*
 * Connects a value-tree form to its embedded custom controls. It loads and saves the tree as JSON,
 * pushes events to those controls, and opens member F7 dialogs and modal forms. Stored trees live
 * in the "detail" field of epdm_valuetree and are parsed into UiData; initTree and dataInit send
 * them to "customcontrolap", while filter fields and F7 selections go to "customcontrolap1".
 * expressCondition takes each node's source quota, reads its type from epdm_quota, and collects
 * filter fields in the shape that type uses. openF7 hands a built parameter to a caller-supplied
 * handler, and the selection later returns through F7Callback with the caller's action id.
 */
package kd.epm.emr.formplugin.valuetree;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.valuetree.constants.Constants;
import kd.epm.emr.formplugin.valuetree.models.CardDomain;
import kd.epm.emr.formplugin.valuetree.models.EmrPluginCallbackEvent;
import kd.epm.emr.formplugin.valuetree.models.IndicatorModeling;
import kd.epm.emr.formplugin.valuetree.models.NodeEntitySerialize;
import kd.epm.emr.formplugin.valuetree.models.SolutionFilterDataTypeEnum;
import kd.epm.emr.formplugin.valuetree.models.SolutionFilterProps;
import kd.epm.emr.formplugin.valuetree.models.UiData;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epdm.business.quota.enums.QuotaResTypeEnum;
import kd.epm.epdm.business.quota.helper.QuotaHelper;
import kd.epm.epdm.business.quota.model.DmQuotaDetail;
import kd.epm.epdm.business.quota.model.OlapDetail;
import kd.epm.epdm.business.quota.model.OlapDetailDim;
import kd.epm.epdm.business.valuetree.helper.ValueTreeHelper;

public class EmrValueTreeDynamicCtrlHelper {

	/**
	 * Shared by the static helpers; getValueTreeData writes the exceptions it swallows here.
	 */
	static Log logger = LogFactory.getLog(EmrValueTreeDynamicCtrlHelper.class);


	/**
	 * Copies only the id, name and number strings from the record; every other IndicatorModeling
	 * field keeps its default.
	 */
	public static IndicatorModeling getQuota(DynamicObject data) {
		IndicatorModeling props = new IndicatorModeling();
		props.setId(data.getString("id"));
		props.setName(data.getString("name"));
		props.setNumber(data.getString("number"));
		return props;
	}

	/**
	 * Each row's value at index 1 is mapped when it is a DynamicObject, and an empty
	 * IndicatorModeling is used otherwise, so the result has the same size and order as the
	 * collection.
	 */
	public static List<IndicatorModeling> getQuota(MulBasedataDynamicObjectCollection data) {
		return data.stream().map(x -> {
			if (x.get(1) instanceof DynamicObject) {
				return getQuota((DynamicObject) x.get(1));
			}
			return new IndicatorModeling();
		}).collect(Collectors.toList());
	}


	/**
	 * Null or empty json yields null, which initTree and dataInit treat as no stored tree.
	 */
	public static UiData deserializesFromJson(String json) {
		if (StringUtils.isEmpty(json)) {
			return null;
		}
		return JSONUtils.parse(json, UiData.class);
	}


	/**
	 * The whole UiData is serialized into the "detail" entry and written by id; the result is
	 * whatever updateValueTree reports.
	 */
	public static boolean save(UiData data) {
		Map<String, Object> params = new HashMap<>(1);
		params.put("id", data.getId());
		params.put("detail", JSONUtils.toJson(data));
		return ValueTreeHelper.updateValueTree(params);
	}



	/**
	 * Returns null when IDUtils counts the id as null or no epdm_quota row matches; otherwise it
	 * maps the stored quotatype string through QuotaResTypeEnum.get, which expressCondition
	 * compares against DataModel, SQL and Olap.
	 */
	public static QuotaResTypeEnum getIndicatorType(Long id) {
		if (IDUtils.isNull(id)) {
			return null;
		}
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject one = QueryServiceHelper.queryOne("epdm_quota", "quotatype", new QFilter[]{filter});
		if (one == null) {
			return null;
		}
		String type = one.getString("quotatype");
		return QuotaResTypeEnum.get(type);
	}



	/**
	 * Only the detail field feeds the result, and null covers a missing row, an empty detail and
	 * any exception (which is logged) alike.
	 */
	public static UiData getValueTreeData(Long id) {
		try {
			QFilter filter = new QFilter("id", "=", id);
			DynamicObject valueTree = QueryServiceHelper.queryOne("epdm_valuetree", "number,name,category.name,detail", new QFilter[]{filter});
			if (valueTree == null) {
				return null;
			}
			UiData uiData = EmrValueTreeDynamicCtrlHelper.deserializesFromJson(valueTree.getString("detail"));

			return uiData;
		} catch (Exception e) {
			logger.error(e);
		}
		return null;
	}

	/**
	 * Compares each cached dimension's number to dimNumber ignoring case. For each match it builds
	 * a multi-select parameter ordered by longnumber, showing number and name, with views enabled,
	 * then passes it to eventHandler. When nothing matches, the handler never runs.
	 */
	public static void openF7(String dimNumber, List<SelectedData> selectedMembers,Long modelId,Long bizModelId,Consumer<MemberF7Parameter> eventHandler) {
		EmrModelCacheHelper.get(modelId).getDimensionCollection().forEach(o -> {
			if (o.getNumber().equalsIgnoreCase(dimNumber)) {
				MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, o.getNumber());
				f7Param.setOrderBy("longnumber");
				f7Param.setEnableView(true);
				f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
				f7Param.setMultiSelect(true);
				f7Param.setBizModelId(bizModelId);

				// View ids are set as a filter only when the business model dimension defines
				// some; a null or empty list adds no view filter.
				List<Long> viewIds = getViewIds(modelId, bizModelId, o.getNumber());
				if (viewIds != null && !viewIds.isEmpty()) {
					f7Param.setViewFilterList(viewIds);
				}


				// Preselection is applied only for a non-empty list, so an empty list leaves the
				// parameter's default.
				if (!CollectionUtils.isEmpty(selectedMembers)) {
					f7Param.setSelectedMembers(selectedMembers);
				}

				if (o.getDimType().getDimTypeEnum() == DimTypeEnum.Currency) {
					// 币种维度排除编码为 DC 的成员
					QFilter filter = new QFilter("number", "<>", "DC");
					f7Param.addCustomCommFilter(filter);
				}

				eventHandler.accept(f7Param);
			}
		});
	}

	/**
	 * 获取视图id
	 */
	public static List<Long> getViewIds(long modelId, long bizModelId, String number) {
		// Returns an empty list when the business model or its dimension named by number is
		// absent; otherwise it returns the dimension's view id list, which openF7 checks for both
		// null and empty.
		BizModelBean bizModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
		if (bizModel == null) {
			return new ArrayList<>(1);
		}
		IBizModelDim dim = bizModel.getBizModelDim(number);
		if (dim == null) {
			return new ArrayList<>(1);
		}
		List<Long> viewIds = dim.getViewIds();
		return viewIds;
	}


	/**
	 * Always targets the control keyed "customcontrolap"; a null view is ignored.
	 */
	public static <T> void SendToVue(IFormView view, EmrPluginCallbackEvent<T> data) {
		if (view == null) {
			return;
		}
		CustomControl custom = view.getControl("customcontrolap");
		custom.setData(data);
	}


	/**
	 * Like the two-argument form but for a caller-chosen key, and it also returns quietly when the
	 * view has no control under that key.
	 */
	public static <T> void SendToVue(IFormView view, EmrPluginCallbackEvent<T> data,String ccKey) {
		if (view == null) {
			return;
		}
		CustomControl custom = view.getControl(ccKey);
		if(custom == null)return;
		custom.setData(data);
	}



	/**
	 * Does nothing for a null id. Otherwise it sends the stored tree as a DATA_PREVIEW event, with
	 * DATA_COMMON_FILTER as the third argument. If the tree could not be loaded, it shows a
	 * localized error instead.
	 */
	public static void initTree(Long id, IFormView view) {
		if (!IDUtils.isNull(id)) {
			UiData valueTreeData = EmrValueTreeDynamicCtrlHelper.getValueTreeData(id);
			if (valueTreeData != null) {
				SendToVue(view, new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_PREVIEW.name(), valueTreeData,Constants.PropsDataType.DATA_COMMON_FILTER.name()));
			} else {
				view.showErrorNotification(ResManager.loadKDString("获取价值树方案失败", "emr_value_tree02", "epm-emr-formplugin", new Object[0]));
			}
		}
	}

	/**
	 * Each node's sourceId is treated as a quota id and its detail is read in the type matching
	 * that quota. Nodes whose type is null or not DataModel, SQL or Olap add nothing, and a null
	 * data sends nothing at all.
	 */
	public static void expressCondition(IFormView view, UiData data, List<SolutionFilterProps> cacheProps) {
		if (data == null) {
			return;
		}
		// A set keeps equal props from several nodes once, using SolutionFilterProps equality.
		Set<SolutionFilterProps> propsList = new HashSet<>(1);

		data.getNodes().forEach(x -> {
			QuotaResTypeEnum indicatorType = getIndicatorType(IDUtils.toLong(x.getSourceId()));
			if (QuotaResTypeEnum.DataModel == indicatorType) {
				DmQuotaDetail val = QuotaHelper.get().getQuotaDetail(IDUtils.toLong(x.getSourceId()), DmQuotaDetail.class);

				if (val != null) {
					val.getDetailList().forEach(y -> {
						// Data-model quotas give one text filter per detail entry, taking its
						// field name and field content.
						SolutionFilterProps p1 = new SolutionFilterProps(y.getFieldName(), y.getFieldContent(), "=", null, SolutionFilterDataTypeEnum.TEXT);
						p1.setOwnerId(x.getSourceId());
						propsList.add(p1);
					});
				}

			} else if (QuotaResTypeEnum.SQL == indicatorType) {
				// SQL quotas are read as a raw Map. Only a detailItems value that is an ArrayList
				// is used, and each item's "field" entry supplies both the name and the number
				// arguments.
				Map val = QuotaHelper.get().getQuotaDetail(IDUtils.toLong(x.getSourceId()), Map.class);
				if (val != null && (val.get("detailItems") instanceof ArrayList)) {
					ArrayList<LinkedHashMap<String, Object>> detailItems = (ArrayList<LinkedHashMap<String, Object>>) val.get("detailItems");
					for(LinkedHashMap<String, Object> i:detailItems){
						SolutionFilterProps p = new SolutionFilterProps((String) i.get("field"), (String) i.get("field"), "=", null, SolutionFilterDataTypeEnum.TEXT);
						p.setOwnerId(x.getSourceId());
						propsList.add(p);
					}

				}

			} else if (QuotaResTypeEnum.Olap == indicatorType) {
				// OLAP quotas give one basic-data filter per dimension, each carrying the quota's
				// model and business model ids as strings.
				OlapDetail val = QuotaHelper.get().getQuotaDetail(IDUtils.toLong(x.getSourceId()), OlapDetail.class);
				if (val != null) {
					for (OlapDetailDim dim : val.getDims()) {
						SolutionFilterProps p = new SolutionFilterProps(dim.getDimNumber(),
								dim.getDimName(), "=", null, SolutionFilterDataTypeEnum.BASIC_DATA);
						p.setOwnerId(x.getSourceId());
						p.setBizModelId(val.getBizModelId() + "");
						p.setModelId(val.getModelId() + "");

						propsList.add(p);
					}

				}
			}

		});

		// Restores earlier choices: for each collected prop, the first cached prop with the same
		// field name and field number supplies its value and display name.
		if (!CollectionUtils.isEmpty(cacheProps)) {
			for (SolutionFilterProps filterProps : propsList) {
				Optional<SolutionFilterProps> first = cacheProps.stream().filter(x -> Objects.equals(x.getFieldName(), filterProps.getFieldName()) && Objects.equals(x.getFieldNumber(), filterProps.getFieldNumber())).findFirst();
				if (first.isPresent()) {
					filterProps.setValue(first.get().getValue());
					filterProps.setDisplayName(first.get().getDisplayName());
				}
			}
		}

		// Sorting by field number gives the unordered set a fixed order before it is sent.
		SolutionFilterProps[] sortedProps = propsList.toArray(new SolutionFilterProps[]{});
		Arrays.sort(sortedProps, Comparator.comparing(SolutionFilterProps::getFieldNumber));
		JSONObject obj = new JSONObject();
		obj.put("id", data.getId());
		obj.put("filterFields", sortedProps);
		// The sorted fields and the tree id go to "customcontrolap1", not the main control.
		SendToVue(view, new EmrPluginCallbackEvent(Constants.PropsDataType.DATA_COMMON_FILTER.name(), obj),"customcontrolap1");
	}


	public static void search(UiData data) {
		if (data == null) {
			return;
		}

		for (NodeEntitySerialize node : data.getNodes()) {
			CardDomain card = node.getCard();
			if (card != null) {
				card.setData(new SecureRandom().nextDouble() + "");
			}
		}
	}


	/**
	 * Builds two forms of the selection. One is a display string from AdanalyticsMemberHelper over
	 * all selected members. The other is a list of dimId, id and scope strings. Both go to
	 * "customcontrolap1" as DATA_DIM_F7, with actionId passed along unchanged. A null result sends
	 * nothing.
	 */
	public static void F7Callback(IFormView view, MultiF7Result result, String actionId) {
		if (result == null) {
			return;
		}

		//给vue回调
		List<EpbsSelectedMember> selectedMemberList = result.getSelectedMemberList();
		List<EmrDefaultDimMember> collect = selectedMemberList.stream().map(x -> new EmrDefaultDimMember(x.getId(), x.getName(), x.getNumber(), x.getScope(), Long.valueOf(x.getViewId()), x.getViewNumber(), x.getParentNumber())).collect(Collectors.toList());
		String name = AdanalyticsMemberHelper.getDefaultMembersString(collect);
		JSONObject objs = new JSONObject();
		objs.put("name", name);
		List<JSONObject> c1 = result.getSelectedMemberList().stream().map(v -> {
			JSONObject j1 = new JSONObject();
			j1.put("dimId", v.getDimId() + "");
			j1.put("id", v.getId() + "");
			j1.put("scope", v.getScope() + "");
			return j1;
		}).collect(Collectors.toList());
		objs.put("result", c1);

		SendToVue(view, new EmrPluginCallbackEvent(Constants.PropsDataType.DATA_DIM_F7.name(), objs, actionId),"customcontrolap1");


	}


	/**
	 * The form opens modally and its closing is reported to closeCallBack.
	 */
	public static FormShowParameter initFormShowParameter(String formId, CloseCallBack closeCallBack) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(closeCallBack);
		return formShowParameter;
	}


	/**
	 * Fills the three header labels from the custom show parameters, using empty text for missing
	 * keys. It then sends the tree passed in "data_value_tree". If that is missing, empty or
	 * parses to null, it sends a new UiData holding only id, name and number. A missing id becomes
	 * an empty string through the concatenation.
	 */
	public static void dataInit(IFormView view) {

		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		String category = (String) params.getOrDefault("label_category_name", "");
		String number = (String) params.getOrDefault("label_number", "");
		String id = params.getOrDefault("id", "") + "";
		String name = (String) params.getOrDefault("label_value_tree_name", "");
		((Label) view.getControl("label_category_name")).setText(category);
		((Label) view.getControl("label_number")).setText(number);
		((Label) view.getControl("label_value_tree_name")).setText(name);

		//尝试反序列化
		Object v = params.getOrDefault("data_value_tree", "");
		UiData uiData = deserializesFromJson(v.toString());
		if (uiData == null) {
			uiData = new UiData();
			uiData.setId(id);
			uiData.setName(name);
			uiData.setNumber(number);
		}

		SendToVue(view, new EmrPluginCallbackEvent(Constants.PropsDataType.DATA_INIT.name(), uiData));



	}



	/**
	 * Opens epdm_valuetree_addnew modally; the closing result reaches closeCallBack, and
	 * createSolutionCallback reads an "id" from such a result map.
	 */
	public static void createSolution(IFormView view, CloseCallBack closeCallBack) {
		FormShowParameter formShowParameter = initFormShowParameter("epdm_valuetree_addnew", closeCallBack);
		view.showForm(formShowParameter);
	}


	/**
	 * Links a newly created solution to the node cached in the page under NODE_ENTITY_STRING. The
	 * map's id is added to the node config's related solution ids unless already present, and the
	 * updated node is sent as DATA_UPDATE_INDICATOR. Nothing is sent without a map, cached json, a
	 * parsed node or its config.
	 */
	public static void createSolutionCallback(Map<String, Object> map, IFormView view) {
		if (map != null) {
			String json = view.getPageCache().get("NODE_ENTITY_STRING");
			Long id = IDUtils.toLong(map.get("id"));
			if (StringUtils.isEmpty(json)) {
				return;
			}
			NodeEntitySerialize data = JSONUtils.parse(json, NodeEntitySerialize.class);
			//响应给vue
			if (data == null || data.getConfig() == null) {
				return;
			}
			List<String> ids = data.getConfig().getRelatedSolutionIds();
			if (CollectionUtils.isEmpty(ids)) {
				// A null or empty list is replaced by a single-element list holding the new id
				// instead of being appended to.
				data.getConfig().setRelatedSolutionIds(Collections.singletonList(id + ""));
			} else {
				if (!ids.contains(id + "")) {
					ids.add(id + "");
				}
			}

			SendToVue(view, new EmrPluginCallbackEvent(Constants.PropsDataType.DATA_UPDATE_INDICATOR.name(), data));

		}
	}


}
