/*
 * Runs the formula tab of an articulation check rule editor and keeps the rule's detail-check
 * dimensions. Formula fragments live in this page's cache under generated signs, and the custom
 * text control shows them. Edits come back through the V formula dialog's close callback, and the
 * control's text arrives through the "getText" custom event, where it is validated and sent to the
 * main page as "saveModel". The ChkFormulaModel is shared with the parent page as a serialized big
 * object under "checkmodel", and its DETAIL member ranges are rebuilt from the labels in the
 * "detailcheckdim" area. Page cache flags carry intent from a toolbar click or dialog close to the
 * later getText event.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkMember;
import kd.epm.emr.business.rules.articulationcheck.Dimension;
import kd.epm.emr.business.rules.articulationcheck.FormulaBuilder;
import kd.epm.emr.business.rules.articulationcheck.MemberRangeEntry;
import kd.epm.emr.business.rules.articulationcheck.VTFormula;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.common.constant.ArticulationCheckConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.formula.param.ParamItem;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.LabelElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.util.PageManageUtil;
import kd.epm.epbs.business.rules.support.formulas.FormulaPoolManager;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.business.rules.support.formulas.VFormula;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.error.CommonErrorCode;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.CommandParam;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * Besides handling form events, the plugin sends messages to the main page through sendMessage and
 * answers that page through receiveMessage, and it listens for tab selection to swap the visible
 * panels.
 */
public class ArticulationCheckBaseInfoFormulaPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage, IPluginProviderService<Object, List<Object>>, IConsumerService<List<Object>, String>, TabSelectListener {

    /**
     * Page cache key where the "cacheMap" message stores a serialized list of string maps.
     */
    private String MAPCACHE = "mapcache";

	/**
	 * Set when the V dialog returns for an existing fragment, so the next getText only redraws the
	 * text and neither validates nor saves.
	 */
	private String NO_SAVE_FLAG = "no_save_flag";
	/**
	 * Set by bar_adddim. getText reads and clears it, and when it was set it opens the dimension
	 * picker instead of sending "saveModel".
	 */
	private String ADD_DIM_FLAG = "add_dim_flag";

