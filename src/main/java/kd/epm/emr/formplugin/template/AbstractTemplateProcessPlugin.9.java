package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.control.SpreadContainer;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.util.DragUtil;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.MutexServiceHelper;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
        implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
        ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {
    protected boolean dropConfirm;
    protected boolean hasInitDimsPanel;
    private ISpreadContainer rowSpreadContainer = null;

    public ISpreadContainer getRowSpreadContainer() {
        if (rowSpreadContainer == null) {
            rowSpreadContainer = new SpreadContainer(getView(), getRowSpreadKey());
        }
        return rowSpreadContainer;
    }

    /**
     *
     * @return 获取边栏（维度\属性等）,默认返回空列表
     */
    protected List<IDimension> getDimensionList() {
        return Collections.emptyList();

    }

    protected void updateTemplateBaseInfo(Object returndata) {
        if (returndata instanceof String) {
            T returnTemplate = (T) deSerializedBytes((String) returndata);
            T templateBaseInfo = this.getTemplateBaseInfo();
            templateBaseInfo.putAll(returnTemplate);
            cacheTemplateBaseInfo(templateBaseInfo);
            this.setDataChanged(true);
            // 更新页签后清除biz缓存
            this.getPageCache().remove("bizDomainId");
        }
    }

    public void showFormAreaDesign(boolean isNewArea, String areaRange) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(getAreaDesignForm());
        formShowParameter.setCustomParam("area",
                StringUtils.isNotEmpty(areaRange) ? areaRange : getSpreadSelector(getSpreadKey()).getRect());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("KEY_BIZDOMAIN_ID", getBizDomainId());
        // A new area opens floating so the spread stays usable and selectArea can push later
        // selections into the child form; editing opens modal.
        formShowParameter.getOpenStyle().setShowType(isNewArea ? ShowType.Floating : ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "btn_areasetting");
        formShowParameter.setCloseCallBack(closeCallBack);
        formShowParameter.setCustomParam("isNewArea", isNewArea ? "true" : "false");
        List<IDataAreaSetting> areaRanges = this.getSheetManager().getAreaRanges();
        int areaCnt = areaRanges.size();
        // A new area is the first when none exist yet; an edited area is the first when at most
        // one exists, since that one may be itself. For example, with one existing area this is
        // false for a new area and true for an edit.
        boolean isFirstArea = isNewArea ? areaCnt == 0 : areaCnt <= 1;
        formShowParameter.setCustomParam("isFirstArea", isFirstArea ? "true" : "false");

        formShowParameter.setCustomParam("arearanges", SerializationUtils.serializeToBase64(areaRanges));
        formShowParameter.setCustomParam("hasReportRecord", hasReportRecord() ? "true" : "false");
        // The child page id is cached so selectArea can find this form again through the main
        // view.
        this.getPageCache().put("pageId", formShowParameter.getPageId());
        // The page cache value wins over the value this form was opened with; the same rule
        // applies to the two keys below.
        if (this.getPageCache().get("MULTISHEET_TEMPLATE_INFO") != null) {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO",
                    this.getPageCache().get("MULTISHEET_TEMPLATE_INFO"));
        } else {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO",
                    this.getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_INFO"));
        }
        if (this.getPageCache().get("MULTISHEET_TEMPLATE_MODEL") != null) {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_MODEL",
                    this.getPageCache().get("MULTISHEET_TEMPLATE_MODEL"));
        } else {
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_MODEL",
                    this.getView().getFormShowParameter().getCustomParam("MULTISHEET_TEMPLATE_MODEL"));
        }
        if (this.getPageCache().get("key_new_spread_model") != null) {
            formShowParameter.setCustomParam("key_new_spread_model", this.getPageCache().get("key_new_spread_model"));
        } else {
            formShowParameter.setCustomParam("key_new_spread_model",
                    this.getView().getFormShowParameter().getCustomParam("key_new_spread_model"));
        }

        this.getView().showForm(formShowParameter);
        // The toolbar and the "selectArea" cache flag switch only after the form is shown.
        controlSpreadAndBtn("selectArea", true);
        getPageCache().put("selectArea", "true");
    }

    protected String getAreaDesignForm() {
        return null;
    }

    protected String[] getToolBarItems(String type) {
        String[] toolBarItems = null;
        switch (type) {
            case "selectArea":
                toolBarItems = ITEMS_SELECT_AREA;
                break;
            case "VIEW_DEFAULT":
                toolBarItems = ITEMS_VIEW_DEFAULT;
                break;
            case "VIEW_EDITAREA":
                toolBarItems = ITEMS_VIEW_EDITAREA;
                break;
            case "VIEW_EDITAREA_REL":
                toolBarItems = ITEMS_VIEW_EDITAREA_REL;
                break;
            default:
                break;
        }
        return toolBarItems;
    }

    private void selectArea(SpreadSelector selector) {
        IFormView childFormView = getChildFormView(this.getPageCache().get("pageId"));
        // Only a child opened as a new area receives the selected range; a form opened to edit an
        // area is never updated here.
        if (selector != null && childFormView != null && "true".equals(childFormView.getFormShowParameter().getCustomParam("isNewArea"))) {
            childFormView.getModel().setValue("area", selector.getRect());
            this.getView().sendFormAction(childFormView);
        }
    }

    private IFormView getChildFormView(String pageId) {
        IFormView childFormView = null;
        if (StringUtils.isNotEmpty(pageId)) {
            IFormView mainPageView = this.getView().getMainView();
            if (mainPageView != null) {
                childFormView = mainPageView.getView(pageId);
            }
        }
        return childFormView;
    }

    public boolean communicateMsg() {
        String area = (String) this.getFormCustomParam("area");
        String msg = "";
        if (StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "AbstractTemplateProcessPlugin_34", "epm-emr-formplugin");
        } else if (area.indexOf(':') == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "AbstractTemplateProcessPlugin_35", "epm-emr-formplugin");
        } else {
            msg = ExcelUtils.validateRange(area);
        }
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            // The result is kept in the "verifyArea" cache entry, and the active area changes only
            // when the check passes.
            getPageCache().put("verifyArea", "false");
            return false;
        }
        getPageCache().put("verifyArea", "true");
        this.setActiveDataArea(area);
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("dataareas".equals(key)) {
            clearDimsPanelCache();
            setActiveDataArea((String) newValue);
            // A null old value means no area was active before, so the spread JSON is requested
            // only when switching from one area to another.
            if (oldValue != null) {
                getSpreadContainer().getSpreadJson("showAreaSetting");
            }
            getPageCache().put("switchArea", "true");
        } else if (checkControlKey(key)) {
            if (newValue instanceof DynamicObject) {
                DynamicObject value = (DynamicObject) newValue;
                // view_id is read only when the entity type has that property; otherwise null is
                // passed on.
                Long viewId = value.getDataEntityType().getProperties().containsKey("view_id")
                        ? Long.valueOf(value.getLong("view_id"))
                        : null;
                Map<String, String> map = getDynamicPageHelper().getDimMemberMessageMap(value.getLong("id"),
                        value.getString("number"), value.getString("name"), RangeEnum.ONLY.getIndex(),
                        QuoteTypeEnum.MEMBER.getValue(), viewId, ObjectConvertUtils.getParentNum(value.getString("longnumber")));
                getDynamicPageHelper().putDimMemberValue(key, map);
                syncSettingFromPanel();
            } else if (newValue == null) {
                getDynamicPageHelper().putDimMemberValue(key, null);
            }
        }
    }

    public void templateDataSave() {
        TemplateModelJSONUtil.showSheetManager(this.getView(), this.getSheetManager());
    }

    public void clearInvalidQuotes() {
        this.getTemplateService().clearInvalidQuotes(getModelId());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 关闭时弹出提示框，模板内容数据改变且未保存
        super.beforeClosed(e);
        // "isClose" is set only after the user confirms, so the close started from the confirm
        // callback skips this prompt.
        if (getPageCache().get("isClose") == null && isDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("模板内容改变且未保存，是否退出？",
                            "AbstractTemplateProcessPlugin_36", "epm-emr-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("isClose"));
            e.setCancel(true); // 阻止窗口关闭
        } else if (isLocked()) {
            T templateBaseInfo = getTemplateBaseInfo();
            if (templateBaseInfo != null) {
                MutexServiceHelper.release(templateBaseInfo.getId() + "", getEpbsTemplateEntity(),
                        ResManager.loadKDString("修改", "AbstractReportProcessPlugin_17",
                                "epm-emr-formplugin"));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "isClose":
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // The flag must be cached before close() so that beforeClosed lets the close
                    // through.
                    getPageCache().put("isClose", "true");
                    this.getView().close();
                }
                break;
            case "btn_del_areasetting":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    deleteAreaSetting();
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                            "AbstractTemplateListPlugin_11", "epm-emr-formplugin"));
                    setDataChanged(true);
                }
                break;
            case "drop_to_areaviewpanel":
                if (MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
                    // The drop is replayed from the arguments cached by dealElementDrop, with
                    // dropConfirm set first.
                    dropConfirm = true;
                    dealElementDrop(getPageCache().get("dropEventArgs"));
                }
                break;
            default:
                break;
        }
    }

    public void deleteAreaSetting() {
        List<IDataAreaSetting> areaSettings = this.getSheetManager().getAreaRanges();
        boolean isEditDataArea = isEditDataArea();
        // In edit mode only the current area is removed; otherwise the areas are taken from the
        // spread selection.
        List<IDataAreaSetting> removes = new ArrayList<>(16);
        if (isEditDataArea) {
            IDataAreaSetting multiArea = getMultiAreaSetting();
            if (multiArea != null) {
                removes.add(multiArea);
            }
        } else {
            removes.addAll(getMultiAreaSettingsBySelect());
        }
        String nextArea = "";
        if (CollectionUtils.isNotEmpty(removes)) {
            // The old spread is cached before any setting is removed.
            MarkSpecialCellHelper.cacheOldSpread(this.getPageCache(), this.getSheetManager());
            // Settings match by range string, so every setting with a removed range is dropped.
            areaSettings.removeIf(f -> removes.stream().anyMatch(m -> m.getAreaRange().equals(f.getAreaRange())));
            // Only edit mode moves on to another area, and that is the first one left in the list.
            if (CollectionUtils.isNotEmpty(areaSettings) && isEditDataArea) {
                nextArea = areaSettings.get(0).getAreaRange();
            }
            cacheSheetManager();
            this.getTemplateModel().setSheetManager(getSheetManager());
            this.cacheTemplateModel();
        }
        if (isEditDataArea) {
            if (StringUtils.isNotEmpty(nextArea)) {
                loadDataAreaComboItems(areaSettings, nextArea, true);
                this.setActiveDataArea(nextArea);
                this.getSpreadContainer().getSpreadJson("showAreaSetting");
            } else {
                clearDimsPanelCache();
                this.switchView("VIEW_DEFAULT");
            }
        }
        // Marks are redrawn even when nothing was removed.
        MarkSpecialCellHelper.drawMarkPoint(getPageCache(), this.getView(), this.getSheetManager(), this.getSpreadKey(), true, true);
    }

    protected boolean isDataChanged() {
        String ischanged = getPageCache().get("isdatachanged");
        // A missing flag counts as unchanged.
        return ischanged == null ? false : Boolean.parseBoolean(ischanged);
    }

    protected void setDataChanged(boolean dataChanged) {
        getPageCache().put("isdatachanged", String.valueOf(dataChanged));
    }

    /**
     * A key qualifies only when it contains "!" and does not end in "_id". For example, "a!b"
     * passes and "a!b_id" fails.
     */
    protected boolean checkControlKey(String controlKey) {
        if (StringUtils.isEmpty(controlKey) || controlKey.endsWith("_id")) {
            return false;
        }
        return controlKey.contains("!");
    }


    protected void initDimsPanel(boolean isInit) {
        // Returns at once while hasInitDimsPanel is true; the flag is set only after the page is
        // built.
        if (hasInitDimsPanel) {
            return;
        }
        Page page = new Page();
        page.setChangeable(true);
        // 初始化
        if (isInit) {
            getDynamicPageHelper().cleanAllPoint();
        }
        if (isRelation()) {
            if (!isEditRelation()) {
                // 关联关系
                addArea(isInit ? getRelationEntry(false) : null, page, "coldimpanel");
                addArea(isInit ? getRelationEntry(true) : null, page, "rowdimpanel");
            } else {
                addArea(isInit ? getRelationEntry(false) : null, page, "coldimpanel");

            }
        } else {
            // 列
            addArea(isInit ? getRowColEntry(false) : null, page, "coldimpanel");
            // 行
            addArea(isInit ? getRowColEntry(true) : null, page, "rowdimpanel");
            // 选择区域
            addArea(isInit ? getViewEntry() : null, page, "areaviewpanel");
        }

        commomAction(page);
        hasInitDimsPanel = true;
    }

    /**
     * 动态添加区域
     */
    public void addArea(List<String> controlSign, Page page, String panelSign) {
        List<Map<String, String>> list;
        // A null list rebuilds the panel from the cached points whose "panel" equals panelSign.
        if (controlSign == null) {
            // 取缓存中属于该面板的控件
            List<Map<String, String>> allp = getDynamicPageHelper().getAllPoint();
            list = allp.stream().filter(e -> panelSign.equals(e.get("panel"))).collect(Collectors.toList());
        } else {
            list = controlSign.stream().map(e -> {
                Map<String, String> map = new HashMap<>(16);
                // 判断是属性还是OLAP维度
                QuoteTypeEnum signType = getSignType(e);
                switch (signType) {
                    case PROPERTY:
                        map = getPropertyItemMap(panelSign, e);
                        break;
                    case MEMBER:
                        map = getDimItemMap(panelSign, e);
                        break;
                    case FIELD:
                        map = getFieldItemMap(panelSign, e);
                        break;
                    case METRIC:
                        map = getMetricItemMap(panelSign, e);
                        break;
                    // Unknown sign types are built as dimension items.
                    default:
                        map = getDimItemMap(panelSign, e);
                        break;
                }
                // Items in the area view panel carry the id of the member already stored for their
                // sign.
                if ("areaviewpanel".equals(panelSign)) {
                    // 设置字段编码对应的value
                    Map<String, String> viewValue = getDynamicPageHelper().getDimMemberValueMap(map.get("sign"));
                    if (MapUtils.isNotEmpty(viewValue)) {
                        map.put("value", viewValue.get("id"));
                    }
                }
                return map;
            }).collect(Collectors.toList());
            // 重新缓存
            getDynamicPageHelper().cacheAllPoint(list);
        }
        addArea(page, list, panelSign);
    }

    @Override
    public Element addAreaElement(Area area, Map<String, String> map, String panelSign) {
        String name = map.get("name");
        String elementSign = map.get("sign");
        String entityNumber = map.get("entity");
        Element element = null;
        switch (panelSign) {
            case "areaviewpanel":
                element = getDynamicElememt(name, elementSign, entityNumber, BaseEditElement.class);
                element.setCustomStyle(ap -> {
                    defaultStyle(ap);
                    ((EntryFieldAp) ap).setFieldStyle(2);
                    ap.setHeight(new LocaleString("30px"));
                    ap.setWidth(new LocaleString("92%"));
                    getDynamicPageHelper().setStyleZero(ap);
                    ap.getStyle().getMargin().setLeft("10px");
                    ap.getStyle().getMargin().setTop("5px");
                });
                break;
            case "rowdimpanel":
            case "coldimpanel":
                element = getDynamicElememt(name, elementSign, entityNumber, TextEditElement.class);
                ((TextEditElement) element).setFieldStyle(2);
                ((TextEditElement) element).setEditStyle(0);
                element.setLock("new,edit");// 新增、编辑状态时设置不可编辑
                element.setCustomStyle(ap -> {
                    defaultStyle(ap);
                    ((FieldAp) ap).setShowTitle(false);
                    ap.setTextAlign("center");
                    // Width grows with the title length: 12px a character plus 40px. For example,
                    // a 6-character name gives 112px, and a null name gives 50px.
                    ap.setWidth(new LocaleString((name != null ? name.length() * 12 + 40 : 50) + "px"));
                    ap.setHeight(new LocaleString("30px"));
                    getDynamicPageHelper().setStyleZero(ap);
                    ap.getStyle().getMargin().setTop("5px");
                    // 动态添加属性元素不需要设置背景颜色
                    if (!this.isProperty(elementSign)) {
                        ap.setFontWeight("bold");
                        ((FieldAp) ap).setFieldBackColor("#ffffff");
                    }
                });
                break;
            default:
                break;
        }
        if (element != null) {
            area.addElement(element);
        }
        return element;
    }

    @Override
    public Object initElementValue(Map<String, String> map) {
        String panelSign = map.get("panel");
        Object value = map.get("value");
        // Row and column panels show the item name as their value.
        if ("rowdimpanel".equals(panelSign) || "coldimpanel".equals(panelSign)) {
            value = map.get("name");
        }
        // In the area view panel a stored member id, as a Long, replaces the cached string value.
        if ("areaviewpanel".equals(panelSign)) {
            Map<String, String> memberMap = getDynamicPageHelper().getDimMemberValueMap(map.get("sign"));
            if (MapUtils.isNotEmpty(memberMap)) {
                value = IDUtils.toLong(memberMap.get("id"));
            }
        }
        return value;
    }

    protected boolean isProperty(String sign) {
        return QuoteTypeEnum.PROPERTY == getSignType(sign);

    }

    protected QuoteTypeEnum getSignType(String sign) {
        if (StringUtils.isNotEmpty(sign)) {
            // Exactly one "!" gives the type from the text after it. For example, "x!y!z" splits
            // into three parts and goes to the helper instead.
            String[] p = sign.split("!");
            if (p.length == 2) {
                return QuoteTypeEnum.getByValule(p[1]);
            }
            // 获取标记类型
            return getDynamicPageHelper().getSignType(sign);
        }
        // Null or empty signs have no type.
        return null;
    }

    protected void dealElementDrop(String eventArgs) {
        if (StringUtils.isEmpty(eventArgs)) {
            return;
        }
        // The translated message holds the target first and the source second.
        String[] msg = DragUtil.translateMessage(eventArgs);
        String target = msg[0];
        String source = msg[1];
        // source 需要校验
        if (!checkControlKey(source) || getControl(source) == null) {
            return;
        }
        // The raw arguments are cached before beforeElementDrop runs, so the
        // "drop_to_areaviewpanel" confirm can replay this drop.
        getPageCache().put("dropEventArgs", eventArgs);

        if (beforeElementDrop(target, source)) {
            List<Map<String, String>> mapList = getDynamicPageHelper().getAllPoint();
            elementDrop(source, target, mapList);
            // 更新缓存
            getDynamicPageHelper().updateAllPoint(mapList);
            // Has effect only when hasInitDimsPanel is false at this point.
            initDimsPanel(false);
            this.getModel().setDataChanged(true);
            afterElementDrop(target, source);
        }
        // Marks are redrawn even when the drop was not applied.
        MarkSpecialCellHelper.drawMarkPoint(getPageCache(), this.getView(), this.getSheetManager(), this.getSpreadKey(),
                true, true);
    }

    protected void loadDataAreaComboItems(List<IDataAreaSetting> existingAreas, String areaRange, boolean flag) {
        // With flag false the combo items stay as they are, and only the selected value changes.
        if (flag) {
            ComboEdit comboEdit = this.getControl("dataareas");
            List<ComboItem> items = new ArrayList<>(16);
            // The given range is always listed once, even when it is missing from existingAreas.
            items.add(new ComboItem(new LocaleString(areaRange), areaRange));
            if (CollectionUtils.isNotEmpty(existingAreas)) {
                existingAreas.forEach(m -> {
                    if (!m.getAreaRange().equals(areaRange)) {
                        items.add(new ComboItem(new LocaleString(m.getAreaRange()), m.getAreaRange()));
                    }
                });
            }
            // 排序：先行后列
            Comparator<ComboItem> firstComparator = Comparator.comparingInt(c -> new RangeModel(c.getValue()).getY_start());
            Comparator<ComboItem> thanComparator = Comparator.comparingInt(c -> new RangeModel(c.getValue()).getX_start());
            // Items are ordered by Y start and then by X start of each parsed range.
            items.sort(firstComparator.thenComparing(thanComparator));
            comboEdit.setComboItems(items);
        }
        this.getModel().setValue("dataareas", areaRange);
    }


}
