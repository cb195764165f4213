/*
 * Runs a runtime-built entry grid for entering or adjusting business-model data rows. On new data
 * it reads form parameters (model, bizmodel, schemeId, adjType, datas), shows the toolbar buttons
 * for the adjust type, caches field metadata and the scheme's config and data-range maps in the
 * page cache, builds the grid columns, and loads the passed rows. Rows with a mark are the user's
 * edits and unmarked rows are locked. Dimension and F7-shown enum fields use a visible display
 * column plus a hidden "f7value_" column holding the number, filled through click, then an F7
 * dialog, then closedCallBack. Saving goes through checkSave: row count, hidden dimension
 * defaults, then per-row validation and a database unique-key check, with protected hooks for
 * subclasses.
 */
package kd.epm.emr.formplugin.dataadjust;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.common.dataadjust.enums.DataAdjustMarkEnum;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.business.relation.storage.filter.DataCompareUtils;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Context;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * Registered as its own grid bind listener in initialize, so row locks and column states are
 * reapplied after each data bind. The protected methods at the end return fixed defaults that
 * subclasses may override.
 */
public class EmrDataEditPlugin extends AbstractBaseFormPlugin implements DynamicPage, IConsumerService, EntryGridBindDataListener, IEntryDataOperator {
	private static final Log log = LogFactory.getLog(EmrDataEditPlugin.class);
	/**
	 * Key of the record id in incoming and outgoing data maps, and the base of the hidden pkid
	 * column key.
	 */
	public static final String PKID = "pkid";
	public static final String EDIT_ENTRY = "entryentity";
	public static final String BIZMODEL_FIELDS = "bizmodel_fields";
	public static final String COL_MARK = "ctrl_field_col_mark";
	public static final String F7_PREFIX = "f7value_";
	/**
	 * Escaped because String.split takes a regex; a bare "|" would split between every character.
	 */
	public static final String SPLIT_SYMBOL = "\\|";
	/**
	 * Page-cache keys written by cacheSchemeConfig and read back by the getCache and
	 * getDataRangeConfig methods.
	 */
	public static final String SCHEME_CONFIG = "schemeConfig";
	public static final String WF_SCHEME_CONFIG = "wfschemeConfig";
	public static final String SCHEME_DATA_RANGE = "schemeDataRange";
	public static final String SCHEME_DATA_RANGE_QFILTER = "schemeDataRangeQfilter";
	// 界面控制标记重做
	public static final String COL_MARK_REDO = "ctrl_field_col_mark_redo";
	// 界面控制保存调整类型
	public static final String COL_ADJ = "ctrl_field_col_adj";
	// 界面控制当前字段
	public static final String COL_EDIT_FIELD = "ctrl_field_col_edit_field";
	// 修改了xxx维度
	public static final String DIM_CHANGE_SYMBOL = "*";

	/**
	 * Control columns whose changes propertyChanged does not record in COL_EDIT_FIELD; without
	 * this, writing COL_EDIT_FIELD would record itself.
	 */
	private static final Set<String> IGNORE_FIELDS = Sets.newHashSet(
		COL_MARK, COL_MARK_REDO, COL_ADJ, COL_EDIT_FIELD
	);

	// 默认配置值
	public static final String DEFAULT_SCHEME_CONFIG = "default_scheme_config";

	/**
	 * Every toolbar button that afterCreateNewData hides before showing the subset for the adjust
	 * type.
	 */
	final static String[] OPERATION_TYPE_ARRAY = new String[]{
		"addentry", "copyentry", "deleteentry"
		, "selectdata", "copytoafter", "importentry"
	};

	/**
	 * Buttons shown per adjType; e.g. "adjBefore" shows only selectdata, copytoafter and
	 * deleteentry. An unknown adjType shows none. Of these keys, itemClick here handles only
	 * addentry, copyentry and deleteentry.
	 */
	final private static Map<String, String[]> OPERATION_TYPE_MAP = MapInitHelper.ofMap(
		"addInput", new String[]{"addentry", "copyentry", "deleteentry"}
		, "addAdj", new String[]{"addentry", "copyentry", "deleteentry", "importentry"}
		, "adjBefore", new String[]{"selectdata","copytoafter", "deleteentry"}
		, "adjAfter", new String[]{"addentry", "copyentry", "deleteentry", "importentry"}
	);

	// 最多允许调整的行数
	public static final int ROW_MAX=10000;
	@Override
	public void initialize() {
		super.initialize();
		EntryGrid entryGrid=this.getControl("entryentity");
		// Without this the entryGridBindData callback never fires and locks are not reapplied
		// after binding.
		entryGrid.addDataBindListener(this);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("advcontoolbarap");
		// Only dimension fields and F7-shown enums get click listeners, because click opens an F7
		// for exactly those; the keys are the control column keys that createColumns gives the
		// display columns.
		String[] fields = getFields().stream()
			.filter(p -> IDUtils.isNotNull(p.getDimId()) || EnumSelectTypeEnum.F7.getType().equals(p.getEunmShowType()))
			.map(FieldInfo::getLowerCaseNumber)
			.map(DataAdjustHelper::getCtrlFieldNumber)
			.toArray(String[]::new);
		this.addClickListeners(fields);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Custom parameter that picks the toolbar button set from OPERATION_TYPE_MAP.
		String adjType = (String) this.getFormCustomParam("adjType");
		getView().setVisible(false, OPERATION_TYPE_ARRAY);
		getView().setVisible(true, OPERATION_TYPE_MAP.getOrDefault(adjType, new String[0]));
		List<FieldInfo> fields = getFields();
		// Must run before createColumns, which reads the cached data-range map to filter enum
		// items; refreshEntryData needs the columns to exist before rows are loaded.
		cacheSchemeConfig();
		createColumns(fields);
		refreshEntryData(fields, getDataFromCusParam());
	}

