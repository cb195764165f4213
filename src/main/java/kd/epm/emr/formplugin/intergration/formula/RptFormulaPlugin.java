/*
 * Drives a formula picker dialog: a tree of registered formulas filtered by a catalog combo, a
 * formula text field built by hand or through wizard forms, a search box, and a description area.
 * afterCreateNewData fills the combo, caches localized names in the page cache and builds the
 * tree, and setFormulaTree, search and node clicks then read that cache. Buttons and double-clicks
 * open either a per-formula wizard or the emr_rptformulaedit list form, and closedCallBack routes
 * each form's result by action id. Results are spliced into or appended to the text, which
 * returnFormulaToParent validates before handing it back and closing.
 */
package kd.epm.emr.formplugin.intergration.formula;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.formula.register.EmrFormulaConfig;
import kd.epm.emr.business.formula.register.EmrFormulaRegisterHelper;
import kd.epm.emr.business.util.ResourcesLoaderUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.intergration.util.ShowFormulaUtil;
import kd.epm.epbs.business.formula.express.FormulaAnalyze;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.common.constant.FormulaConstant;
import kd.epm.epbs.common.formula.ExcelFormulaParserHelper;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

public class RptFormulaPlugin extends AbstractEmrBaseFormPlugin{
    /**
     * Maps operator button keys to the text they insert; filled in initialize and read by the
     * default branch of click, so an unmapped key yields null.
     */
    private static final Map<String, String> operationCharacter = new HashMap<>();

    /**
     * Endings that let closedCallBack append a wizard result directly instead of joining it with "
     * + ".
     */
    private static final String[] operators = {"+","-","*","/","<>"};

    /**
     * Page cache key for the serialized node list that setFormulaTree writes and
     * searchAndFocusNode reads.
     */
    private static final String catalog_list = "CATALOG_LIST";

    /**
     * Second text field; cleared by btnremove and written alongside TEXT_AREA_TAG by
     * update2Formula, while all reading goes through TEXT_AREA_TAG.
     */
    private static final String TEXT_AREA = "txtadvance";

    /**
     * Working formula text field that click, closedCallBack and update2Formula read from.
     */
    private static final String TEXT_AREA_TAG = "txtadvance_tag";
    /**
     * Close callback action id for the emr_rptformulaedit list form opened by showListByFormula.
     */
    private static final String RPT_CALLBACK = "formulaedit";
    /**
     * Close callback action id for a wizard opened to replace one function inside the existing
     * text.
     */
    private static final String RPT_UPDATE_FORMULA = "updateFormula";

    /**
     * Catalog entries (each with "number" and "name") from the shared formula config; only
     * catalogs listed by getCatalogFilter become combo items.
     */
    private List<Map<String, String>> getCatalogList(){
        return EmrFormulaConfig.getInstance().getCatalogList();
    }

    /**
     * Every formula list in this class comes from here, so an override changes the tree, the
     * catalogs and the default filter together.
     */
    protected List<Map<String, String>> getFormulaList(){
        List<Map<String, String>> formulaList = EmrFormulaRegisterHelper.getRptShowFxPlanelFormulaList();
        return formulaList;
    }

    /**
     * Replaced as a whole in afterCreateNewData and kept in the page cache. setFormulaTree reloads
     * it from there, so that method depends on afterCreateNewData having run first.
     */
    private Map<String, String> paramMultilingual = new HashMap<>(16);

    private static final String ZHCN = "zh_CN";
    /**
     * Static, so it is shared by all instances and holds the language of whichever request last
     * ran initialize; refreshFormulaDescriptionAndContent uses it to choose the description
     * source.
     */
    private static boolean ISZH = true;

