/*
 * Lets a user edit the saved view-dimension settings of one model and report scheme as rows of a
 * dynamically built entry grid. The grid has a fixed name column followed by one text column per
 * dimension. The columns come either from dimensions passed in through the form parameter "data"
 * or from the saved settings, and in the second case the saved settings also fill the rows. Each
 * grid row has a matching map in a list kept in the page cache under "detailsValue". The map holds
 * a (dimension id, member id) pair per column key, plus optional "templates" and "maindim" lists.
 * The row add, delete and move handlers keep that list in grid order, and the picker callbacks
 * write the user's choices into it. A "save" message rebuilds every setting from the grid rows and
 * these maps and replaces all stored settings of the model and scheme in one transaction, while a
 * "close" message asks for confirmation when the "isModified" flag is set.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * Serves as the dynamic page, returning itself from getPlugin, and as the message consumer that
 * handles the save and close operations in receiveMessage.
 */
public class ViewDimSettingSubPagePlugin extends AbstractBaseFormPlugin implements DynamicPage, IConsumerService {

    private static  final String ENTRY_ENTITY = "entryentity";

    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    /**
     * Columns placed ahead of the dimension columns in every layout; fillData registers fields
     * from this map and then adds row values in the same order, so the insertion order here must
     * stay in step with that code.
     */
    protected static final Map<String, String> fixedColumn = new LinkedHashMap<String, String>() {
        {
            put("name", ResManager.loadKDString("名称", "ViewDimSettingPlugin_0", "epm-emr-formplugin"));
        }
    };

    /**
     * Dimension columns keyed by lower-cased dimension number, in display order; only the
     * buildEntry methods fill this field, and getF7Column falls back to the page-cache copy when
     * it is empty.
     */
    protected LinkedHashMap<String, DimensionBean> f7Column = new LinkedHashMap<String, DimensionBean>(16);