	/**
	 * 数据绑定完成，进行控制显示隐藏
	 * @param e
	 */
	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Binding can reset row locks and enabled states, so they are set again here.
		setEntryDataVisibleEnable();
	}

	protected void setEntryDataVisibleEnable() {
		Long schemeId = getSchemeId();
		// Without a scheme id nothing is hidden, locked or disabled, and the mark column
		// visibility is left as built.
		if(IDUtils.isNull(schemeId)) {
			return;
		}
		// From and route fields stay in the model for validation and saving but are never shown.
		getView().setVisible(false, getFields().stream().filter(FieldInfo::isFromOrRoute)
				.map(f -> DataAdjustHelper.getCtrlFieldNumber(f.getLowerCaseNumber())).toArray(String[]::new));
		// 锁定未标记的行
		EntryGrid entryGrid=this.getControl("entryentity");
		// Locks every row with an empty mark; seq is 1-based, so seq 3 becomes grid index 2.
		entryGrid.setRowLock(true, getModel().getEntryEntity(EDIT_ENTRY).stream().filter(p-> StringUtils.isEmpty(p.getString(COL_MARK)))
				.map(p->p.getInt("seq")-1).mapToInt(Integer::intValue).toArray());
		// Fields whose scheme config carries a fixed dimFieldValue are read-only on every row; the
		// value comes from fillNewRowDefaultValueBySchemeConfig instead.
		String[] unableInputColKeys = getCacheSchemeConfig().entrySet().stream()
				.filter(entry -> entry.getValue().getDimFieldValue() != null)
				.map(entry -> DataAdjustHelper.getCtrlFieldNumber(entry.getKey())).toArray(String[]::new);
		if(unableInputColKeys.length>0){
			for (int i = 0; i < getModel().getEntryRowCount(EDIT_ENTRY); i++) {
				getView().setEnable(false, i, unableInputColKeys);
			}
		}
		getView().setVisible(isMarkColumnVisible(), COL_MARK);
	}

	/**
	 * Stores four Base64-serialized objects under separate page-cache keys so later requests can
	 * read them without reloading the scheme. The data range is loaded twice: with the extra true
	 * flag for filter use (createColumns, click) and without it for value checks in doCheckSave.
	 */
	private void cacheSchemeConfig() {
		Long schemeId = getSchemeId();
		if(IDUtils.isNull(schemeId)) {
			return;
		}
		DataInputAdjustScheme scheme = DataAdjustSchemeHelper.getScheme(getModelId(), getBizModelId(), schemeId);
		getPageCache().putBigObject(SCHEME_CONFIG, SerializationUtils.serializeToBase64(scheme.getSchemeConfig()));
		getPageCache().putBigObject(DEFAULT_SCHEME_CONFIG, SerializationUtils.serializeToBase64(scheme.getDefaultConfig()));
		Map<String, DataAdjRangeDetail> schemeDataRange = DataAdjustRangeHelper.getSchemeDataRange(getModelId(), getBizModelId(), schemeId);
		getPageCache().putBigObject(SCHEME_DATA_RANGE, SerializationUtils.serializeToBase64(schemeDataRange));
		Map<String, DataAdjRangeDetail> schemeDataRangeQFilter=DataAdjustRangeHelper.getSchemeDataRange(getModelId(), getBizModelId(), schemeId, true);
		getPageCache().putBigObject(SCHEME_DATA_RANGE_QFILTER, SerializationUtils.serializeToBase64(schemeDataRangeQFilter));
	}

	/**
	 * Returns an empty HashMap when nothing is cached (no scheme id), so callers can iterate
	 * without a null check; the cast from the deserialized object is unchecked.
	 */
	Map<String, DataSchemeDimFieldConfig> getCacheSchemeConfig(){
		String schemeConfigStr = getPageCache().getBigObject(SCHEME_CONFIG);
		Map<String, DataSchemeDimFieldConfig> schemeConfig = new HashMap<>(16);
		if(StringUtils.isNotBlank(schemeConfigStr)) {
			schemeConfig = (Map) SerializationUtils.deSerializeFromBase64(schemeConfigStr);
		}
		return schemeConfig;
	}


	/**
	 * Same pattern as getCacheSchemeConfig for the scheme's default config.
	 */
	Map<String, DataSchemeDimFieldConfig> getCacheDefaultSchemeConfig() {
		String schemeConfigStr = getPageCache().getBigObject(DEFAULT_SCHEME_CONFIG);
		Map<String, DataSchemeDimFieldConfig> schemeConfig = new HashMap<>(16);
		if (StringUtils.isNotBlank(schemeConfigStr)) {
			schemeConfig = (Map) SerializationUtils.deSerializeFromBase64(schemeConfigStr);
		}
		return schemeConfig;
	}

	/**
	 * true selects the filter-oriented range map, false the one used by checkDataRange; both are
	 * empty when no scheme was cached.
	 */
	Map<String, DataAdjRangeDetail> getDataRangeConfig(boolean isQFilter){
		String cacheKey=isQFilter? SCHEME_DATA_RANGE_QFILTER:SCHEME_DATA_RANGE;
		String dataRangeStr = getPageCache().getBigObject(cacheKey);
		Map<String, DataAdjRangeDetail> schemeDataRange = new HashMap<>(16);
		if(StringUtils.isNotBlank(dataRangeStr)) {
			schemeDataRange = (Map) SerializationUtils.deSerializeFromBase64(dataRangeStr);
		}
		return schemeDataRange;
	}

	/**
	 * Only DATETIME values are converted, by parsing their string form; a parse failure yields
	 * null instead of an exception, and every other type passes through unchanged.
	 */
	private Object converType(String type, Object value){
		BizModelErDataTypeEnum dataType = BizModelErDataTypeEnum.getBizModelErTypeEnum(type);
		if(BizModelErDataTypeEnum.DATETIME == dataType && value!=null){
			try {
				return DateTimeUtils.parseDate(value.toString());
			} catch (ParseException ex) {
				return null;
			}
		}
		return value;
	}

	/**
	 * Column order is the mark column, the hidden pkid column, then per field an optional hidden
	 * value column followed by the display column, and last the three hidden control columns. Enum
	 * items of ENUMTP fields are narrowed in place by the data range before their combo is built.
	 */
	private void createColumns(List<FieldInfo> fields) {
		Page page = new Page();
		DynamicEntry entry = new DynamicEntry(EDIT_ENTRY);
		// 标记列
		ComboEditElement comboElememt = (ComboEditElement)getDynamicElememt(ResManager.loadKDString("标记", "EmrDataEditPlugin_1", "epm-emr-formplugin", new Object[0]), COL_MARK , "", ComboEditElement.class, false);
		// The combo offers a single item, the current mark enum, so a cell is either that mark or
		// empty.
		ArrayList<ComboItem> comboItems = Lists.newArrayList(new ComboItem(getMarkEnum().getName().getLocaleString(), getMarkEnum().getValue()));
		comboElememt.setItems(comboItems);
		comboElememt.setFontSize(12);
		comboElememt.setMustinput(false);
		// Locked in every state, so only addEntry and copyEntry set the mark.
		comboElememt.setLock("new,edit,view");
		entry.addElement(comboElememt);
		// pkid
		Element pkidElement = getElement(DataAdjustHelper.getCtrlFieldNumber(PKID), PKID, BizModelErDataTypeEnum.LONG, false, false, false, false, false, null, null);
		if (pkidElement != null) {
			pkidElement.setVisible("audit");
			entry.addElement(pkidElement);
		}
		Map<String, DataAdjRangeDetail> dataRangeConfig = getDataRangeConfig(true);
		for (FieldInfo field : fields) {
			if (BizModelErDataTypeEnum.ENUMTP == field.getType()) {
				// The range map is keyed by getNumber, not the lower-case number. With no range
				// entry the items stay as they are; otherwise an item is kept when its key p1
				// matches any operator value, e.g. items A, B, C with one "=" operator on B keep
				// only B.
				Optional.ofNullable(dataRangeConfig.get(field.getNumber())).map(DataAdjRangeDetail::getOperValues).ifPresent(ops -> {
					List<Pair<String, Object>> filterList = field.getEunmItems().stream()
							// 枚举选项匹配到过滤值
							.filter(e -> ops.stream().anyMatch(op -> DataCompareUtils.matchSuite(e.p1, op.getValue(), op.getQcpType(), field.getType())))
							.collect(Collectors.toList());
					field.setEunmItems(filterList);
				});
			}
			String fieldNumber = field.getLowerCaseNumber();
			// Summary is enabled only for metric fields that are digital and dynamic; columns are
			// never locked here.
			Element element = getElement(DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber()), field.getName(), field.getType(), IDUtils.isNotNull(field.getDimId()), field.isRequest(), field.isUnique(), false, field.isMetric() && field.getType().isDigital() && field.isDynamic(), field.getEunmItems(), field.getEunmShowType());
			if(null != element) {
				element.setMustInput(field.isRequest());
				// 列id为f7value_column
				if (IDUtils.isNotNull(field.getDimId()) || EnumSelectTypeEnum.F7.getType().equals(field.getEunmShowType())) {
					Element valueElement = this.getElement(getDimValueNumber(fieldNumber), field.getName(), BizModelErDataTypeEnum.STRING, false, false, false, false, false, null, null);
					if (valueElement != null) {
						valueElement.setVisible("audit");
						entry.addElement(valueElement);
					}
				}
				entry.addElement(element);
				// 设置文本最大输入长度
				element.setLength(field.getFieldLength());
			}
		}

		// 标记重做
		TextEditElement markRedoElement = (TextEditElement) getDynamicElememt("ctrl_field_col_mark_redo", COL_MARK_REDO, "", TextEditElement.class, false);
		markRedoElement.setVisible("audit");
		entry.addElement(markRedoElement);
		// 调整类型
		TextEditElement colAdjElement = (TextEditElement) getDynamicElememt("ctrl_field_col_adj", COL_ADJ, "", TextEditElement.class, false);
		colAdjElement.setVisible("audit");
		entry.addElement(colAdjElement);
		// 当前修改的字段
		TextEditElement colEditFieldElement = (TextEditElement) getDynamicElememt("ctrl_field_col_edit_field", COL_EDIT_FIELD, "", TextEditElement.class, false);
		colEditFieldElement.setVisible("audit");
		entry.addElement(colEditFieldElement);

		// Sequence numbers must be shown because seq-1 is used as the row index when locking and
		// deleting.
		entry.getEntryAp().setShowSeq(true);
		page.addEntry(entry);
		// The page is registered with the view first, then updatePage pushes the new columns to
		// the client.
		setPage(getView(), page);
		page.updatePage(getView());
	}

	/**
	 * Hook controlling the mark column's visibility in setEntryDataVisibleEnable; true here.
	 */
	public boolean isMarkColumnVisible(){
		return true;
	}

	/**
	 * 获取维度值number
	 */
	protected static String getDimValueNumber(String fieldNumber) {
		// E.g. field number "dept" gives "f7value_dept"; the same key is used by createColumns,
		// getDynamicObject, click and closedCallBack.
		return F7_PREFIX + fieldNumber;
	}

	/**
	 * 根据类型,创建element
	 */
	private Element getElement(String number, String name, BizModelErDataTypeEnum type, boolean isDimField, boolean isRequest, boolean isUnique, boolean isLock, boolean isSummary, List<Pair<String, Object>> eunmItems, String eunmShowType) {
		// Unique fields get "(U)" after their caption, e.g. "Code" becomes "Code(U)".
		name = isUnique ? name + "(U)" : name;
		Object o = null;
		switch (type) {
			case NUMBER:
			case CURRENCY:
			case RATIO:
				DecimalEditElement decimalElement = (DecimalEditElement)getDynamicElememt(name, number, "", DecimalEditElement.class, false);
				decimalElement.setNoDisplayScaleZero(true);
				decimalElement.setShowZero(true);
				o = decimalElement;
				if (isSummary) {
					// Summary type 1 is passed to the decimal, integer and long editors alike when
					// isSummary is true.
					decimalElement.setSummary(1);
				}
				break;
			case INTEGER:
				IntegerEditElement intElement = (IntegerEditElement)getDynamicElememt(name, number, "", IntegerEditElement.class, false);
				intElement.setShowZero(true);
				intElement.setNoDisplayScaleZero(true);
				if (isSummary) {
					intElement.setSummary(1);
				}
				o = intElement;
				break;
			case LONG:
				LongEditElement longElement = (LongEditElement)getDynamicElememt(name, number, "", LongEditElement.class, false);
				longElement.setShowZero(true);
				longElement.setNoDisplayScaleZero(true);
				if (isSummary) {
					longElement.setSummary(1);
				}
				o = longElement;
				break;
			case STRING:
				TextEditElement textElement = (TextEditElement)getDynamicElememt(name, number, "", TextEditElement.class, false);
				// Plain text uses edit style 0; dimension fields get style 1, as do F7-shown enums
				// below, the two kinds that open an F7 on click.
				textElement.setEditStyle(0);
				if (isDimField) {
					textElement.setEditStyle(1);
				}
				o = textElement;
				break;
			case ENUMTP:
				if(EnumSelectTypeEnum.F7.getType().equals(eunmShowType)){
					TextEditElement eunmElement = (TextEditElement)getDynamicElememt(name, number, "", TextEditElement.class, false);
					eunmElement.setEditStyle(1);
					o = eunmElement;
					break;
				}

				ComboEditElement comboEditElement = (ComboEditElement)getDynamicElememt(name, number, "", ComboEditElement.class, false);
				// Pair<String, Object>, p1=> key, p2=> value
				comboEditElement.setItems(eunmItems.stream().map(e -> new ComboItem(new LocaleString(e.p2.toString()), e.p1)).collect(Collectors.toList()));
				o = comboEditElement;
				break;
			case DATETIME:
				o = getDynamicElememt(name, number, "", DateTimeElement.class, false);
				break;
		}

		// Types not in the switch leave o null and skip styling; callers check for null.
		if(o!=null) {
			((Element)o).setFontSize(12);
			if (isLock) {
				((Element)o).setLock("new,edit,view");
			}
			((Element)o).setMustInput(isRequest);
		}
		return (Element)o;
	}

	/**
	 * Field metadata is fetched once through DataAdjustHelper and kept as JSON in the page cache;
	 * later calls deserialize a fresh list, so changes made to a returned list, such as the enum
	 * filtering in createColumns, never reach the cache.
	 */
	protected List<FieldInfo> getFields(){
		String fieldStr = getPageCache().get(BIZMODEL_FIELDS);
		if(StringUtils.isNotBlank(fieldStr)) {
			return SerializationUtils.fromJsonStringToList(fieldStr, FieldInfo.class);
		}
		List<FieldInfo> fields = DataAdjustHelper.getFields(getModelId(), getBizModelId());
		getPageCache().put(BIZMODEL_FIELDS, SerializationUtils.toJsonString(fields));
		return fields;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only the three row buttons are handled here; other toolbar keys fall through to the
		// default branch.
		switch (evt.getItemKey()) {
			case "addentry":
				addEntry();
				break;
			case "copyentry":
				copyEntry();
				break;
			case "deleteentry":
				deleteEntry();
				break;
			default:
				break;
		}
	}

	public void deleteEntry() {
		// Only rows carrying the current mark value can be deleted; if none of the selected rows
		// qualify, the tip names the mark.
		List<DynamicObject> selectRowObjects = getSelectRowCollection(e -> getMarkEnum().getValue().equals(e.getString(COL_MARK)),
			ResManager.loadKDString("仅能删除标记为“%s”的数据。", "EmrDataEditPlugin_16", "epm-emr-formplugin", new Object[]{getMarkEnum().getName().loadKDString()}));
		if(CollectionUtils.isEmpty(selectRowObjects)){
			return;
		}
		// seq is 1-based, so it is converted to the 0-based index deleteEntryRows expects.
		int[] deleteRows = selectRowObjects.stream().map(e -> e.getInt("seq") - 1).mapToInt(Integer::intValue).toArray();
		getModel().deleteEntryRows(EDIT_ENTRY, deleteRows);
	}

	public void addEntry() {
		Map<String, DataSchemeDimFieldConfig> schemeConfig = getCacheSchemeConfig();
		// Keyed by lower-case number to match the scheme config keys; on a duplicate number the
		// later field wins.
		Map<String, FieldInfo> fieldInfoMap = getFields().stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));
		createNewRow(EDIT_ENTRY, rowEntry->{
			DynamicObject rowObject = (DynamicObject)rowEntry;
			// New rows are marked at once so they stay unlocked and are counted as edits on save.
			rowObject.set(COL_MARK, getMarkEnum().getValue());
			fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, schemeConfig, rowObject, null);
		});
	}

	/**
	 * For each scheme config entry, keyed by lower-case field number, it fills the display column
	 * and, for members and F7 enums, the hidden value column. A non-null predicate is tested on
	 * the current display-cell value and the entry is skipped when it fails; a null predicate
	 * fills every entry. A member number wins over everything else; an F7 enum value gets its
	 * caption looked up in the enum items, or "" if none matches; any other value goes straight
	 * into the display column.
	 */
	void fillNewRowDefaultValueBySchemeConfig(Map<String, FieldInfo> fieldInfoMap,
											  Map<String, DataSchemeDimFieldConfig> schemeConfig, DynamicObject rowObject,
											  Predicate<Object> cellValuePredicate) {
		for (Map.Entry<String, DataSchemeDimFieldConfig> kv : schemeConfig.entrySet()) {
			Object value = rowObject.get(DataAdjustHelper.getCtrlFieldNumber(kv.getKey()));
			if (cellValuePredicate!=null && !cellValuePredicate.test(value)) {
				continue;
			}
			FieldInfo fieldInfo = fieldInfoMap.get(kv.getKey());
			if(StringUtils.isNotBlank(kv.getValue().getMemberNumber())) {
				// 维度默认值,F7字段使用维度默认值
				rowObject.set(getDimValueNumber(kv.getKey()), kv.getValue().getMemberNumber());
				// The display text comes from DataAdjustHelper.getDisplayNameStr built from the
				// member number and name, while the value column keeps the bare number.
				rowObject.set(DataAdjustHelper.getCtrlFieldNumber(kv.getKey()), DataAdjustHelper.getDisplayNameStr(kv.getValue().getMemberNumber(), kv.getValue().getMemberName()));
			}
			else if (BizModelErDataTypeEnum.ENUMTP == fieldInfo.getType() && EnumSelectTypeEnum.F7.getType().equals(fieldInfo.getEunmShowType())) {
				rowObject.set(getDimValueNumber(kv.getKey()), kv.getValue().getDimFieldValue());
				String enumName = fieldInfo.getEunmItems().stream().filter(e -> e.p1.equals(kv.getValue().getDimFieldValue())).map(e -> e.p2.toString()).findFirst().orElseGet(() -> "");
				rowObject.set(DataAdjustHelper.getCtrlFieldNumber(kv.getKey()), DataAdjustHelper.getDisplayNameStr(kv.getValue().getDimFieldValue(), enumName));
			}
			else {
				rowObject.set(DataAdjustHelper.getCtrlFieldNumber(kv.getKey()), kv.getValue().getDimFieldValue());
			}
		}
	}


	/**
	 * Copies any selected rows, marked or not, since no filter is passed; the tip only appears
	 * when nothing is selected.
	 */
	public void copyEntry() {
		List<DynamicObject> rows = getSelectRowCollection(null, ResManager.loadKDString("仅可复制没有标记的数据。", "EmrDataEditPlugin_19", "epm-emr-formplugin", new Object[0]));
		if (CollectionUtils.isEmpty(rows)) {
			return;
		}
		Map<String, DataSchemeDimFieldConfig> schemeConfig = getCacheSchemeConfig();
		Map<String, FieldInfo> fieldInfoMap = getFields().stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));
		this.batchCreateEntryData(EDIT_ENTRY, rows.size(), obj -> {
			DynamicObject rowEntity = obj.getForRowObjet();
			DynamicObjectUtils.copy(rows.get(obj.getForIndex()), rowEntity);
			rowEntity.set(COL_MARK, getMarkEnum().getValue());
			// Clearing pkid makes the copy a new record, so propertyChanged does not treat it as
			// saved data and save does not overwrite the source.
			rowEntity.set(DataAdjustHelper.getCtrlFieldNumber(PKID), null);
			// Scheme defaults are applied after the copy, so fixed configured values replace
			// whatever the source row held.
			fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, schemeConfig, rowEntity, null);
		});
	}

	/**
	 * With no selection it always shows the generic tip and returns an empty list. Otherwise it
	 * maps selected indexes to row objects and applies the optional filter; tipInfo is shown only
	 * when the filter leaves nothing and tipInfo is not blank.
	 */
	protected List<DynamicObject> getSelectRowCollection(Predicate<DynamicObject> filterPredicate, String tipInfo) {
		EntryGrid entryGrid=this.getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows == null || selectRows.length==0){
			getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "EmrDataEditPlugin_18", "epm-emr-formplugin", new Object[0]));
			return Collections.emptyList();
		}
		Stream<DynamicObject> mapStream = Arrays.stream(selectRows).mapToObj(e -> this.getModel().getEntryRowEntity(EDIT_ENTRY, e));
		if(filterPredicate !=null){
			mapStream = mapStream.filter(filterPredicate);
		}
		List<DynamicObject> selectRowCollection = mapStream.collect(Collectors.toList());
		if(selectRowCollection.isEmpty() && StringUtils.isNotBlank(tipInfo)){
			getView().showTipNotification(tipInfo);
		}
		return selectRowCollection;
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		long modelId = getModelId();
		long bizModelId = getBizModelId();
		// The control key becomes the CloseCallBack action id, which closedCallBack maps back to
		// the field number.
		String contorlKey = ((Control)evt.getSource()).getKey();
		EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
		// Matched case-insensitively against the display column key of each field; clicks on other
		// controls do nothing here.
		Optional<FieldInfo> fieldInfo = getFields().stream().filter(e -> contorlKey.equalsIgnoreCase(DataAdjustHelper.getCtrlFieldNumber(e.getLowerCaseNumber()))).findFirst();
		if(fieldInfo.isPresent()){
			Map<String, DataAdjRangeDetail> dataRangeConfig = getDataRangeConfig(true);
			FieldInfo field = fieldInfo.get();
			if(EnumSelectTypeEnum.F7.getType().equals(field.getEunmShowType())){
				EnumValueF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(modelId, field.getEunmId());
				// The enum F7 gets the range's enum filter when one is configured for the field.
				Optional.ofNullable(dataRangeConfig.get(field.getNumber())).map(DataAdjRangeDetail::getEunmFilter).ifPresent(treeListF7Context::addFilter);
				EnumValueF7Util.openF7(getView(), modelId, treeListF7Context, new CloseCallBack(this, contorlKey));
			}else {
				EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, field.getDimId());
				f7Param.setShowCustomProperty(false);
				f7Param.setEnableView(true);
				f7Param.setCanSelectRoot(true);
				// Member F7 is single-select, limited to stored members, and restricted to members
				// the user can write.
				f7Param.setMultiSelect(false);
				QFilter qFilter = new QFilter("storagetype", "=", MemberStorageTypeEnum.STORED.getValue());
				DimensionBean dimension = (DimensionBean) EmrModelCacheHelper.get(getModelId()).getDimensionById(field.getDimId());
				// 币种维度排除DC、EC成员
				if (dimension != null && DimTypeEnum.Currency == dimension.getDimType().getDimTypeEnum()) {
					// In addition to the stored-member filter, currency dimensions leave out the
					// members numbered DC and EC.
					qFilter.and(new QFilter("number", "not in", Lists.newArrayList("DC", "EC")));
				}
				// 数据范围过滤
				if (dataRangeConfig.get(field.getNumber()) != null) {
					qFilter.and(dataRangeConfig.get(field.getNumber()).getFilter());
				}
				f7Param.setCustomCommFilters(qFilter.toSerializedString());
				// The current member is found from the hidden value column of the current row so
				// the F7 opens with it preselected.
				MemberBean memberBean = DataAdjustHelper.getMemberBean(modelCache, bizModelId, field.getNumber(),
					getModel().getValue(getDimValueNumber(DataAdjustHelper.getNumberFromCrtlKey(contorlKey)), getModel().getEntryCurrentRowIndex(EDIT_ENTRY)));

				if(memberBean!=null) {
					f7Param.setSelectIds(Sets.newHashSet(memberBean.getId()));
				}
				f7Param.setPermType(DataPermTypeEnum.WRITE);
				f7Param.setEnableDimension(false);
				f7Param.setViewFilterList(EmrModelCacheHelper.get(getModelId())
						.getBizModelById(bizModelId)
						.getDimViewIds(field.getId()));
				MemberF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, contorlKey));
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Clearing a display cell also clears its hidden value column, if that column exists, so a
		// stale number is not validated or saved. It uses the current row index rather than the
		// change set's row.
		if(e.getChangeSet()[0].getNewValue()==null || "".equals(e.getChangeSet()[0].getNewValue())){
			String dimValueNumber = getDimValueNumber(DataAdjustHelper.getNumberFromCrtlKey(name));
			if (this.getView().getControl(dimValueNumber) != null) {
				getModel().setValue(dimValueNumber, null, getModel().getEntryCurrentRowIndex(EDIT_ENTRY));
			}
		}
		// 记录当前修改的字段
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		// Only user fields are tracked; control columns and hidden value columns are ignored.
		if(!IGNORE_FIELDS.contains(name) && !name.startsWith(F7_PREFIX)){
			String editFields = getModel().getValue(COL_EDIT_FIELD, rowIndex).toString();
			Object pkId = getModel().getValue(DataAdjustHelper.getCtrlFieldNumber(PKID), rowIndex);
			// 已保存的数据处理
			if(pkId!=null && !"0".equals(pkId.toString()) && !DIM_CHANGE_SYMBOL.equals(editFields)) {
				Optional<FieldInfo> fieldInfo = getFields().stream().filter(f -> DataAdjustHelper.getCtrlFieldNumber(f.getLowerCaseNumber()).equalsIgnoreCase(name)).findFirst();
				if (fieldInfo.isPresent()) {
					FieldInfo field = fieldInfo.get();
					// 维度直接设置*号
					if (IDUtils.isNotNull(field.getDimId())) {
						// Any dimension change marks the whole row with "*", which then blocks
						// further tracking.
						editFields = DIM_CHANGE_SYMBOL;
					} else {
						String symbol = StringUtils.isNotBlank(editFields) ? "," : "";
						// Other fields are appended comma-separated, e.g. "" then "amount" then
						// "amount,qty".
						editFields = editFields + symbol + field.getLowerCaseNumber();
					}
					getModel().setValue(COL_EDIT_FIELD, editFields, rowIndex);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		Object returnData = event.getReturnData();
		if(returnData==null){
			return;
		}
		String dimNumber = DataAdjustHelper.getNumberFromCrtlKey(event.getActionId());
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
			if(CollectionUtils.isNotEmpty(rows)){
				getModel().setValue(getDimValueNumber(dimNumber), rows.get(0).getNumber());
				getModel().setValue(DataAdjustHelper.getCtrlFieldNumber(dimNumber), rows.get(0).getName());
			}
		}
		else if (returnData instanceof MultiF7Result) {
			MultiF7Result member = (MultiF7Result)returnData;
			if(CollectionUtils.isNotEmpty(member.getSelectedMemberList())){
				EpbsSelectedMember selectedMember = (EpbsSelectedMember) member.getSelectedMemberList().get(0);
				String dimValueNumber = getDimValueNumber(dimNumber);
				String displayNameStr = DataAdjustHelper.getDisplayNameStr(selectedMember.getNumber(), selectedMember.getName());
				getModel().setValue(dimValueNumber, selectedMember.getNumber());
				getModel().setValue(DataAdjustHelper.getCtrlFieldNumber(dimNumber), displayNameStr);
			}
		}
	}

	/** 获取参数传入的数据 */
	private List<Map<String, Object>> getDataFromCusParam() {
		String dataStr = (String) this.getFormCustomParam("datas");
		if (StringUtils.isBlank(dataStr)) {
			return Collections.emptyList();
		}
		return SerializationUtils.fromJsonString(dataStr, List.class);
	}

	protected void refreshEntryData(List<FieldInfo> fields, List<Map<String, Object>> datas){
		// Locks and visibility are reapplied because reloading replaces every row.
		this.setData(fields, datas);
		setEntryDataVisibleEnable();
	}

	protected void setData(List<FieldInfo> fields, List<Map<String, Object>> datas) {
		if (CollectionUtils.isNotEmpty(datas)) {
			// Creates one row per map; each row is filled from the field values and then handed to
			// the fillOtherData hook.
			this.reloadEntryData(EDIT_ENTRY, datas.size(), obj->{
				Map<String, Object> data = datas.get(obj.getForIndex());
				DynamicObject rowObjet = this.getDynamicObject(fields, obj.getForRowObjet(), data);
				this.fillOtherData(rowObjet, data);
			});
		}
	}

	DynamicObject getDynamicObject(List<FieldInfo> fields, DynamicObject rowObjet, Map<String, Object> data) {
		// pkid is copied as given; rows without one have a null pkid and count as new in
		// propertyChanged.
		rowObjet.set(DataAdjustHelper.getCtrlFieldNumber(PKID), data.get(PKID));
		for (FieldInfo field : fields) {
			Object value = data.get(field.getLowerCaseNumber());
			// 时间类型
			if(BizModelErDataTypeEnum.DATETIME == field.getType() && value!=null){
				try {
					Date date = null;
					if(value instanceof Date){
						date = (Date) value;
					}
					else{
						date = DateTimeUtils.parseDate(value.toString());
					}
					rowObjet.set(DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber()), date);
				} catch (ParseException e) {
					log.error("数据调整：转换日志错误，value=" + value, e);
				}
			}
			// 枚举值，需要进行转换
			else if(BizModelErDataTypeEnum.ENUMTP == field.getType() && value!=null) {
				// 值可能是number和name用|拼接
				String[] split = value.toString().split(SPLIT_SYMBOL);
				if(EnumSelectTypeEnum.F7.getType().equals(field.getEunmShowType())){
					// f7类型，第一个是number，第二个是值
					rowObjet.set(DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber()), split.length>1?split[1]:split[0]);
				}else{
					rowObjet.set(DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber()), split[0]);
				}
			}
			else{
				// Dimension values are copied unchanged into the display column, including any
				// "number|name" text.
				rowObjet.set(DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber()), value);
			}

			// 维度和F7枚举字段的值列存储number
			if((IDUtils.isNotNull(field.getDimId()) || EnumSelectTypeEnum.F7.getType().equals(field.getEunmShowType())) && value!=null){
				// The hidden column keeps only the part before "|", e.g. "A01|Alpha" stores "A01".
				rowObjet.set(getDimValueNumber(field.getLowerCaseNumber()), value.toString().split(SPLIT_SYMBOL)[0]);
			}
		}
		return rowObjet;
	}

	/** 设置其他数据 */
	protected void fillOtherData(DynamicObject rowObjet, Map<String, Object> data){

	}

	/**
	 * Returns an empty result here.
	 */
	public EpbsOperationResult<Object> receiveMessage(IContext iContext) {
		return new EpbsOperationResult();
	}


	/**
	 * Order matters: the row count is checked first, hidden dimensions are filled before
	 * validation so route and from-entity columns hold values, and on failure locks and visibility
	 * are set again.
	 */
	protected boolean checkSave() {
		if (!checkDataCount()) {
			return false;
		}
		beforeCheckSave();
		boolean checked = doCheckSave();
		if (!checked) {
			setEntryDataVisibleEnable();
		}
		return checked;
	}

	/**
	 * Fails when there are more than ROW_MAX rows, or when no row is marked; an empty grid also
	 * fails, since allMatch over no rows is true.
	 */
	public boolean checkDataCount(){
		DynamicObjectCollection doc = getModel().getEntryEntity(EDIT_ENTRY);
		// 数据量检查
		if (doc.size() > ROW_MAX) {
			getView().showTipNotification(ResManager.loadKDString("%1$s最多只允许调整%2$s条数据。", "EmrDataEditPlugin_21", "epm-emr-formplugin", new Object[]{getFlexName(), ROW_MAX}));
			return false;
		}
		// 没有数据
		if (doc.stream().allMatch(r -> StringUtils.isBlank(r.getString(COL_MARK)))) {
			getView().showTipNotification(ResManager.loadKDString("没有调整的数据，无需保存。", "EmrDataEditPlugin_11", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		return true;
	}


	/**
	 * 校验数据保存
	 *
	 */
	public boolean doCheckSave() {
		// 获取字段信息
		List<FieldInfo> fields = getFields();
		List<FieldInfo> requestFields = fields.stream().filter(FieldInfo::isRequest).collect(Collectors.toList());
		List<FieldInfo> uniqueFields = fields.stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
		Map<String, Integer> uniqueMap = new HashMap<>(16);
		// 获取业务模型信息
		long modelId = this.getModelId();
		long bizModelId = this.getBizModelId();
		boolean isMultiModel = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).isMultiModel();
		// 检查数据
		List<Map<String, Object>> dataList = new ArrayList<>(16);
		int index = 1;
		DynamicObjectCollection doc = getModel().getEntryEntity(EDIT_ENTRY);
		Map<String, DataAdjRangeDetail> dataRangeConfig = getDataRangeConfig(false);
		for (DynamicObject dyn : doc) {
			String mark = dyn.getString(COL_MARK);
			// Unmarked rows keep this empty map, but they are skipped right after and never reach
			// the unique-key step.
			Map<String, Object> data = new HashMap<>(fields.size() + 2);
			// 已标记才算有调整
			if (StringUtils.isNotBlank(mark)) {
				data = convertToMap(dyn, fields);
				dataList.add(data);
			}
			// 如果标记为空，则跳过校验
			if(StringUtils.isBlank(dyn.getString(COL_MARK))){
				index++;
				continue;
			}
			// 必填字段检查
			for(FieldInfo requestField : requestFields){
				// 来源或路径字段跳过必填校验
				if (requestField.isFromOrRoute()) {
					continue;
				}
				if (StringUtils.isBlank(dyn.getString(getPropertyName(requestField)))) {
					getView().showErrorNotification(ResManager.loadKDString("%1$s第%2$s行的“%3$s”不能为空。", "EmrDataEditPlugin_12", "epm-emr-formplugin", new Object[]{getFlexName(), index, requestField.getName()}));
					return false;
				}
			}
			// 枚举值有效性检查，禁止删除枚举后，入库非法的枚举number
			for (FieldInfo fieldInfo : fields.stream().filter(e -> CollectionUtils.isNotEmpty(e.getEunmSets())).collect(Collectors.toList())) {
				String eunmValue = dyn.getString(getPropertyName(fieldInfo));
				if (StringUtils.isNotBlank(eunmValue) && !fieldInfo.getEunmSets().contains(eunmValue)) {
					getView().showErrorNotification(ResManager.loadKDString("%1$s第%2$s行的“%3$s”不是有效的枚举，请检查数据。", "EmrDataEditPlugin_13", "epm-emr-formplugin", new Object[]{getFlexName(), index, fieldInfo.getName()}));
					return false;
				}
			}
			// 唯一键检查
			if(isCheckUniqueKey() && CollectionUtils.isNotEmpty(uniqueFields)){
				// uniqueMap keeps the first row number per key, so a repeat reports both rows,
				// e.g. rows 2 and 5.
				String uniqueKey = DataAdjustHelper.getPluginDataKey(isMultiModel, data, uniqueFields);
				Integer rowIndex = uniqueMap.get(uniqueKey);
				if (rowIndex != null) {
					getView().showErrorNotification(ResManager.loadKDString("%1$s第%2$s行与第%3$s行的唯一键冲突，请检查数据。", "EmrDataEditPlugin_14", "epm-emr-formplugin", new Object[]{getFlexName(), rowIndex, index}));
					return false;
				}
				uniqueMap.put(uniqueKey, index);
			}
			// 数据范围检查
			for(FieldInfo field : fields){
				Object dataValue = dyn.get(getPropertyName(field));
				// 校验失败
				if(!DataAdjustRangeHelper.checkDataRange(dataRangeConfig, field, dataValue)) {
					if(dataValue instanceof BigDecimal){
						// 去除0值，显示 12.100000->12.1
						dataValue = ((BigDecimal)dataValue).stripTrailingZeros().toPlainString();
					}
					getView().showErrorNotification(ResManager.loadKDString("%1$s第%2$s行的“%3$s”的“%4$s”超出了数据范围，请检查数据。", "EmrDataEditPlugin_20", "epm-emr-formplugin", new Object[]{getFlexName(),index, field.getName(), dataValue}));
					return false;
				}
			}
			index++;
		}
		if(isCheckUniqueKey()) {
			// 检查数据库的唯一键
			Map<String, Long> uniqueDbDataKeys = DataAdjustHelper.getUniqueDbDataKeysForPlugin(modelId, bizModelId, uniqueFields, dataList);
			for (Map.Entry<String, Integer> kv : uniqueMap.entrySet()) {
				if (uniqueDbDataKeys.containsKey(kv.getKey())) {
					getView().showErrorNotification(ResManager.loadKDString("%1$s第%2$s行与数据库中的唯一键冲突，唯一键为“%3$s”，请检查数据。", "EmrDataEditPlugin_15", "epm-emr-formplugin", new Object[]{getFlexName(), kv.getValue(), kv.getKey()}));
					return false;
				}
			}
		}
		return true;
	}


	/**
	 * Hook that turns off both unique-key checks when it returns false.
	 */
	protected boolean isCheckUniqueKey() {
		return true;
	}

	/**
	 * Adds the "mark" entry, which collectAdjustDataList does not put in its maps; values are read
	 * through getPropertyName, so dimensions carry numbers.
	 */
	protected static Map<String, Object> convertToMap(DynamicObject dyn, List<FieldInfo> fields) {
		Map<String, Object> data = new HashMap<>(fields.size() + 1);
		data.put(PKID, dyn.getLong(DataAdjustHelper.getCtrlFieldNumber(PKID)));
		data.put("mark", dyn.getString(COL_MARK));
		for (FieldInfo field : fields) {
			data.put(field.getLowerCaseNumber(), dyn.get(getPropertyName(field)));
		}
		return data;
	}

	/**
	 * Prefix inserted into every validation message; empty here.
	 */
	public String getFlexName() {
		return "";
	}

	/**
	 * Dimension and F7 enum fields are read from the hidden value column (the number), all others
	 * from the display column.
	 */
	protected static String getPropertyName(FieldInfo field) {
		return (IDUtils.isNotNull(field.getDimId()) || EnumSelectTypeEnum.F7.getType().equals(field.getEunmShowType()))?
			getDimValueNumber(field.getLowerCaseNumber()): DataAdjustHelper.getCtrlFieldNumber(field.getLowerCaseNumber());
	}

	private void beforeCheckSave() {
		setHideDimMemberValue();
	}


	/** 隐藏维度赋默认值 */
	private void setHideDimMemberValue() {
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
		BizModelBean bizModelBean = emrModelCache.getBizModelById(this.getBizModelId());
		List<DimensionBean> routeDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Route);
		List<DimensionBean> entityDimensionList = emrModelCache.getDimensionsByDimType(DimTypeEnum.Entity);
		this.batchEditEntryData(EDIT_ENTRY, obj -> {
			DynamicObject object = (DynamicObject)obj;
			// 未标记不赋值维度
			if (StringUtils.isBlank(object.getString(COL_MARK))) {
				return;
			}
			for(DimensionBean routeDim : routeDimensionList) {
				String routeDimNum = routeDim.getNumber().toLowerCase(Locale.ENGLISH);
				Optional.ofNullable(bizModelBean.getBizModelDim(routeDim.getNumber())).flatMap(dim -> Optional.ofNullable(dim.getMember(routeDim.getNoneMemberNumber()))).ifPresent(member -> {
					object.set(getDimValueNumber(routeDimNum), member.getNumber());
					object.set(DataAdjustHelper.getCtrlFieldNumber(routeDimNum), DataAdjustHelper.getDisplayNameStr(member.getNumber(), member.getNameString()));
				});
			}
			for(DimensionBean entityDim : entityDimensionList) {
				IBizModelDim fromEntityDimension = bizModelBean.getFromEntityDimension(entityDim.getId());
				if (fromEntityDimension != null) {
					String entityDimNum = entityDim.getNumber().toLowerCase(Locale.ENGLISH);
					String fromEntityDimNum = fromEntityDimension.getNumber().toLowerCase(Locale.ENGLISH);
					object.set(getDimValueNumber(fromEntityDimNum), object.get(getDimValueNumber(entityDimNum)));
					object.set(DataAdjustHelper.getCtrlFieldNumber(fromEntityDimNum), object.get(DataAdjustHelper.getCtrlFieldNumber(entityDimNum)));
				}
			}
		});
	}

	/**
	 * 复制原实体类型作为新实体类型
	 */
	public void getEntityType(GetEntityTypeEventArgs e) {
		MainEntityType copy = null;
		try {
			copy = (MainEntityType) e.getOriginalEntityType().clone();
			e.setNewEntityType(copy);
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 收集调整后的数据
	 * @return List<Pair<String, Map<String, Object>>> p1=标记, p2 具体值
	 */
	protected List<Pair<String, Map<String, Object>>> collectAdjustDataList(boolean onlyMark) {
		List<Pair<String, Map<String, Object>>> dataMapList = new ArrayList<>(10);

		DynamicObjectCollection doc = getModel().getEntryEntity(EDIT_ENTRY);
		// 获取字段信息
		List<FieldInfo> fields = getFields();

		for (DynamicObject dyn : doc) {
			// 仅打标数据
			String mark = dyn.getString(COL_MARK);
			if (onlyMark) {
				if (!StringUtils.isNotBlank(mark)) {
					continue;
				}
			}
			Map<String, Object> data = new HashMap<>(fields.size() + 1);
			data.put(PKID, dyn.getLong(DataAdjustHelper.getCtrlFieldNumber(PKID)));
			for (FieldInfo field : fields) {
				data.put(field.getLowerCaseNumber(), dyn.get(getPropertyName(field)));
			}
			dataMapList.add(new Pair<>(mark, data));
		}
		return dataMapList;
	}

	/**
	 * The model and bizmodel parameters are cast and unboxed, so both must be present as Long
	 * values or these calls throw.
	 */
	public long getModelId(){
		return (Long) this.getFormCustomParam("model");
	}

	protected long getBizModelId(){
		return (Long) this.getFormCustomParam("bizmodel");
	}

	/**
	 * Can be null; callers test it with IDUtils.isNull before any scheme work.
	 */
	protected Long getSchemeId() {
		return IDUtils.toLong(this.getFormCustomParam("schemeId"));
	}

	/**
	 * INPUT here; this value is written by addEntry and copyEntry, offered in the mark combo, and
	 * required by deleteEntry.
	 */
	protected DataAdjustMarkEnum getMarkEnum(){
		return DataAdjustMarkEnum.INPUT;
	}

	/**
	 * Hook returning false here.
	 */
	protected boolean getDataStatus(){
		return false;
	}

}
