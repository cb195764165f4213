package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
		implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
		ICommunicateBtwForm, MainPage, ITemplateConstant,HideShowSpreadRowCols {

	protected static final Set<String> DropPanel = Sets.newHashSet("areaviewpanel", "rowdimpanel", "coldimpanel");

	protected boolean exchangeElement;
	protected boolean dropConfirm;

	protected boolean beforeElementDrop(String target, String source) {
		String targetPanel = getDynamicPageHelper().getPanelForEventArgs(target);
		String sourcePanel = getDynamicPageHelper().getPanelForEventArgs(source);
		if (!DropPanel.contains(targetPanel) || !DropPanel.contains(sourcePanel)) {
			throw new KDBizException(ResManager.loadKDString("该区域不允许拖拽。", "AbstractTemplateProcessPlugin_37",
					"epm-emr-formplugin", new Object[0]));
		}
		checkHasReportRecord();
		// 属性
		if (!Objects.equals(sourcePanel, targetPanel) && isProperty(source)) {
			throw new KDBizException(ResManager.loadKDString("属性控件不允许拖动到其他面板。", "AbstractTemplateProcessPlugin_38",
					"epm-emr-formplugin", new Object[0]));
		}
		// 跨面板拖动且表头设置了浮动时，标记清除浮动成员设置
		if (!Objects.equals(sourcePanel, targetPanel) && getMultiAreaSetting().headerHasSetFloat()) {
			this.setClearFloatMemberSetting(true);
		}
		// 交换时的条件
		if (!Objects.equals(sourcePanel, targetPanel)
				&& ("rowdimpanel".equals(sourcePanel) || "coldimpanel".equals(sourcePanel))) {
			List<Map<String, String>> allPoint = getDynamicPageHelper().getAllPoint();
			// Property elements are not counted. A panel with dimension A and property A.x still
			// counts as one dimension.
			long sourceDimCount = getDynamicPageHelper().getAllPoint(allPoint, sourcePanel).stream()
					.filter(e -> !isProperty(e.get("sign"))).count();
			long targetDimCount = getDynamicPageHelper().getAllPoint(allPoint, targetPanel).stream()
					.filter(e -> !isProperty(e.get("sign"))).count();
			// Both panels hold exactly one dimension, so the drop becomes a swap. Otherwise moving
			// the only dimension out of the row or column panel is refused, including into area
			// view.
			if (sourceDimCount == 1 && targetDimCount == 1 && !"areaviewpanel".equals(targetPanel)) {
				exchangeElement = true;
			} else if (sourceDimCount == 1) {
				throw new KDBizException(
						ResManager.loadKDString("行维和列维至少需要有一个维度。", "AbstractTemplateProcessPlugin_40",
								"epm-emr-formplugin", new Object[0]));
			}
		}
		// 行列调整到区域隐藏时弹框提示
		if (!dropConfirm && !Objects.equals(sourcePanel, targetPanel)
				&& ("rowdimpanel".equals(sourcePanel) || "coldimpanel".equals(sourcePanel))
				&& "areaviewpanel".equals(targetPanel)) {
			List<IHeaderInfo> headerInfos = "rowdimpanel".equals(sourcePanel) ? getMultiAreaSetting().getRowHeaders(): getMultiAreaSetting().getColHeaders();

			Map<String, String> dimMap = getDynamicPageHelper().getPointBySign(source);
			IHeaderInfo headerInfo = headerInfos.stream().filter(e -> Objects.equals(e.getNumber(), dimMap.get("number"))).findFirst().orElseGet(() -> null);
			if (null != headerInfo && CollectionUtils.isNotEmpty(headerInfo.getHeaderObjects().stream().filter(e -> null != e && StringUtils.isNotEmpty(e.getNumber())).collect(Collectors.toList()))) {
				String msg = ResManager.loadKDString("行列维度调整到区域隐藏，对应维度设置的成员将自动清除，确定要执行调整吗？", "AbstractTemplateProcessPlugin_41",
						"epm-emr-formplugin", new Object[0]);
				getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("drop_to_areaviewpanel", this));
				// False means a confirm dialog is open. The drop only goes on through the
				// "drop_to_areaviewpanel" callback.
				return false;
			}
		}

		return true;
	}

	private void setClearFloatMemberSetting(boolean clear) {
		this.clearFloatMemberSetting = clear;
	}

	private boolean clearFloatMemberSetting;

	public boolean isClearFloatMemberSetting() {
		return this.clearFloatMemberSetting;
	}

	protected String elementDrop(String source, String target, List<Map<String, String>> mapList) {
		String targetPanel = getDynamicPageHelper().getPanelForEventArgs(target);
		String sourcePanel = getDynamicPageHelper().getPanelForEventArgs(source);
		// Target signs are read before the helper moves the element, because that call rewrites
		// mapList. The exchange step below needs the target panel's old contents.
		List<String> targetAllSigns = getDynamicPageHelper().getAllPoint(mapList, targetPanel).stream()
				.map(e -> e.get("sign")).collect(Collectors.toList());

		String elementSign = getDynamicPageHelper().elementDrop(source, target, mapList, this);
		if (!Objects.equals(sourcePanel, targetPanel)) {
			// This is built after the move, so it lists only what is left in the source panel.
			List<String> sorlist = mapList.stream().filter(e -> sourcePanel.equals(e.get("panel")))
					.map(e -> this.convertSign(e)).collect(Collectors.toList());
			// ## 如果拖到区域维
			if ("areaviewpanel".equals(targetPanel)) {
				List<String> delProperty = clearPropertyByHasPropertyDimDrop(source, sorlist);
				mapList.removeIf(e -> sourcePanel.equals(e.get("panel")) && delProperty.contains(this.convertSign(e)));
			} else {
				// ## 如果拖到行维或列维
				List<String> delProperty = getPropertyByHasPropertyDimDrop(source, sorlist);
				// Properties tied to the moved dimension follow it to the target. Cache keys are
				// turned back into the element signs of the source panel.
				delProperty.forEach(e -> {
					getDynamicPageHelper().elementDrop(reverseConvertSign(sourcePanel, e), target, mapList, this);
				});
				// ## 如果是行维列维交换位置
				if (exchangeElement) {
					targetAllSigns.forEach(e -> {
						getDynamicPageHelper().elementDrop(e, sourcePanel, mapList, this);
					});
				}
			}
		}
		// Panel lists are rebuilt from mapList after all moves. They use the convertSign key
		// format that getRowColEntry and getViewEntry read back.
		List<String> collist = mapList.stream().filter(e -> "coldimpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());
		List<String> rowlist = mapList.stream().filter(e -> "rowdimpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());
		List<String> viewlist = mapList.stream().filter(e -> "areaviewpanel".equals(e.get("panel")))
				.map(e -> this.convertSign(e)).collect(Collectors.toList());

		getPageCache().put("col", SerializationUtils.toJsonString(collist));
		getPageCache().put("row", SerializationUtils.toJsonString(rowlist));
		getPageCache().put("view", SerializationUtils.toJsonString(viewlist));
		return elementSign;
	}

	protected void afterElementDrop(String target, String source) {
		needRepaint();
		syncSettingFromPanel();
	}

	/**
	 * 获取当前区域的维度属性选择缓存key
	 */
	protected String getAreaCacheKey() {
		// The key is per data area; for example area "A1" gives "CacheDimPropertySelected_A1".
		String result = "CacheDimPropertySelected_" + this.getActiveDataArea();
		return result;
	}

	/**
	 * 获取行列排序的所有维度
	 */
	protected List<IDimension> getRankDim(IDataAreaSetting areaSetting) {
		// This returns null, not an empty list, when the setting has no row or column dimensions.
		if (CollectionUtils.isEmpty(areaSetting.getRowColDims())) {
			return null;
		}
		List<String> dimNumbers = areaSetting.getRowColDims();
		// The result follows the order of getAllDimsCache, not the order of getRowColDims.
		return getAllDimsCache().stream().filter(e -> dimNumbers.contains(e.getNumber())).collect(Collectors.toList());
	}

	private BizModelBean relationModelBean = null;

	/**
	 * 获取关系模型对象
	 */
	protected BizModelBean getRelationModelBean(Long relaModelId) {
		// The model is loaded once per instance, and later ids are ignored. For a non-relation
		// model it stays null.
		if (null == this.relationModelBean && isRelation()) {
			this.relationModelBean = getRelationModel(relaModelId);
		}
		return this.relationModelBean;
	}

	private Map<String, BizModelFieldBean> relaFieldMap = null;

	/**
	 * 获取关系表字段的缓存
	 */
	public Map<String, BizModelFieldBean> getRelaFieldMap() {
		// The map is built once from the model of the current business model id.
		if (this.relaFieldMap == null) {
			BizModelBean bean = this.getRelationModelBean(getCurrentBizModelId());
			relaFieldMap = RelationModelBeanProvider.getFieldBeanMap(bean);

		}
		return this.relaFieldMap;
	}

	/**
	 * 获取所有的行维或者列维
	 */
	protected List<String> getRowColEntry(boolean isRow) {
		String rowCOl = isRow ? "row" : "col";
		// The list is built once per cache key. After that the stored list is returned and the
		// headers are not read again.
		if (getPageCache().get(rowCOl) == null) {
			List<String> list = new ArrayList<>();
			IDataAreaSetting ae = getMultiAreaSetting();
			List<IDimension> rank = getRankDim(ae);
			if (ae == null) {
				rank.remove(rank.size() - 1);
				rank.forEach(e -> this.setDimInfoMapCache(e, list));
			} else {
				List<IHeaderInfo> rowColHeaders = isRow ? ae.getRowHeaders() : ae.getColHeaders();
				if (CollectionUtils.isNotEmpty(rowColHeaders)) {
					for (IHeaderInfo headerInfo : rowColHeaders) {
						// Only "Dimension" and "Property" headers are kept; other header types are
						// skipped.
						if ("Dimension".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getDimByNumber(headerInfo.getNumber()), list);
						} else if ("Property".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getPropertyEntry(headerInfo.getRefDimension(),
									headerInfo.getNumber(), headerInfo.getRefField()), list);
						}
					}
				} else {
					// With no headers, the plain dimension numbers of the row or column are used.
					List<String> dims = isRow ? ae.getRowdims() : ae.getColdims();
					dims.forEach(e -> {
						this.setDimInfoMapCache(getDimByNumber(e), list);
					});
				}
			}
			getPageCache().put(rowCOl, SerializationUtils.toJsonString(list));
			// The name and number maps are rewritten together with the list so that keys and
			// labels stay in step.
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
		}
		List<String> rp = SerializationUtils.fromJsonString(getPageCache().get(rowCOl), List.class);
		return rp;
	}

	/**
	 * 获取所有的区域维列表
	 */
	protected List<String> getViewEntry() {
		if (getPageCache().get("view") == null) {
			List<String> list = Lists.newArrayList();
			IDataAreaSetting ae = getMultiAreaSetting();

			// This returns without caching "view", so an empty setting is checked again on every
			// call.
			if (ae == null || ae.getAreaViewpointmembentry() == null || ae.getAreaViewpointmembentry().isEmpty()) {
				return new ArrayList<String>(16);
			}
			for (IViewPointDimensionEntry viewPointDimensionEntry : ae.getAreaViewpointmembentry()) {
				IDimension dimension = viewPointDimensionEntry.getDimension() == null ? null
						: getDimByNumber(viewPointDimensionEntry.getDimension().getNumber());
				// Entries with no dimension, or whose number does not resolve, are skipped.
				if (dimension == null) {
					continue;
				}
				String cacheKey = setDimInfoMapCache(dimension, list);
				if (viewPointDimensionEntry.getMember() != null) {
					IBaseEntry member = getTemplateMemberService().getMemberEntry(QuoteTypeEnum.MEMBER,
							dimension.getNumber(), viewPointDimensionEntry.getMember().getNumber(),
							viewPointDimensionEntry.getMember().getViewNumber());
					// A member value is pushed only when the member is found. The range is ONLY,
					// and the view id is set only for IDimensionMember.
					if (null != member) {
						Long viewId = member instanceof IDimensionMember ? ((IDimensionMember) member).getViewId()
								: null;
						getDynamicPageHelper().putDimMemberValue(
								this.reverseConvertSign("areaviewpanel", cacheKey),
								getDynamicPageHelper().getDimMemberMessageMap(member.getId(), member.getNumber(),
										member.getName(), RangeEnum.ONLY.getIndex(),
										viewPointDimensionEntry.getMember().getType(), viewId, null));
					}
				}
			}

			getPageCache().put("view", SerializationUtils.toJsonString(list));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
			return list;

		}
		List<String> cp = SerializationUtils.fromJsonString(getPageCache().get("view"), List.class);
		return cp;
	}

	protected List<String> getRelationEntry(boolean isRow) {

		String cacheKey = isRow ? "row" : "col";
		if (getPageCache().get(cacheKey) == null) {
			List<String> list = new ArrayList<>();
			IDataAreaSetting ae = getMultiAreaSetting();
			if (ae == null) {
				List<BizModelFieldBean> rank = getRelaFieldMap().entrySet()//
						.stream().map((e) -> e.getValue()).collect(Collectors.toList());
				rank.remove(rank.size() - 1);
				rank.forEach(e -> this.setDimInfoMapCache(e, list));
			} else {
				List<IHeaderInfo> rowColHeaders = isRow ? ae.getRowHeaders() : ae.getColHeaders();
				if (CollectionUtils.isNotEmpty(rowColHeaders)) {
					for (IHeaderInfo headerInfo : rowColHeaders) {
						// Relation headers may be "RelField", "Property" or "Metric". A metric
						// uses the fixed number "Metric".
						if ("RelField".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(getRelaFieldMap().get(headerInfo.getNumber()), list);
						} else if ("Property".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(DimPropertyHelper.getPropertyFromHeader(headerInfo), list);
						} else if ("Metric".equals(headerInfo.getType())) {
							this.setDimInfoMapCache(new Tuple<>("Metric", QuoteTypeEnum.METRIC.getName(),
									QuoteTypeEnum.METRIC), list);
						}
					}
				} else {
					List<String> dims = ae.getColdims();
					dims.forEach(e -> {
						this.setDimInfoMapCache(getDimByNumber(e), list);
					});
				}
			}

			getPageCache().put(cacheKey, SerializationUtils.toJsonString(list));
			getPageCache().put("map", SerializationUtils.toJsonString(getNameMap()));
			getPageCache().put("cache_all_number", SerializationUtils.toJsonString(getNumberMap()));
		}
		List<String> rp = SerializationUtils.fromJsonString(getPageCache().get(cacheKey), List.class);
		return rp;
	}

	protected String getItemCacheKey(String number, QuoteTypeEnum type) {
		// The number is lower-cased and the type defaults to MEMBER. "Account" with no type gives
		// "epm_account!" plus MEMBER's value, and a null number gives "epm_null!...".
		number = null != number ? number.toLowerCase() : null;
		type = null != type ? type : QuoteTypeEnum.MEMBER;
		return "epm_" + number + "!" + type.getValue();
	}

	/**
	 * A null entry adds nothing and returns null. An unrecognised entry type adds an empty key
	 * with an empty name and number.
	 */
	protected String setDimInfoMapCache(Object entry, List<String> list) {
		if (null == entry) {
			return null;
		}

		String cacheKey = "";
		String number = "";
		String name = "";
		if (entry instanceof IDimension) {
			cacheKey = getItemCacheKey(((IDimension) entry).getNumber(), QuoteTypeEnum.MEMBER);
			number = ((IBaseEntry) entry).getNumber();
			name = ((IBaseEntry) entry).getName();
		} else if (entry instanceof EmrPropertyEntry) {
			cacheKey = DimPropertyHelper.getPropertySign(((EmrPropertyEntry) entry));
			number = ((IBaseEntry) entry).getNumber();
			name = ((IBaseEntry) entry).getName();
		} else if (entry instanceof BizModelFieldBean) {
			cacheKey = getItemCacheKey(((BizModelFieldBean) entry).getNumber(), QuoteTypeEnum.FIELD);
			number = ((BizModelFieldBean) entry).getNumber();
			// A non-String name leaves the name empty.
			Object nameObj = ((BizModelFieldBean) entry).getNameString();
			if (nameObj instanceof String) {
				name = (String) nameObj;
			}

		} else if (entry instanceof Tuple) {

			number = (String) ((Tuple<String, String, QuoteTypeEnum>) entry).p1;
			name = (String) ((Tuple<String, String, QuoteTypeEnum>) entry).p2;
			cacheKey = getItemCacheKey(number, (QuoteTypeEnum) ((Tuple<String, String, QuoteTypeEnum>) entry).p3);
		}
		list.add(cacheKey);
		getNameMap().put(cacheKey, name);
		getNumberMap().put(cacheKey, number);
		return cacheKey;
	}

	private Map<String, String> getCacheMap(String cacheKey) {
		Map<String, String> map = null;
		String seria = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(seria)) {
			map = new HashMap<>(16);
			// An absent key is stored as an empty map. Later changes to the returned map reach the
			// page cache only when written back explicitly.
			getPageCache().put(cacheKey, SerializationUtils.toJsonString(map));
		} else {
			map = SerializationUtils.fromJsonString(seria, Map.class);
		}
		return map;
	}

	private List<String> getCol() {
		List<String> cloList = null;
		String seria = getPageCache().get("col");
		if (StringUtils.isEmpty(seria)) {
			cloList = new ArrayList<>(16);
		} else {
			cloList = SerializationUtils.fromJsonString(seria, List.class);
		}
		return cloList;
	}

	private Map<String, String> nameMap = null;

	protected Map<String, String> getNameMap() {
		// This is read from the page cache once per instance. Entries added later persist only
		// when "map" is written again.
		if (nameMap == null) {
			nameMap = getCacheMap("map");
		}
		return nameMap;
	}

	private Map<String, String> numberMap = null;

	protected Map<String, String> getNumberMap() {
		if (numberMap == null) {
			numberMap = getCacheMap("cache_all_number");
		}
		return numberMap;
	}

	/**
	 * 获取维三种注册的缓存key-number!type
	 * <p>
	 * 注意：元素盒子中的item id 只是sign
	 */
	protected String convertSign(Map<String, String> map) {
		String sign = map.get("sign");
		QuoteTypeEnum type = getDynamicPageHelper().getSignType(sign);
		// Properties are keyed by their property sign. Other elements are keyed by number plus
		// type.
		if (type == QuoteTypeEnum.PROPERTY) {
			return DimPropertyHelper.getPropertySign(getPropertyEntryFromSign(sign));
		}
		return getItemCacheKey(map.get("number"), type);
	}

	/**
	 * 通过维对应的缓存key和面板标识获取面板中元素的sign
	 *
	 * @param panelSign 面板标识
	 * @param sign      维缓存key
	 */
	protected String reverseConvertSign(String panelSign, String sign) {
		String convertSign = null;
		QuoteTypeEnum type = getSignType(sign);
		// Types other than these four leave the result null.
		switch (type) {
		case PROPERTY:
			convertSign = getPropertyItemMap(panelSign, sign).get("sign");
			break;
		case MEMBER:
			convertSign = getDimItemMap(panelSign, sign).get("sign");
			break;
		case FIELD:
			convertSign = getFieldItemMap(panelSign, sign).get("sign");
			break;
		case METRIC:
			convertSign = getMetricItemMap(panelSign, sign).get("sign");
			break;
		}
		return convertSign;
	}

	protected String getPropertySign(String propertyNumber, String dimNumber, String fieldNumber) {
		return DimPropertyHelper
				.getPropertySign(new EmrPropertyEntry(null, "", propertyNumber, dimNumber, fieldNumber));
	}

	private Map<String, EmrPropertyEntry> propSignMap = new HashMap<>(16);
	public static final String sfr = "sfr";
	public static final String sfc = "sfc";

	private EmrPropertyEntry getPropertyEntryFromSign(String sign) {
		EmrPropertyEntry prop = propSignMap.get(sign);
		// A sign that does not start with the prefix is stored as an empty EmrPropertyEntry.
		if (prop == null) {
			prop = new EmrPropertyEntry();
			// A property sign is the property entity prefix plus one separator character, then
			// "number@dimension[@field]", with an optional "!suffix" that is dropped. For example
			// "<entity>_code@Dept@F1!x" gives number "code", dimension "Dept" and field "F1". The
			// trimmed part must hold at least one "@".
			if (sign.startsWith(getPropertyEntity())) {
				sign = sign.substring(getPropertyEntity().length() + 1, sign.length());
				sign = (sign.contains("!")) ? sign.split("!")[0] : sign;
				String[] split = sign.split("@");
				prop.setNumber(split[0]);
				prop.setRefDimNumber(split[1]);
				prop.setRefField(split.length > 2 ? split[2] : null);
				correctNumbers(prop);
				prop = getPropertyEntry(prop.getRefDimNumber(), prop.getNumber(), prop.getRefField());
			}
			propSignMap.put(sign, prop);
		}
		return prop;
	}

	/**
	 * 按缓存中的编码更正维度、字段和属性编码的大小写
	 */
	private void correctNumbers(EmrPropertyEntry prop) {
		// Numbers are matched without regard to case and take the cached spelling. If several
		// match, the last one wins; with no match the value is left as it was.
		if (prop != null) {
			// 维
			getAllDimsCache().stream().filter(e -> e.getNumber().equalsIgnoreCase(prop.getRefDimNumber()))
					.forEach(e -> {
						prop.setRefDimNumber(e.getNumber());
					});
			// 字段
			if (StringUtils.isNotEmpty(prop.getRefField())) {
				getRelaFieldMap().keySet().stream().filter(e -> e.equalsIgnoreCase(prop.getRefField())).forEach(e -> {
					prop.setRefField(e);
				});
			}
			// 属性
			if (prop.isSysProp()) {
				Arrays.stream(SysPropEnum.values())
						.filter(e -> e.getValue().equalsIgnoreCase(prop.getNumber()))
						.forEach(e -> {
							prop.setNumber(e.getValue());
				});
			}else {
				getAllPropertysCache().stream().filter(e -> e.getNumber().equalsIgnoreCase(prop.getNumber())).forEach(e -> {
					prop.setNumber(e.getNumber());
				});
			}

		}
	}

}
