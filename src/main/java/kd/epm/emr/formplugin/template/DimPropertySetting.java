/*
 * Drives a dialog in which the user picks dimension properties (or, for a relation model, field
 * properties) and returns them to the opening form. The dimensions or fields, the available custom
 * properties and any earlier selection all arrive as custom parameters on the form's show
 * parameter. Clicking a tree node fills the property grid with that dimension's system properties
 * followed by its matching custom properties. Ticking grid rows and removing items from the
 * selected-items list both keep one JSON list in the page cache, "CacheDimPropertySelected", in
 * step with that list control. The OK button sends the cached list, together with the dimension
 * list, back to the parent and closes the dialog.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class DimPropertySetting extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, TreeNodeClickListener,
        RowClickEventListener, F7SelectedListRemoveListener {

    /**
     * Control and field keys used throughout. DIMENSION_NUMBER holds a dimension number in a
     * normal model but a field number in a relation model, so code that needs the dimension number
     * converts it through the relation field map.
     */
    private static final String tree_dim = "dimtree";
    private static final String entry_Property = "propertyentity";
    private static final String CUSTOMPROPERTY = "customproperty";
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_NUMBER = "dimension_number";
    private static final String DIMENSION_NAME = "dimension_name";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String SIGN = "sign";

    //按钮
    private static final String btn_OK = "btnok";

    //f7
    private static final String f7selected_property = "f7selproperty";

    /**
     * Page-cache keys. The flag key is set to "0" only while rowClick is pushing grid selections
     * into the cache. The tree key receives the serialized tree built by loadDimTree.
     */
    private static final String Cache_F7SelectedFlag = "CacheF7SelectedFlag";
    private static final String Cache_TreeModel = "CacheTreeModel";

    /**
     * Separator inside tree node ids, which take the form "number#id".
     */
    private static final String splitStr = "#";
    public static final String ROOT = "root";
    public static final String KEY = "key";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All four interfaces must be registered here: OK button clicks, tree node clicks, grid
        // row clicks, and both single-item and remove-all events of the selected list.
        addClickListeners(btn_OK);

        TreeView tree = this.getControl(tree_dim);
        tree.addTreeNodeClickListener(this);

        //属性
        EntryGrid propertyGrid = this.getControl(entry_Property);
        propertyGrid.addRowClickListener(this);

        //属性
        F7SelectedList selectedList = this.getControl(f7selected_property);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters. The selection cache is seeded first, because building the tree triggers a
        // load of the first dimension, and that load re-ticks grid rows from the cache. Only after
        // that is the selected list filled from the same cache.
        initDimPropertyData();
        //维度初始化
        loadDimTree();
        //已选性质初始化
        initPropertyData();
        //关系模型隐藏维度标签，否则隐藏字段标签
        this.getView().setVisible(false, new String[]{isRelation() ? "lab_dim" : "lab_field"});
    }

    //维度树点击事件
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView) evt.getSource();
        String key = tree.getKey();
        String focusNodeId = (String) evt.getNodeId();
        // A click on an empty id or on the hidden root clears the grid instead of loading
        // properties.
        if (!StringUtils.isEmpty(focusNodeId) && !ROOT.equals(focusNodeId)) {
            if (tree_dim.equals(key)) {
                //维度编码#维度ID -> 性质加载
                this.loadEntryProperty(focusNodeId);
            }
        } else {
            this.getModel().deleteEntryData(entry_Property);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // OK is the only button handled; any other key is ignored.
            case btn_OK:
                saveF7items();
                break;

        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
        // The clicked row index is passed along, but rowClick re-reads the grid's full selection
        // rather than relying on this single row.
        int row = evt.getRow();
        if (entry_Property.equals(key)) {
            //列表行点击手动控制f7选项
            this.rowClick(key, row);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

    }

    //已选列表删除动作处理
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        //是否为f7选择操作
        String selfOpFlag = isF7SelectedOp();
        // The parameter is null when the whole list is cleared; otherwise its string form is the
        // key of one removed item. Grid rows are unticked only when no grid-driven sync is in
        // progress, because isF7SelectedOp reports "1" whenever the flag is absent.
        Object param = evt.getParam();
        if ("1".equals(selfOpFlag)) {
            if (param == null) {
                this.deSelectRow(null);
            } else {
                this.deSelectRow(param.toString());
            }
        }
        // The cache is always updated, whether or not grid rows were unticked above, so the cached
        // selection matches what the list control shows.
        if (param == null) {
            //清空所有
            this.getPageCache().remove("CacheDimPropertySelected");
        } else {
            String removeIds = param.toString();
            List<String> removeIdList = Collections.singletonList(removeIds);
            this.removePropertySelected(removeIdList);
        }
    }

    //取消勾选被移除的行，rowKey为空时全部取消
    private void deSelectRow(String rowKey) {
        // Rebuilds the grid selection as the currently ticked rows minus those whose property key
        // equals rowKey. With a null or empty rowKey every row is skipped and the selection is
        // cleared.
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }
        //实体行数
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        int[] rows = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rows);
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, row);
            String keyStr = getPropKey(curRow);
            // Example: rows 0 and 2 are ticked and rowKey matches row 2. Row 2 is skipped here,
            // row 1 is skipped below as unticked, and only row 0 is reselected.
            if (StringUtils.isEmpty(rowKey) || keyStr.equals(rowKey)) {
                continue;
            }
            if (!rowList.contains(row)) {
                continue;
            }
            selRowList.add(row);
        }
        if (selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        } else {
            // Passing -1 clears all ticks when nothing remains selected.
            propertyGrid.selectRows(-1);
        }
    }

    //已选择设置列表选中
    private void setSelectRow() {
        // Ticks the grid rows whose keys appear in the cached selection. It does nothing when the
        // cache is empty.
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<String> keyList = f7items.stream().map(map -> map.get(KEY)).collect(Collectors.toList());
        this.setSelectRow(keyList);
    }

    //选中已勾选的option
    private void setSelectRow(List<String> rowKeys) {
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }
        //实体行数
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, row);
            // Matching uses exact string comparison on the property key built by getPropKey.
            if (rowKeys.contains(getPropKey(curRow))) {
                selRowList.add(row);
            }
        }
        if (selRowList.size() > 0) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            // Rows absent from rowKeys keep whatever state the grid already has, because this
            // overload only adds ticks and never calls selectRows(-1).
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }
    }

    /**
     * Builds the identity key that links grid rows to cached items and list values. In relation
     * mode the stored field number must be present in the relation field map so that it can be
     * turned into its dimension number.
     */
    private String getPropKey(DynamicObject curRow) {
        String keyStr = "";
        if (curRow == null) {
            return keyStr;
        }
        String propNum = curRow.getString(NUMBER);
        String dimNum = null, fieldNum = null;
        if (isRelation()) {
            fieldNum = curRow.getString(DIMENSION_NUMBER);
            dimNum = getRelaFieldMap().get(fieldNum).getDimensionBean().getNumber();
        } else {
            dimNum = curRow.getString(DIMENSION_NUMBER);
        }
        return DimPropertyHelper.getPropKey(propNum, dimNum, fieldNum);
    }

    /**
     * Same number resolution as getPropKey, but the result is an EmrPropertyEntry, which
     * getF7ItemMap needs in order to compute the sign.
     */
    private EmrPropertyEntry getEmrPropertyEntry(DynamicObject row) {
        if (row == null) {
            return null;
        }
        String fieldNum = null, dimNum = null;
        if (isRelation()) {
            fieldNum = row.getString(DIMENSION_NUMBER);
            dimNum = getRelaFieldMap().get(fieldNum).getDimensionBean().getNumber();
        } else {
            dimNum = row.getString(DIMENSION_NUMBER);
        }
        return new EmrPropertyEntry(row.getLong(CUSTOMPROPERTY), row.getString(NAME), row.getString(NUMBER),
                dimNum, fieldNum);
    }

    private void loadDimTree(){
        List<Map<String,String>> dims = getDimOrFieldMaps();
        // With no dimensions the tree is left as it was and no properties are loaded.
        if(dims.size()==0){
            return;
        }
        // 加载树
        TreeView treeView = this.getControl(tree_dim);
        TreeNode root = new TreeNode("", ROOT, ResManager.loadKDString("维度","DimPropertySetting_0","epm-emr-formplugin", new Object[0]));
        root.setIsOpened(Boolean.TRUE);
        for (Map<String,String> dim : dims) {
            // Each child id joins the number and id with "#" so that loadEntryProperty can split
            // them apart again; for example "D1#100".
            root.addChild(new TreeNode(ROOT, dim.get(NUMBER) + splitStr + dim.get(ID), dim.get(NAME)));
        }
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.setRootVisible(false);
        //缓存配置
        String treeNodeStr = SerializationUtils.toJsonString(root);
        this.getPageCache().put(Cache_TreeModel, treeNodeStr);

        //默认设置
        treeView.focusNode(root.getChildren().get(0));
        TreeView tree = this.getControl(tree_dim);
        TreeNodeEvent event = new TreeNodeEvent(tree, root.getId(), root.getChildren().get(0).getId());
        this.treeNodeClick(event);
    }

    private void loadEntryProperty(String nodeId) {
        // The grid is cleared before validating the id, so an id without "#" leaves the grid
        // empty.
        this.getModel().deleteEntryData(entry_Property);
        if(StringUtils.isEmpty(nodeId)|| !nodeId.contains(splitStr)){
            return;
        }
        Map<String,String> dimNumberNames = new HashMap<>(16);
        List<Map<String,String>> dims = getDimOrFieldMaps();
        dims.forEach(e-> dimNumberNames.put(e.get(NUMBER),e.get(NAME)));
        // For "D1#100" this gives number "D1" and id 100. In relation mode "D1" is a field number,
        // and its dimension number comes from the relation field map.
        String[] nodeSplit = nodeId.split(splitStr);
        String dimOrFieldNumber = nodeSplit[0];
        Long dimOrFieldId = IDUtils.toLong(nodeSplit[1]);
        String fieldNumber = isRelation()?dimOrFieldNumber:null;
        String dimNumber = fieldNumber != null ? getRelaFieldMap().get(fieldNumber).getDimensionBean().getNumber() : dimOrFieldNumber;
        // The dimension type, looked up in the model cache by dimension number, decides which
        // system properties apply.
        DimTypeEnum dimTypeEnum = EpbsModelCacheHelper.get(getModelId()).getDimTypeEnumByDimNumber(dimNumber);
        //设置对应的系统性质
        //所有可用的性质
        List<EmrPropertyEntry> propertyEntries = new ArrayList<>(16);
        // System properties go first. Custom properties are then appended only when their
        // referenced dimension number equals this dimension number.
        propertyEntries.addAll(DimPropertyHelper.getSysPropEntryByDimType(dimTypeEnum,dimNumber,fieldNumber));

        getAllProps().stream().filter(e-> dimNumber.equals(e.getRefDimNumber()))
                .forEach(e-> propertyEntries.add(new EmrPropertyEntry(e.getId(),e.getName(),
                        e.getNumber(), dimNumber, fieldNumber)));
        // Rows are created in a single batch and then filled by index in list order. Type "1"
        // marks a system property and "2" a custom one.
        this.getModel().batchCreateNewEntryRow(entry_Property, propertyEntries.size());
        int index =0;
        for(EmrPropertyEntry entry: propertyEntries){
            DynamicObject entryRow = this.getModel().getEntryRowEntity(entry_Property, index);
            entryRow.set(CUSTOMPROPERTY,entry.getId());
            entryRow.set(DIMENSION, dimOrFieldId);
            entryRow.set(DIMENSION_NUMBER, dimOrFieldNumber);
            entryRow.set(DIMENSION_NAME, dimNumberNames.get(dimOrFieldNumber));
            entryRow.set(NAME, entry.getName());
            entryRow.set(NUMBER, entry.getNumber());
            entryRow.set(TYPE, entry.isSysProp()?"1":"2");
            index++;
        }

        this.getView().updateView(entry_Property);
        //根据已选择配置勾选
        this.setSelectRow();
    }

    //加载已选性质
    private void initPropertyData() {
        // Fills the selected list from the cache on open. Without a cached selection the list is
        // left untouched.
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        List<ValueTextItem> valueTextItems = getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = this.getControl(f7selected_property);
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);
        this.getView().updateView(entry_Property);
        this.getView().updateView(f7selected_property);
        //根据已选择配置勾选
        this.setSelectRow();
    }


    private List<Integer> getRowIdList(int[] rows) {
        List<Integer> rowList = new ArrayList<>(16);
        if (rows != null && rows.length > 0) {
            for (int rowId : rows) {
                rowList.add(rowId);
            }
        }
        return rowList;
    }

    /**
     * Syncs the grid's tick state into the cache. Unticked rows of the current dimension are
     * removed and ticked rows are added. Selections made under other dimensions are not in the
     * grid, so they stay in the cache.
     */
    private void rowClick(String key, int rowIndex) {
        // Flag "0" makes isF7SelectedOp return "0", so RemoveClick, if invoked during this sync,
        // leaves grid ticks alone. The flag is removed at the end.
        this.getPageCache().put(Cache_F7SelectedFlag, "0");

        EntryGrid propertyGrid = this.getControl(entry_Property);
        int[] rows = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rows);
        if (this.getModel().getEntryEntity(entry_Property) == null
                || this.getModel().getEntryEntity(entry_Property).size() == 0) {
            return;
        }

        //实体行数
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<String> delKeys = new ArrayList<>(rowCount);
        List<Map<String, String>> f7ItemMaps = new ArrayList<>(rowCount);

        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(key, i);
            if (!rowList.contains(i)) {
                //未选择
                String keyStr = getPropKey(curRow);
                delKeys.add(keyStr);
            } else {
                //已选择，保存数据（缓存起来 ，方便处理）
                Map<String, String> propertyMap = this.getF7ItemMap(curRow);
                f7ItemMaps.add(propertyMap);
            }
        }
        // Removal runs before addition; each step rewrites the cache and rebuilds the list
        // control.
        if (delKeys.size() > 0) {
            //删除
            this.removePropertySelected(delKeys);
        }

        if (f7ItemMaps.size() > 0) {
            //新增
            this.addPropertySelected(f7ItemMaps);
        }
        this.getPageCache().remove("CacheF7SelectedFlag");

    }

    /**
     * Describes one grid row as the map stored in the cache and returned to the parent.
     * LinkedHashMap keeps the entries in insertion order. "dimid", "dimname" and "dimnum" hold the
     * id, name and number of the dimension or field.
     */
    public Map<String, String> getF7ItemMap(DynamicObject row) {
        Map<String, String> propertyMap = new LinkedHashMap<>(16);
        propertyMap.put(ID, row.getString(CUSTOMPROPERTY));
        propertyMap.put(NAME, row.getString(NAME));
        propertyMap.put(NUMBER, row.getString(NUMBER));
        propertyMap.put(TYPE,row.getString(TYPE));
        propertyMap.put("dimid", row.getString(DIMENSION));
        propertyMap.put("dimname", row.getString(DIMENSION_NAME));
        propertyMap.put("dimnum", row.getString(DIMENSION_NUMBER));
        propertyMap.put(KEY, getPropKey(row));
        propertyMap.put(SIGN, DimPropertyHelper.getPropertySign(getEmrPropertyEntry(row)));
        return propertyMap;
    }

    //新增已选性质
    protected void addPropertySelected(List<Map<String, String>> f7ItemMaps) {
        // Merges the new items into the cached list. An item is skipped when an existing item has
        // the same key, ignoring case, so repeated row clicks do not create duplicates.
        List<Map<String, String>> f7items = new ArrayList<>(16);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7SelectedStr)) {
            f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        //新增
        for (Map<String, String> f7itemMap : f7ItemMaps) {
            String key = f7itemMap.get(KEY);
            Boolean isExists = f7items.stream().anyMatch(f7item -> f7item.get(KEY).equalsIgnoreCase(key));
            if (!isExists) {
                f7items.add(f7itemMap);
            }
        }

        List<ValueTextItem> valueTextItems = getF7CtrlDataSource(f7items);
        F7SelectedList f7SelList = this.getControl(f7selected_property);
        // The list control is cleared and refilled from the merged list, with the rebuild wrapped
        // between beginInit and endInit.
        this.getModel().beginInit();
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);
        this.getModel().endInit();
        // An empty result removes the cache entry rather than storing an empty JSON list.
        if (f7items.size() > 0) {
            this.getPageCache().put("CacheDimPropertySelected",

                    SerializationUtils.toJsonString(f7items));
        } else {
            this.getPageCache().remove("CacheDimPropertySelected");
        }
        this.getView().updateView(f7selected_property);
    }

    private List<ValueTextItem> getF7CtrlDataSource(List<Map<String, String>> f7items) {
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for (Map<String, String> f7item : f7items) {
            // Each list item takes the property key as its value and "dimension name:property
            // name" as its text.
            String textStr = f7item.get("dimname") + ":" + f7item.get(NAME);
            String value = f7item.get(KEY);
            ValueTextItem item = new ValueTextItem(value, textStr);
            valueTextItems.add(item);
        }
        return valueTextItems;
    }

    //移除选择
    private void removePropertySelected(List<String> itemKeys) {
        F7SelectedList f7SelListCtrl = this.getControl(f7selected_property);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        // With no cached selection there is nothing to remove, and the list control is not
        // refreshed.
        if (StringUtils.isEmpty(f7SelectedStr)) {
            return;
        }
        List<Map<String, String>> f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);

        //删除
        Iterator<Map<String, String>> iterator = f7items.iterator();
        while (iterator.hasNext()) {
            Map<String, String> f7 = iterator.next();
            // Matching uses exact, case-sensitive keys through List.contains, unlike the
            // case-insensitive check in addPropertySelected.
            if (itemKeys.contains(f7.get(KEY))) {
                iterator.remove();
            }
        }
        // This builds the same value and text pairs as getF7CtrlDataSource, so the list items look
        // the same whichever path last rebuilt them.
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for (int i = 0; i < f7items.size(); i++) {
            Map<String, String> f7 = f7items.get(i);
            ValueTextItem addvalue = new ValueTextItem(f7.get(KEY), f7.get("dimname") + ":" + f7.get(NAME));
            valueTextItems.add(addvalue);
        }
        f7SelListCtrl.removeAllItems();
        f7SelListCtrl.addItems(valueTextItems);
        if (f7items.size() > 0) {
            this.getPageCache().put("CacheDimPropertySelected",
                    SerializationUtils.toJsonString(f7items));
        } else {
            this.getPageCache().remove("CacheDimPropertySelected");
        }
        this.getView().updateView(f7selected_property);
    }


    //保存性质的选项
    protected void saveF7items() {
        // The parent receives "f7items", which is an empty list when nothing was chosen, and
        // "dims", the dimension or field list this dialog was opened with.
        Map<String, Object> returnData = new HashMap<>(16);
        List<Map<String, String>> f7items = new ArrayList<>(16);
        String f7SelectedStr = this.getPageCache().get("CacheDimPropertySelected");
        if (!StringUtils.isEmpty(f7SelectedStr)) {
            f7items = (List<Map<String, String>>) SerializationUtils.fromJsonString(f7SelectedStr, List.class);
        }
        returnData.put("f7items", f7items);
        returnData.put("dims", getDimOrFieldMaps());

        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }


    //初始化已选性质的缓存
    private void initDimPropertyData() {
        // The parent's earlier selection, passed as a JSON string in "propertyMaps", becomes the
        // starting cache. Without it the cache starts empty.
        String propertySelected = (String) this.getView().getFormShowParameter().getCustomParam("propertyMaps");
        //f7选择缓存
        if (!StringUtils.isEmpty(propertySelected)) {
            this.getPageCache().put("CacheDimPropertySelected", propertySelected);
        }
    }

    private String isF7SelectedOp() {
        String result = this.getPageCache().get(Cache_F7SelectedFlag);
        // An absent flag is read as "1", meaning the removal came from the selected list itself
        // and not from a grid sync.
        if (result == null) {
            result = "1";
        }
        return result;
    }

    public List<Map<String, String>> getDimOrFieldMaps() {
        List<Map<String, String>> dims = new ArrayList<>(16);
        // Parsed from the "dimMaps" JSON parameter; an empty list is returned when the parameter
        // is missing or empty.
        String dimsStr = (String) this.getView().getFormShowParameter().getCustomParam("dimMaps");
        if (!StringUtils.isEmpty(dimsStr)) {
            dims = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimsStr, List.class);
        }
        return dims;
    }

    public List<PropertyEntry> getAllProps() {
        List<PropertyEntry> props = new ArrayList<>(16);
        // The custom properties arrive Base64-encoded and serialized as a list of PropertyEntry
        // objects, unlike the JSON parameters.
        String str = (String) this.getView().getFormShowParameter().getCustomParam("allPropertys");
        if (!StringUtils.isEmpty(str)) {
            props = (List<PropertyEntry>) SerializationUtils.deSerializeFromBase64(str);
        }
        return props;
    }

    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    public Long getBizModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_BIZMODEL_ID"));
    }

    public boolean isRelation() {
        // Only the exact string "true" turns on relation mode; a missing or different value means
        // false.
        return "true".equals(this.getView().getFormShowParameter().getCustomParam("isRelation"));
    }

    public Map<String, BizModelFieldBean> getRelaFieldMap() {
        // Outside relation mode an empty map is returned, so code that calls get on it there would
        // receive null.
        if (isRelation()) {
            return RelationModelBeanProvider.getFieldBeanMap(getModelId(), getBizModelId());
        }
        return new HashMap<>(16);
    }

}