    /**
     * Runs once when the dialog opens: loads localized names, fills the catalog combo, selects
     * "all" and builds the tree. It also copies any preset formula passed in by the caller into
     * the working field.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, String>> formulaList = this.getFormulaList();
        formulaList.removeIf(map -> "excel".equals(map.get("catalog")));
        formulaList.sort((o1, o2) -> o1.get("number").compareToIgnoreCase(o2.get("number")));
        ComboEdit comboEdit = this.getControl("cmbtype");
        List<ComboItem> items = new ArrayList<>(10);
        // Starts with "all", followed by the catalog of each allowed formula, so it can hold
        // repeats; it is only used for contains checks and as query keys.
        List<String> cats = getCatalogFilter();
        List<Map<String, String>> catalogList = getCatalogList();
        // 国际化加载公式名称(格式: 公式编码.name)及分类名称
        Set<String> paramNums = new HashSet<>(16);
        // Keys for formula names follow the form number + ".name"; catalog numbers are added as
        // keys unchanged.
        Set<String> formulaNumberSet = EmrFormulaConfig.getInstance().getFormulaNumberSet();
        formulaNumberSet.forEach(formulaNumber ->  {paramNums .add(formulaNumber + ".name");});
        paramNums.addAll(cats);
        QFilter qFilter = new QFilter("paramnumber","in", paramNums);
        DynamicObject[] dys = BusinessDataServiceHelper.load("emr_formulamultilingual", "paramnumber,name",qFilter.toArray());
        // A row with no value in the current language falls back to its zh_CN value, and then to
        // the key itself; if two rows share a key, the first one wins.
        paramMultilingual = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getString("paramnumber"), dy -> Optional.ofNullable(dy.getLocaleString("name").getLocaleValue()!=null? dy.getLocaleString("name").getLocaleValue():dy.getLocaleString("name").getLocaleValue_zh_CN()).orElseGet(() -> dy.getString("paramnumber")), (v1, v2) -> v1));
        // Stored as JSON because setFormulaTree reads it back in later requests.
        this.getPageCache().put("paramMultilingual", JSON.toJSONString(paramMultilingual));
        for(Map<String, String> catalog : catalogList) {
            if(cats.contains(catalog.get("number"))){
                String number = catalog.get("number");
                // Resource keys use underscores, so "a-b" looks up "RptFormulaPlugin_a_b"; the
                // combo value keeps the original number.
                if (number.contains("-")) number = catalog.get("number").replace("-", "_");
                // A database translation takes precedence; otherwise the catalog's configured name
                // is the default text for the resource key.
                String name = paramMultilingual.containsKey(catalog.get("number")) ? paramMultilingual.get(catalog.get("number")) : ResManager.loadKDString(catalog.get("name"), "RptFormulaPlugin_"+number, "epm-emr-formplugin");
                items.add(new ComboItem(new LocaleString(name), catalog.get("number")));
            }
        }
        comboEdit.setComboItems(items);
        // "all" is always an item, since getCatalogFilter puts it first.
        this.getModel().setValue("cmbtype", "all");
        setFormulaTree("all");
        // A formula passed in by the opener under "txtadvance" becomes the initial working text.
        Object txtadvance = getFormCustomParam(TEXT_AREA);
        if(txtadvance != null){
            this.getModel().setValue(TEXT_AREA_TAG, txtadvance);
        }
    }

    /**
     * Formula numbers the caller allows. They come from a comma-separated "filter" custom
     * parameter, split without trimming, so "a, b" yields " b". With no filter, every registered
     * formula number is allowed.
     */
    public List<String> getFormulaFilter(){
        String filter = (String) this.getFormCustomParam("filter");
        List<String> filters = new ArrayList<>();
        if(StringUtils.isNotEmpty(filter)){
            filters = Arrays.asList(filter.split(","));
        }else{
            List<Map<String, String>> formulaList = this.getFormulaList();
            for(Map<String, String> formula : formulaList) {
                String formulaNum = formula.get("number");
                filters.add(formulaNum);
            }
        }
        return filters;
    }

    /**
     * Catalogs that hold at least one allowed formula, preceded by "all". For example, allowed
     * formulas in catalogs x, x and y give [all, x, x, y].
     */
    public List<String> getCatalogFilter(){
        List<String> formulas = getFormulaFilter();
        List<String> filters = new ArrayList<>();
        filters.add("all");
        List<Map<String, String>> formulaList = this.getFormulaList();
        for(Map<String, String> formula : formulaList) {
            if(formulas.contains(formula.get("number"))){
                filters.add(formula.get("catalog"));
            }
        }
        return filters;
    }