    /**
     * Fallback for the per-row maps when the page cache has no "detailsValue" entry yet;
     * updateDetailsValues keeps it equal to the last list written.
     */
    private LinkedList<Map<String, Object>> detailsValueForSave = new LinkedList<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A "data" parameter holds the serialized dimension selection for a new layout with no
        // rows; without it, both the layout and the rows are loaded from the saved settings.
        if (getFormCustomParam("data") != null) {
            buildEntry(deSerializedBytes((String) this.getFormCustomParam("data")));
        } else {
            buildEntry();
        }
    }

    ///页面加载时，根据传入的维度构建entryentity
    private void buildEntry(ListSelectedRowCollection selectRows) {

        // 构建Page
        Page page = new Page();

        // Builds only the columns: the grid starts empty, so the per-row list stays empty until
        // rows are added.
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
        page.addEntry(entry);

        buildFixedCol(entry);

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
        for (ListSelectedRow row : selectRows) {
            Element element = createDimColumn(LongUtil.toLong(row.getPrimaryKeyValue()), row.getName(), row.getNumber(), modelCache);
            entry.addElement(element);
            // Keys are lower-cased, matching the lower-cased property name that propertyChanged
            // looks up.
            f7Column.put(row.getNumber().toLowerCase(Locale.ROOT), modelCache.getDimension(row.getNumber()));
        }

        setPage(getView(), page);
        page.updatePage(getView());

        // The column map is cached so that getF7Column can still resolve columns whenever the
        // field is empty.
        getView().getPageCache().put("f7Column", toByteSerialized(f7Column));
    }

    private void buildFixedCol(DynamicEntry entry) {
        for (Map.Entry<String, String> en : fixedColumn.entrySet()) {
            TextEditElement element = new TextEditElement(en.getValue(), en.getKey(), "");
            // Only the name column gets edit style 0; the font size of 12 matches the dimension
            // columns.
            if ("name".equals(en.getKey())) {
                element.setEditStyle(0);
            }
            element.setFontSize(12);
            entry.addElement(element);
        }
    }

    ///读取后台预存的custseting的维度信息并构建entryentity
    private void buildEntry() {

        String select = "name,details.dimension,details.dimmember";
        // Loads every saved setting for the current model and report scheme, and each one becomes
        // one grid row.
        DynamicObject[] custSetting = BusinessDataServiceHelper.load("emr_reportdata_custseting", select,
                new QFilter("model", "=", getModelId()).and("rptscheme", "=", getRptSchemeId()).toArray() );
        if (custSetting.length != 0) {

            // 构建Page
            Page page = new Page();

            DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
            page.addEntry(entry);

            buildFixedCol(entry);

            // Columns come from the first setting's details only; a dimension found only in a
            // later setting gets no column, though fillData still records its pair in that row's
            // map.
            DynamicObjectCollection details = custSetting[0].getDynamicObjectCollection("details");

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(getModelId());
            details.forEach(d -> {
                Element element = createDimColumn(LongUtil.toLong(d.getLong("dimension.id")), d.getString("dimension.name"), d.getString("dimension.number"), modelCache);
                entry.addElement(element);
                f7Column.put(d.getString("dimension.number").toLowerCase(Locale.ROOT), modelCache.getDimension(d.getString("dimension.number")));
            });
            setPage(getView(), page);
            page.updatePage(getView());

            getView().getPageCache().put("f7Column", toByteSerialized(f7Column));

            // Rows are filled only after setPage and updatePage, because the TableValueSetter
            // fields name the columns created just above.
            fillData(custSetting, modelCache);
        } else {
            getView().setVisible(false, ADVCONTOOLBARAP); // 无数据隐藏顶部菜单按钮
        }
    }

    private void fillData(DynamicObject[] custSetting, EpbsModelCache modelCache) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        model.beginInit();

        // Field order is id, then the fixed columns, then the dimension columns; each valueList
        // below adds its values in exactly this order, e.g. the primary key, the name, then one
        // member name per dimension column.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        fixedColumn.keySet().forEach(vs::addField);
        f7Column.keySet().forEach(vs::addField);

        // New maps are appended to the current list, so the i-th map lines up with the i-th
        // created row only if the list starts empty.
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();

        for (DynamicObject setting : custSetting) {
            HashMap<String, Object> detailsMap = new HashMap<>();
            List<Object> valueList = new ArrayList<>(10);
            valueList.add(setting.getPkValue());
            valueList.add(setting.getString("name"));
            Map<String, Object> memberNames = new HashMap<>(16);
            setting.getDynamicObjectCollection("details").forEach(d -> {
                try {
                    // Looks the member up by its id in the member entity of the dimension's type;
                    // a found member supplies both the cell text and the (dimension id, member id)
                    // pair.
                    DynamicObject dyn = BusinessDataServiceHelper.loadSingle(d.get("dimmember"), modelCache.getDimTypeByDimensionId(d.getLong("dimension.id")).getMemberTreemodel());
                    if (dyn != null) {
                        memberNames.put(d.getString("dimension.number").toLowerCase(Locale.ROOT), dyn.getString("name"));
                        detailsMap.put(d.getString("dimension.number").toLowerCase(Locale.ROOT), Pair.onePair(d.getLong("dimension.id"), dyn.getLong("id")));
                    }
                } catch (Exception e) {
                    // Any failure during the lookup records member 0 for the dimension, the same
                    // value that stands for an unset member.
                    detailsMap.put(d.getString("dimension.number").toLowerCase(Locale.ROOT), Pair.onePair(d.getLong("dimension.id"), 0L));
                }
            });
            // Cells of dimensions without a found member stay blank, and putIfAbsent gives them
            // the default pair (column dimension id, 0) without overwriting a pair set above.
            f7Column.forEach((k, v) -> {
                valueList.add(memberNames.getOrDefault(k, ""));
                detailsMap.putIfAbsent(k, Pair.onePair(v.getId(), 0L));
            });

            vs.addRow(valueList.toArray());
            detailsValues.add(detailsMap);
        }
        // updateDetailsValues sets the dirty flag, so it must run before the flag is removed on
        // the next line.
        updateDetailsValues(detailsValues);
        getPageCache().remove("isModified"); // 数据初始化不置脏
        model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
    }

    private Element createDimColumn(long dimId, String name, String sign, EpbsModelCache modelCache) {
        // Each dimension column is a text element keyed by the dimension number and given the
        // member tree model of the dimension's type, at 8% width per column.
        DimTypeBean dimTypeBean = modelCache.getDimTypeByDimensionId(dimId);
        TextEditElement element = new TextEditElement(name, sign, dimTypeBean.getMemberTreemodel());
        element.setWidth(new LocaleString("8%"));
        element.setFontSize(12);
        return element;
    }

    @Override
    public EpbsOperationResult receiveMessage(IContext context) {
        String opKey = context.getOpKey();
        ///收到保存的消息后，触发保存事件，同时将Entryentiy的数据保存
        if ("save".equals(opKey)) {
            // A save message without data is ignored.
            if (context.getData() != null) {
                save();
            }
        }
        ///收到页面关闭的消息后，触发关闭事件
        if ("close".equals(opKey)) {
            // With unsaved changes the user must confirm first, and confirmCallBack then does the
            // closing; otherwise the parent view closes at once.
            if (isModify()) {
                getView().showConfirm(ResManager.loadKDString("数据修改未保存，是否直接退出？", "ViewDimSettingSubPagePlugin_4", "epm-emr-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("close"));
            } else {
                this.getView().getParentView().close();
            }
        }
        // Returns null for every operation key.
        return null;
    }

    private void save() {
        // Grid row i is paired with detailsValues.get(i), so the list must have stayed aligned
        // with the grid through the row handlers.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        ArrayList<DynamicObject> saveObjs = new ArrayList<>(entryEntity.size());
        long modelId = getModelId();
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        long rptSchemeId = getRptSchemeId();
        Set<String> nameSet = new HashSet<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dyn = (DynamicObject) entryEntity.get(i);
            // Every save builds brand-new setting objects; the existing ones are deleted below
            // rather than updated.
            DynamicObject saveObj = BusinessDataServiceHelper.newDynamicObject("emr_reportdata_custseting");
            saveObj.set("model", modelId);
            String name = dyn.getString("name");
            if (StringUtils.isEmpty(name)) {
                throw new KDBizException(ResManager.loadKDString("名称不能为空，请检查。", "ViewDimSettingSubPagePlugin_2", "epm-emr-formplugin"));
            }
            // Names are collected so duplicates can be detected after the loop.
            nameSet.add(name);
            saveObj.set("name", name);
            // The row's seq becomes the stored sequence, which keeps the grid order.
            saveObj.set("sequence", dyn.getInt("seq"));
            saveObj.set("rptscheme", rptSchemeId);
            DynamicObjectCollection details = new DynamicObjectCollection();
            DynamicObjectCollection templates = new DynamicObjectCollection();
            DynamicObjectCollection mainDims = new DynamicObjectCollection();
            Map<String, Object> detailsMap = detailsValues.get(i);
            //判断所有维度是否未空
            if (isAllDimNull(detailsMap)) {
                throw new KDBizException(ResManager.loadKDString("维度成员未设置，请检查。", "ViewDimSettingSubPagePlugin_1", "epm-emr-formplugin"));
            }
            for (String sign : f7Column.keySet()) {
                // A detail is written for every column whose map holds a pair, including pairs
                // with member 0, since only the case where all members are 0 is rejected above;
                // e.g. columns A with member 5 and B with member 0 save two details.
                DynamicObject detail = new DynamicObject(saveObj.getDynamicObjectCollection("details").getDynamicObjectType(), DB.genGlobalLongId());
                if (detailsMap.get(sign) != null) {
                    detail.set("dimension", ((Pair<?, ?>) detailsMap.get(sign)).p1);
                    detail.set("dimmember", ((Pair<?, ?>) detailsMap.get(sign)).p2);
                    details.add(detail);
                }
            }
            //筛选页签组维度
            if (detailsMap.get("templates") != null) {
                // The stored list holds template group ids, not template ids, and each id becomes
                // one template row.
                List<Long> groupIds = (List<Long>) detailsMap.get("templates");
                groupIds.forEach(t -> {
                    DynamicObject template = new DynamicObject(saveObj.getDynamicObjectCollection("template").getDynamicObjectType(), DB.genGlobalLongId());
                    template.set("templategroup", t);
                    templates.add(template);
                });
            }
            //主维度
            if (detailsMap.get("maindim") != null) {
                // Each pair is (member id, scope).
                List<Pair<Long, String>> mainDimList = (List<Pair<Long, String>>) detailsMap.get("maindim");
                mainDimList.forEach(m -> {
                    DynamicObject maindim = new DynamicObject(saveObj.getDynamicObjectCollection("maindim").getDynamicObjectType(), DB.genGlobalLongId());
                    maindim.set("member", m.p1);
                    maindim.set("scope", m.p2);
                    mainDims.add(maindim);
                });
            }
            saveObj.set("details", details);
            saveObj.set("template", templates);
            saveObj.set("maindim", mainDims);

            saveObjs.add(saveObj);
        }

        // Duplicate names shrink the set, e.g. names A, B, A give a set of 2 against 3 objects.
        // Every validation throws before the transaction starts, so a validation error leaves the
        // stored settings untouched.
        if (nameSet.size() != saveObjs.size()) {
            throw new KDBizException(ResManager.loadKDString("名称不能重复，请检查。", "ViewDimSettingSubPagePlugin_3", "epm-emr-formplugin"));
        }

        // Delete and save share one transaction, so the replacement is all or nothing: any failure
        // marks a rollback and is rethrown as a business exception carrying the same message.
        try (TXHandle tx = TX.required()) {
            try {
                DeleteServiceHelper.delete("emr_reportdata_custseting", new QFilter("model", "=", getModelId()).and("rptscheme", "=", rptSchemeId).toArray());

                SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
                // The log text lists the saved names.
                MultiLangEnumBridge opDescribe = new MultiLangEnumBridge("%s 保存成功。", "ViewDimSettingSubPagePlugin_5", "epm-emr-formplugin", new Object[]{nameSet});
                OperationLogUtil.writeLog(getBizAppId(), "emr_viewdimsetting", OperationTypeEnum.SAVE, opDescribe, getModelId());
                // The flag is cleared only after a successful save, so the close prompt stays
                // active when saving fails.
                getView().getPageCache().remove("isModified");
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ViewDimSettingSubPagePlugin_0", "epm-emr-formplugin"));
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    ///判断维度成员是否未空
    private boolean isAllDimNull(Map<String, Object> detailsMap) {
        // Only dimension pairs are checked; the templates and maindim entries are skipped. Returns
        // true for an empty map or when every member id is 0, e.g. {a:(1,0), maindim:[...]} counts
        // as all empty, while {a:(1,0), b:(2,7)} does not.
        for (Map.Entry<String, Object> entry : detailsMap.entrySet()) {
            if (!"maindim".equals(entry.getKey()) && !"templates".equals(entry.getKey())) {
                if (((Pair<Long, Long>) entry.getValue()).p2 != 0L) {
                    return false;
                }
            }
        }
        return true;
    }

    /*------------------table监听事件------------------*/

    ///根据列构建所有的控件
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        // A TextEdit bound to this model and view is created for the name and dimension columns,
        // with this plugin as its click listener so that click() receives the clicks.
        if (fixedColumn.containsKey(key) || f7Column.containsKey(key)) {
            TextEdit edit = new TextEdit();
            edit.setKey(e.getKey());
            edit.setModel(this.getModel());
            edit.setView(this.getView());
            edit.addClickListener(this);
            e.setControl(edit);
        }
    }

    ///根据key值唤起窗口
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        // Dimension columns open a single-member picker for that dimension, while "templates" and
        // "maindim" open their multi-select pickers. Each picker's action id is the clicked key,
        // which closedCallBack uses to dispatch the result.
        if (f7Column.containsKey(key)) {
            showSingleF7(key, f7Column.get(key).getNumber());
        } else if ("templates".equals(key)) {
            showTemplateF7(key);
        } else if ("maindim".equals(key)) {
            showMainDimF7(key);
        }
    }

    ///主维度f7
    private void showMainDimF7(String key) {
        // The picker lists the members of the report scheme's main dimension.
        EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), ReportSchemeProvider.getMainDImNum(getRptSchemeId()));

        CloseCallBack callBack = new CloseCallBack(this, key);

        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        // The picker works on the first selected grid row; with no selection, this index access
        // throws.
        int rowIndex = entry.getSelectRows()[0];
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        Map<String, Object> map = detailsValues.get(rowIndex);
        // Previously chosen main members preset the selection range, mapping each member id to its
        // stored scope.
        if (map.get("maindim") != null && map.get("maindim") instanceof List) {
            List<Pair<Long, Integer>> mainDims = (List<Pair<Long, Integer>>) map.get("maindim");
            Map<Long, Integer> rangeMap = new HashMap<>(mainDims.size());
            mainDims.forEach(p -> rangeMap.put(p.p1, p.p2));
            f7Param.setSelectRange(rangeMap);
        }
        f7Param.setMustSelected(false); // 主维度支持多选不设置必选
        MemberF7Utils.openF8(getView(), f7Param, callBack);
    }

    ///页签组f7
    private void showTemplateF7(String key) {
        // Opens the standard list picker over template entities in a modal 960x580 window,
        // multi-select and filtered to the current model below.
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId("emr_templateentity");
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
        param.setMustInput(false); // 页签组支持多选不设置必填

        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        int rowIndex = entry.getSelectRows()[0];
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        Map<String, Object> map = detailsValues.get(rowIndex);
        if (map.get("templates") != null && map.get("templates") instanceof List) {
            // The row stores group ids, so every template in those groups is preselected, not only
            // the ones picked earlier; e.g. if group G holds T1 and T2 and only T1 was chosen,
            // both show as selected.
            DynamicObjectCollection templates = QueryServiceHelper.query("emr_templateentity", "id,group", new QFilter("group", "in", map.get("templates")).toArray());
            param.setSelectedRows(templates.stream().map(t -> t.get("id")).toArray());
        }

        ListFilterParameter listFilter = new ListFilterParameter();
        listFilter.getQFilters().add(new QFilter("model", "=", getModelId()));
        param.setListFilterParameter(listFilter);

        // The action id "templates" routes the result to the templates branch of closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, key));
        this.getView().showForm(param);
    }

    ///单维度f7
    private void showSingleF7(String sign, String dimNumber) {
        MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimNumber);

        f7Param.setMultiSelect(false);
        f7Param.setEnableView(true);

        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        int rowIndex = entry.getSelectRows()[0];
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        Map<String, Object> map = detailsValues.get(rowIndex);
        // The row's current member id, which may be 0 for unset, is passed to the single-select
        // picker as the preselected id.
        if (map.get(sign) != null && map.get(sign) instanceof Pair<?, ?>) {
            f7Param.setSelectId((Long) ((Pair<?, ?>) map.get(sign)).p2);
        }

        // The action id is the column key, so closedCallBack can find both the column and the map
        // entry.
        CloseCallBack callBack = new CloseCallBack(this, sign);

        MemberF7Utils.openF7(getView(), f7Param, callBack);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        String actionId = evt.getActionId();
        EntryGrid entry = getView().getControl(ENTRY_ENTITY);
        // Results apply to the first selected row, the same row the picker was opened from as long
        // as the selection has not changed.
        int rowIndex = entry.getSelectRows()[0];

        //单维度f7返回参数处理
        if (f7Column.containsKey(actionId) && evt.getReturnData() != null) {
            MultiF7Result result = (MultiF7Result) evt.getReturnData();
            LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
            Map<String, Object> values = detailsValues.get(rowIndex);
            // Only the first selected member is used: it is stored as (dimension id, member id) in
            // the row map, and its name becomes the cell text.
            values.put(actionId, Pair.onePair(result.getSelectedMemberList().get(0).getDimId(), result.getSelectedMemberList().get(0).getId()));
            updateDetailsValues(detailsValues);
            getModel().setValue(actionId, result.getSelectedMemberList().get(0).getName(), rowIndex);
            getView().updateView(ENTRY_ENTITY);
        }
        //页签组f7返回参数处理
        else if ("templates".equals(actionId) && evt.getReturnData() != null) {
            ListSelectedRowCollection data = (ListSelectedRowCollection) evt.getReturnData();
            List<Object> templateIds = (List<Object>) data.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            DynamicObjectCollection templates = QueryServiceHelper.query("emr_templateentity", "id,group", new QFilter("id", "in", templateIds).toArray());
            LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
            Map<String, Object> values = detailsValues.get(rowIndex);
            // Template picks are reduced to their distinct group ids, e.g. T1 and T2 both in group
            // G store [G]; the cell shows the picked template names joined by commas.
            values.put(actionId, templates.stream().map(d -> d.getLong("group")).distinct().collect(Collectors.toList()));
            updateDetailsValues(detailsValues);
            getModel().setValue(actionId, data.stream().map(ListSelectedRow::getName).collect(Collectors.joining(",")), rowIndex);
            getView().updateView(ENTRY_ENTITY);
        }
        //主维度f7返回参数处理
        else if ("maindim".equals(actionId) && evt.getReturnData() != null) {
            MultiF7Result result = (MultiF7Result) evt.getReturnData();
            LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
            Map<String, Object> values = detailsValues.get(rowIndex);
            // Stores every picked member as a (member id, scope) pair, the shape that save writes
            // into maindim.
            values.put(actionId, result.getSelectedMemberList().stream().map(m -> Pair.onePair(m.getId(), m.getScope())).collect(Collectors.toList()));
            updateDetailsValues(detailsValues);
            getModel().setValue(actionId, result.toString());
            getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        // The cached entries at all deleted indexes are removed so the list stays aligned with
        // the grid.
        int[] sortedIndexs = rowIndexs.clone();
        Arrays.sort(sortedIndexs);
        // Removing from the highest index down keeps the lower indexes valid: for deleted rows [3,
        // 1], sorting gives [1, 3], index 3 goes first, and index 1 still names the same map. The
        // int argument selects LinkedList.remove(int index), not removal by object.
        for (int i = sortedIndexs.length - 1; i >= 0; i--) {
            detailsValues.remove(sortedIndexs[i]);
        }
        updateDetailsValues(detailsValues);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        Map<String, Object> detailMap = new HashMap<>(16);
        // A new row starts with every dimension column set to (dimension id, 0), so isAllDimNull
        // and save see every column even before any pick; the map is appended at the end of the
        // list.
        getF7Column().forEach((k, v) -> detailMap.put(k, Pair.onePair(v.getId(), 0L)));
        detailsValues.add(detailMap);
        updateDetailsValues(detailsValues);
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryUp(e);
        int[] rowIndexs = e.getRowIndexs();
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        // Ascending order lets a block move as one: moving rows [2, 3] up swaps 2 with 1, then 3
        // with 2, so the maps end at indexes 1 and 2 in their old order.
        for (int i = 0; i < rowIndexs.length; i++) {
            Map<String, Object> tmp = detailsValues.get(rowIndexs[i]);
            detailsValues.set(rowIndexs[i], detailsValues.get(rowIndexs[i] - 1));
            detailsValues.set(rowIndexs[i] - 1, tmp);
        }
        updateDetailsValues(detailsValues);
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        super.afterMoveEntryDown(e);
        int[] rowIndexs = e.getRowIndexs();
        LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
        // Descending order is the mirror case: moving rows [1, 2] down swaps 2 with 3 first, then
        // 1 with 2, which keeps the block's order.
        for (int i = rowIndexs.length - 1; i >= 0; i--) {
            Map<String, Object> tmp = detailsValues.get(rowIndexs[i]);
            detailsValues.set(rowIndexs[i], detailsValues.get(rowIndexs[i] + 1));
            detailsValues.set(rowIndexs[i] + 1, tmp);
        }
        updateDetailsValues(detailsValues);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Closes only when the close confirmation returns Yes; any other answer keeps the page
        // open.
        if ("close".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.getView().getParentView().close();
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Property names are lower-cased to match the f7Column keys.
        String key = e.getProperty().getName().toLowerCase(Locale.ROOT);
        LinkedHashMap<String, DimensionBean> f7Column = getF7Column();
        if (f7Column.containsKey(key)) {
            //成员被清空时重置选中值
            if (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue().toString())) {
                EntryGrid entry = getView().getControl(ENTRY_ENTITY);
                int rowIndex = entry.getSelectRows()[0];
                LinkedList<Map<String, Object>> detailsValues = getDetailsValues();
                Map<String, Object> map = detailsValues.get(rowIndex);
                Pair<Long, Long> pair = (Pair<Long, Long>) map.get(key);
                // Keeps the dimension id and sets the member to 0, the unset value used by
                // isAllDimNull and the pickers; the change applies to the first selected row.
                map.put(key, Pair.onePair(pair.p1, 0L));
                updateDetailsValues(detailsValues);
            }
        }
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    protected LinkedHashMap<String, DimensionBean> getF7Column() {
        // The field wins when it is filled; otherwise the serialized copy written by buildEntry is
        // read from the page cache, and with neither, an empty map means no dimension columns.
        if (!f7Column.isEmpty()) {
            return f7Column;
        }

        if (getView().getPageCache().get("f7Column") != null) {
            return deSerializedBytes(getView().getPageCache().get("f7Column"));
        }
        return new LinkedHashMap<>();
    }

    private LinkedList<Map<String, Object>> getDetailsValues() {
        // The page-cache copy is preferred over the field; callers change the returned list and
        // then pass it to updateDetailsValues, so the change reaches both places.
        if (getView().getPageCache().get("detailsValue") != null) {
            return deSerializedBytes(getView().getPageCache().get("detailsValue"));
        }
        return detailsValueForSave;
    }

    private void updateDetailsValues(LinkedList<Map<String, Object>> detailsValues) {
        // Every write marks the page dirty, including writes from the row add, delete and move
        // handlers, so any of them triggers the unsaved-changes prompt on close.
        detailsValueForSave = detailsValues;
        getView().getPageCache().put("detailsValue", toByteSerialized(detailsValues));
        getView().getPageCache().put("isModified", "true"); // 置脏
    }

    private boolean isModify() {
        // A missing flag parses as false, so a page that was never changed closes without a
        // prompt.
        return Boolean.parseBoolean(getView().getPageCache().get("isModified"));
    }

    private long getRptSchemeId() {
        // The report scheme id comes from the "nodeId" form parameter and scopes the loading,
        // deleting and saving of settings.
        return LongUtil.toLong(this.getFormCustomParam("nodeId"));
    }

}
