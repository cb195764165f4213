/*
 * Builds a dynamic entry form for the parameters of one formula, named by the custom parameter
 * accttype, and returns the finished formula text to the parent view. The Formula parameter list
 * is the shared spine: buildPageByFormula turns each entry into one control, reLoadData parses an
 * existing formula string back onto those controls, and the btn_confirm click reads them in the
 * same order to rebuild the text. Picker forms are opened from click or beforeF7Select, and
 * closedCallBack routes their results back by action id. The page cache carries state between
 * requests: the "open" flag that prevents a second picker, raw picker text under cache_ keys, and
 * an optional serialized parameter list.
 */
package kd.epm.emr.formplugin.intergration.formula;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.RptInfoFormulaHelper;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.emr.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.CommomElememt;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

import org.apache.commons.lang3.StringUtils;

public class FormulaEditPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage, BeforeF7SelectListener {

    /**
     * Loaded from the accttype custom parameter in both initialize and afterCreateNewData; nearly
     * every handler reads its parameter list, so it must be set before any of them runs.
     */
    private Formula formula;
    /**关闭回调标识前缀*/
    private static final String batch_prefix = "set_";
    /**
     * Prefix of page cache keys holding the raw text of needcache parameters; written by
     * reLoadData and closedCallBack, and read on confirm in place of the field value.
     */
    private static final String cache_prefix = "cache_";
    /**
     * Compared with the request language tag; any other language makes buildPageByFormula load
     * labels from emr_formulamultilingual.
     */
    private static final String ZHCN = "zh_CN";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The page must be built before values are set, because reLoadData and setDefautValue
        // write to controls that buildPageByFormula creates.
        String formulaNumber = (String) this.getFormCustomParam("accttype");
        formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);
        //构建动态界面
        buildPageByFormula(formula);
        // Strips the formula number and every parenthesis, so a formula like acct("1001",2) with
        // accttype acct leaves "1001",2 as the argument text.
        String formulaStr = StringUtils.remove((String)this.getFormCustomParam("formula"),formulaNumber);
        formulaStr = StringUtils.remove(formulaStr,'(');
        formulaStr = StringUtils.remove(formulaStr,')');
        List<Map<String,Object>> params = formula.getParam();
        // Non-empty argument text means an existing formula is being edited; any exception from
        // reLoadData, such as more arguments than parameter definitions, ends in a tip, and values
        // already set stay.
        if(StringUtils.isNotEmpty(formulaStr)){
            try {
                reLoadData(formulaNumber,formulaStr,params);
            }catch (Exception ex){
                getView().showTipNotification(ResManager.loadKDString("公式不规范，不会生效，请重新选择参数。","FormulaEditPlugin_1","epm-emr-formplugin"));
            }
        }else{
            setDefautValue(formula);
        }
        // The case-insensitive match lets the report-info helper adjust control states for RPTINFO
        // formulas after the values are in place.
        if ("RPTINFO".equalsIgnoreCase(formula.getNumber())) {
            RptInfoFormulaHelper.changeControlStatus((String) this.getFormCustomParam("formula"), this.getView(), false, formula, this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Every property change is forwarded to the report-info helper, which receives this
        // plugin, the view and the formula together.
        RptInfoFormulaHelper.propertyChanged(e, this.getView(), formula, this);
    }

    public DimTypeEnum getDimType(String dimNumber) {
        if (dimNumber != null) {
            // Resolved through the model cache; a null dimension number yields null without a
            // lookup.
            return getModelCache().getDimTypeEnumByDimNumber(dimNumber);
        }
        return null;
    }

    //重新录入数据
    public void reLoadData(String formulaNumber,String formulaStr,List<Map<String,Object>> params){
        // Argument i is matched with definition j; both advance together except while account
        // tokens are being collected, when j stays on the account definition.
        String[] parameters = parseFormulaParams(formulaStr);
        List<String> accounts = Lists.newArrayList();
        int accountIndex = 2;
        int accountSum = 0;
        int j = 0;
        // A square bracket anywhere in the text marks the middle-number form of the account
        // argument, checked below when trimming collected accounts.
        boolean has_MiddleNum = formulaStr.contains("[");
        for(int i = 0 ; i< parameters.length; i++){
            String str = StringUtils.remove(parameters[i].trim(), '"');
            if(StringUtils.isNotEmpty(str)) {
                String type = params.get(j).get("type").toString();
                if("basedatafield".equals(type) || "mulbasedatafield".equals(type)){
                    if(str.contains("|")){
                        // Only the part before the first pipe is treated as the base data number,
                        // for example 1001|Cash becomes 1001.
                        str = str.split("\\|")[0];
                    }
                    // For acct formulas the account definition absorbs several tokens: tokens are
                    // collected until accountSum reaches parameters.length - 6, so with 8 tokens
                    // the first two both go to the account field, and with 7 or fewer the first
                    // token is used at once.
                    if("account".equals(params.get(j).get("number")) && "acct".equals(formulaNumber)){
                        accountSum ++;
                        str = StringUtils.remove(str,"[");
                        str = StringUtils.remove(str,"]");
                        accounts.add(str);
                        if(accountSum < parameters.length -6){
                            // Skipping here also skips the clear and the j increment at the end of
                            // the loop, which is what lets the next token join the same account
                            // list.
                            continue;
                        }
                    }
                    if(getView().getControl((String)params.get(j).get("number")) instanceof MulBasedataEdit){
                        if(has_MiddleNum && accounts.size() > 1){
                            // In bracket form the second collected entry is dropped before the
                            // lookup, so with accounts [1001, 1002] only 1001 is searched.
                            accounts.remove(1);
                        }
                        DynamicObjectCollection doc = queryEntityIdByNumbers(params.get(j).get("value").toString(),
                                        accounts.isEmpty()?str.split(","):accounts.toArray(new String[0]));
                        Long[] ids = DynamicObjectCollectionUtil.getPKArray(doc);
                        getModel().setValue(params.get(j).get("number").toString(),ids);
                    }else{
                        // An unknown number yields id 0, so the field is set with 0 rather than
                        // left untouched.
                        long id = queryEntityIdByNumber(params.get(j).get("value").toString(), str);
                        getModel().setValue(params.get(j).get("number").toString(),id);
                    }
                }else if("combofield".equals(type)){
                    Map<String,String> comboMap = (Map<String, String>)params.get(j).get("items");
                    for(String key:comboMap.keySet()){
                        // Matching ignores case but stores the item key exactly as defined, so "y"
                        // selects an item keyed "Y".
                        if(key.equalsIgnoreCase(str)){
                            getModel().setValue(params.get(j).get("number").toString(),key);
                        }
                    }
                }else{
                    getModel().setValue(params.get(j).get("number").toString(),str);
                }
                if(params.get(j).get("needcache") != null && (boolean)params.get(j).get("needcache")){
                    // The processed token is cached so that confirm can emit it verbatim instead
                    // of reading the field back.
                    getPageCache().put(cache_prefix+params.get(j).get("number").toString(),str);
                }
            }
            // Clearing here resets the account list after each definition has been handled; empty
            // tokens still consume a definition.
            accounts.clear();
            j++;
        }
        Page page = getPage(getView());
        // Pushes the newly set model values onto the dynamic page.
        page.updatePage(getView());
    }

    /**
     * Splits on commas outside double quotes and drops the quote characters themselves: "a,b",3
     * gives [a,b] and [3]. Empty input yields one empty string, and a trailing comma yields a
     * final empty element.
     */
    public String[] parseFormulaParams(String paramStr){
        List<String> params = new ArrayList<>(10);
        boolean isQuotationStart = false;
        StringBuilder param = new StringBuilder(10);
        for(char c :paramStr.toCharArray()){
            if(c == '"'){//处理双引号
                isQuotationStart = !isQuotationStart;
            }else if(c ==','){ //处理逗号分割
                if(isQuotationStart){
                    param.append(c);
                }else{
                    params.add(param.toString());
                    param.setLength(0);
                }
            }else{
                param.append(c);
            }
        }
        params.add(param.toString());
        return params.toArray(new String[0]);
    }

    /**
     * 根据公式解析参数构建界面
     */
    public void buildPageByFormula(Formula formula) {
        //1 获取参数
        List<Map<String, Object>> params = formula.getParam();
        //参数和控件 1对1
        //2 划分区域
        Page page = new Page();
        // Every parameter becomes one element in this single area, in definition order, which is
        // the order reLoadData and confirm rely on.
        Area area = new Area("flexpanelap");
        boolean iszh = ZHCN.equals(RequestContext.get().getLang().getLangTag());
        Map<String, String> formulamultilingualMap = new HashMap<>(); //公式多语言
        // Lower-cased with a fixed locale so multilingual keys match regardless of the server's
        // default locale.
        String formulaNumber = formula.getNumber().toLowerCase(Locale.ENGLISH);
        if (!iszh) {
            //公式参数多语言：公式编码.参数编码.属性[.下拉项]
            QFilter qFilter = new QFilter("number", "=", formulaNumber);
            DynamicObject[] dys = BusinessDataServiceHelper.load("emr_formulamultilingual", "paramnumber,name", qFilter.toArray());
            // Keys look like formula.param.name or formula.param.items.key; the label is the
            // current-language value, else the Chinese one, else the key itself, and on duplicate
            // keys the first row wins.
            formulamultilingualMap = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("paramnumber"), dy -> Optional.ofNullable(dy.getLocaleString("name").getLocaleValue() != null ? dy.getLocaleString("name").getLocaleValue() : dy.getLocaleString("name").getLocaleValue_zh_CN()).orElseGet(() -> dy.getString("paramnumber")), (v1, v2) -> v1));
        }
        // Optional serialized map from "<formula>_<param>" to a serialized combo item map, used
        // for parameters whose items are only known at open time.
        Map<String, String> formulaDynamicItems = (Map<String, String>) deSerializedBytes((String) this.getFormCustomParam("formula_dynamic_items"));
        for (Map<String, Object> param : params) {
            String type = (String) param.get("type");
            String number = (String) param.get("number");
            String reName = formulamultilingualMap.get(String.join(".", formulaNumber, number, "name"));
            // Without a multilingual override, the definition's name goes through ResManager with
            // a resource id built from the parameter number.
            String name = reName == null ? ResManager.loadKDString((String) param.get("name"), "FormulaEditPlugin_" + number, "epm-emr-formplugin") : reName;
            String entity = "";
            // Only String values are taken as the base data entity; other values leave the entity
            // empty.
            if (param.get("value") instanceof String) {
                entity = (String) param.get("value");
            }
            CommomElememt au = new CommomElememt(type, name, number, entity);
            if (param.get("mustinput") != null) {
                au.setMustInput(Boolean.parseBoolean(param.get("mustinput").toString()));
            }
            if (param.get("editStyle") != null) {
                au.setEditStyle(Integer.parseInt(param.get("editStyle").toString()));
            }
            if (param.get("maxLength") != null) {
                au.setLength(Integer.parseInt(param.get("maxLength").toString()));
            }
            Map<String, String> comboMap = (Map<String, String>) param.get("items");
            boolean isFromParam = false;
            if (comboMap == null) {
                //公式动态处理下拉框项
                String dynamicKey = formulaNumber + "_" + number;
                // Dynamic items are consulted only when the definition has no static items.
                if (formulaDynamicItems != null && formulaDynamicItems.containsKey(dynamicKey)) {
                    comboMap = (Map<String, String>) deSerializedBytes(formulaDynamicItems.get(dynamicKey));
                    isFromParam = true;
                }
            }
            if (comboMap != null) {
                if (isFromParam) {
                    // Dynamic items are written back under items in the parameter definition,
                    // where reLoadData's combofield branch looks for them.
                    param.put("items", comboMap);
                }
                List<ValueMapItem> valueMapItems = new ArrayList<>(comboMap.size());
                for (Map.Entry<String, String> entry : comboMap.entrySet()) {
                    String key = entry.getKey();
                    ValueMapItem item = new ValueMapItem();
                    // Dynamic item names are used as given; static item names use the multilingual
                    // override if present, otherwise the ResManager lookup keyed by the item key.
                    String resName = isFromParam ? entry.getValue() : formulamultilingualMap.get(String.join(".", formulaNumber, number, "items", key)) == null ? ResManager.loadKDString(entry.getValue(), "FormulaEditPlugin_" + key, "epm-emr-formplugin") : formulamultilingualMap.get(String.join(".", formulaNumber, number, "items", key));
                    item.setName(new LocaleString(resName));
                    item.setValue(key);
                    valueMapItems.add(item);
                }
                au.setComboItems(valueMapItems.toArray(new ValueMapItem[0]));
            }
            // The wide form stacks labels vertically with a 200px label and a 30px left margin;
            // any other form gets the 100px margin.
            if (this.getView().getFormShowParameter().getFormId().equals("emr_formulaparam_wide")) {
                au.setLabelDirection("v");
                au.setStyle(getWideStyle());
                au.setLabelWidth(new LocaleString("200px"));
            } else {
                au.setStyle(getStyle());
            }
            if ("basedatafield".equals(type)) {
                // Quick add is turned off only for single-select base data fields, not
                // mulbasedatafield.
                au.setQuickAdd(false);
            }
            area.addElement(au);
        }
        page.addArea(area);
        // The page is registered on the view before rendering so later getPage calls, as in
        // reLoadData, find it.
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    public void setDefautValue(Formula formula){
        List<Map<String,Object>> params = formula.getParam();
        for(Map<String,Object> param:params){
            // Only definitions carrying both a number and a default are set; others stay empty.
            if(param.get("number") != null && param.get("default") != null){
                this.setValue(param.get("number").toString(),param.get("default"));
            }
        }
    }

    /**
     * 100px left margin with 10px above and below, for the standard layout.
     */
    public Style getStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("100px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    /**
     * Same as getStyle but with a 30px left margin, for the wide layout.
     */
    public Style getWideStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("30px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

    @Override
    public void initialize() {
        super.initialize();
        //公式
        String formulaNumber = (String) this.getFormCustomParam("accttype");
        // Loads the formula here as well so handlers such as click, closedCallBack and
        // onGetControl have the parameter list without depending on afterCreateNewData.
        formula = ResourcesLoaderUtil.getFormulaByNumber(formulaNumber);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_confirm"});
        // These four keys open custom picker forms through showView rather than the standard
        // selector.
        this.addClickListeners(new String[]{"account", "cashflow", "commondimension", "commonassist"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // A serialized parameter list in the page cache, when present, replaces the formula's
            // own definitions for building the result.
            String serialStr = this.getView().getPageCache().get("formula_cache_params");
            List<Map<String, Object>> params;
            if (StringUtils.isEmpty(serialStr)) {
                params = formula.getParam();
            } else {
                params = (List<Map<String, Object>>) deSerializedBytes(serialStr);
            }
            // Gets exactly one entry per parameter, in parameter order, because
            // getFormulaParamString pairs them by index.
            List<String> valueList = new ArrayList<>(10);
            for (Map<String, Object> param : params) {
                if ("basedatafield".equals(param.get("type")) || "mulbasedatafield".equals(param.get("type"))) {
                    //基础资料值获取
                    if (addF7Data2ValueList(valueList, param)) {
                        // A true result means a required base data field was empty and a tip was
                        // shown; the form stays open.
                        return;
                    }
                } else {
                    //字段值获取
                    Object obj = this.getModel().getValue(param.get("number").toString());
                    String value = "";
                    if (obj != null && !StringUtils.isEmpty(obj.toString())) {
                        value = obj.toString();
                    } else if (param.get("mustinput") != null && (boolean) param.get("mustinput")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2", "epm-emr-formplugin"), param.get("name").toString()), 3000);
                        return;
                    }
                    // For needcache parameters, the cached text, when present, replaces the field
                    // value, even after the field has been formatted.
                    if (param.get("needcache") != null && (boolean) param.get("needcache")) {
                        String cached = this.getPageCache().get(cache_prefix + param.get("number").toString());
                        if (cached != null) {
                            value = cached;
                        }
                    }
                    // Date formatting runs after the cache check, so for a non-null date the
                    // formatted text, like 2024-01-31, is what gets emitted.
                    if (obj != null && "datefield".equals(param.get("type"))) {
                        value = DateTimeUtils.format((Date) obj, "yyyy-MM-dd");
                    }
                    if (obj != null && "datetimefield".equals(param.get("type"))) {
                        value = DateTimeUtils.format((Date) obj, "yyyy-MM-dd HH:mm:ss");
                    }
                    valueList.add(value);
                }
            }
            //校验默认币属性设置是否合法
            if (!RptInfoFormulaHelper.isAllowSetDefCurrency(formula, valueList)) {
                getView().showTipNotification(ResManager.loadKDString("属性设置不合法，只有报表信息为“编制主体”才可以设置属性“默认币”，请重新设置。", "FormulaEditPlugin_3", "epm-emr-formplugin"));
                return;
            }
            StringBuilder stringBuilder = getFormulaParamString(params, valueList);
            String type = (String) this.getFormCustomParam("accttype");
            // Produces text like acct("1001",2), the same shape afterCreateNewData strips and
            // reLoadData parses when the formula is edited again.
            String str = type + "(" + stringBuilder + ")";
            this.getView().returnDataToParent(str);
            this.getView().close();
        } else if ("account".equals(key)
                || "cashflow".equals(key)
                || "commondimension".equals(key)
                || "commonassist".equals(key)) {
            showView(key);
        }
    }

    public void showView(String number) {
        FormShowParameter formShowParameter = new FormShowParameter();
        List<Map<String, Object>> params = formula.getParam();
        for (Map<String, Object> param : params) {
            // Only the parameter whose number equals the clicked key is used; one without metadata
            // ends the method without opening a form.
            if (param.get("number").toString().equals(number)) {
                if (param.get("metadata") != null) {
                    Map<String, Object> metadata = (Map<String, Object>) param.get("metadata");
                    formShowParameter.setFormId(metadata.get("number").toString());
                    if (metadata.get("customparam") != null) {
                        List<String> customParams = (List<String>) metadata.get("customparam");
                        for (String customParam : customParams) {
                            DynamicObject value = (DynamicObject) this.getModel().getValue(customParam);
                            // Each listed field passes its selected base data id, or an empty
                            // string when nothing is selected, to the picker.
                            formShowParameter.setCustomParam(customParam, value == null ? "" : value.getString("id"));
                        }
                    }
                    // The field's current text is passed so the picker can show the existing
                    // choice; the cast requires this field to hold a String.
                    String accountStr = (String) this.getModel().getValue(number);
                    if (!StringUtils.isEmpty(accountStr)) {
                        formShowParameter.setCustomParam(number, accountStr);
                    }
                } else {
                    return;
                }
            }
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The action id set_<number> lets closedCallBack know which field the picker result
        // belongs to.
        CloseCallBack closeCallBack = new CloseCallBack(this, batch_prefix + number);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
        // Marks a picker as open so beforeF7Select does not open a second one; closedCallBack
        // clears the flag.
        this.getPageCache().put("open", "true");
    }

    public StringBuilder getFormulaParamString(List<Map<String, Object>> params, List<String> valueList) {
        //拼接公式 number("param1","param2","param3")  number(2,"param1","param2")
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            // Integer parameters are emitted bare, all others in double quotes; for [textfield
            // 1001, integerfield 2] the result is "1001",2.
            if ("integerfield".equals(params.get(i).get("type"))) {
                stringBuilder.append(valueList.get(i)).append(',');
            } else {
                stringBuilder.append('"').append(valueList.get(i)).append('"').append(',');
            }
        }
        if (stringBuilder.length() > 0) {
            // Drops the trailing comma; with no parameters the builder stays empty.
            stringBuilder.deleteCharAt(stringBuilder.toString().length() - 1);
        }
        return stringBuilder;
    }

    /**
     * Appends one value for the parameter and returns false, or shows a tip and returns true
     * without appending when a required value is missing.
     */
    public boolean addF7Data2ValueList(List<String> valueList, Map<String, Object> param) {
        if ("mulbasedatafield".equals(param.get("type"))) {
            DynamicObjectCollection objs = (DynamicObjectCollection) this.getModel().getValue(param.get("number").toString());
            String value = "";
            if ((objs == null || objs.isEmpty()) && param.get("mustinput") != null && (boolean) param.get("mustinput")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2", "epm-emr-formplugin"), param.get("name").toString()), 3000);
                return true;
            }
            if (param.get("needcache") != null && (boolean) param.get("needcache")) {
                // For needcache parameters the cached picker text is emitted instead of the
                // selected rows.
                value = this.getPageCache().get(cache_prefix + param.get("number").toString());
            } else {
                List<String> ls = Lists.newArrayList();
                for(DynamicObject obj : objs){
                    if(null == obj)
                        continue;
                    // Each multi-select row wraps the base data object under fbasedataid; numbers
                    // are joined with commas, for example 1001,1002.
                    ls.add(obj.getDynamicObject("fbasedataid").getString("number"));
                }
                value = String.join(",",ls);
            }
            valueList.add(value);
        } else {
            DynamicObject obj = (DynamicObject) this.getModel().getValue(param.get("number").toString());
            String value = "";
            if (obj == null && param.get("mustinput") != null && (boolean) param.get("mustinput")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%s不能为空。", "FormulaEditPlugin_2", "epm-emr-formplugin"), param.get("name").toString()), 3000);
                return true;
            }
            if (param.get("needcache") != null && (boolean) param.get("needcache")) {
                value = this.getPageCache().get(cache_prefix + param.get("number").toString());
            } else if (obj != null) {
                // A single selection emits its number, and an unset optional field emits an empty
                // string.
                value = obj.getString("number");
            }
            valueList.add(value);
        }
        return false;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<Map<String, Object>> params = formula.getParam();
        String returndData;
        // The open flag is cleared first so the next click or F7 can open a picker again.
        this.getPageCache().put("open", null);
        Map<String,String> returndDataMap;
        for (Map<String, Object> param : params) {
            if (actionId.equals(batch_prefix + param.get("number").toString()) && param.get("type") != null) {
                // Only base data and text fields accept picker results; the match is by substring,
                // so mulbasedatafield qualifies too.
                if (param.get("type").toString().contains("basedatafield") || param.get("type").toString().contains("textfield")) {
                    if("commondimension".equals(param.get("number").toString()) || "commonassist".equals(param.get("number").toString())){
                        // These two pickers return plain text that is written straight into the
                        // field; empty text changes nothing.
                        returndData = (String) closedCallBackEvent.getReturnData();
                        if(StringUtils.isEmpty(returndData)){ return; }
                        this.getModel().setValue(param.get("number").toString(), returndData);
                    }
                    //指标需要处理的东西
                    else{
                        // Other pickers return a map whose returnData is the field text, plus
                        // endaccount, accounttable and level.
                        returndDataMap = (Map<String,String>) closedCallBackEvent.getReturnData();
                        if(returndDataMap == null){ return; }
                        returndData = returndDataMap.get("returnData");
                        String endAccount = returndDataMap.get("endaccount");
                        String accounttable = returndDataMap.get("accounttable");
                        String level = returndDataMap.get("level");
                        if(StringUtils.isEmpty(returndData)){ return; }
                        if(param.get("needcache") != null && (boolean)param.get("needcache")){
                            this.getPageCache().put(cache_prefix + param.get("number").toString(), returndData);
                            // These three extra values go under fixed keys, not per parameter, so
                            // a later needcache picker result overwrites them.
                            this.getPageCache().put("endAccount",endAccount);
                            this.getPageCache().put("accounttable",accounttable);
                            this.getPageCache().put("level",level);
                        }
                        this.getModel().setValue(param.get("number").toString(), returndData);
                    }
                }
            }
        }
    }

    public long queryEntityIdByNumber(String entityNumber, String number) {
        QFilter filter2 = new QFilter("number", "=", number);
        // Looks up one record by number and returns 0 when none is found.
        DynamicObject object =  QueryServiceHelper.queryOne(entityNumber,"id,number", new QFilter[] { filter2 });
        if(object != null){
            return object.getLong("id");
        }
        return 0;
    }

    public DynamicObjectCollection queryEntityIdByNumbers(String entityNumber, String[] numbers) {
        // Matches all given numbers in one query; numbers with no record are simply absent from
        // the result.
        QFilter filter2 = new QFilter("number", "in", numbers);
        DynamicObjectCollection objects =  QueryServiceHelper.query(entityNumber,"id,number", new QFilter[] { filter2 });
        return objects;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Acts only when the selector carries a close callback and no picker is already marked
        // open.
        if(beforeF7SelectEvent.getFormShowParameter().getCloseCallBack() != null
                && this.getPageCache().get("open") == null){
            String number = beforeF7SelectEvent.getProperty().getName();
            FormShowParameter formShowParameter = new FormShowParameter();
            List<Map<String, Object>> params = formula.getParam();
            for (Map<String, Object> param : params) {
                if (param.get("number").toString().equals(number)) {
                    if (param.get("metadata") != null) {
                        // The standard selector is cancelled only for parameters with metadata;
                        // those without keep the standard F7.
                        beforeF7SelectEvent.setCancel(true);
                        Map<String, Object> metadata = (Map<String, Object>) param.get("metadata");
                        formShowParameter.setFormId(metadata.get("number").toString());
                        if (metadata.get("customparam") != null) {
                            List<String> customParams = (List<String>) metadata.get("customparam");
                            for (String customParam : customParams) {
                                DynamicObject value = (DynamicObject) this.getModel().getValue(customParam);
                                formShowParameter.setCustomParam(customParam, value == null ? "" : value.getString("id"));
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setStatus(OperationStatus.EDIT);
            CloseCallBack closeCallBack = new CloseCallBack(this, batch_prefix + number);
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
            // Unlike showView, the field's current text is not passed here; the open flag is set
            // the same way.
            this.getPageCache().put("open","true");
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if(e.getControl() instanceof BasedataEdit){
            ((BasedataEdit)e.getControl()).addBeforeF7SelectListener(this);
            List<Map<String,Object>> params = formula.getParam();
            params.forEach( p -> {
                if(e.getKey().equals(p.get("number")) && p.get("filter") != null){
                    Map filter = (Map)p.get("filter");
                    String sql = (String)filter.get("sql");
                    // Each entry is either field.property, field alone, or a literal; text after
                    // the last dot is the property to read.
                    List<String> param = (List<String>)filter.get("param");
                    List<Object> realparam = new ArrayList<>(10);
                    for(String ps : param ){
                        int index = ps.lastIndexOf('.');
                        String filed = ps;
                        String property = "";
                        // Only a dot after the first character splits the entry, so a leading dot
                        // keeps the whole text as the name.
                        if(index>0){
                            filed = ps.substring(0,index);
                            property = ps.substring(index+1);
                        }
                        if(getControl(filed)!= null){
                            Object value = this.getModel().getValue(filed);
                            if(value instanceof DynamicObject){
                                if(StringUtils.isNotEmpty(property)) {
                                    // For a selected object, the named property is used, or its id
                                    // when no property is given; a value that is not a
                                    // DynamicObject adds nothing.
                                    realparam.add(((DynamicObject) value).get(property));
                                }else {
                                    realparam.add(((DynamicObject) value).get("id"));
                                }
                            }
                        }else{
                            // A name that is no control on this form is passed through as a
                            // literal parameter value.
                            realparam.add(ps);
                        }
                    }
                    // With no collected values the SQL is used without parameters; otherwise the
                    // values fill its placeholders in order.
                    QFilter qf = CollectionUtils.isEmpty(realparam) ? QFilter.of(sql) :QFilter.of(sql,realparam);
                    ((BasedataEdit)e.getControl()).setQFilter(qf);
                }
            });
        }
    }
}