    @Override
    public void registerListener(EventObject e) {
        // Panels and operator buttons go to click, which uses the control key as the fragment
        // sign. The dimtool toolbar goes to itemClick. The tab listener drives tabSelected.
        super.registerListener(e);
        this.addClickListeners(new String[]{"leftpanel", "rightpanel"});
        this.addClickListeners(new String[]{"btn_del", "btn_+", "btn_-", "btn_*", "btn_/","btn_(", "btn_)", "btn_v"});
        this.addItemClickListeners("dimtool");
		Tab  control = (Tab)this.getControl("tabap");
		control.addTabSelectListener(this);
        }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // Replaces the entity type with a clone of the original, and a failed clone is
            // rethrown unchecked.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void initialize(){
        super.initialize();
        // Binds the elements of the page stored for this view to the view's controls, and only
        // when such a page exists.
        if(getPage(getView()) != null){
            getPage(getView()).bindCtrlMapping(this.getView());
        }
    }

    public void parseVFormula(String vFormula, BiConsumer<String, String> consumer){
        // Parses the V formula, takes its business model from the model cache, and sends (key,
        // member) pairs to the consumer.
        ChkFormulaServiceHelper.Formula formula = ChkFormulaServiceHelper.VFormulaParser.parseVFormula(vFormula);
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(formula.getBizModel());
        Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimMap();
        Map<Long, String> dimensionId2Field = ArticulationCheckServiceHelper.buildDimId2SelectedField(bizModelDimMap);
        // Fields without a business-model dimension are skipped. Multi, non-extension models pass
        // the raw field key. Otherwise only fields tied to a dimension id above zero pass, keyed
        // by the dimension number, and when that dimension has a selected field only that field
        // counts. For example, with fields "entity" and "entity2" both on dimension 5 and the map
        // holding 5 -> "entity", only "entity" is sent.
        formula.getFormulas().forEach((k, v) -> {
            IBizModelDim bizModelDimBean = bizModelBean.getBizModelDim(k);
            if (bizModelDimBean != null) {
                if (bizModelBean.isMultiAndNotExtModel()) {
                    consumer.accept(k, v);
                } else if (bizModelDimBean.getDimensionId() > 0) {
                    if (dimensionId2Field.containsKey(bizModelDimBean.getDimensionId())) {
                        if(k.equals(dimensionId2Field.get(bizModelDimBean.getDimensionId()))) {
                            consumer.accept(bizModelDimBean.getDimensionBean().getNumber(), v);
                        }
                    } else {
                        consumer.accept(bizModelDimBean.getDimensionBean().getNumber(), v);
                    }
                }
            }
        });
    }

    /**
     * 唤醒维度设置界面
     */
	public void openDimPage(ChkFormulaModel model){
        // Collects the dimension members that every V formula of both sides shares, so the picker
        // below offers only those dimensions.
        Map<String, String> dimensionNumbers = new HashMap<>(16);
        if (model != null) {
            //公式拆分v公式 对比公式内维度数是否一致
            List<String> vformula = new ArrayList<>(10);
            if (model.getLeftformula() != null) {
                vformula.addAll(ChkFormulaServiceHelper.getVList(model.getLeftformula()));
            }
            if (model.getRightformula() != null) {
                vformula.addAll(ChkFormulaServiceHelper.getVList(model.getRightformula()));
            }
            // The first V formula seeds the map with all of its pairs.
            if (!vformula.isEmpty()) {
                parseVFormula(vformula.remove(0), dimensionNumbers::put);
            }
            // Each further formula keeps only the pairs with the same key and an equal member. For
            // example, {Entity:E1, Account:A1} and then {Entity:E1, Account:A2} leaves
            // {Entity:E1}. A formula with no common pair empties the map and ends the loop.
            for (String s : vformula) {
                Map<String, String> temp = new HashMap<>(16);
                parseVFormula(s, (k, v) -> {
                    String t = dimensionNumbers.get(k);
                    if (Objects.equals(t, v)) {
                        temp.put(k, v);
                    }
                });
                // Cleared before refilling, because temp holds only the pairs that survived this
                // round.
                dimensionNumbers.clear();
                if (!temp.isEmpty()) {
                    dimensionNumbers.putAll(temp);
                } else {
                    break;
                }
            }
        }

        // Modal multi-select lookup list of emr_dimension, with filters and title hidden.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId("emr_dimension");
        param.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        param.getOpenStyle().setInlineStyleCss(css);
        param.setShowApproved(true);
        param.setShowUsed(true);
        param.setLookUp(true);
        param.setShowFilter(false);
        param.setShowQuickFilter(false);
        param.setShowTitle(false);
        param.setMultiSelect(true);
        ListFilterParameter listFilter = new ListFilterParameter();
        // Limits the list to dimensions of this model whose number is one of the common keys
        // collected above.
        listFilter.setQFilters(Collections.singletonList(new QFilter("model","=",getModelId()).and("number","in",dimensionNumbers.keySet())));
        param.setListFilterParameter(listFilter);
        // Its return is handled in closedCallBack under the "emr_dimension" action id.
        param.setCloseCallBack(new CloseCallBack(this, "emr_dimension"));
        Page page = this.getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, "detailcheckdim");
        // The picker opens only when the model has a model id above zero, and a null model never
        // reaches showForm.
        if (model != null && model.getModelId() > 0) {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(model.getModelId());
            //已经配置的维度 赋值
            if (!area.getElementListList().isEmpty()) {
                List<Long> ids = new ArrayList<>(10);
                for (Element ele : area.getElementListList()) {
                    // Drops the first 14 characters, the length of the "detailcheckdim" prefix
                    // that buildF7Sign adds when that tab key is used. The match ignores case
                    // because the sign was lowercased.
                    String dimNum = ele.getSign().substring(14);
                    Map<Long, DimensionBean> dimensionMap = epbsModelCache.getDimensionMap();
                    for (DimensionBean dimension : dimensionMap.values()) {
                        if (dimension.getNumber().equalsIgnoreCase(dimNum)) {
                            ids.add(dimension.getId());
                            break;
                        }
                    }
                }
                param.setSelectedRows(ids.toArray(new Long[0]));
            }
            getView().showForm(param);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only "bar_adddim" and "bar_deldim" act, and any other key does nothing.
        switch (itemKey) {
            case "bar_adddim":
				// The flag is set before asking the main page, so the getText that follows will
				// open the dimension picker.
				setPageFlag(ADD_DIM_FLAG);
                EpbsOperationResult res = sendMessage("emr_artcheck_mainpage", new EpbsContext("bar_adddim", null));
                // On success the returned data goes into this page's cache, and packGetText data
                // is sent to the text control so its text comes back through getText.
                if (res.isSuccess()) {
                    this.getPageCache().put("checkmodel", toByteSerialized(res.getData()));
                    CustomControl custom = (CustomControl) this.getView().getControl("formulasettingtext");
                    custom.setData(ChkFormulaServiceHelper.packGetText());
                } else {
                    // On failure the flag is dropped, so a later getText saves normally.
                    removePageFlag(ADD_DIM_FLAG);
                }
                break;
            case "bar_deldim":
                //删除最后一个维度
                Page page = this.getPage(getView());
                Area area = PageManageUtil.findAreaByUserDefindSign(page, "detailcheckdim");
                List<Element> elementListList = area.getElementListList();
                if (!elementListList.isEmpty()) {
                    area.removeElememt(elementListList.get(elementListList.size() - 1).getSign());
                    this.setPage(getView(), page);
                    page.updatePage(getView());
                    ChkFormulaModel checkmodel = this.getChkFormulaModel();
                    // The thread cache entry is set before saveModelDetailDim runs in this same
                    // request.
                    ThreadCache.put("deldim", true);
                    saveModelDetailDim(checkmodel);
                    this.getParentCache().putBigObject("checkmodel", toByteSerialized(checkmodel));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //重新设置被修改自定义控件
        this.checkAndBuildEditPage();
        //初始化维度界面
        this.buildPage();
        this.getView().setVisible(false, "dimtool","flexpanelap4");
        this.getView().setVisible(true, "flexpanelap2");
    }

    /**
     * 构建明细校验维度区域
     */
    private void buildPage() {
        // Replaces any stored page with one holding an empty "detailcheckdim" area on
        // flexpanelap4. Labels are lost here, and tabSelected adds them back from the model.
        Page page = new Page();
        Area area3 = new Area("flexpanelap4", 2);
        area3.setUserDefindSign("detailcheckdim");
        page.addArea(area3);
        page.updatePage(this.getView());
        this.setPage(getView(), page);
    }

    /**
     * 编辑时回显公式
     */
    private void checkAndBuildEditPage() {
        // Reads the model from the parent cache. Only in edit mode does it fill the text control,
        // with judge formulas going through buildJudgeFormula and all others through packFormula,
        // both given this page cache.
        ChkFormulaModel model = (ChkFormulaModel)deSerializedBytes(this.getParentCache().getBigObject("checkmodel"));
        if(model != null && model.isEdit()) {
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            if(ChkFormulaServiceHelper.isJudgeFormula(model.getLformulatemp())){
                custom.setData(ChkFormulaServiceHelper.buildJudgeFormula(model, this.getPageCache()));
            }
            else{
                custom.setData(ChkFormulaServiceHelper.packFormula(model, this.getPageCache()));
            }

        }
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key is used as the page cache key of the fragment to edit.
        String key = ((Control)evt.getSource()).getKey();
        //公式设置
        showVPanelByKey(key);
    }

    private void showVPanelByKey(String key){
        // An empty key gives no formula, and a key with no cached fragment gives null, so the
        // dialog opens empty.
        String formulaStr = StringUtils.isEmpty(key)? null : getPageCache().get(key);
        Integer cellRow = null, cellCol = null;
        //编辑公式加入单元格信息
        if (StringUtils.isNotEmpty(formulaStr)) {
            // The cell position is read from the stored formula and handed to the dialog with it.
            VTFormula.FormulaWithTempMemStr parsed = new VTFormula.FormulaWithTempMemStr(formulaStr);
            cellRow = parsed.getCellRow();
            cellCol = parsed.getCellCol();
        }
        // An empty template number means showVPanel never passes tempNum for this path.
        showVPanel("", key, formulaStr, cellRow, cellCol);
    }

    /**
     * 公式
     */
    private void showVPanel(String temp, String key, Object param, Integer cellRow, Integer cellCol){
        // Opens the V formula dialog with the model id, plus the business model and report scheme
        // ids taken from this form's own parameters.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_artcheckformula_v");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("businessmodel_id", getFormCustomParam("businessmodel_id"));
        formShowParameter.setCustomParam("rptscheme_id", getFormCustomParam("rptscheme_id"));
        formShowParameter.setCustomParam("formula", param);
        // Cell parameters are passed only when both row and column are known.
        if (cellRow != null && cellCol != null) {
            formShowParameter.setCustomParam("cellrow", cellRow);
            formShowParameter.setCustomParam("cellcol", cellCol);
        }
        CloseCallBack closeCallBack;
        // A non-null key returns the dialog result to that fragment's sign. A null key uses
        // "formulacb", meaning a new fragment, and only then is tempNum passed.
        if (key != null) {
            closeCallBack = new CloseCallBack(this, key);
        } else {
            closeCallBack = new CloseCallBack(this, "formulacb");
            if (StringUtils.isNotEmpty(temp)) {
                formShowParameter.setCustomParam("tempNum", temp);
            }
        }
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        String key = cb.getActionId();
        //公式面板关闭
        if("formulacb".equals(key)){
            if (cb.getReturnData() != null) {
                String formula = cb.getReturnData().toString() ;
                String sign = formula.contains("@TMP")
                        ? ChkFormulaServiceHelper.getComboSign("formula_temp_")
                        : ChkFormulaServiceHelper.getComboSign("formula_fx_");
                this.getPageCache().put(sign, formula);
                String template = ChkFormulaServiceHelper.VFormulaParser.parseVFormula(formula).getTemplate();
                // With a template, the template is cached under sign + "formula_temp", the full
                // text under sign + "formula_withtemp", and the sign itself keeps the formula
                // without its first argument. For example, V("@TMP.T1","M1","F1") becomes "V(" +
                // "\"M1\",\"F1\")", which is V("M1","F1").
                if(StringUtils.isNotEmpty(template)) {
                    this.getPageCache().put(sign + "formula_temp", template);
                    int index = formula.indexOf(",");
                    this.getPageCache().put(sign,"V(" +formula.substring(index+1));
                    this.getPageCache().put(sign + "formula_withtemp", formula);
                }
                else{
                    this.getPageCache().put(sign,formula) ;
                }
                // Marks the parent page as modified.
                this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
                CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
				custom.setData(ChkFormulaServiceHelper.packAddText(
					sign, ChkFormulaServiceHelper.translateChkformla(formula, getModelId())));

                //保存标识去除明细校验
                ChkFormulaModel checkmodel = getChkFormulaModel();
                // Adding a fragment drops the DETAIL ranges from the parent's model, so the detail
                // dimensions must be chosen again.
                checkmodel.getMemberRangeEntries().removeAll(checkmodel.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType()));
                this.getParentCache().putBigObject("checkmodel", toByteSerialized(checkmodel));
            }
        } else if(key.startsWith("formula")) {
            if (cb.getReturnData() != null) {
                String formula = cb.getReturnData().toString();
                getPageCache().put(key, formula);
                String tmpnumber= getPageCache().get(key + "formula_temp");
                // When a template number is cached, the template version is rebuilt by adding
                // "@TMP.<number>" as the first argument of every "V(". For example, V("M1","F1")
                // with T1 becomes V("@TMP.T1","M1","F1").
                if (StringUtils.isNotEmpty(tmpnumber)) {
                    String formulatmp = formula.replaceAll("V\\(", "V\\(\"@TMP." + tmpnumber + "\",");
                    getPageCache().put(key+"formula_withtemp",formulatmp);
                }
				CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
				custom.setData(ChkFormulaServiceHelper.packGetText());
				// Requests the text with NO_SAVE_FLAG set, so getText only redraws the control.
				setPageFlag(NO_SAVE_FLAG);
                this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            }
        } else if("emr_dimension".equals(key) && (cb.getReturnData() instanceof ListSelectedRowCollection)) {
            Page page = this.getPage(this.getView());
            Tab tabap = (Tab) this.getControl("tabap");
            String currentTab = tabap.getCurrentTab();
            Area area = PageManageUtil.findAreaByUserDefindSign(page, currentTab);
            List<String> olddimsign = new ArrayList<>();
            for (Element ele : area.getElementListList()) {
                if (LabelElement.class.isAssignableFrom(ele.getClass())) {
					String number = ele.getSign();
                    olddimsign.add(number);
                }
            }
            // Cleared and redrawn before adding, because addDimToPanel adds to the stored page.
            area.getElementListList().clear();
            this.setPage(getView(), page);
            page.updatePage(this.getView());
            for (ListSelectedRow row : (ListSelectedRowCollection)cb.getReturnData()) {
                String number = row.getNumber();
				addDimToPanel(number, currentTab);
            }
            // Removes the cache entries tied to the old labels' signs.
            for (String ent : olddimsign) {
				String sign = buildF7Sign(currentTab, ent);
				getPageCache().remove(sign);
            }
            //取新增的维度加入
            ChkFormulaModel checkmodel = getChkFormulaModel();
            // Rebuilds the DETAIL ranges from the new labels and writes the model back to the
            // parent cache.
            saveModelDetailDim(checkmodel);
            this.getParentCache().putBigObject("checkmodel", toByteSerialized(checkmodel));
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // "f(x)" opens the dialog for the fragment sign in the event args, or an empty dialog when
        // the args are empty. "getText" handles the text sent back by the control.
        switch (e.getEventName()) {
            case "f(x)":
                //f(x)点击
                String key = e.getEventArgs();
                showVPanelByKey(StringUtils.isEmpty(key)? null : key);
                break;
            case "getText":
                this.getText(e);
                break;
            default:
                break;
        }
    }

    /**
     * 点确定/DIV框内部修改形成整体功能
     */
    private void getText(CustomEventArgs e) {
    	//DIV框内部修改时更新页面
        String text = (String)e.getEventArgs();
        // Newlines and every Unicode "other" character (control, format, unassigned, private use,
        // surrogate) are removed before parsing.
        text = text.replaceAll("\n", "");
        //隐藏字符
        text = text.replaceAll("\\p{C}", "");
        // The model is read from the parent cache before any branch, and the saving path below
        // works on that copy.
        String serial = this.getParentCache().getBigObject("checkmodel");
        // Redraw-only path: rebuilds the control data from the text and cached fragments, sends it
        // as "updateText", clears the flag and skips validation and saving.
        if(this.getPageFlag(NO_SAVE_FLAG) != null){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            String newtext = ChkFormulaServiceHelper.rebuildDatabyFormula(text, this.getPageCache(),getModelId());
			JSONObject data = new JSONObject();
			data.put("operate", "updateText");
			data.put("data", newtext);
            custom.setData(data);
            this.removePageFlag(NO_SAVE_FLAG);
            return;
        }
        // The add-dimension flag is read and cleared before validation, so a failed check does not
        // leave it set.
        boolean addDim = this.getPageFlag(ADD_DIM_FLAG) != null;
        removePageFlag(ADD_DIM_FLAG);
        if(StringUtils.isEmpty(text)){
            String errorText = ResManager.loadKDString("请填写公式。", "CheckedFormulaPlugin_2", "fi-bcm-formplugin", new Object[0]);
            this.getView().showTipNotification(errorText);
            return ;
        }

        this.getPageCache().remove("checkmodel");
        ChkFormulaModel checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
        // 校验【公式】事件开始--------------------------单指标取值公式判断
        Object resultList[] = ChkFormulaServiceHelper.changeVFuntionToNumber(text, this.getPageCache());
        String formula = ChkFormulaServiceHelper.removeTextFormulaItem(String.valueOf(resultList[1]));

        // Any match of the invalid-formula pattern rejects the formula at once.
        Matcher matcher = ArticulationCheckConstant.INVALID_FORMULA_PATTERN.matcher(String.valueOf(formula));
        if (matcher.find()) {
            throw new KDBizException(CommonErrorCode.CHK_FORMULA_ERROR.create());
        }
        String exepr = ChkFormulaServiceHelper.getFormulaFromObjectResult(resultList);
        FormulaPoolManager poolMng = ArticulationCheckServiceHelper.getPoolMng(exepr);
        // When no formula could be parsed, the error is chosen by counting. Even quotes and
        // balanced brackets mean either full-width brackets are present or the equation is
        // missing, and anything else means a missing symbol. For example, V("a" has 2 quotes, one
        // "(" and no ")", so it gives the missing-symbol error.
        if (!poolMng.iterator().hasNext()) {
            long quoteCount = String.valueOf(resultList[1]).chars().filter(c -> c == '\"').count();
            long leftBracketCount = String.valueOf(resultList[1]).chars().filter(c -> c == '(').count();
            long rightBracketCount = String.valueOf(resultList[1]).chars().filter(c -> c == ')').count();
            if (quoteCount % 2 == 0 && leftBracketCount == rightBracketCount) {
                if (formula.contains("（") || formula.contains("）")) {
                    throw new KDBizException(CommonErrorCode.CHK_FORMULA_BRACKET_ERROR.create());
                } else {
                    throw new KDBizException(CommonErrorCode.CHK_FORMULA_MISSING_EQUATION.create());
                }
            } else {
                throw new KDBizException(CommonErrorCode.CHK_FORMULA_MISSING_SYMBOL.create());
            }
        } else if (ChkFormulaServiceHelper.includeExcelFormula(poolMng)) {
            // Excel-type formulas are checked for execution and judgement, then "comparetype" is
            // removed from the model.
            ChkFormulaServiceHelper.checkCanExcecute(resultList);
            ChkFormulaServiceHelper.checkFormulaJudge(resultList, checkmodel);
            checkmodel.remove("comparetype");
        } else {
            // All other formulas go through checkFormula with the raw text and the converted text.
            ChkFormulaServiceHelper.checkFormula(text, this.getPageCache(), checkmodel,(String)resultList[1]);
        }
        //保存明细维度
        saveModelDetailDim(checkmodel);
        //明细维度校验
        this.checkDetailDim(exepr, checkmodel);
		// Opens the dimension picker with the validated model instead of saving.
		if(addDim){
			openDimPage(checkmodel);
			return;
		}
        // Sends the validated model to the main page to be saved.
        sendMessage("emr_artcheck_mainpage"
			, new EpbsContext("saveModel", checkmodel));
    }

	protected void checkDetailDim(String text, ChkFormulaModel model) {
        // For each DETAIL dimension, scans every V formula, where parameter 0 is the business
        // model number and later parameters are read as "field.member". Only fields that map to
        // that dimension and are its selected field are checked.
        List<IFormula> vfs = ChkFormulaServiceHelper.getIFormulaList(text, VFormula.getVName());
        List<MemberRangeEntry> detailEntry = model.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(model.getModelId());
        for (MemberRangeEntry memberRangeEntry : detailEntry) {
            for (ChkMember member : memberRangeEntry.getAllMembProperties()) {
                String dim = member.getDimension().getNumber();
                // 明细校验维度
                Set<String> mems = new HashSet<>(2);
                for (IFormula vf : vfs) {
                    String dataModel = vf.getParamList().get(0).toString();
                    Map<String, IBizModelDim> bizModelDimMap = epbsModelCache.getBizModelByNum(dataModel).getBizModelDimMap();
                    Map<Long, String> dimId2SelectedField = ArticulationCheckServiceHelper.buildDimId2SelectedField(bizModelDimMap);
                    for (int i = 1; i < vf.getParamList().size(); i++) {
                        ParamItem pi = (ParamItem)vf.getParamList().get(i);
                        // Only parameters that split into exactly two parts on "." are checked,
                        // and others are ignored.
                        if (pi.toString().split("\\.").length == 2) {
                            String[] sn2n = pi.toString().split("\\.");
                            IBizModelDim bizModelDim = bizModelDimMap.get(sn2n[0]);
                            if (bizModelDim != null && bizModelDim.getDimensionBean() != null && bizModelDim.getDimensionBean().getNumber().equals(dim) ) {
                                String selectedField = dimId2SelectedField.get(bizModelDim.getDimensionId());
                                if (sn2n[0].equals(selectedField)) {
                                    IBizModelDim checkDim = epbsModelCache.getBizModelByNum(dataModel).getBizModelDim(sn2n[0]);
                                    if (checkDim == null) {
                                        throw new KDBizException(ResManager.loadKDString("字段%s不存在。", "ArticulationCheckBaseInfoFormulaPlugin_4", "epm-emr-formplugin", sn2n[1]));
                                    }
                                    MemberBean sn2nMember = checkDim.getMember(sn2n[1]);
                                    if (sn2nMember == null) {
                                        throw new KDBizException(ResManager.loadKDString("成员编码%s不存在。", "ArticulationCheckBaseInfoFormulaPlugin_3", "epm-emr-formplugin", sn2n[1]));
                                    }
                                    // Numbers of the members from getAllChildren whose storage
                                    // type is STORED. An empty set rejects the formula.
                                    Set<String> rightMembers = sn2nMember.getAllChildren().stream().filter(mem -> MemberStorageTypeEnum.STORED.getValue().equals(mem.getStorageType())).map(BaseBean::getNumber).collect(Collectors.toSet());
                                    if (CollectionUtils.isEmpty(rightMembers)) {
                                        throw new KDBizException(String.format(ResManager.loadKDString("按明细校验维度对应成员下级存储明细为空。", "ArticulationCheckBaseInfoFormulaPlugin_2", "epm-emr-formplugin"),dim));
                                    }
                                    // For example, with Entity as a detail dimension, "entity.E1"
                                    // in one V and "entity.E2" in another throws the "must be
                                    // consistent" error on the second.
                                    if (!mems.isEmpty() && !mems.contains(sn2n[1])) {
                                        throw new KDBizException(String.format(ResManager.loadKDString("按明细校验维度%s成员必须一致。", "ArticulationCheckBaseInfoFormulaPlugin_1", "epm-emr-formplugin"),dim));
                                    }
                                    mems.add(sn2n[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public CommandParam createCommandParam(String targetFormId, IContext<Object> context) {
        // Uses the default command parameter and sets setIsInvokeParent on it, so every
        // sendMessage from this plugin carries that flag.
        CommandParam parm = IPluginProviderService.super.createCommandParam(targetFormId, context);
        parm.setIsInvokeParent();
        return parm;
    }

    /**
     * 父页面缓存
     */
    private IPageCache getParentCache(){
        // Needs a parent view. Its page cache holds the "checkmodel" object shared with the main
        // page.
        return this.getView().getParentView().getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }

    /**
     * 清空公式文本
     */
    private void addLevel() {
        // Sends "updateText" with empty data, which empties the text control, and is called for
        // "sureAddLevel".
        CustomControl custom = (CustomControl) this.getView().getControl("formulasettingtext");
		JSONObject data = new JSONObject();
		data.put("operate", "updateText");
		data.put("data", "");
        custom.setData(data);
    }

    private String addFormulaCache(String type, String formula, String formulawithtmp, String tempnumber) {
        // Stores a formula, its template version and its template number under one new sign, using
        // the same key suffixes as the dialog and message paths.
        String sign = ChkFormulaServiceHelper.getComboSign(type);
        this.getPageCache().put(sign, formula);
        this.getPageCache().put(sign + "formula_withtemp", formulawithtmp);
        this.getPageCache().put(sign + "formula_temp", tempnumber);
        return sign;
    }

    /**
     * 获取存储对象
     */
    protected ChkFormulaModel getChkFormulaModel() {
        // Prefers the model in the parent cache and falls back to the "checkmodel" form parameter.
        // Callers that change it write it back with putBigObject.
        if (this.getParentCache().getBigObject("checkmodel") == null) {
            return (ChkFormulaModel) deSerializedBytes((String)getFormCustomParam("checkmodel"));
        } else {
            String serial = this.getParentCache().getBigObject("checkmodel");
            ChkFormulaModel checkmodel = (ChkFormulaModel) deSerializedBytes(serial);
            return checkmodel;
        }
    }

    /**
     * 保存明细维度校验
     */
    private void saveModelDetailDim(ChkFormulaModel model) {
        // Replaces the model's DETAIL ranges with one entry holding one ChkMember per label whose
        // dimension number matches. For example, labels for Entity and Account give one entry with
        // two members, and an empty area leaves no DETAIL range.
        Page page = this.getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, "detailcheckdim");
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(model.getModelId());
        //取早先的范围 删掉赋新值
        model.getMemberRangeEntries().removeAll(model.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType()));
        //不为空取值
        if (!area.getElementListList().isEmpty()) {
            MemberRangeEntry mbr = new MemberRangeEntry(model);
            for (Element ele : area.getElementListList()) {
                String dimNum = ele.getSign().substring(14);
                Map<Long, DimensionBean> dimensionMap = epbsModelCache.getDimensionMap();
                for (DimensionBean dimension : dimensionMap.values()) {
                    if (dimension.getNumber().equalsIgnoreCase(dimNum)) {
                        Dimension dim = new Dimension();
                        dim.setId(dimension.getId());
                        dim.setNumber(dimension.getNumber());
                        dim.setName(dimension.getName());
                        ChkMember member = new ChkMember();
                        member.setDimension(dim);
                        member.setMembboundtype(MemberRangeTypeEnum.DETAIL.getType());
                        mbr.addMembProperty(member);
                        break;
                    }
                }
            }
            model.addMemberRangeEntries(mbr);
        }
    }

    private boolean isClosedOperate() {
        // True only when the "closed" message has stored "1".
        return getPageCache().get("closedFlag") != null && "1".equals(getPageCache().get("closedFlag"));
    }

    private void closeOperate(String text, String serial) {

    }

    private boolean isAddLevelOperate() {
        // True only when the "addLevel" message has stored "1".
        return getPageCache().get("addlevelFlag") != null && "1".equals(getPageCache().get("addlevelFlag"));
    }

    private void addLevelOperate(String text, String serial) {
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext<List<Object>> context) {
        // Each opKey is tested in turn and reads data by position. Every path returns a default
        // result.
        String opKey = context.getOpKey();
		List<Object> data = context.getData();
		if("dimChanged".equals(opKey)){

		}
        // Stores the sent model in this page's cache and asks the control for its text.
        if("saveModelFormula".equals(opKey)){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            ChkFormulaModel model = (ChkFormulaModel) data.get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));
            custom.setData(ChkFormulaServiceHelper.packGetText());
            return new EpbsOperationResult();
        }
        if("addFormula".equals(opKey)){
            // data[0] is the formula, data[1] the template version and data[2] the template
            // number, cached under a new formula_temp_ sign with a paragraph added for it. The
            // DETAIL ranges are cleared as in closedCallBack.
            this.getPageCache(this.getView().getParentView()).put("ismodifer", "true");
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            //将公式加入页面内，获得编号
            String key = ChkFormulaServiceHelper.getComboSign("formula_temp_");
            getPageCache().put(key, data.get(0).toString());
            getPageCache().put(key + "formula_withtemp", data.get(1).toString());
            getPageCache().put(key + "formula_temp", data.get(2).toString());
            //添加段落
			custom.setData(ChkFormulaServiceHelper.packAddText(key,
					ChkFormulaServiceHelper.translateChkformla(data.get(1).toString(), getModelId())));
            ChkFormulaModel checkmodel = getChkFormulaModel();
            checkmodel.getMemberRangeEntries().removeAll(checkmodel.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType()));
            this.getParentCache().putBigObject("checkmodel", toByteSerialized(checkmodel));
        }
        if("cacheMap".equals(opKey)){
            List<Map<String,String>> doc = (List<Map<String, String>>) data.get(0);
            this.getPageCache().put(MAPCACHE, toByteSerialized(doc));
        }
        // Stores the model, sets addlevelFlag and asks the control for its text.
        if("addLevel".equals(opKey)){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            custom.setData(ChkFormulaServiceHelper.packGetText());
            ChkFormulaModel model = (ChkFormulaModel) data.get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));
            getPageCache().put("addlevelFlag", "1");
        }
		if("sureAddLevel".equals(opKey)){
			addLevel();
		}
        // Stores the model, sets closedFlag and asks the control for its text.
        if("closed".equals(opKey)){
            CustomControl custom = (CustomControl)this.getView().getControl("formulasettingtext");
            custom.setData(ChkFormulaServiceHelper.packGetText());
			ChkFormulaModel model = (ChkFormulaModel) data.get(0);
            getPageCache().put("checkmodel", toByteSerialized(model));
            getPageCache().put("closedFlag", "1");
        }
        // 打开公式，支持单元格参数
		if("openFormula".equals(opKey)){
            // data[0] is the template number, data[1] the field, data[2] the business model, and
            // data[3] and data[4] are optional cell row and column.
            Object tempNum = data.get(0), fieldNum = data.get(1), bizModel = data.get(2);
            Integer cellRow = null, cellCol = null;
            if (data.size() > 3) {
                cellRow = (Integer) data.get(3);
            }
            if (data.size() > 4) {
                cellCol = (Integer) data.get(4);
            }
            // 初始化公式
            String formula = initFormula(tempNum, fieldNum, bizModel, cellRow, cellCol);
            // An empty result means the field is not a metric, so a tip is shown instead of the
            // dialog.
            if (!formula.isEmpty()) {
                showVPanel(tempNum.toString(), null, formula, cellRow, cellCol);
            } else {
                this.getView().showTipNotification(
						ResManager.loadKDString("当前公式内容缺失数值类型的度量。", "ArticulationCheckBaseInfoFormulaPlugin_5",
								"epm-emr-formplugin"));
            }
        }
        // 打开公式，支持公式参数
        if("openFormulaWithContent".equals(opKey)){
            // data[0] is the formula, with an optional template number, row and column after it.
            // The callback is "formulacb", so the result becomes a new fragment.
            String formula = (String)data.get(0), tempNum = "";
            Integer cellRow = null, cellCol = null;
            if (data.size() > 1) {
                tempNum = (String) data.get(1);
            }
            if (data.size() > 2) {
                cellRow = (Integer) data.get(2);
            }
            if (data.size() > 3) {
                cellCol = (Integer) data.get(3);
            }
            showVPanel(tempNum, null, formula, cellRow, cellCol);
        }
        return new EpbsOperationResult();
    }

    /**
     * 初始化公式
     */
    private String initFormula(Object tempNum, Object fieldNum, Object bizModel, Integer cellRow, Integer cellCol) {
        // Builds a V formula for a template and one metric field. For example, template T1, model
        // M1, metric F1, row 3, column 4 gives V("@TMP.T1","M1","F1","$CELLPOSITION.3.4").
        StringBuilder sb = new StringBuilder();
        sb.append("V(\"").append("@TMP").append(".").append(tempNum)
                .append("\",\"").append(bizModel).append("\"");
        EpbsModelCache cache = getModelCache();
        BizModelBean bizModelBean = cache.getBizModelByNum(bizModel.toString());
        //仅数值类型的度量字段生成公式
        if (fieldNum != null && bizModelBean.getBizModelDim(fieldNum.toString()) != null
                && bizModelBean.getBizModelDim(fieldNum.toString()).isMetric()) {
            sb.append(",\"").append(bizModelBean.getBizModelDim(fieldNum.toString()).getNumber()).append("\"");
            // The cell argument is added only when both row and column are set.
            if (cellRow != null && cellCol != null) {
                sb.append(",\"").append("$CELLPOSITION").append(".").append(cellRow).append(".").append(cellCol).append("\"");
            }
            sb.append(")");
            return sb.toString();
        } else {
            return "";
        }

    }

    public static Object[] changeVFuntionToNumber(String formula, IPageCache pageCache) {
        // Runs transToFormulaJudge with a new builder, and any exception is rethrown as
        // KDBizException with the same message so the user sees the reason.
        try {
            FormulaBuilder fb = new FormulaBuilder();
            StringBuilder checkFormula = new StringBuilder();
            return ChkFormulaServiceHelper.transToFormulaJudge(formula, pageCache, fb, checkFormula);
        }catch (Exception e) {
            // 抛出让用户知道原因
            throw new KDBizException(e.getMessage());
        }

    }


    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // The formula tab shows only flexpanelap2. The detail tab shows the dimension toolbar and
        // area, rebuilds an empty page and then adds a label for each member of the model's DETAIL
        // ranges.
        if ("formula".equals(tabKey)) {
            this.getView().setVisible(false, "dimtool","flexpanelap4");
            this.getView().setVisible(true, "flexpanelap2");
        }
        if ("detailcheckdim".equals(tabKey)) {
            this.getView().setVisible(true, "dimtool","flexpanelap4");
            this.getView().setVisible(false, "flexpanelap2");
            this.buildPage();
            //回显明细校验维度
			ChkFormulaModel chkFormulaModel = this.getChkFormulaModel();
			List<MemberRangeEntry> inboundRanges = chkFormulaModel.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType());
			inboundRanges.forEach(ruleScopeDim ->
					ruleScopeDim.getAllMembProperties().forEach(member -> addDimToPanel(member.getDimension().getNumber(), "detailcheckdim")));
        }
    }

	private void addDimToPanel(String number, String tab) {
		// Always adds to the "detailcheckdim" area, and the tab argument only shapes the label
		// sign. The dimension number must exist in the model cache.
		Page page = this.getPage(this.getView());
		Area area = PageManageUtil.findAreaByUserDefindSign(page, "detailcheckdim");
        DimensionBean dimension = EpbsModelCacheHelper.get(getModelId()).getDimension(number);
		LabelElement map_dim = new LabelElement(buildF7Sign(tab, number), dimension.getNameString());
		map_dim.setLength(50);
		Style style = new Style();
		Margin margin = new Margin();
		margin.setRight("20px");
		style.setMargin(margin);
		map_dim.setStyle(style);
		area.addElement(map_dim);
		// Moves the area to the end of the page's area list before the page is stored and redrawn.
		page.getAreaList().remove(area);
		page.addArea(area);
		this.setPage(getView(), page);
		page.updatePage(this.getView());
    }

	private String buildF7Sign(String type, String number) {
		// For example, tab "detailcheckdim" and number "Entity" give "detailcheckdimentity".
		// Locale.ENGLISH keeps the lowercasing the same under any default locale.
		return (type + number).toLowerCase(Locale.ENGLISH);
	}

	private void setPageFlag(String key){
		// Callers test only whether the flag is present, not its value.
		this.getPageCache().put(key, "1");
	}

	private String  getPageFlag(String key) {
		return this.getPageCache().get(key);
	}

	private void removePageFlag(String key){
		this.getPageCache().remove(key);
	}

    @Override
    public long getModelId() {
        // The "KEY_MODEL_ID" form parameter must be present as a Long.
        return  (Long)getFormCustomParam("KEY_MODEL_ID");
    }
}
