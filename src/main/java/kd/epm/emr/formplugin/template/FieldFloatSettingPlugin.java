/*
 * Edits the scope settings of one model field or metric in a dialog: whether it floats and from
 * which position, single value or sum with a title, and a grid of condition rows (operator, value,
 * display value, join). Form custom parameters supply the field number, the metric list,
 * serialized scope data and flags. afterCreateNewData fills the model from these parameters, while
 * afterBindData and propertyChanged switch visibility and rebuild the operator combo. A cell click
 * stores the current row in the page cache so the value-picker callback writes into that row. On
 * confirm, getScopeFromUI builds a ScopeInfo from the model, it is validated through a
 * FieldScopeDTO, and it is returned serialized to the parent.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScope.ScopeEntry;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.expression.FieldScopeDTOValidator;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Context;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;

/**
 * 字段浮动设置插件
 *
 *
 */
public class FieldFloatSettingPlugin extends AbstractEmrBaseFormPlugin
		implements CellClickListener, ITemplateConstant {

	/**
	 * Keys of the header fields; getModel().getValue, setValue and setVisible all address the
	 * controls through these same strings.
	 */
	public static final String CHKFLOAT = "chkfloat";
	public static final String FLOATSTARTPOS = "floatstartpos";
	public static final String SINGLEORSUM = "singleorsum";
	public static final String SUMTYPE = "sumtype";
	public static final String SUMTITLE = "sumtitle";
	public static final String METRIC = "metric";

	/**
	 * Keys of the condition grid and its columns; OR and AND are the stored values of the join
	 * column, and a row counts as "or" only when it holds exactly OR.
	 */
	public static final String ENTRYENTITY = "entryentity";
	public static final String COND = "cond";
	public static final String CONDVALUE = "condvalue";
	public static final String CONDVALUEDISP = "condvaluedisp";
	public static final String CONDVALUEDISP_BTN = "condvaluedisp_btn";
	public static final String CONDJOIN = "condjoin";
	public static final String OR = "or";
	public static final String AND = "and";

	public static final String BTN_CONFIRM = "btn_confirm";

	/**
	 * Values of the single/sum combo, compared against the model value in several places: "1" is a
	 * single value and "2" is a sum.
	 */
	public static final String SINGLE = "1";
	public static final String SUM = "2";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// The grid's cell listener records the clicked row index, which condvaluedispCallBack
		// later reads back from the page cache.
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		entryGrid.addCellClickListener(this);
		addClickListeners(CONDVALUEDISP,BTN_CONFIRM);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// Metric mode builds the metric combo even without a field bean; field mode initialises
		// only when the fieldbeannumber parameter resolves to a bean.
		if (this.isMetric()) {
			initMetricSetting();
		} else {
			if (this.getFieldBean() != null) {
				initFieldSetting();
			}
		}
	}

	private void initFieldSetting() {
		BizModelFieldBean fieldBean = this.getFieldBean();

		// An explicit scopeinfo parameter takes precedence; otherwise the scope is looked up in
		// the fieldscopes map by field number.
		IScopeInfo scopeInfo = this.getScopeInfo();
		if (scopeInfo == null && fieldBean != null) {
			scopeInfo = this.getFieldScopes().get(fieldBean.getNumber());
		}
		if (fieldBean == null || scopeInfo == null) {
			// 加载默认值
			this.getModel().setValue(CHKFLOAT, false);
			this.getModel().setValue(SINGLEORSUM, SINGLE);
		} else {
			this.getModel().setValue(CHKFLOAT, scopeInfo.isFloat());
			FieldScope fieldScope = scopeInfo.getFieldScope();
			// The float offset is loaded only for floating scopes and the sum settings only for
			// non-floating ones, matching getScopeFromUI, which writes only one of the two.
			if (scopeInfo.isFloat()) {
				this.getModel().setValue(FLOATSTARTPOS, scopeInfo.getFloat_offset());// 浮动开始位置
			} else {
				if (fieldScope != null) {
					this.getModel().setValue(SINGLEORSUM, fieldScope.isSum() ? SUM : SINGLE);
					if (fieldScope.isSum()) {
						this.getModel().setValue(SUMTITLE, fieldScope.getSumTitle());
					}
				}
			}

			this.loadFieldScopeEntries(scopeInfo);

		}
		// Runs after the values above, so FLOATSTARTPOS is replaced by floatstartpos_value or the
		// first combo item, and the operator combo sees the SINGLEORSUM value already set.
		this.loadFloatStartPosComboItems();// 加载下拉框选项
		this.loadCondComboItemsByDataType(fieldBean == null ? null : fieldBean.getDataType(), this.isAllowSetNull());

	}

	private void loadFloatStartPosComboItems() {
		ComboEdit comboEdit = this.getControl(FLOATSTARTPOS);
		if (comboEdit != null) {
			List<ComboItem> items = this.getFloatStartPosComboItems();
			comboEdit.setComboItems(items);
			// An explicit start position from the parameters wins; otherwise the first item is
			// preselected; with no items the field keeps its current value.
			String startPos = this.getFloatStartPosFromParam();
			if (startPos != null) {
				this.getModel().setValue(FLOATSTARTPOS, startPos);
			} else {
				if (CollectionUtils.isNotEmpty(items)) {
					this.getModel().setValue(FLOATSTARTPOS, items.get(0).getValue());
				}
			}
		}
	}

	/**
	 * Builds the operator list for the data type; "is null" is appended only when allowSetNull is
	 * true and the model is in single-value mode, so sum mode never offers it.
	 */
	private void loadCondComboItemsByDataType(BizModelErDataTypeEnum dataType, boolean allowSetNull) {
		ComboEdit comboEdit = this.getControl(COND);
		if (comboEdit != null) {
			List<ComboItem> comboItems = this.getCondComboItemsByDataType(dataType);
			if (allowSetNull) {
				// 如果允许设置空值，则在comboItems中添加相应的选项
				if (SINGLE.equals(this.getModel().getValue(SINGLEORSUM))) {
					comboItems.add(new ComboItem(
							new LocaleString(CondFilterHelper.transCP("is null")),
							"is null"));
				}
			}
			comboEdit.setComboItems(comboItems);
		}
	}

	private void initMetricSetting() {
		List<BizModelFieldBean> metricFieldBeans = this.getMetricFieldBeans();
		this.initMetricCombo(metricFieldBeans);

		// METRIC is set by initMetricCombo only when the metric list is non-empty; otherwise it
		// may be null here, and the scope lookup may find nothing, leaving the grid untouched.
		String metric = (String) this.getModel().getValue(METRIC);
		IScopeInfo scopeInfo = this.getScopeInfo();
		if (scopeInfo == null) {
			scopeInfo = this.getFieldScopes().get(metric);
		}
		this.loadFieldScopeEntries(scopeInfo);

	}

	/**
	 * Returns without touching existing rows when there are no scopes; otherwise it replaces all
	 * rows with one row per ScopeEntry, in the same order.
	 */
	private void loadFieldScopeEntries(IScopeInfo scopeInfo) {
		if (scopeInfo == null || scopeInfo.getFieldScope() == null
				|| CollectionUtils.isEmpty(scopeInfo.getFieldScope().getScopes())) {
			return;
		}

		int size = scopeInfo.getFieldScope().getScopes().size();
		this.getModel().deleteEntryData(ENTRYENTITY);
		// Rows are created first, then filled by index i, so row i holds the i-th ScopeEntry.
		this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
		this.getModel().beginInit();
		int i = 0;
		for (ScopeEntry entry : scopeInfo.getFieldScope().getScopes()) {
			this.getModel().setValue(COND, entry.getCp(), i);
			this.getModel().setValue(CONDVALUE, entry.getValue(), i);
			this.getModel().setValue(CONDVALUEDISP, entry.ofDispValue(), i);
			this.getModel().setValue(CONDJOIN, entry.isOr() ? OR : AND, i);
			i++;
		}
		this.getModel().endInit();

	}

	/**
	 * Items show the metric name and store its number; the preselected metric is fieldbeannumber
	 * or else the first metric. With an empty list the combo and METRIC are left as they were.
	 */
	private void initMetricCombo(List<BizModelFieldBean> metricFieldBeans) {
		ComboEdit comboEdit = this.getControl(METRIC);
		List<ComboItem> comboItems = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(metricFieldBeans)) {
			metricFieldBeans
					.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getNameString()), e.getNumber())));
			comboEdit.setComboItems(comboItems);
			String fieldBeanNumber = this.getFieldBeanNumber();
			if (fieldBeanNumber == null) {
				fieldBeanNumber = metricFieldBeans.get(0).getNumber();
			}
			this.getModel().setValue(METRIC, fieldBeanNumber);
			// Metric operators never get the "is null" option, because allowSetNull is passed as
			// false here and in the METRIC change handler.
			for (BizModelFieldBean metricFieldBean : this.getMetricFieldBeans()) {
				if (fieldBeanNumber.equals(metricFieldBean.getNumber())) {
					this.loadCondComboItemsByDataType(metricFieldBean.getDataType(), false);
					break;
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The source_op parameter hides groups of controls depending on which caller opened the
		// dialog.
		this.invisibleControls((String) this.getFormCustomParam("source_op"));

		// The cast unboxes, so CHKFLOAT must hold a Boolean at this point.
		boolean isFloat =(boolean)  this.getModel().getValue(CHKFLOAT);
		if (isFloat) {
			// 浮动时不显示单值/累计
			this.getView().setVisible(false, SINGLEORSUM, SUMTITLE); 
		} else {
			this.getView().setVisible(false, FLOATSTARTPOS);
			boolean isSingle = SINGLE.equals(this.getModel().getValue(SINGLEORSUM));
			if (isSingle) {
				this.getView().setVisible(false, SUMTITLE); // 非浮动时，选择单值，不显示累计
			}
		}
		// 显示汇总类型字段
		this.getView().setVisible(this.isMetric(), SUMTYPE);


		// The join column is not editable, so rows keep the join value they were loaded or created
		// with.
		this.getView().setEnable(false, -1, CONDJOIN);
		if(this.isEnumField()) {
			// For enum fields the display cell gets a special edit style, since values are chosen
			// from the enum picker in clickCondValueDisp.
			TemplateProcessHelper.setTextEditStyleOnEntry(
					this.getView().getService(IClientViewProxy.class),ENTRYENTITY,CONDVALUEDISP,false,true);
		}
	}
	
	public boolean isEnumField() {
		return this.getFieldBean()!=null && this.getFieldBean().getDataType()==BizModelErDataTypeEnum.ENUMTP;
	}

	/**
	 * An empty or unknown source_op hides nothing. For example, "metricscope" keeps only the
	 * metric and the condition grid visible, while "listfieldscope" also hides the metric.
	 */
	private void invisibleControls(String sourceOp) {
		if (!StringUtils.isNotEmpty(sourceOp)) {
			return;
		}

		switch (sourceOp) {
		case "setfloat":
			this.getView().setVisible(false, METRIC);
			break;
		case "dimsetting":
			this.getView().setVisible(false, CHKFLOAT, FLOATSTARTPOS, METRIC);
			break;
		case "metricscope":
			this.getView().setVisible(false, CHKFLOAT, FLOATSTARTPOS, SINGLEORSUM, SUMTYPE, SUMTITLE);
			break;
		case "listfieldscope":
			this.getView().setVisible(false, CHKFLOAT, FLOATSTARTPOS, SINGLEORSUM, SUMTYPE, SUMTITLE, METRIC);
			break;
		default:
			break;
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String name = e.getProperty().getName();
		// Only the first change in the change set is examined; the row index used for
		// CONDVALUEDISP comes from it as well.
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();
		switch (name) {
		case CHKFLOAT:
			// Turning float on is refused when the checkflowmsg parameter holds a message: the
			// message is shown, the box is reset to false, and the return skips checkFloat for the
			// rejected value.
			if ((boolean) newValue) {
				String checkFlowMsg = this.getCheckFloatMsg();
				if (StringUtils.isNotEmpty(checkFlowMsg)) {
					this.getView().showErrorNotification(checkFlowMsg);
					this.getModel().setValue(CHKFLOAT, false);
					return;
				} else {
					// 加载浮动开始位置下拉框选项
					this.loadFloatStartPosComboItems();

					// 浮动后，允许设置为NULL
					BizModelFieldBean fb = this.getFieldBean();
					// Rebuilds the operators for the current field; "is null" still appears only
					// when allowSetNull is true and single-value mode is selected.
					this.loadCondComboItemsByDataType(fb == null ? null : fb.getDataType(), this.isAllowSetNull());
				}
			}
			checkFloat((boolean) newValue);
			break;
		case SINGLEORSUM:
			// Switching single/sum clears every condition row, because the operator list can
			// differ (the "is null" option exists only for single values).
			this.checkSingleOrSum((String) newValue);

			BizModelFieldBean fieldBean = this.getFieldBean();
			if (fieldBean != null) {
				this.loadCondComboItemsByDataType(fieldBean.getDataType(), this.isAllowSetNull());
			}

			this.getModel().deleteEntryData(ENTRYENTITY);
			break;
		case METRIC:
			// Reloads the operators for the newly selected metric's data type and then clears all
			// rows, since existing conditions belonged to the previous metric.
			List<BizModelFieldBean> fbs = this.getMetricFieldBeans();
			for (BizModelFieldBean metricFieldBean : fbs) {
				if (metricFieldBean.getNumber().equals(newValue)) {
					this.loadCondComboItemsByDataType(metricFieldBean.getDataType(), false);
					break;
				}
			}
			this.getModel().deleteEntryData(ENTRYENTITY);
			break;
		case CONDVALUEDISP:
			// Clearing the display text also clears the stored value in that row; non-empty typed
			// text leaves CONDVALUE unchanged, so values normally arrive through the picker
			// callback.
			if(newValue==null || newValue instanceof String && StringUtils.isEmpty((String)newValue)) {
				int rowIndex = changeData.getRowIndex();
				this.getModel().setValue(CONDVALUE, newValue, rowIndex);

			}
			break;
		default:
			break;
		}
	}

	private void checkSingleOrSum(String singleOrSum) {
		boolean isSingle = SINGLE.equals(singleOrSum);

		this.getView().setVisible(!isSingle, SUMTITLE);
	}

	/**
	 * When floating, only the start position is shown. When not, the single/sum combo is shown and
	 * checkSingleOrSum then hides the sum title again if the mode is single.
	 */
	private void checkFloat(boolean isFloat) {
		this.getView().setVisible(isFloat, FLOATSTARTPOS);
		this.getView().setVisible(!isFloat, SINGLEORSUM, SUMTITLE);

		if (!isFloat) {
			this.checkSingleOrSum((String) this.getModel().getValue(SINGLEORSUM));

		}
	}

	private String getCheckFloatMsg() {
		return (String) this.getFormCustomParam("checkflowmsg");
	}

	private boolean isMetric() {
		return this.getBooleanParamValue("ismetric");
	}

	private boolean isListMode() {
		return this.getBooleanParamValue("islistmode");
	}

	private boolean isShowSingleOrSum() {
		return this.getBooleanParamValue("isshowsingleorsum");
	}

	private boolean isAllowSetNull() {
		return this.getBooleanParamValue("isallowsetnull");
	}

	/**
	 * A missing parameter or a non-Boolean value reads as false.
	 */
	private boolean getBooleanParamValue(String param) {
		Object object = this.getFormCustomParam(param);
		if (object instanceof Boolean) {
			return (boolean) object;
		}
		return false;
	}

	/**
	 * Lazily cached field bean; it stays null, and the lookup is retried on each call, while the
	 * number is empty or the lookup returns null.
	 */
	private BizModelFieldBean fieldBean = null;

	private BizModelFieldBean getFieldBean() {
		if (fieldBean == null && StringUtils.isNotEmpty(this.getFieldBeanNumber())) {
			fieldBean = RelationModelBeanProvider.getRelationFieldBean(this.getModelId(), this.getBizModelId(),
					this.getFieldBeanNumber());
		}
		return fieldBean;
	}

	private String getFieldBeanNumber() {
		return (String) this.getFormCustomParam("fieldbeannumber");
	}

	/**
	 * metricfields is a JSON list of field numbers; numbers absent from the business model's field
	 * map are skipped, and the list order is kept. Each call parses the JSON and fetches the map
	 * again.
	 */
	private List<BizModelFieldBean> getMetricFieldBeans() {
		List<BizModelFieldBean> metricFieldBeans = new ArrayList<BizModelFieldBean>(16);
		String str = (String) this.getFormCustomParam("metricfields");
		if (StringUtils.isNotEmpty(str)) {
			List<String> filedNums = SerializationUtils.fromJsonString(str, List.class);
			Map<String, BizModelFieldBean> fieldBeanMap = RelationModelBeanProvider.getFieldBeanMap(this.getModelId(),
					this.getBizModelId());
			filedNums.forEach(filedNum -> {
				BizModelFieldBean fb = fieldBeanMap.get(filedNum);
				if (fb != null) {
					metricFieldBeans.add(fb);
				}
			});
		}
		return metricFieldBeans;
	}

	/**
	 * Base64-serialized map of scope info keyed by field or metric number; an empty parameter
	 * yields a new empty map.
	 */
	private Map<String, IScopeInfo> getFieldScopes() {
		String str = (String) this.getFormCustomParam("fieldscopes");
		if (StringUtils.isNotEmpty(str)) {
			return (Map<String, IScopeInfo>) SerializationUtils.deSerializeFromBase64(str);
		} else {
			return new HashMap<String, IScopeInfo>(16);
		}
	}

	private IScopeInfo getScopeInfo() {
		String str = (String) this.getFormCustomParam("scopeinfo");
		if (StringUtils.isNotEmpty(str)) {
			// Non-enum fields, or a null result, are returned as deserialized; for enum fields the
			// display values are corrected against the current enum loaded from the enum cache.
			IScopeInfo si = (IScopeInfo) SerializationUtils.deSerializeFromBase64(str);
			// 对于枚举字段，重新加载当前枚举值
			BizModelFieldBean fb = null;
			if(si==null
					|| (fb=this.getFieldBean())==null
					|| fb.getDataType()!=BizModelErDataTypeEnum.ENUMTP) {
				return si;
			}
			if(fb.getDataType()==BizModelErDataTypeEnum.ENUMTP) {
				//修正枚举展示值返回
				ExpressionTransHelper.correctEnumDisplay(si,
						EpbsEnumCacheHelper.get(this.getModelId(),fb.getEnumId()).getEnum());
			}
			return si;
		}
		return null;
	}

	private boolean isRow() {
		return (boolean) this.getFormCustomParam("isrow");
	}

	/**
	 * Returns a new mutable list of the operators valid for the type, each labelled by its
	 * translated text, so callers may append the "is null" option.
	 */
	public List<ComboItem> getCondComboItemsByDataType(BizModelErDataTypeEnum typeEnum) {
		List<ComboItem> comboItems = new ArrayList<>(16);
		CondFilterHelper.getValidCPbyDataType(typeEnum).forEach(
				e -> comboItems.add(new ComboItem(new LocaleString(CondFilterHelper.transCP(e)), e)));

		return comboItems;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case CONDVALUEDISP:
			this.condvaluedispCallBack(closedCallBackEvent);
			break;
		default:
			break;
		}

	}

	/**
	 * The row comes from the page cache entry written by cellClick. A String result keeps its
	 * newlines in the value and turns them into commas for display, so "a\nb" becomes the value
	 * "a\nb" and the display "a,b". A selection collection is joined into comma lists of numbers
	 * and of names.
	 */
	private void condvaluedispCallBack(ClosedCallBackEvent evt) {
		if (evt.getReturnData() == null) {
			return;
		}

		int row = Integer.parseInt(this.getPageCache().get("currentIndexRow"));
		String condValue = null;
		String condValueDisp = null;
		if (evt.getReturnData() instanceof String) {
			String strResult = (String) evt.getReturnData();
			condValue = strResult.trim();
			condValueDisp = strResult.trim().replaceAll("\\n", ",");
		} else if (evt.getReturnData() instanceof ListSelectedRow) {
			ListSelectedRow listSelectedRow = (ListSelectedRow) evt.getReturnData();
			condValue = listSelectedRow.getNumber();
			condValueDisp = listSelectedRow.getName();
		} else if (evt.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) evt.getReturnData();
			if (CollectionUtils.isNotEmpty(col)) {
				condValue = col.stream().map(ListSelectedRow::getNumber).collect(Collectors.joining(","));
				condValueDisp = col.stream().map(ListSelectedRow::getName).collect(Collectors.joining(","));
			}
		}

		// An empty collection or any other result type writes null into both columns of the row.
		this.getModel().setValue(CONDVALUE, condValue, row);
		this.getModel().setValue(CONDVALUEDISP, condValueDisp, row);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case CONDVALUEDISP:
			this.clickCondValueDisp();
			break;
		case BTN_CONFIRM:
			clickBtnConfirm();
			break;
		default:
			break;
		}
	}

	private void clickBtnConfirm() {
		// Drops the cached scope so it is rebuilt from the current model; validation and the
		// returned data then share the same object.
		this.scopeInfoFromUI = null;
		String validateMsg = FieldScopeDTOValidator.validate(this.getFieldScopeDto(),false);

		if (StringUtils.isNotEmpty(validateMsg)) {
			this.getView().showErrorNotification(validateMsg);
		} else {

			Map<String, Object> returnData = new HashMap<>(16);
			// The field keys are returned only when a current field bean exists, while ismetric is
			// always returned.
			BizModelFieldBean fieldBean = this.getCurrentFieldBean();
			if (fieldBean != null) {
				returnData.put("fieldbeannumber", fieldBean.getNumber());
				returnData.put("fieldbeanname", fieldBean.getNameString());
				returnData.put("fieldbeanscope", getScopeFromUI());
			}
			returnData.put("ismetric", this.isMetric());
			this.getView().returnDataToParent(toByteSerialized(returnData));
			this.getView().close();

		}
	}

	/**
	 * Gathers the model ids and mode flags for validation; the field number and scope values are
	 * added only when both a current field bean and a built scope exist.
	 */
	private FieldScopeDTO getFieldScopeDto() {
		FieldScopeDTO dto = new FieldScopeDTO();

		dto.setModelId(this.getModelId());
		dto.setBizModelId(this.getBizModelId());
		dto.setMetric(this.isMetric());
		dto.setListMode(this.isListMode());
		dto.setAllowSetNull(this.isAllowSetNull());
		dto.setShowSingleOrSum(this.isShowSingleOrSum());

		BizModelFieldBean fb = this.getCurrentFieldBean();
		IScopeInfo scopeFromUI = this.getScopeFromUI();

		if (fb != null && scopeFromUI != null) {
			dto.setFieldNum(fb.getNumber());

			ExpressionTransHelper.setDTOValues(scopeFromUI, dto);
		}

		return dto;
	}

	private IScopeInfo scopeInfoFromUI = null;

	/**
	 * The scope is built on the first call after each confirm click and cached until the next one.
	 * Validation in getFieldScopeDto and the data returned in clickBtnConfirm therefore share one
	 * object.
	 */
	private IScopeInfo getScopeFromUI() {
		if (scopeInfoFromUI == null) {
			IScopeInfo scopeInfo = new ScopeInfo();
			scopeInfo.setFloat((boolean) this.getModel().getValue(CHKFLOAT));
			FieldScope fieldScope = new FieldScope();

			// Floating scopes store only the offset; non-floating ones store the sum type (metrics
			// only), the sum flag and the title (only for sums).
			if (scopeInfo.isFloat()) {
				scopeInfo.setFloat_offset(this.calcFloatOffset());
			} else {
				if (this.isMetric()) {
					// SUMTYPE is parsed as an int, so in metric mode it must hold a numeric
					// string.
					fieldScope.setSumType(Integer.parseInt((String) this.getModel().getValue(SUMTYPE)));
				}

				fieldScope.setSum(SUM.equals((String) this.getModel().getValue(SINGLEORSUM)));
				if (fieldScope.isSum()) {
					fieldScope.setSumTitle((String) this.getModel().getValue(SUMTITLE));
				}
			}

			// Each grid row becomes a ScopeEntry in order. The value is converted by data type
			// from the trimmed value and display text, with null read as empty, while the display
			// text is stored untrimmed. Without a field bean the type defaults to STRING.
			DynamicObjectCollection col = this.getModel().getEntryEntity(ENTRYENTITY);
			if (CollectionUtils.isNotEmpty(col)) {
				BizModelErDataTypeEnum typeEnum;
				BizModelFieldBean currentFieldBean = this.getCurrentFieldBean();
				if (currentFieldBean != null) {
					typeEnum = currentFieldBean.getDataType();
				} else {
					typeEnum = BizModelErDataTypeEnum.STRING;
				}

				List<ScopeEntry> scopeEntries = new ArrayList<>(16);
				col.forEach(
						e -> scopeEntries.add(new ScopeEntry(e.getString(COND),
								CondFilterHelper.convertValue(typeEnum, Objects.toString(e.getString(CONDVALUE), "").trim(),
										Objects.toString(e.getString(CONDVALUEDISP), "").trim()),
										e.getString(CONDVALUEDISP),
								OR.equals(e.getString(CONDJOIN)))));
				fieldScope.setScopes(scopeEntries);
			}

			scopeInfo.addFieldScope(fieldScope);

			this.scopeInfoFromUI = scopeInfo;
		}
		return scopeInfoFromUI;
	}

	/**
	 * A null start position yields offset 0; otherwise the string stored by
	 * getFloatStartPosComboItems is parsed.
	 */
	private int calcFloatOffset() {
		String strPos = (String) this.getModel().getValue(FLOATSTARTPOS);
		if (strPos != null) {
			return Integer.parseInt(strPos);
		}
		return 0;
	}

	/**
	 * Does nothing when no current field bean exists. Enum fields open an enum tree picker, with
	 * multi-select unless the operator is "=" or "!=", and other fields open the emr_multivalueset
	 * form.
	 */
	private void clickCondValueDisp() {
		BizModelFieldBean fb = this.getCurrentFieldBean();
		if (fb != null) {

			CloseCallBack closeCallBack = new CloseCallBack(this, CONDVALUEDISP);
			String cond = (String) this.getValue(COND);
			boolean isEquals = "=".equals(cond);
			boolean isNotEquals = "!=".equals(cond);

			if (BizModelErDataTypeEnum.ENUMTP == fb.getDataType()) {
				EnumValueF7Context f7Context = EnumValueF7Util.getTreeListF7Context(this.getModelId(), fb.getEnumId());
				if (!isEquals && !isNotEquals) {
					f7Context.setMultiSelect(true);
				}

				String condValue = (String) this.getValue(CONDVALUE);
				if (StringUtils.isNotEmpty(condValue)) {
					Collection<Object> selectRecords = new ArrayList<>(16);
					EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(this.getModelId(), fb.getEnumId());
					// Existing comma-separated value numbers are turned into enum value ids for
					// preselection; numbers not found in the enum cache are dropped.
					for (String number : condValue.split(",")) {
						EnumValueBean enumValue;
						if ((enumValue = enumCache.getEnumValue(number)) != null) {
							selectRecords.add(enumValue.getId());
						}
					}
					f7Context.setSelectRecords(selectRecords);
				}

				EnumValueF7Util.openF7(this.getView(), this.getModelId(), f7Context, closeCallBack);
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("emr_multivalueset");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCaption(fb.getNameString());
				String condValueDisp = (String) this.getValue(CONDVALUEDISP);
				// With "=" the display text is passed as is; otherwise the comma list is converted
				// to multiple lines, the reverse of the newline-to-comma step in
				// condvaluedispCallBack.
				formShowParameter.setCustomParam("txtvalue",
						isEquals ? condValueDisp : CondFilterHelper.transToMultiLine(",", condValueDisp));
				formShowParameter.setCloseCallBack(closeCallBack);

				this.getView().showForm(formShowParameter);
			}
		}

	}

	/**
	 * Metric mode returns the metric bean whose number matches the selected METRIC, or null if
	 * none matches; field mode returns the cached field bean.
	 */
	private BizModelFieldBean getCurrentFieldBean() {
		BizModelFieldBean fb;
		if (this.isMetric()) {
			String metric = (String) this.getModel().getValue(METRIC);
			for (BizModelFieldBean b : this.getMetricFieldBeans()) {
				if (b.getNumber().equals(metric)) {
					return b;
				}
			}
			return null;
		} else {
			fb = this.getFieldBean();
		}
		return fb;
	}

	/**
	 * floatstartpos_list is a base64-serialized list of indexes. Labels show a column position via
	 * int2pos or a 1-based row number, and values count from the end: for the list [0,1,2],
	 * element 0 in row mode gets the label "1行" and the value "2", and element 2 gets "0".
	 */
	private List<ComboItem> getFloatStartPosComboItems() {
		List<ComboItem> comboItems = new ArrayList<>(16);
		String str = (String) this.getFormCustomParam("floatstartpos_list");
		if (StringUtils.isNotEmpty(str)) {
			List<Integer> indexes = (List<Integer>) SerializationUtils.deSerializeFromBase64(str);
			int size = indexes.size();
			boolean isRow = this.isRow();
			indexes.forEach(i -> {
				if (isRow) {
					comboItems.add(new ComboItem(
							new LocaleString(
									ResManager.loadKDString("%s列", "FieldFloatSettingPlugin_13", "epm-emr-formplugin",
											new Object[]{ExcelUtils.int2pos(i)})),
							(size - i - 1) + ""));
				} else {
					comboItems.add(new ComboItem(
							new LocaleString(
									ResManager.loadKDString("%s行", "FieldFloatSettingPlugin_14", "epm-emr-formplugin",
											new Object[]{(i+1)+""})),
							(size - i - 1) + ""));
				}
			});
		}
		return comboItems;
	}

	private String getFloatStartPosFromParam() {
		return (String) this.getFormCustomParam("floatstartpos_value");
	}

	/**
	 * The business model id is a Long custom parameter; getFieldBean and getMetricFieldBeans use
	 * it together with getModelId.
	 */
	private Long getBizModelId() {
		return (Long) this.getFormCustomParam("KEY_BIZMODEL_ID");
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		// Stored as a string, which condvaluedispCallBack parses back with Integer.parseInt.
		this.getPageCache().put("currentIndexRow", cellClickEvent.getRow() + "");
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		// A double click records the row the same way as a single click.
		this.cellClick(cellClickEvent);
	}

}