    /**
     * Rebuilds the tree as a flat list of root nodes (parent id ""), with each node's id being the
     * formula number and its text "NUMBER name". "all" shows every allowed formula; any other
     * value shows only formulas whose catalog equals it. After the rebuild the first node is
     * focused and clicked.
     */
    public void setFormulaTree(String type){
        TreeView tree = this.getControl("formulatree");
        tree.deleteAllNodes();
        // The field is repopulated from the page cache. If the cache is empty it stays as it is,
        // and names fall back to resource strings.
        String cachedMultilingual = this.getPageCache().get("paramMultilingual");
        if (cachedMultilingual != null) {
            paramMultilingual = JSON.parseObject(cachedMultilingual, Map.class);
        }
        ArrayList<TreeNode> catalogList = new ArrayList<>();
        List<String> fors = getFormulaFilter();
        List<Map<String, String>> formulaList = getFormulaList();
        if("all".equals(type)){
            for(Map<String, String> formula : formulaList) {
                // Formulas in IGNORFORMULAS never appear in the tree, whatever the filter.
                if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) continue;
                if(!fors.contains(formula.get("number"))){
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(formula.get("number"));
                String number = formula.get("number");
                if(number.contains("-")){
                    number = formula.get("number").replace("-", "_");
                }
                // The lookup key is the lowercased number with hyphens turned into underscores,
                // plus ".name"; if the key is missing, the resource string keyed by that number is
                // used, with the configured name as its default.
                String name = paramMultilingual.containsKey(number.toLowerCase(Locale.ENGLISH)+".name") ? paramMultilingual.get(number.toLowerCase(Locale.ENGLISH)+".name") :ResManager.loadKDString(formula.get("name"), "RptFormulaPlugin_"+number, "epm-emr-formplugin");
                node.setText(formula.get("number")+" "+name);
                node.setParentid("");
                tree.addNode(node);
                catalogList.add(node);
            }
        }else{
            for(Map<String, String> formula : formulaList) {
                if (FormulaConstant.IGNORFORMULAS.contains(formula.get("number"))) continue;
                if(!formula.get("catalog").equals(type)){
                    continue;
                }
                if(!fors.contains(formula.get("number"))){
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId(formula.get("number"));
                String number = formula.get("number");
                if(number.contains("-")){
                    number = formula.get("number").replace("-", "_");
                }
                // In this branch the lookup key is the lowercased number without the ".name"
                // suffix; if it is missing, the resource string is used as in the "all" branch.
                String name = paramMultilingual.containsKey(number.toLowerCase(Locale.ENGLISH)) ? paramMultilingual.get(number.toLowerCase(Locale.ENGLISH)) :ResManager.loadKDString(formula.get("name"), "RptFormulaPlugin_"+number, "epm-emr-formplugin");
                node.setText(formula.get("number")+" "+name);
                node.setParentid("");
                tree.addNode(node);
                catalogList.add(node);
            }
        }
        // searchAndFocusNode works on this cached list, so search positions match the current tree
        // order.
        this.getPageCache().put(catalog_list, SerializationUtils.serializeToBase64(catalogList));
        focusFirstNode(catalogList);
    }

    /**
     * Focuses the first node and fires its click, which loads its description; nothing happens on
     * an empty list.
     */
    public void focusFirstNode(List<TreeNode> catalogList){
        TreeView tree = this.getControl("formulatree");
        if(!catalogList.isEmpty()){
            TreeNode node = catalogList.get(0);
            tree.focusNode(node);
            tree.treeNodeClick(node.getParentid(), node.getId());
        }
    }

    /**
     * The working text is read before the switch, so every button branch sees the current text.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String formula = this.getModel().getValue(TEXT_AREA_TAG).toString();
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnconfirm" :
                // Non-empty text is validated and returned; empty text instead opens the wizard
                // for the selected tree node.
                if (StringUtils.isNotEmpty(formula)) {
                    this.returnFormulaToParent(formula);
                }else{
                    this.openFormulaEdit();
                }
                break;
            case "btnremove":
                // Both fields are cleared together so they stay in step.
                this.getModel().setValue(TEXT_AREA, "");
                this.getModel().setValue(TEXT_AREA_TAG, "");
                break;
            case "btnformula":
                // FormulaAnalyze yields the function calls found in the text; the list form opens
                // only if there is at least one, and plain arithmetic without functions raises the
                // error.
                List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formula);
                //公式参数校验，当公式为函数时
                if(lstFormula != null && lstFormula .size() != 0) {
                    this.showListByFormula(formula);
                }else{
                    throw new KDBizException(ResManager.loadKDString("公式解析错误,请检查右侧输入公式。","RptFormulaPlugin_1", "epm-emr-formplugin"));
                }
                break;
            default:
                // Any other click is an operator button; its mapped text is inserted into
                // TEXT_AREA_TAG at the cursor by the designer helper.
                String character = operationCharacter.get(key);
                FormulaEditHelper.insertExpression(this.getView(), key, TEXT_AREA_TAG, character);
                break;
        }
    }

    /**
     * Final exit of the dialog. If the parser rejects the text, a tip is shown and the dialog
     * stays open with the text unchanged; otherwise the cleaned text goes to the parent and the
     * view closes.
     */
    public void returnFormulaToParent(String formula){
        //正则表达式替换控制字符
        formula = formula.replaceAll("\\p{C}", "");
        try {
            // Only the parse's success matters here; its result is discarded.
            ExcelFormulaParserHelper.parse(formula);
        }catch (Exception e){
            this.getView().showTipNotification(ResManager.loadKDString("请检查公式。","RptFormulaPlugin_2", "epm-emr-formplugin"));
            return;
        }
        this.getView().returnDataToParent(formula);
        this.getView().close();
    }

    /**
     * Opens the list form modally with the whole text under "formulas", plus the model id and the
     * caller's dynamic items; its result comes back under RPT_CALLBACK.
     */
    public void showListByFormula(String formula){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("emr_rptformulaedit");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("formulas", formula);
        parameter.setCustomParam("formula_dynamic_items",getFormCustomParam("formula_dynamic_items"));
        CloseCallBack closeCallBack = new CloseCallBack(this, RPT_CALLBACK);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Opens the wizard for the selected tree node. Its result comes back under "setFormula" and is
     * appended to the existing text.
     */
    public void openFormulaEdit(){
        TreeView tree = this.getControl("formulatree");
        // Needs a selected node; focusFirstNode provides one whenever the tree has nodes.
        String selectedNodeNumber = (String)tree.getTreeState().getSelectedNodeId().get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        FormShowParameter parameter = new FormShowParameter();
        // selectGuidePage decides which wizard form opens; the remaining settings here are shared
        // by every wizard.
        selectGuidePage(formula,parameter);
        parameter.setCaption(String.format(ResManager.loadKDString("%s公式向导","RptFormulaPlugin_3", "epm-emr-formplugin"),formula.getNumber()));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("formula_dynamic_items",getFormCustomParam("formula_dynamic_items"));
        parameter.setCustomParam("KEY_MODEL_ID",getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }
    /**
     * Passes "vticketer" through only when it is non-empty, then lets ShowFormulaUtil pick the
     * wizard page for the formula and model.
     */
    public void selectGuidePage(Formula formula, FormShowParameter parameter) {
        String ti = (String)getFormCustomParam("vticketer");
        if(StringUtils.isNotEmpty(ti)){
            parameter.setCustomParam("vticketer",ti);
        }
        ShowFormulaUtil.selectGuidePage(formula,parameter, getModelId());
    }

    /**
     * Only a catalog combo change reacts, by rebuilding the tree for the new type.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch(name){
            case "cmbtype":
                changeType();
                break;
            default:
                break;
        }
    }

    public void changeType(){
        String type = (String)this.getModel().getValue("cmbtype");
        setFormulaTree(type);
    }

    /**
     * Dispatches each closed form by action id; a null result from a form means it was closed
     * without data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId){
            case "setFormula":
                if(closedCallBackEvent.getReturnData() != null){
                    String formula = closedCallBackEvent.getReturnData().toString();
                    // Example: the text "A1" and the result "SUM(x)" give "A1 + SUM(x)", while "A1
                    // -" ends with an operator and gives "A1 -SUM(x)".
                    String oldtxt = this.getModel().getValue(TEXT_AREA_TAG).toString().trim();
                    if(StringUtils.isNotBlank(oldtxt)){
                        if(Arrays.stream(operators).noneMatch(oldtxt::endsWith)){
                            oldtxt = oldtxt + " + ";
                        }
                    }
                    String newformula = oldtxt + formula;
                    // A wizard result is validated and returned at once, which closes this dialog
                    // on success.
                    returnFormulaToParent(newformula);
                }
                break;
            case RPT_CALLBACK:
                if(closedCallBackEvent.getReturnData() != null){
                    // The list form returns the chosen function text under "formula" and,
                    // optionally, its position under "rowSelect".
                    Map<String,Object> formulaMap = (Map<String,Object>)closedCallBackEvent.getReturnData();
                    if(formulaMap != null){
                        String formula = (String)formulaMap.get("formula");
                        if(formulaMap.get("rowSelect") != null){
                            // Kept for update2Formula, which reads it when the wizard later
                            // returns; a stored value stays until it is overwritten.
                            this.getPageCache().put("rowSelect", formulaMap.get("rowSelect").toString());
                        }
                        // The function name is the text before the first "(", lowercased; for
                        // example "SUM(a)" gives "sum", which picks the wizard.
                        String selectedNodeNumber = formula.substring(0, formula.indexOf('(')).toLowerCase(Locale.ENGLISH);
                        if(FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)){
                            this.getView().showTipNotification(ResManager.loadKDString("该公式不存在公式向导。","RptFormulaPlugin_4", "epm-emr-formplugin"));
                            break;
                        }
                        this.showFormulaEdit(selectedNodeNumber,RPT_UPDATE_FORMULA,formula);
                    }
                }
                break;
            case RPT_UPDATE_FORMULA:{
                if(closedCallBackEvent.getReturnData() != null){
                    String formula = closedCallBackEvent.getReturnData().toString();
                    // The wizard's result replaces the chosen function inside the existing text.
                    this.update2Formula(this.getModel(), formula);
                }else{
                    // Cancelling the wizard returns the user to the list form with the unchanged
                    // text.
                    String formula = this.getModel().getValue(TEXT_AREA_TAG).toString();
                    this.showListByFormula(formula);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Registers click listeners for the three action buttons and five operator buttons, fills the
     * operator map, hooks the tree clicks and records whether the session language is zh_CN.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnformula", "btnconfirm", "btnremove", "btnadd", "btnsubtract", "btnmultiply", "btndivide", "btnnotequal");
        // The map is static and gets the same entries on each call, so refilling it leaves its
        // contents unchanged.
        operationCharacter.put("btnadd", "+");
        operationCharacter.put("btnsubtract", "-");
        operationCharacter.put("btnmultiply", "*");
        operationCharacter.put("btndivide", "/");
        operationCharacter.put("btnnotequal", "<>");
        TreeView tree = this.getControl("formulatree");
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                refreshFormulaDescriptionAndContent();
            }

            // Double-clicking a node opens its wizard, like confirm with empty text.
            public void treeNodeDoubleClick(TreeNodeEvent evt) {
                openFormulaEdit();
            }
        });
        ISZH = ZHCN.equals(RequestContext.get().getLang().getLangTag());
    }

    /**
     * Pressing enter in the search box moves focus to the next matching node.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getControl("searchap");
        search.addEnterListener(searchEnterEvent -> {
            String text = searchEnterEvent.getText();
            searchAndFocusNode(text);
        });
    }

    /**
     * Cycles through the nodes whose text contains the search text. The page cache remembers which
     * tree position was focused last for that text, and repeating the same search moves to the
     * next match, wrapping after the last. For example, matches at positions [2,5,9] with 5 cached
     * focus 9; with 9 cached, focus wraps to 2. A cached position no longer among the matches
     * gives index -1, so focus goes to the first match.
     */
    public void searchAndFocusNode(String text){
        String str = this.getPageCache().get(catalog_list);
        List<TreeNode> catalogList = (List<TreeNode>)SerializationUtils.deSerializeFromBase64(str);
        TreeView tree = this.getControl("formulatree");

        List<Integer> formulaIndexs =new ArrayList<>(5);
        for(int i=0; i<catalogList.size(); i++){
            // Matching is case-sensitive and checks the number and name together as shown on the
            // node.
            if(catalogList.get(i).getText().contains(text)){
                formulaIndexs.add(i);
            }
        }
        String searchCacheStr = this.getPageCache().get("searchCache");
        Map<String, String> searchMap =  JSON.parseObject(searchCacheStr, Map.class);
        String focusIndex = searchMap!=null ? searchMap.get(text) : null;
        if(formulaIndexs.size()>1){
            if(focusIndex != null ){
                int index = formulaIndexs.indexOf(Integer.parseInt(focusIndex));
                if(formulaIndexs.size() == index+1){
                    focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
                }else {
                    int focus = index +1;
                    focusIndex = nextFocus(catalogList, tree, formulaIndexs, focus);
                }
            }else{
                focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
            }
        }else  if(formulaIndexs.size() == 1){
            focusIndex = nextFocus(catalogList, tree, formulaIndexs, 0);
        }
        // The new cache holds only the current text, so a different search text starts again from
        // its first match.
        Map<String, String> searchCache = new HashMap<>(1);
        if(focusIndex != null){
            searchCache.put(text, focusIndex);
        }
        this.getPageCache().put("searchCache", JSON.toJSONString(searchCache));
    }

    /**
     * Focuses and clicks the node at the given slot of the match list, and returns that node's
     * tree position as a string for the search cache.
     */
    public String nextFocus(List<TreeNode> catalogList, TreeView tree, List<Integer> formulaIndexs, int focus){
        TreeNode treeNode = catalogList.get(formulaIndexs.get(focus));
        tree.focusNode(treeNode);
        tree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        String focusIndex = String.valueOf(formulaIndexs.get(focus));
        return focusIndex;
    }

    /**
     * Shows the selected formula's description. zh_CN sessions use the resource string; other
     * sessions use the "number.description" row in emr_formulamultilingual, falling back to the
     * resource string when no row exists.
     */
    public void refreshFormulaDescriptionAndContent(){
        TreeView tree = this.getControl("formulatree");
        String selectedNodeNumber = (String)tree.getTreeState().getSelectedNodeId().get(0);
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
        String number = formula.getNumber().toLowerCase(Locale.ENGLISH);
        String des_trans=" ";
        if(ISZH) {
            des_trans = ResManager.loadKDString(formula.getDescription(), "RptFormulaPlugin_des_"+number, "epm-emr-formplugin");
        }else{
            QFilter qFilter = new QFilter("paramnumber","=", String.join(".",number, "description"));
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("emr_formulamultilingual", "paramnumber,name",qFilter.toArray());
            // A row with no value in the current language falls back to its zh_CN value, as in
            // afterCreateNewData.
            des_trans = dy==null ? ResManager.loadKDString(formula.getDescription(), "RptFormulaPlugin_des_"+number, "epm-emr-formplugin") :
                    dy.getLocaleString("name").getLocaleValue()==null ? dy.getLocaleString("name").getLocaleValue_zh_CN() : dy.getLocaleString("name").getLocaleValue();
        }
        if(des_trans != null) {
            // Descriptions use "?" as a line break, so each one becomes a newline in the text
            // area.
            this.getModel().setValue("txtdesc", des_trans.replace("?", "\n"));
        }else{
            this.getModel().setValue("txtdesc", "");
        }
    }

    /**
     * Opens the wizard for one function so it can be edited, passing the current function text
     * lowercased. If looking up the formula or choosing its page throws, a tip is shown and the
     * list form reopens with the current text.
     */
    protected void showFormulaEdit(String selectedNodeNumber,String actionId, String formula){
        FormShowParameter parameter = new FormShowParameter();
        try {
            Formula guideFormula = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber);
            selectGuidePage(guideFormula,parameter);
        }catch (Exception e){
            this.getView().showTipNotification(ResManager.loadKDString("该公式不存在公式向导。","RptFormulaPlugin_4", "epm-emr-formplugin"));
            String textFormula = this.getModel().getValue(TEXT_AREA_TAG).toString();
            showListByFormula(textFormula);
            return;
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("accttype", selectedNodeNumber);
        parameter.setCustomParam("formula_dynamic_items",getFormCustomParam("formula_dynamic_items"));
        parameter.setCustomParam("KEY_MODEL_ID",getModelId());
        // A null formula opens the wizard blank; otherwise the existing call prefills it.
        if(formula!=null)
            parameter.setCustomParam("formula",formula2LowerCase(formula));
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Delegates the lowercasing to ShowFormulaUtil, which applies the same rule used for the
     * wizard's prefill text.
     */
    public String formula2LowerCase(String formulaStr){
        return ShowFormulaUtil.formula2LowerCase(formulaStr);
    }


    /**
     * Replaces the function at position rowSelect (zero-based; 0 when nothing is cached) with the
     * new text. Each earlier function is located in turn and moved into the prefix, so that a
     * repeated function text matches its own occurrence. The match is case-insensitive and ignores
     * spaces, and the rebuilt text is written to both fields without spaces. For example, "A(1) +
     * B(2)" with row 1 and new text "b(3)" gives the prefix "A(1)+", and the result is
     * "A(1)+b(3)".
     */
    public void update2Formula(IDataModel model, String formula){
        formula = formula2LowerCase(formula);
        String oldtxt = model.getValue(TEXT_AREA_TAG).toString().trim();
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(oldtxt);
        int row = 0;
        if(this.getPageCache().get("rowSelect") != null ){
            row = Integer.parseInt(this.getPageCache().get("rowSelect"));
        }
        StringBuilder subtxt = new StringBuilder();
        // Each pass cuts the remaining text just after the i-th function, so the next search
        // starts beyond it.
        if(row > 0){
            for(int i=0; i<row; i++){
                String formulaStr = lstFormula.get(i).toString().replaceAll(" ", "");
                formulaStr = formula2LowerCase(formulaStr);
                oldtxt = oldtxt.replaceAll(" ", "");
                int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(formulaStr.toLowerCase(Locale.ENGLISH));
                subtxt.append(oldtxt, 0, indexOf+formulaStr.length());
                oldtxt = oldtxt.substring(indexOf+formulaStr.length());
            }
        }
        // The chosen function is parsed from the original text, so rowSelect indexes the same
        // function list the list form saw.
        String expr = lstFormula.get(row).toString().replaceAll(" ", "");
        expr = formula2LowerCase(expr);
        // Spaces are stripped from the remainder, so the matched text lines up with the
        // space-free expr. The prefix is already space-free.
        oldtxt=StringUtils.isEmpty(oldtxt) ? oldtxt : oldtxt.replaceAll(" ", "");
        int indexOf = oldtxt.toLowerCase(Locale.ENGLISH).indexOf(expr.toLowerCase(Locale.ENGLISH));
        // The text between the previous function and the chosen one stays in the prefix, and the
        // chosen function is dropped from the remainder.
        subtxt.append(oldtxt, 0, indexOf);
        oldtxt = oldtxt.substring(indexOf+expr.length());
        this.getModel().setValue(TEXT_AREA_TAG, subtxt+formula+oldtxt);
        this.getModel().setValue(TEXT_AREA, subtxt+formula+oldtxt);
    }

}
