/*
 * Edits float parameter settings for the float areas of a template data area and returns them to
 * the calling form. Data areas arrive serialized in the arearanges form parameter. The selected
 * area is resolved lazily, and its grouped float infos are kept in the page cache under
 * floatInfoMap. The grid shows one row per float area, with settings from earlier edits, the float
 * info, or defaults. Rows are harvested into the page cache entry cache_Float_param when the user
 * switches areas, so edits from several areas build up there. On confirm, the current grid rows
 * are merged over that cache and the serialized map is passed to the parent. A dataChanged flag in
 * the page cache makes cancel and close ask before unsaved edits are discarded.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.FloatParameterSetting;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicEnum;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 浮动参数设置
 */
public class FloatParamSettingPlugin extends AbstractEmrBaseFormPlugin implements ITemplateConstant {

    /**
     * The resolved data area; null means getSelDataAreaSetting resolves it again from the combo or
     * form parameter on the next call.
     */
    private IDataAreaSetting selDas;
    // 所有的数据范围
    private List<IDataAreaSetting> areaSettings;
    // 该浮动参数设置窗口的所处的数据范围可以修改的浮动信息
    private Map<String, IFloatInfo> floatInfoMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without any data area nothing is built; the dataareas combo is built first because it
        // resolves and stores the selected area used by the other combos.
        if (CollectionUtils.isNotEmpty(getAreaSettings())) {
            initCombos("dataareas");
            loadEntryEntity();
        }
    }

    /**
     * Order matters: the floatareas combo computes and caches floatInfoMap, which
     * loadFloatParamSetting then reads to create one row per float area.
     */
    public void loadEntryEntity() {
        initCombos("floatareas");

        initCombos("hide_zero");

        loadFloatParamSetting();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_confirm":
                saveData();
                break;
            case "btn_cancel":
                // 弹出提示框，先确定未保存的修改不保存
                if (isDataChanged()) {// 数据修改之后关闭按钮弹出提示框
                    // The callback id btn_cancel is what confirmCallBack checks before closing
                    // without saving.
                    getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接退出？若不保存，将丢失这些更改。",
                            "FloatParamSettingPlugin_1", "epm-emr-formplugin",
                            new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_cancel", this));
                } else {
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grid values overwrite cached values for the same float area key, so the parent gets every
     * area saved from earlier area switches plus the current grid; the flag is cleared before
     * close so beforeClosed does not prompt again.
     */
    protected void saveData() {
        Map<String, FloatParameterSetting> curMap = getCurrentFloatParams();
        Map<String, FloatParameterSetting> allFloatParamMap = getAllFloatParamMap();
        if (MapUtils.isNotEmpty(curMap)) {
            allFloatParamMap.putAll(curMap);
        }
        getView().returnDataToParent(toByteSerialized(allFloatParamMap));
        setDataChanged(false);
        getView().close();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (isDataChanged()) {// 数据修改之后关闭按钮弹出提示框
            getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接退出？若不保存，将丢失这些更改。",
                    "FloatSortSettingPlugin_11", "epm-emr-formplugin",
                    new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_cancel", this));
            // The close is cancelled while the question is shown; answering Yes clears the flag
            // and closes again, and this check then lets it through.
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer to the btn_cancel prompt closes; No leaves the form open with its
        // edits.
        if (MessageBoxResult.Yes == evt.getResult() && evt.getCallBackId().equals("btn_cancel")) {
            setDataChanged(false);
            getView().close();
        }
    }

    public void loadFloatParamSetting() {
        // 先清除旧数据
        this.getModel().deleteEntryData("entryentity");
        // With no float areas for the selected area, the grid is left empty but still refreshed
        // below.
        if (MapUtils.isNotEmpty(getFloatInfoMap())) {
            IDataAreaSetting dsa = getSelDataAreaSetting();
            boolean isRowColFloat = (FloatTypeEnum.ROWCOL == dsa.getFloatOnWhere());
            // 批量加入数据
            this.getView().getModel().batchCreateNewEntryRow("entryentity", floatInfoMap.size());
            // 设置浮动值行
            List<String> floatAreas = new ArrayList<>(16);
            // Row values are written inside the model's beginInit/endInit bracket, around the
            // whole fill loop.
            this.getModel().beginInit();
            // 查找模型是否为扩展模型
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum());
            // Model type is stored on each row so that getCurrentFloatParams applies the same
            // rules when reading the rows back.
            int modelType = 0;// 维度模型
            if (bizModelBean.isRelationModel()) {
                modelType = 2; // 关系模型
            } else if (bizModelBean.isExtMultiModel()) {
                modelType = 1; // 扩展多维度模型
            }
            // 收集数据范围的浮动区域
            floatInfoMap.forEach((k, v) -> floatAreas.add(k));
            Map<String, FloatParameterSetting> map = new HashMap<>(16);
            Map<String, FloatParameterSetting> allFloatParamMap = getAllFloatParamMap();// 已修改的
            for (int i = 0; i < floatAreas.size(); i++) {
                String floatArea = floatAreas.get(i);
                IFloatInfo floatInfo = floatInfoMap.get(floatArea);
                FloatParameterSetting fps = getFloatParameterSetting(floatInfo, floatArea, allFloatParamMap);
                // 是否是块浮动
                boolean blockFloat = floatInfo.isBlockFloat();
                getModel().setValue("floatareas", floatArea, i);
                // Which settings are shown depends on the row: show_all only for dimension models;
                // hide_text and hide_zero only when the area is not row-and-column float and this
                // float is not a block float; hide_no_perm for every model except relation models.
                if (0 == modelType) {
                    // 显示全部区域
                    getModel().setValue("show_all", fps.isShowAll(), i);
                }
                if (!isRowColFloat && !blockFloat) {
                    // 显示浮动文本
                    getModel().setValue("hide_text", fps.isShowText(), i);
                    // 显示零值
                    if (StringUtils.isNotBlank(fps.getIsShowZero())) {
                        getModel().setValue("hide_zero", fps.getIsShowZero(), i);
                    }
                }
                if (2 != modelType) {
                    getModel().setValue("hide_no_perm", fps.isHideNoperMember(), i);
                }
                getModel().setValue("isrowcolfloat", isRowColFloat, i);
                getModel().setValue("isblockfloat", blockFloat, i);
                getModel().setValue("model_type", modelType, i);
                map.put(floatArea, fps);
            }
            // 加入该数据范围下的浮动参数设置
            addFloatParams(map);
            this.getModel().endInit();
        }
        getView().updateView("entryentity");
    }

    /**
     * Precedence is an earlier edit cached for this float area, then the setting carried by the
     * float info, then a new default object; the result is never null.
     */
    public FloatParameterSetting getFloatParameterSetting(IFloatInfo floatInfo, String floatArea, Map<String, FloatParameterSetting> allFloatParamMap) {
        FloatParameterSetting fps = allFloatParamMap.get(floatArea);
        if (fps == null) {
            // 未修改过时取浮动信息上的参数
            fps = floatInfo.getFloatParameterSettingInfo();
        }
        if (fps == null) {
            fps = new FloatParameterSetting();
        }
        return fps;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "hide_no_perm":
            case "hide_text":
            case "show_all":
            case "hide_zero":
                // Any change to the four setting columns marks the dialog as modified for the
                // close prompts.
                setDataChanged(true);
                break;
            case "dataareas":
                // The grid still holds the previous area's rows here, so they are saved to the
                // cache before selDas and the float info cache are cleared and the grid is rebuilt
                // for the new area.
                addFloatParams(this.getCurrentFloatParams());
                selDas = null;
                cacheFloatInfoMap(null);
                loadEntryEntity();
                break;
        }
    }

    /**
     * 选择数据范围时，如果没有提供选择，则默认使用第一个
     * 初始化下拉框
     */
    public void initCombos(String key) {
        // Every call replaces the combo's items; when there are no data areas the combo ends up
        // with no items.
        ComboEdit comboEdit = this.getView().getControl(key);
        List<ComboItem> comboItems = new ArrayList<>(16);
        List<IDataAreaSetting> dsaList = getAreaSettings();
        if (CollectionUtils.isNotEmpty(dsaList)) {
            IDataAreaSetting selDataAreaSetting = getSelDataAreaSetting();
            switch (key) {
                case "dataareas":
                    dsaList.forEach(e -> comboItems.add(new ComboItem(new LocaleString(e.getAreaRange()), e.getAreaRange())));
                    // Sets the combo to the resolved area, which may be the area from the form
                    // parameter or the first area.
                    getModel().setValue("dataareas", selDataAreaSetting.getAreaRange());
                    break;
                case "floatareas":
                    // Besides filling the combo, this replaces the floatInfoMap field and its
                    // page-cache copy for the selected area.
                    floatInfoMap = TemplateProcessHelper.groupFloatInfos(selDataAreaSetting);//将浮动内容分组
                    floatInfoMap.forEach((k, v) -> comboItems.add(new ComboItem(new LocaleString(k), k)));
                    cacheFloatInfoMap(floatInfoMap);
                    break;
                case "hide_zero":
                    // Item values are positions from 0; for a row float with list ["2","4"], the
                    // items are shown as "2列" and "4列" with values "0" and "1", and a column float
                    // uses the "行" label instead.
                    boolean isRowFloat = isRow(selDataAreaSetting);
                    List<String> list = TemplateProcessHelper.getSelectRowFloatRowOrCol(selDataAreaSetting.getAreaRange(), isRowFloat);//获取所有行列浮动项
                    List<String[]> keysAndValues = new ArrayList<>(list.size());
                    for (int i = 0; i < list.size(); i++) {
                        String[] keysAndValue
                                = new String[2];//1.keysAndValue[0]展示key 2.keysAndValue[1]实际值
                        keysAndValue[0] = buildComboShowName(list.get(i), isRowFloat);
                        keysAndValue[1] = String.valueOf(i);//从0开始
                        keysAndValues.add(keysAndValue);
                    }
                    keysAndValues.forEach(new DynamicEnum(comboItems));
                    break;
            }
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Returns the "all columns" label for a row float and the "all rows" label otherwise.
     */
    public String getAllName(boolean isRowFloat) {
        return isRowFloat ?
                ResManager.loadKDString("全部列", "FloatParamSettingPlugin_2",
                        "epm-emr-formplugin", new Object[0])
                : ResManager.loadKDString("全部行", "FloatParamSettingPlugin_3",
                "epm-emr-formplugin", new Object[0]);
    }


    /**
     * Formats a single row or column label from the given text, using a column label for a row
     * float and a row label otherwise.
     */
    public String buildComboShowName(String index, boolean isRowFloat) {
        return isRowFloat ?
                ResManager.loadKDString("%s列", "FloatParamSettingPlugin_4",
                        "epm-emr-formplugin", new Object[]{index})
                : ResManager.loadKDString("%s行", "FloatParamSettingPlugin_5",
                "epm-emr-formplugin", new Object[]{index});
    }

    /**
     * 选择的DataAreaSetting数据范围设置，并同步至当前的表单上下文
     */
    public IDataAreaSetting getSelDataAreaSetting() {
        // The area is taken from the combo first, then from the "areaSetting" parameter. If no
        // area matches, or both sources are empty, the first one is used. Headers are refreshed
        // once each time an area is resolved.
        if (selDas == null) {
            if (CollectionUtils.isNotEmpty(getAreaSettings())) {
                String selectDataArea = (String) getModel().getValue("dataareas");
                if (StringUtils.isEmpty(selectDataArea)) {
                    selectDataArea = (String) getFormCustomParam("areaSetting");
                }
                if (selectDataArea != null) {
                    selDas = getAreaSettingBySelect(selectDataArea);
                }
                if (selDas == null) {
                    selDas = getAreaSettings().get(0);
                }
                DataAreaHeaderRefresh.getInstance(getModelId(),
                        selDas, true).refreshHeaderDisplays();
            }
        }
        return selDas;
    }

    /**
     * 匹配选中的数据范围
     */
    private IDataAreaSetting getAreaSettingBySelect(String selectDataArea) {
        // Matches on an exact area range string and returns null when no area matches, so the
        // caller falls back to the first area.
        return getAreaSettings().stream().filter(e -> e.getAreaRange().equals(selectDataArea))
                .findFirst().orElse(null);
    }

    private void setDataChanged(boolean dataChanged) {
        // The flag is kept in the page cache rather than in a field.
        cacheTrueOrFalseFlag("dataChanged", dataChanged);
    }

    /**
     * 数据是否发生了修改
     */
    private boolean isDataChanged() {
        return isTrueFlagInCache("dataChanged");
    }

    public List<IDataAreaSetting> getAreaSettings() {
        // Deserialized once per plugin instance; a missing or empty arearanges parameter leaves an
        // empty list, which disables combo building and loading.
        if (areaSettings == null) {
            areaSettings = new ArrayList<>(16);
            String serialized = (String) getFormCustomParam("arearanges");
            if (StringUtils.isNotEmpty(serialized)) {
                areaSettings.addAll((Collection<IDataAreaSetting>) deSerializedBytes(serialized));
            }
        }
        return areaSettings;
    }

    public void cacheFloatInfoMap(Map<String, IFloatInfo> floatInfoMap) {
        // A null or empty map removes the cached copy and clears the field, so the next
        // getFloatInfoMap returns an empty map until the floatareas combo recomputes it.
        if (MapUtils.isNotEmpty(floatInfoMap)) {
            getPageCache().put("floatInfoMap", toByteSerialized(floatInfoMap));
        } else {
            getPageCache().remove("floatInfoMap");
            this.floatInfoMap = null;
        }
    }

    public Map<String, IFloatInfo> getFloatInfoMap() {
        if (floatInfoMap == null) {
            // A LinkedHashMap keeps the deserialized areas in their stored order, which fixes the
            // order of the grid rows.
            floatInfoMap = new LinkedHashMap<>(16);// 有序的
            String serialized = getPageCache().get("floatInfoMap");
            if (StringUtils.isNotEmpty(serialized)) {
                floatInfoMap.putAll((Map<String, IFloatInfo>) deSerializedBytes(serialized));
            }
        }
        return floatInfoMap;
    }

    /**
     * 行浮动
     */
    protected boolean isRow(IDataAreaSetting dsa) {
        // Returns false for a null area and for any float type other than ROW, including ROWCOL.
        return dsa != null && dsa.getFloatOnWhere() == FloatTypeEnum.ROW;
    }

    public Map<String, FloatParameterSetting> getAllFloatParamMap() {
        // Each call returns a new map copied from the cache, so callers may change it freely;
        // nothing is stored until addFloatParams writes it back.
        Map<String, FloatParameterSetting> map = new HashMap<>(16);
        String serialized = getPageCache().get("cache_Float_param");
        if (StringUtils.isNotBlank(serialized)) {
            map.putAll((Map<String, FloatParameterSetting>) deSerializedBytes(serialized));
        }
        return map;
    }

    public void addFloatParams(Map<String, FloatParameterSetting> map) {
        // An empty map leaves the cache untouched; otherwise new entries override cached ones with
        // the same float area key.
        if (MapUtils.isNotEmpty(map)) {
            Map<String, FloatParameterSetting> fpsMap = getAllFloatParamMap();
            fpsMap.putAll(map);
            getPageCache().put("cache_Float_param", toByteSerialized(fpsMap));
        }
    }

    /**
     * 获取浮动参数
     */
    public Map<String, FloatParameterSetting> getCurrentFloatParams() {
        Map<String, FloatParameterSetting> map = new HashMap<>(16);
        DynamicObjectCollection doc = this.getView().getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isNotEmpty(doc)) {
            doc.forEach(dyo -> {
                int modelType = dyo.getInt("model_type");
                boolean isRCF = dyo.getBoolean("isrowcolfloat");
                boolean isBlockFloat = dyo.getBoolean("isblockfloat");
                FloatParameterSetting fps = new FloatParameterSetting();
                // These conditions mirror the ones used when filling the rows, so settings for
                // hidden columns stay at their FloatParameterSetting defaults instead of taking
                // blank grid values.
                if (0 == modelType) {
                    fps.setShowAll(dyo.getBoolean("show_all"));
                }
                if (!isBlockFloat && !isRCF) {
                    fps.setShowText(dyo.getBoolean("hide_text"));
                    if (StringUtils.isNotBlank(dyo.getString("hide_zero"))) {
                        fps.setIsShowZero(dyo.getString("hide_zero"));
                    }
                }
                if (2 != modelType) {
                    fps.setHideNoperMember(dyo.getBoolean("hide_no_perm"));
                }
                // Entries are keyed by the row's float area; if two rows share a key, the later
                // row wins.
                map.put(dyo.getString("floatareas"), fps);
            });
        }
        return map;
    }

}
