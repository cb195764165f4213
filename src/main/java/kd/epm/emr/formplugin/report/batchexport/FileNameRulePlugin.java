/*
 * Drives a dialog where the user builds a name rule for exported files or sheets from dimension
 * properties, a fixed value and report properties, joined by a connector. The dimension tree is
 * built from the idGroups parameter. Clicking a node fills the property grid with that node's
 * properties, and selecting grid rows mirrors them into an ordered selected-property list. That
 * list lives in the page cache as JSON under one key; every handler reads and rewrites it, and the
 * list control and preview text are rebuilt from it after each change. Confirming turns the cached
 * items back into property entries and returns them Base64-encoded to the parent.
 */
package kd.epm.emr.formplugin.report.batchexport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.helper.ReportExportHelper;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.report.constant.ReportListConstants;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsPropCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * Listens to the OK button, the dimension tree, the property grid and the selected list, and keeps
 * the grid selection and the selected list in step in both directions.
 */
public class FileNameRulePlugin extends AbstractEmrBaseFormPlugin
                                implements
                                ClickListener,
                                BeforeF7SelectListener,
                                TreeNodeClickListener,
                                RowClickEventListener,
                                F7SelectedListRemoveListener,
        F7SelectedListSortListener {
	
	/**
	 * Control keys for the OK button, the dimension tree, the property grid and the
	 * selected-property list used throughout the handlers.
	 */
	private static final String BTNOK                 = "btnok";
    private static final String tree_dim               = "dimtree";

    private static final String entry_Property           = "propertyentity";
    private static final String CUSTOMPROPERTY = "customproperty";
    private static final String DIMENSION = "dimension";
    private static final String DIMENSION_NUMBER = "dimension_number";
    private static final String DIMENSION_NAME = "dimension_name";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    public static final String TYPE = "type";
    private static final String f7selected_property       = "f7selproperty";
	/**
	 * Page-cache flag that rowClick sets to "0" while it syncs the list, so RemoveClick can tell a
	 * grid-driven removal from one made in the list itself.
	 */
	private static final String Cache_F7SelectedFlag      = "CacheF7SelectedFlag";
	/**
	 * Page-cache key under which loadDimTree stores the tree it built, as JSON.
	 */
	private static final String Cache_TreeModel           = "CacheTreeModel";
    public static final String ROOT = "root";
    public static final String KEY = "key";
    public static final String FIXVALUE = "fixvalue";
    public static final String CONNECTOR = "connector";
    public static final String PREVIEW = "preview";
    public static final String DIMNAME = "dimname";
    public static final String DIMNUM = "dimnum";
    public static final String DIMID = "dimid";
    
    
    
    
    
    /**
     * Always answers with the view's own model, so every getModel call here reads and writes the
     * dialog's data.
     */
    @Override
    protected IDataModel getModel() {
        return getView().getModel();
    }

	/**
	 * Routes the OK click, tree node clicks, grid row clicks and the list's remove, remove-all and
	 * sort events to this plugin; remove and remove-all share RemoveClick.
	 */
	@Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        this.addClickListeners(BTNOK );
        TreeView tree = this.getControl(tree_dim);
        tree.addTreeNodeClickListener(this);
        EntryGrid propertyGrid = this.getControl(entry_Property);
        propertyGrid.addRowClickListener(this);
        F7SelectedList selectedList = this.getControl(f7selected_property);
        selectedList.addF7SelectedListRemoveListener(this);
        selectedList.addF7SelectedListRemoveAllListener(this);
        selectedList.addF7SelectedListSortListener(this);
	}

    /**
     * The tree is loaded first because loadDimTree fills the grid for the first node, and
     * initPropertyData then needs grid rows to mark the items already held in the cache.
     */
    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
        loadDimTree();
        initPropertyData();
        
	}






	/**
	 * Restores a saved setting: the Base64 fileSettingVO parameter is decoded, and the file or
	 * sheet variant of connector and rules is chosen by isFile. The rules are written into the
	 * selected-items cache that the list, grid selection and preview are later built from. Without
	 * the parameter the cache stays empty.
	 */
	private void initDimPropertyData() {
        String str = (String) getView().getFormShowParameter().getCustomParam("fileSettingVO");
        if (StringUtils.isNotEmpty(str)) {
            boolean isFile = isFile();

            ExportFileSettingVO vo = SerializationUtils.deSerializeFromBase64(str);
            NameConnectorEnum connector = isFile ? vo.getFileConnector() : vo.getSheetConnector();
            // A missing connector leaves the field's current value unchanged.
            if (connector!=null) {
                getModel().setValue(CONNECTOR, connector.getCode());
            }
            List<EmrPropertyEntry> rules = isFile ? vo.getFileNameRule() : vo.getSheetNameRule();
            // Only the first fixed-value rule is used; its ref field carries the fixed text shown
            // in the fixed-value field.
            if (CollectionUtils.isNotEmpty(rules)) {
                //固定值回填
                rules.stream().filter(r-> r.isFixValueProp()).findFirst().ifPresent(r-> {
                    getModel().setValue(FIXVALUE, r.getRefField());
                    });

            }
            //控件回填
            cachedSelectedItemStr(SerializationUtils.toJsonString(toSelectedItems(isFile, vo)));
        }
    }

    /**
     * 维度属性选项回填转换方法。
     */
    private List<Map<String, String>> toSelectedItems(boolean isFile, ExportFileSettingVO vo) {
        // Each rule becomes one map with the same keys getF7ItemMap builds from grid rows, so
        // restored items and clicked rows share one shape. Type "2" marks a custom property and
        // "1" any other, matching loadEntryProperty.
        List<Map<String, String>> selectedItems = new ArrayList<>();
        if (vo!=null) {
            List<EmrPropertyEntry> rules = isFile ? vo.getFileNameRule() : vo.getSheetNameRule();
            if (CollectionUtils.isNotEmpty(rules)) {
                EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
                for (EmrPropertyEntry r : rules) {
                    Map<String, String>  selectedItem = new HashMap<>();
                    selectedItem.put(ID, r.getId()==null? null : String.valueOf(r.getId()));
                    selectedItem.put(NAME, r.getName());
                    selectedItem.put(NUMBER, r.getNumber());
                    selectedItem.put(TYPE, r.isCustProp()?"2":"1");

                    // Rules tied to a dimension look that dimension up in the model cache for its
                    // id and name and build the key from property number and dimension number, the
                    // same way getPropKey does for grid rows.
                    if (r.getRefDimNumber() != null) {
                        DimensionBean dim = modelCache.getDimension(r.getRefDimNumber());
                        selectedItem.put(DIMID, dim.getId()+"");
                        selectedItem.put(DIMNUM, r.getRefDimNumber());
                        selectedItem.put(DIMNAME, dim.getNameString());
                        selectedItem.put(KEY, DimPropertyHelper.getPropKey(r.getNumber(), r.getRefDimNumber(), null));
                    }else{
                        // Without a dimension the rule id takes the dimension's place in the key;
                        // for the fixed-value and report nodes this matches grid rows, whose
                        // dimension number getDimsList sets to the node id.
                        selectedItem.put(KEY, DimPropertyHelper.getPropKey(r.getNumber(), r.getId() + "", null));
                    }
                    selectedItems.add(selectedItem);
                }

            }
        }

        return selectedItems;
    }

	/**
	 * Builds a hidden root with one child per entry of getDimsList, child ids being the entry ids
	 * as strings, then focuses the first child and calls treeNodeClick directly so the grid shows
	 * that node's properties at once.
	 */
	private void loadDimTree() {
        List<Tuple<Long, String, String>> dimsInfo = getDimsList();
        if (CollectionUtils.isEmpty(dimsInfo)) return;
        TreeView treeView = this.getControl(tree_dim);
        // The root's parent id is empty and its id is ROOT, which treeNodeClick treats as "clear
        // the grid".
        TreeNode root = new TreeNode("", ROOT, ResManager.loadKDString("维度", "FileNameRulePlugin_1", "epm-emr-formplugin", new Object[0]));
        root.setIsOpened(Boolean.TRUE);
        for (Tuple<Long, String, String> dim : dimsInfo) {
			root.addChild(new TreeNode(ROOT, dim.p1 + "", dim.p3));
        }
        // Old nodes are removed before adding so a rebind does not stack a second root.
        treeView.deleteAllNodes();
		treeView.addNode(root);
		treeView.setRootVisible(false);
        String treeNodeStr = SerializationUtils.toJsonString(root);
        this.getPageCache().put(Cache_TreeModel, treeNodeStr);
        treeView.focusNode(root.getChildren().get(0));
        TreeView tree = (TreeView) this.getControl(tree_dim);
        TreeNodeEvent event = new TreeNodeEvent(tree, root.getId(), root.getChildren().get(0).getId());
        this.treeNodeClick(event);
	}

    /**
     * Decodes the saved rules into the cache, then renders the preview from them and from the
     * restored connector and fixed value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initDimPropertyData();
        updatePreview();
    }

    /**
     * An empty node id or the hidden root just clears the grid; otherwise a click on the dimension
     * tree reloads the grid for that node.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = (TreeView) evt.getSource();
        String key = tree.getKey();
        String focusNodeId = (String) evt.getNodeId();
        if (StringUtils.isEmpty(focusNodeId) || ROOT.equals(focusNodeId)) {
            this.getModel().deleteEntryData(entry_Property);
            return;
        }
        if (tree_dim.equals(key)) {
            loadEntryProperty(focusNodeId);
		}
	}



    /**
     * Fills the grid with the properties of one tree node and re-marks rows already in the
     * selected list. The node id is parsed to a Long and looked up in getDimsMap; an unknown or
     * unparseable id leaves the grid empty. The fixed-value node yields one row, the report node
     * two (number then name), and a real dimension its system properties for its dimension type.
     */
    private void loadEntryProperty(String nodeId) {
        this.getModel().deleteEntryData(entry_Property);
        Long id = IDUtils.toLong(nodeId);
        Pair<String, String> numberName = getDimsMap().get(id);
        // Checked after clearing the grid, so a bad id still ends with an empty grid rather than
        // stale rows.
        if (IDUtils.isNull(id) || numberName == null) return;
        String dimNumber = numberName.p1;
        String dimName = numberName.p2;
        List<EmrPropertyEntry> propertyEntries = new ArrayList<>(16);

        if (ReportListConstants.FIX_VALUE_ID.equals(nodeId)) {
            propertyEntries.add(ReportExportHelper.getPropertyEntryByNode(FileNameRuleNodeEnum.FIXVALUE, SysPropEnum.NAME));
        }else if(ReportListConstants.REPORT_FILE_ID.equals(nodeId)){
            //编号、名称
            propertyEntries.add(ReportExportHelper.getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NUMBER));
            propertyEntries.add(ReportExportHelper.getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NAME));
        } else {
            DimTypeEnum dimTypeEnum = getModelCache().getDimTypeEnumByDimNumber(dimNumber);
            //系统属性
            propertyEntries.addAll(DimPropertyHelper.getSysPropEntryByDimType(dimTypeEnum, dimNumber, null));
        }
        // Rows are created in one batch and then filled by index, so row i holds the i-th entry of
        // propertyEntries.
        this.getModel().batchCreateNewEntryRow(entry_Property, propertyEntries.size());
        int index = 0;
        for (EmrPropertyEntry entry : propertyEntries) {
            DynamicObject entryRow = this.getModel().getEntryRowEntity(entry_Property, index);
            entryRow.set(CUSTOMPROPERTY, entry.getId());
            // 所属维度
            entryRow.set(DIMENSION, id);
            // 维度标识
            entryRow.set(DIMENSION_NUMBER, dimNumber);
            // 维度名称
            entryRow.set(DIMENSION_NAME, dimName);
            // 属性名称
            entryRow.set(NAME, entry.getName());
            // 属性标识
            entryRow.set(NUMBER, entry.getNumber());
            // 属性类型
            entryRow.set(TYPE, entry.isCustProp() ? "2" : "1");
            index++;
        }
        this.getView().updateView(entry_Property);
        // Re-selecting here keeps items picked under another node visibly selected when the user
        // switches back to their node.
        setSelectRow();
    }


    /**
     * 数据初始化
     */
    private void initPropertyData() {
        updateF7SelectedList(getCachedSelectedItems());
        updateView(entry_Property);
        setSelectRow();
    }

    /**
     * 更新控件，初始化加载
     */
    private void updateF7SelectedList(List<Map<String, String>> selectedItems) {
        // A null list means nothing is cached, and the control is not touched.
        if(selectedItems == null) return;
        List<ValueTextItem> valueTextItems = getF7CtrlDataSource(selectedItems);
        final F7SelectedList f7SelList = (F7SelectedList) this.getControl(f7selected_property);
        f7SelList.removeAllItems();
        f7SelList.addItems(valueTextItems);
        updateView(f7selected_property);
    }

    /**
     * Refreshing the selected list always re-renders the preview too, so any path that updates the
     * list through here keeps the preview in step.
     */
    private void updateView(String key) {
        this.getView().updateView(key);
        if(f7selected_property.equals(key)) {
            updatePreview();
        }
    }


    /**
     * 获取 f7 选中数据
     *
     * @param selectedItem 选中数据的map
     */
    private List<ValueTextItem> getF7CtrlDataSource(List<Map<String, String>> selectedItem) {
        // Value of each item is its key; its text is "dimension name:property name" for dimension
        // items, "report node name:property name" for report items, and only the fixed-value node
        // name for the fixed item. For a dimension named Entity and property Name the text is
        // "Entity:Name".
        List<ValueTextItem> valueTextItems = new ArrayList<>(16);
        for (Map<String, String> map : selectedItem) {
            String textStr = map.get(NAME);
            if(map.get(DIMNAME)!=null){
                textStr = map.get(DIMNAME) + ":" + textStr;
            }else if (ReportListConstants.REPORT_FILE_ID.equals(map.get(ID))) {
                textStr = FileNameRuleNodeEnum.REPORT.getName() + ":" + textStr;
            } else if (ReportListConstants.FIX_VALUE_ID.equals(map.get(ID))) {
                textStr = FileNameRuleNodeEnum.FIXVALUE.getName();
            }

            String value = map.get(KEY);
            ValueTextItem item = new ValueTextItem(value, textStr);
            valueTextItems.add(item);
        }
        return valueTextItems;
    }

    /**
     * 设置选中行
     */
    private void setSelectRow() {
        // Reads the cached keys and selects the grid rows that carry them; nothing cached leaves
        // the grid as it is.
        List<Map<String, String>> selectedItems = getCachedSelectedItems();
        if (selectedItems == null) return;
        List<String> keyList = selectedItems.stream().map(map -> map.get(KEY)).collect(Collectors.toList());
        setSelectRow(keyList);
    }

    /**
     * Compares each grid row's computed key with the given keys and selects every match, focusing
     * the first; with no match the current selection is left unchanged. If rows 1 and 3 match,
     * rows [1, 3] are selected with focus on row 1.
     */
    private void setSelectRow(List<String> rowKeys) {
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null || this.getModel().getEntryEntity(entry_Property).isEmpty()) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            if (rowKeys.contains(getPropKey(curRow))) {
                selRowList.add(i);
            }
        }
        if (!selRowList.isEmpty()) {
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }
    }
    

    /**
     * A null row gives an empty key, which matches no cached item.
     */
    private String getPropKey(DynamicObject curRow) {
        String  keyStr = "";
        if (curRow != null) {
            keyStr = DimPropertyHelper.getPropKey(curRow.getString(NUMBER), curRow.getString(DIMENSION_NUMBER), null);
        }
        return keyStr;
	}


    /**
     * Adds nothing beyond the base class handling.
     */
    @Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
	}

	/**
	 * Only the OK button has behaviour; it validates, returns the rules and closes.
	 */
	@Override
	public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTNOK.equals(key)) {
            returnDataToParent();
        } 
	}


	/**
	 * Fixed value and connector feed only the preview, so they re-render it; list changes refresh
	 * the preview through updateView instead.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
            case FIXVALUE:
            case CONNECTOR:
                //固定值、连接符更新
                updatePreview();
                break;
        }
	}

    /**
     * Joins one label per cached item, in list order, with the connector chosen in the form.
     * Report items give report node name plus property name, the fixed item gives the fixed text
     * or "" when blank, dimension items give dimension name plus property name, and any other
     * gives the property name. With items Entity Name and the fixed value FY and a connector of
     * "-", the preview reads "EntityName-FY". Unlike the list labels, no ":" separates the parts.
     */
    private void updatePreview() {
        String connectorStr = NameConnectorEnum.getNameConnectorEnum((String) (getValue(CONNECTOR))).getConnector();
        String fixValueStr = (String) getValue(FIXVALUE);
        String text = getCachedSelectedItems(false).stream().map(map -> {
            //替换为值
            if (ReportListConstants.REPORT_FILE_ID.equals(map.get(ID))) {
                return FileNameRuleNodeEnum.REPORT.getName() + map.get(NAME);
            } else if (ReportListConstants.FIX_VALUE_ID.equals(map.get(ID))) {
                return fixValueStr == null ? "" : fixValueStr;
            }
            if (StringUtils.isNotEmpty(map.get(DIMNAME))) {
                return map.get(DIMNAME) + map.get(NAME);
            }
            return map.get(NAME);
        }).collect(Collectors.joining(connectorStr));
        setValue(PREVIEW, text);
    }


    /**
     * Converts the cached items, in list order, into property entries and hands them to the parent
     * with the preview, connector and the incoming idGroups. A fixed-value item with an empty
     * fixed text stops the whole return with an error, and the dialog stays open.
     */
    protected void returnDataToParent() {
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("idGroups", getView().getFormShowParameter().getCustomParam("idGroups"));
        List<EmrPropertyEntry> nameRules = new ArrayList<>(16);
        String fixValue = (String) this.getModel().getValue(FIXVALUE);
        for (Map<String, String> map : getCachedSelectedItems(false)) {
            boolean isFixValue = ReportListConstants.FIX_VALUE_ID.equals(map.get(ID));
            boolean isReport = ReportListConstants.REPORT_FILE_ID.equals(map.get(ID));
            if (isFixValue && StringUtils.isEmpty(fixValue)) {
                getView().showErrorNotification(ResManager.loadKDString("请输入固定值。", "FileNameRulePlugin_2", "epm-emr-formplugin", new Object[0]));
                return;
            }
            //1、固定值属性、报告系统属性
            if (isFixValue || isReport) {
                // Fixed and report items carry their node id; the property number is stored with
                // the node group prefixed, so the group is stripped before looking up the system
                // property.
                FileNameRuleNodeEnum nodeEnum = FileNameRuleNodeEnum.getById(map.get(ID));
                EmrPropertyEntry entryByNode = ReportExportHelper.getPropertyEntryByNode(nodeEnum, SysPropEnum.getByValue(map.get(NUMBER).replaceAll(nodeEnum.getGroup(), ""))) ;

                if(isFixValue){
                    entryByNode.setRefField(fixValue);
                }
                nameRules.add(entryByNode );
                continue;
            }

            //2、自定义属性、升级属性、维度上的系统属性
            if (map.get(DIMNUM) != null) {
                // Dimension items resolve their dimension by number; when the number is not a
                // system property and an id exists, the property is loaded from the dimension's
                // property cache by that id. Items with neither a node id nor a dimension number
                // add no rule.
                DimensionBean dim = getModelCache().getDimension(map.get(DIMNUM));
                SysPropEnum sysPropEnum = SysPropEnum.getByValue(map.get(NUMBER), true);
                PropBean prop = null;
                if (sysPropEnum == null && map.get(ID) != null) {
                    prop = EpbsPropCacheHelper.get(getModelId(), dim.getId()).getProp(IDUtils.toLong(map.get(ID)));
                }
                nameRules.add(ReportExportHelper.getPropertyEntryByDim(dim, sysPropEnum, prop));
            }
        }
        //默认取报告名称
        if (CollectionUtils.isEmpty(nameRules) && !isFile()) {
            // A sheet rule with nothing selected falls back to the report name; a file rule may
            // stay empty.
            nameRules.add(ReportExportHelper.getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NAME));
        }

        // Rules travel Base64-encoded as "rules"; preview and connector are read from the model as
        // they stand at confirmation.
        String rulesStr = SerializationUtils.serializeToBase64(nameRules);
        returnData.put("rules", rulesStr);
        returnData.put(PREVIEW, getModel().getValue(PREVIEW));
        returnData.put(CONNECTOR, getModel().getValue(CONNECTOR));
        getView().returnDataToParent(returnData);
        getView().close();
    }

    /**
     * Prefixes a number with the enum's group unless it already starts with it; with a null enum
     * the number comes back as is. A number lacking the group prefix gets the group put in front
     * of it.
     */
    private String groupOf(FileNameRuleNodeEnum ruleNodeEnum, String number) {
	    if (ruleNodeEnum != null && !number.startsWith(ruleNodeEnum.getGroup())) {
	        return ruleNodeEnum.getGroup() + number;
        }
	    return number;
    }

    /**
     * Only clicks on the property grid are handled; the row index itself is not needed because
     * rowClick reads the grid's full selection.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        String key = ((EntryGrid) evt.getSource()).getKey();
		int row = evt.getRow();
        if (entry_Property.equals(key)) {
            rowClick(key, row);
        }
	}

    /*
     * 单击选中多行操作
     */
    private void rowClick(String key, int rowIndex) {
        // Flag "0" makes isF7SelectedOp report false, so removals caused by this sync do not
        // deselect grid rows in RemoveClick; the flag is cleared at the end.
        this.getPageCache().put(Cache_F7SelectedFlag, "0");

        EntryGrid propertyGrid = this.getControl(entry_Property);
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rowArr);
        if (this.getModel().getEntryEntity(entry_Property) == null || this.getModel().getEntryEntity(entry_Property).isEmpty()) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        List<String> delKeys = new ArrayList<>(rowCount);
        List<Map<String, String>> f7ItemMaps = new ArrayList<>(rowCount);
        //生成要移除和添加的项
        for (int i = 0; i < rowCount; i++) {
            // Every unselected row of the current node is removed from the list and every selected
            // row added, so the list follows the grid for this node; items of other nodes are
            // untouched because their keys are not among these rows.
            DynamicObject curRow = this.getModel().getEntryRowEntity(key, i);
            if (!rowList.contains(i)) {
                //移除未选中行
                String keyStr = getPropKey(curRow);
                delKeys.add(keyStr);
            } else {
                Map<String, String> propertyMap = getF7ItemMap(curRow);
                f7ItemMaps.add(propertyMap);
            }
        }
        //移除
        if (!delKeys.isEmpty()) {
            // Removal runs before adding; keys of rows that were never listed are simply not
            // found.
            removePropertySelected(delKeys);
        }
        //添加
        if (!f7ItemMaps.isEmpty()) {
            addPropertySelected(f7ItemMaps);
        }
        this.getPageCache().remove(Cache_F7SelectedFlag);
    }

    /**
     * 添加到f7控件中去
     */
    protected void addPropertySelected(List<Map<String, String>> f7ItemMaps) {
        // New items are appended after the existing ones, so list order is the order of selection;
        // a key already present, compared ignoring case, is not added twice.
        List<Map<String, String>> selectedItems = getCachedSelectedItems(false);
        for (Map<String, String> f7itemMap : f7ItemMaps) {
            String key = f7itemMap.get(KEY);
            if (selectedItems.stream().noneMatch(f7item -> f7item.get(KEY).equalsIgnoreCase(key))) {
                selectedItems.add(f7itemMap);
            }
        }
        final F7SelectedList f7SelList = (F7SelectedList) this.getControl(f7selected_property);
		// The control is rebuilt between beginInit and endInit on the model, then the merged list
		// is written to the cache before the refresh that renders the preview from it.
		getModel().beginInit();
        f7SelList.removeAllItems();
        f7SelList.addItems(getF7CtrlDataSource(selectedItems));
		getModel().endInit();
        cachedSelectedItems(selectedItems);
        updateView(f7selected_property);
    }

    /**
     * 移除
     */
    private void removePropertySelected(List<String> itemKeys) {
        // Nothing cached means nothing to remove.
        List<Map<String, String>> selectedItems = getCachedSelectedItems();
        if (selectedItems == null) {
            return;
        }
        // Keys are matched exactly here, unlike the case-insensitive duplicate check when adding.
        selectedItems.removeIf(e -> itemKeys.contains(e.get(KEY)));
        ((F7SelectedList)this.getControl(f7selected_property)).removeAllItems();
        ((F7SelectedList)this.getControl(f7selected_property)).addItems(getF7CtrlDataSource(selectedItems));
        cachedSelectedItems(selectedItems);
        updateView(f7selected_property);
    }


    /**
     * With nothing cached, nullable callers get null and the others a new empty list they may
     * append to; otherwise the cached JSON is parsed back into a list of string maps.
     */
    private List<Map<String, String>> getCachedSelectedItems(boolean nullable) {
        String str = getCachedSelectedItemStr();
        if (StringUtils.isEmpty(str)) return nullable ? null : new ArrayList<>(16);
        return SerializationUtils.fromJsonString(str, List.class);
    }
    /**
     * Defaults to the nullable form, so callers must handle null.
     */
    private List<Map<String, String>> getCachedSelectedItems() {
        return getCachedSelectedItems(true);
    }

    private String getCachedSelectedItemStr(){
        return this.getPageCache().get(Cache_DimPropertySelected);
    }

    
    /**
     * Page-cache key of the selected-items JSON that all handlers share.
     */
    private final static String Cache_DimPropertySelected = "CacheDimPropertySelected";
    
    /**
     * An empty or null list removes the key instead of storing "[]", so nullable reads then return
     * null.
     */
    private void cachedSelectedItems(List<Map<String, String>> selectedItems) {
        if (CollectionUtils.isNotEmpty(selectedItems)) {
            cachedSelectedItemStr(SerializationUtils.toJsonString(selectedItems));
        } else {
            this.getPageCache().remove(Cache_DimPropertySelected);
        }
	}

    private void cachedSelectedItemStr(String str) {
        this.getPageCache().put(Cache_DimPropertySelected, str);
    }

    /**
     * Turns a grid row into a list item: id from the property column, dimension id, name and
     * number from the dimension columns, and the key computed as in setSelectRow, so grid rows and
     * list items match by key.
     */
    public Map<String, String> getF7ItemMap(DynamicObject row) {
        Map<String, String> propertyMap = new LinkedHashMap<>(16);
        propertyMap.put(ID, row.getString(CUSTOMPROPERTY));
        propertyMap.put(NAME, row.getString(NAME));
        propertyMap.put(NUMBER, row.getString(NUMBER));
        propertyMap.put(TYPE, row.getString(TYPE));
        propertyMap.put(DIMID, row.getString(DIMENSION));
        propertyMap.put(DIMNAME, row.getString(DIMENSION_NAME));
        propertyMap.put(DIMNUM, row.getString(DIMENSION_NUMBER));
        propertyMap.put(KEY, getPropKey(row));
        return propertyMap;
    }

    /**
     * Builds a property entry from a grid row's id, name, number and dimension number; a null row
     * gives null.
     */
    private EmrPropertyEntry getEmrPropertyEntry(DynamicObject row) {
        if (row != null) {
            return new EmrPropertyEntry(row.getLong(CUSTOMPROPERTY),
                    row.getString(NAME),
                    row.getString(NUMBER),
                    row.getString(DIMENSION_NUMBER),
                    null);
        }
		return null;
    }

    /**
     * 将 rowArr 放入  rowList 中
     *
     * @param rowArr
     * @return List<Integer>
     */
    private List<Integer> getRowIdList(int[] rowArr) {
        // A null selection gives an empty list, which rowClick treats as "no row selected".
        List<Integer> rowList = new ArrayList<>(16);
        if (rowArr != null) {
            for (int rowId : rowArr) {
                rowList.add(rowId);
            }
        }
        return rowList;
    }
    
	/**
	 * Reorders the cached items by the position of their key among the sorted keys; a key not
	 * found gets -1 and moves to the front.
	 */
	@Override
	public void sort(F7SelectedListSortEvent evt) {
		List<String> sortItems = evt.getSortItems();

		List<Map<String, String>> selectedItems = getCachedSelectedItems(false);

		selectedItems.sort((o1, o2) -> sortItems.indexOf(o1.get(KEY)) - sortItems.indexOf(o2.get(KEY)));

		// The list rebuild previews before the new order is cached, so the final updatePreview
		// after caching is the one that shows the new order.
		updateF7SelectedList(selectedItems);
		cachedSelectedItems(selectedItems);
		updatePreview();
	}

	/**
	 * The event parameter is null for remove-all and otherwise the removed item's key. When the
	 * removal started in the list itself, the matching grid rows are deselected first; then the
	 * cache is cleared or the single item removed.
	 */
	@Override
	public void RemoveClick(F7SelectedListRemoveEvent evt) {
		Object param = evt.getParam();
		boolean isDeselected = isF7SelectedOp();
		if(isDeselected){
			if(param==null){
				deSelectRow(null);
			}else{
				deSelectRow(param.toString());
			}
		}

		// Remove-all drops the cache key and refreshes the list control and preview.
		if(param==null){
			cachedSelectedItems(null);
			updateView(f7selected_property);
		}else{
			String removeIds = param.toString();
			List<String> removeIdList = Collections.singletonList(removeIds);
			removePropertySelected(removeIdList);
		}
	}

    /**
     * Keeps the grid's current selection except the row whose key equals rowKey; an empty rowKey
     * skips every row and so clears the selection. With rows 0, 2 and 3 selected and row 2
     * matching, rows [0, 3] stay selected with focus on 0.
     */
    private void deSelectRow(String rowKey) {
        EntryGrid propertyGrid = this.getControl(entry_Property);
        if (this.getModel().getEntryEntity(entry_Property) == null || this.getModel().getEntryEntity(entry_Property).isEmpty()) {
            return;
        }
        int rowCount = this.getModel().getEntryEntity(entry_Property).size();
        int[] rowArr = propertyGrid.getSelectRows();
        List<Integer> rowList = getRowIdList(rowArr);

        List<Integer> selRowList = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject curRow = this.getModel().getEntryRowEntity(entry_Property, i);
            String keyStr = getPropKey(curRow);
            if(StringUtils.isEmpty(rowKey) || keyStr.equals(rowKey)){
                continue;
            }
            if (rowList.contains(i)) {
                selRowList.add(i);
            }
        }
        if (!selRowList.isEmpty()){
            int[] selRowArr = selRowList.stream().mapToInt(Integer::valueOf).toArray();
            propertyGrid.selectRows(selRowArr, selRowArr[0]);
        }else{
            // Passing -1 leaves no grid row selected.
            propertyGrid.selectRows(-1);
        }
    }

    /**
     * True when the flag is absent or "1", meaning the user acted in the list; "0", set by
     * rowClick, means a grid click removed the item.
     */
    private boolean isF7SelectedOp() {
        String  result = this.getPageCache().get(Cache_F7SelectedFlag);
        if (result == null || "1".equals(result)) {
            return true;
        }
        //否则是左-》右 单击移除操作
		return false;
    }

    /**
     * No filtering is applied before an F7 selection opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

	/**
	 * The model id comes from the KEY_MODEL_ID show parameter and selects the model cache used for
	 * dimension and property lookups.
	 */
	@Override
    public long getModelId() {
        return IDUtils.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    /**
     * Reads the isFile show parameter; true picks the file name rule and connector, otherwise the
     * sheet ones.
     */
    private Boolean isFile() {
        return (Boolean) getView().getFormShowParameter().getCustomParam("isFile");
    }

    /**
     * idGroups arrives as a JSON string list; when absent an empty list is returned.
     */
    public List<String> getIdGroups() {
        String str = (String) getView().getFormShowParameter().getCustomParam("idGroups");
        if (str != null) {
            return SerializationUtils.fromJsonString(str, List.class);
        }
        return new ArrayList<>(16);
    }

    /**
     * Keeps the part of each group before the first "#", so "123#abc" gives "123"; a group without
     * "#" is kept whole.
     */
    public List<String> getStringIds() {
        return getIdGroups().stream().map(e -> e.split("#")[0]).collect(Collectors.toList());
    }

    /**
     * Built lazily once per plugin instance and reused by the tree, grid and lookups.
     */
    private List<Tuple<Long, String, String>> dimsList = null;
    private Map<Long, Pair<String, String>> dimsMap = null;


    /**
     * Collects real dimensions in idGroups order, skipping ids the model cache does not know, then
     * always appends the fixed-value node and, only when idGroups lists it, the report node. For
     * these two nodes the number slot holds the node id itself.
     */
    public List<Tuple<Long, String, String>> getDimsList() {
        if (dimsList == null) {
            dimsList = new ArrayList<>(16);
            List<String> strIds = getStringIds();
            for (String strId : strIds) {
                if (ReportListConstants.REPORT_FILE_ID.equals(strId) ||ReportListConstants.FIX_VALUE_ID.equals(strId)) continue;
                DimensionBean dimBean = getModelCache().getDimensionById(IDUtils.toLong(strId));
                if (dimBean != null) {
                    dimsList.add(Tuple.create(dimBean.getId(), dimBean.getNumber(), dimBean.getNameString()));
                }
            }
            //固定值
            dimsList.add(Tuple.create(IDUtils.toLong(ReportListConstants.FIX_VALUE_ID),ReportListConstants.FIX_VALUE_ID, FileNameRuleNodeEnum.FIXVALUE.getName()));
            // The report node's presence depends on idGroups, while the fixed-value node is added
            // unconditionally above.
            if (strIds.contains(ReportListConstants.REPORT_FILE_ID)) {
                dimsList.add(Tuple.create(IDUtils.toLong(ReportListConstants.REPORT_FILE_ID), ReportListConstants.REPORT_FILE_ID, FileNameRuleNodeEnum.REPORT.getName()));
            }
        }

        return dimsList;
    }

    /**
     * Maps each node id to its number and name; for a repeated id the later entry wins.
     */
    public Map<Long, Pair<String, String>> getDimsMap() {
        if (dimsMap == null) {
            dimsMap = new HashMap<>(16);
            for (Tuple<Long, String, String> dim : getDimsList()) {
                dimsMap.put(dim.p1, Pair.onePair(dim.p2, dim.p3));
            }
        }
        return dimsMap;
	}
	
}
