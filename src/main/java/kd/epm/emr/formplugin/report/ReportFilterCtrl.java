/*
 * Abstract list-form plugin that keeps each report area's chosen dimension member in a map held in
 * the page cache, and reacts when a picker form closes. closedCallBack is the hub: "custom|"
 * actions return selected members and "property_changed" returns a view row. Both go through
 * updateData, which writes the change into the cached map and pushes the values into the page
 * fields. After that, the per-user memory is saved and the trees and report list are rebuilt.
 * Subclasses supply the trees, label, active tab, list refresh and F7 opening. Tree selections
 * live in the page cache under the entity and template id and name keys.
 */
package kd.epm.emr.formplugin.report;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterBindDataEvent;
import kd.bos.form.events.AfterBindDataListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.TreeQueryHelper;
import kd.epm.emr.business.report.service.ReportUserMemoryService;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.report.IViewProxy;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public abstract class ReportFilterCtrl extends AbstractEmrBaseListPlugin implements FilterContainerInitListener, AfterSearchClickListener
        , AfterBindDataListener, BeforeBindDataListener, TreeNodeClickListener, SearchEnterListener
        , IReportConstant, DynamicPage, IViewProxy {

    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = getControl("filtercontainerap");
        filterContainer.setBillFormId("emr_reportlistentity");
        filterContainer.getContext();

    }

    /**
     * 获取维度名称
     */
    String getDimensionName(String number, String dft) {
        // Falls back to dft when the model cache has no dimension with this number, so callers
        // always get a usable label.
        DimensionBean dimension = this.getModelCache().getDimension(number);
        String name = dft;
        if (null != dimension) {
            name = dimension.getNameString();
        }
        return name;
    }

    /**
     * 刷新列表, 穿透刷新
     */
    protected abstract void refreshListDeep(String selectId);

    /**
     * 左键获取数据左树
     */
    protected abstract boolean initMainDimTree();

    protected abstract String getActiveTab();

    protected abstract void setLabel();

    protected abstract void initTemplateTree();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //过滤面板 点击搜索事件
        FilterContainer filterContainer = getControl("filtercontainerap");
        if (null != filterContainer) {
            // The null check lets forms without this filter panel still register the other
            // listeners.
            filterContainer.addAfterSearchClickListener(this);
        }
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {

    }

    /**
     * A null array is ignored, and keys that resolve to no TreeView are skipped without error; the
     * same holds for addSearchEnterListener.
     */
    public void addTreeNodeClickListener(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            TreeView treeView = getControl(key);
            if (treeView != null) {
                treeView.addTreeNodeClickListener(this);
            }
        }
    }

    public void addSearchEnterListener(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            Search sl = getControl(key);
            if (sl != null) {
                sl.addEnterListener(this);
            }
        }

    }

    @Override
    public void afterBindData(AfterBindDataEvent afterBindDataEvent) {
    }

    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
    }

    @Override
    public void click(SearchClickEvent searchClickEvent) {

    }

    /**
     * Returns 0 rather than null for an unknown dimension number. Callers cannot tell a missing
     * dimension from an id of 0.
     */
    Long getDimensionId(String dimNumber) {

        DimensionBean entity = this.getModelCache().getDimension(dimNumber);
        if (entity == null) {
            return 0L;
        }
        return entity.getId();
    }

    /**
     * 关闭动态表单的回调方法
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Callbacks without an action id are ignored, so every branch below can rely on a
        // non-empty actionId.
        if (Strings.isNullOrEmpty(actionId)) {
            return;
        }
        Object returnData = e.getReturnData();

        //选择维成员控件
        if (actionId.startsWith("custom|")) {
            // Stays null when the return data is neither a MultiF7Result nor a LinkedHashMap, and
            // then the update step is skipped.
            List<EpbsSelectedMember> list = null;

            if (returnData instanceof MultiF7Result) {
                MultiF7Result result = (MultiF7Result) returnData;
                list = result.getSelectedMemberList();
            }

            if (returnData instanceof LinkedHashMap) {
                LinkedHashMap<String, EpbsSelectedMember> result = (LinkedHashMap<String, EpbsSelectedMember>) returnData;
                // Values come out in the map's insertion order, so list.get(0) is the first entry
                // the picker put in.
                list = new ArrayList<>(result.values());
            }

            // 更新选择的报表成员Id

            Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportListDimInfos();
            if (list != null && !list.isEmpty()) {
                // Only the first selected member is applied, even when the picker returns several.
                EpbsSelectedMember first = list.get(0);
                boolean result = updateData(null, areaDimInfoMap, first);
                // A false result means the member equals the one already cached, so no memory is
                // saved and nothing is refreshed.
                if (!result) {
                    return;
                }

                // User memory is keyed by the number of the member's dimension, looked up by its
                // dimension id.
                setUserMemory(((DimensionBean) getModelCache().getDimensionById(first.getDimId())).getNumber(), first.getId() + "");
            }

            // The trees and list refresh only when every area has a member with a non-zero id. For
            // example, with two areas where one still has no member, this returns early.
            if (areaDimInfoMap == null || areaDimInfoMap.size() <= 0 || areaDimInfoMap.values().stream().filter(value -> value.getDimMember() == null || value.getDimMember().getId() == 0).count() > 0) {
                return;
            }

            initTemplateTree();
            setLabel();
            refreshListDeep(null);

        } else if ("property_changed".equals(actionId)) {

            // Only a ListSelectedRowCollection is handled; any other return data leaves the page
            // unchanged.
            if (returnData instanceof ListSelectedRowCollection) {
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (list != null && list.size() > 0) {
                    //maindim的更新
                    //update maindim selected
                    Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportListDimInfos();

                    // The row's primary key is cast to Long, so the view list must use a long key.
                    Object primaryKeyValue = list.get(0).getPrimaryKeyValue();
                    boolean result = updateData((Long) primaryKeyValue, areaDimInfoMap, null);
                    if (!result) {
                        return;
                    }

                    String metaDataEntity = getMetaDataEntity();
                    // Selects the areas whose key contains the struct-view entity name; memory is
                    // saved under the first one's dimension number.
                    List<ReportAreaDimInfo> collect = areaDimInfoMap.entrySet().stream().filter(entry -> entry.getKey().contains(metaDataEntity)).map(entry -> entry.getValue()).collect(Collectors.toList());

                    if (CollectionUtils.isNotEmpty(collect)) {
                        ReportAreaDimInfo areaDimInfo = collect.get(0);
                        if (areaDimInfo != null) {
                            setUserMemory(areaDimInfo.getDimNum(), primaryKeyValue + "");
                        }
                    }


                }

                // This runs even when the collection is empty, clearing the tree selection cache
                // and rebuilding both trees.
                updateByProperty();

            }
        } else if ("callback_close_report".equals(actionId)) {
            // The base updateReportList does nothing, so this action has an effect only when a
            // subclass overrides it.
            updateReportList(returnData);
        }
    }

    public void updateReportList(Object returnData) {

    }

    public void setUserMemory(String dimNumber, String memberId) {

        // The supplier casts this plugin to IUserMemoryPlugin, so a subclass that reaches this
        // call must implement that interface. updateSelectTreeCache also calls this with a cache
        // key name in place of a dimension number.
        ReportUserMemoryService.saveOneDimUserMemory(dimNumber, LongUtil.toLong(memberId)
                , () -> ((IUserMemoryPlugin) this).getUserMemoryBean(), this.getPageCache(), "dimvals");
    }

    /**
     * 控制按钮可见否
     */
    public void controlBtnVisible() {

    }

    /**
     * 属性值变化后
     */
    void updateByProperty() {
        // The cache is cleared first, so updateSelectTreeNode falls back to its default node
        // instead of a selection from before the property change.
        clearTreeCache();
        buildLeftTree();
    }

    protected void buildLeftTree() {
        String selectId;// 第一个左树初始化
        if (this.initMainDimTree()) {
            // 第2个左树初始化后 需要刷新数据,判断是否是模板
            this.initTemplateTree();
        } else {//左树没获取到数据 把缓存清掉
            // When the main tree finds no data, its cached entity selection is dropped, and the
            // template tree is not initialised.
            this.updateSelectTreeCache(Boolean.FALSE, null, null);
        }
        setLabel();
        // The template id is read after initTemplateTree has had a chance to cache it; it is null
        // when nothing is selected.
        selectId = this.getCacheDefault("templateActiveId", null);
        this.refreshListDeep(selectId);
        controlBtnVisible();
    }

    /**
     * Picks and caches the node to select. A virtual root is only renamed and nothing is selected,
     * so both cache keys are removed. Otherwise the cached id is looked up in the tree. If that
     * fails, a template tree selects its root, and an entity tree selects its first child, or the
     * root when it has none. Example: an entity root with children A and B and no cached id
     * selects A and caches A's id and text.
     */
    public TreeNode updateSelectTreeNode(boolean isTemplate, TreeNode treeNode) {
        String selectId = this.getCacheDefault(getSelIdCacheKey(isTemplate), "");
        TreeNode selTreeNode = null;
        if (treeNode != null) {
            if (TreeQueryHelper.isVirtualNode(treeNode.getId())) {// 虚拟目录
                treeNode.setText(EmrCatalogTypeEnum.TEMPLATECATALOG.getName());
            } else {
                if (StringUtils.isNotBlank(selectId)) {
                    selTreeNode = EmrEditReportHelper.getTreeNode(treeNode, selectId);
                }
                if (selTreeNode == null) {
                    if (isTemplate) {
                        selTreeNode = treeNode;
                    } else if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                        selTreeNode = treeNode.getChildren().get(0);
                    } else {
                        selTreeNode = treeNode;
                    }
                }
            }
        }
        // Reset so that a null tree or a virtual root passes a null id to updateSelectTreeCache,
        // which then removes the stale keys.
        selectId = null;
        String selectName = null;
        if (selTreeNode != null) {
            selectId = selTreeNode.getId();
            selectName = selTreeNode.getText();
        } else {
            selTreeNode = null;
        }
        this.updateSelectTreeCache(isTemplate, selectId, selectName);
        return selTreeNode;
    }

    /**
     * These key names must match the literals in clearTreeCache and buildLeftTree.
     */
    protected String getSelIdCacheKey(boolean isTemplate) {
        return isTemplate ? "templateActiveId" : "entityActiveId";
    }

    protected String getSelTextCacheKey(boolean isTemplate) {
        return isTemplate ? "templateActiveName" : "entityActiveName";
    }

    /**
     * A blank id removes both the id and name keys. A non-blank id stores both and also saves the
     * id to user memory under the id key name.
     */
    protected void updateSelectTreeCache(boolean isTemplate, String selectId, String selectName) {
        String selTextCacheKey = this.getSelTextCacheKey(isTemplate);
        String selIdCacheKey = this.getSelIdCacheKey(isTemplate);
        if (StringUtils.isNotBlank(selectId)) {
            getPageCache().put(selIdCacheKey, selectId);
            setUserMemory(selIdCacheKey, selectId);
            getPageCache().put(selTextCacheKey, selectName);
        } else {
            getPageCache().remove(selIdCacheKey);
            getPageCache().remove(selTextCacheKey);
        }
    }

    /**
     * The helpers return true when nothing changed, so this inverts their result. It returns false
     * only for an unchanged member, and true otherwise, even for an empty map, where nothing is
     * cached or applied. Caching comes before initAreaValueOrListener because that method reads
     * the map back from the page cache.
     */
    private boolean updateData(Long primaryKeyValue, Map<String, ReportAreaDimInfo> areaDimInfoMap, EpbsSelectedMember first) {
        if (MapUtils.isNotEmpty(areaDimInfoMap)) {
            if (first == null) {

                if (updateView(primaryKeyValue, areaDimInfoMap)) return false;

            } else {
                if (updateMember(areaDimInfoMap, first)) return false;
            }


            // 数据存储到cache中
            cacheReportListDimInfo(areaDimInfoMap);
            // 维度更新赋值
            initAreaValueOrListener(getPage(getView()), false);


        }
        return true;
    }

    /**
     * Finds the first area whose dimension number matches the selected member's dimension. It
     * returns true when that area already holds the same member id. Otherwise it loads the full
     * member by model, dimension number, view number and member number and stores it in that area.
     * It also returns false when the dimension or area is not found, so the map is still re-cached
     * unchanged.
     */
    private boolean updateMember(Map<String, ReportAreaDimInfo> areaDimInfoMap, EpbsSelectedMember first) {
        long dimId = first.getDimId();

        DimensionBean dimensionBean = (DimensionBean) getModelCache().getDimensionById(dimId);
        if (dimensionBean != null) {
            String dimNumber = dimensionBean.getNumber();

            Optional<String> firstKey = areaDimInfoMap.entrySet().stream().filter(entry -> entry.getValue().getDimNum().equals(dimNumber)).map(Map.Entry::getKey).findFirst();

            if (firstKey.isPresent()) {
                String sign = firstKey.get();
                ReportAreaDimInfo reportAreaDimInfo = areaDimInfoMap.get(sign);

                if (reportAreaDimInfo != null) {
                    if (reportAreaDimInfo.getDimMember() != null) {
                        Long id = reportAreaDimInfo.getDimMember().getId();
                        if (id.equals(first.getId())) {
                            return true;
                        }
                    }

                    ReportRecordDimMember dimMember = ReportRecordDimMember.loadReportRecordDimMember(EpbsThreadCache.findMemberBeanByNum(getModelId(), dimNumber, first.getViewNumber(), first.getNumber()), getModelId());

                    reportAreaDimInfo.setDimMember(dimMember);
                    areaDimInfoMap.put(sign, reportAreaDimInfo);
                }
            }
        }
        return false;
    }

    /**
     * Matches the area by its key containing the struct-view entity name, because the view row
     * carries only a primary key. The new member gets only that id set.
     */
    private boolean updateView(Long primaryKeyValue, Map<String, ReportAreaDimInfo> areaDimInfoMap) {
        String metaDataEntity = getMetaDataEntity();
        Optional<String> firstKey = areaDimInfoMap.entrySet().stream()
                .filter(entry -> entry.getKey().contains(metaDataEntity)).map(Map.Entry::getKey).findFirst();

        if (firstKey.isPresent()) {
            String sign = firstKey.get();
            ReportAreaDimInfo reportAreaDimInfo = areaDimInfoMap.get(sign);

            if (reportAreaDimInfo != null) {
                if (reportAreaDimInfo.getDimMember() != null) {
                    Long id = reportAreaDimInfo.getDimMember().getId();
                    if (id.equals(primaryKeyValue)) {
                        return true;
                    }
                }

                ReportRecordDimMember dimMember = new ReportRecordDimMember();
                dimMember.setId(primaryKeyValue);

                reportAreaDimInfo.setDimMember(dimMember);
                areaDimInfoMap.put(sign, reportAreaDimInfo);
            }
        }
        return false;
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {

    }


    protected abstract void openF7(String sign);

    protected void clearTreeCache() {
        this.getView().getPageCache().remove("entityActiveId");
        this.getView().getPageCache().remove("entityActiveName");
        this.getView().getPageCache().remove("templateActiveId");
        this.getView().getPageCache().remove("templateActiveName");
    }

    protected String getCacheDefault(String key, String dft) {
        String v = this.getPageCache().get(key);
        // Blank values count as absent, so an empty cached string also yields dft.
        return StringUtils.isBlank(v) ? dft : v;
    }

    /**
     * 缓存维度信息
     */
    public void cacheReportListDimInfo(Map<String, ReportAreaDimInfo> map) {
        EmrEditReportHelper.cacheReportListDimInfo(this.getPageCache(), map);
    }

    protected Map<String, ReportAreaDimInfo> getReportListDimInfos() {
        return EmrEditReportHelper.getReportListDimInfos(this.getPageCache());
    }

    /**
     * Has two modes. With isListener true, it adds a before-F7 listener to every area element, and
     * each element sign must resolve to a BasedataEdit. With isListener false, it writes each
     * cached member id, or null when there is no member, into the field of the same sign. These
     * writes happen between beginInit and endInit.
     */
    protected void initAreaValueOrListener(Page page, boolean isListener) {

        if (page == null) {
            return;
        }


        if (!isListener) {
            getModel().beginInit();
        }
        AtomicBoolean exitChange = new AtomicBoolean(false);
        Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportListDimInfos();
        // 级联处理
        page.getAreaList().forEach(a -> {
            a.getElementListList().forEach(e -> {

                if (isListener) {
                    BasedataEdit basedataEdit = getControl(e.getSign());
                    basedataEdit.addBeforeF7SelectListener(this);
                } else {

                    ReportAreaDimInfo areaDimInfo = areaDimInfoMap.get(e.getSign());
                    if (areaDimInfo != null) {
                        Object val = areaDimInfo.getDimMember() != null ? areaDimInfo.getDimMember().getId() : null;
                        setValue(e.getSign(), val, false);
                        // Records that at least one field was written, so the page is stored back
                        // only when something changed.
                        exitChange.set(true);
                    }
                }

            });
        });

        if (exitChange.get()) {
            setPage(getView(), page, false);
        }
        if (!isListener) {
            getModel().endInit();
            // Only the panel that holds the area fields is redrawn, not the whole view.
            getView().updateView("flexpanelap7");
        }
    }

    public boolean isTemplateTab() {
        // The tab key must match the template tab's control key for template-only behaviour to
        // switch on.
        return "tabpageap_template".equals(getActiveTab());
    }

    public String getMetaDataEntity() {
        // The returned entity name is used as a substring match on area keys in updateView and
        // closedCallBack.
        return this.getMetaDataEntity(this.getView(), "epbs_struct_view");
    }

    public void setEnable(boolean isEnable, String... ctlKeys) {
        this.setEnable(this.getView(), this.getPageCache(), "", isEnable, ctlKeys);
    }

    public void setVisible(boolean isVisible, String... ctlKeys) {
        this.setVisible(this.getView(), this.getPageCache(), "", isVisible, true, ctlKeys);
    }
}
