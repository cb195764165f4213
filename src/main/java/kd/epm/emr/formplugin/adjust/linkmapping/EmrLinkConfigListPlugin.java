/*
 * Shows link mapping rows in a list and fills their scope text columns from the stored linkage
 * configurations. Before each page is packaged, beforePackageData loads the configurations for
 * every row id on the page into the thread cache. packageData then reads that cache entry for each
 * text cell, so it depends on the before-package step having run for the page. Long scope text is
 * cut to 200 characters. The scenario column is hidden when the business model has no scenario
 * main dimension, rows are ordered by number, and hyperlink clicks are cancelled.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 联动映射
 */
public class EmrLinkConfigListPlugin extends AbstractListPlugin {
    private static final Log log = LogFactory.getLog(EmrLinkConfigListPlugin.class);

    /**
     * Adds a filter listener to the list control so every query it builds gets the number ordering
     * from setFilter.
     */
    @Override
    public void initialize() {
        super.initialize();
        ((BillList) this.getControl("billlistap")).addSetFilterListener(this::setFilter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Clears any selection before reloading, so a new page never acts on rows that were
        // selected earlier.
        refreshBillList();
        String parentView = this.getView().getParentView().getEntityId();
        // Under the adjustment-offset bottom parent form, the confirm button is hidden.
        if ("emr_adjustoffset_bottom".equals(parentView)) {
            this.getView().setVisible(false,"btnok");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl("billlistap");
        // Both handlers go on the same list: the before-package one fills the cache and the
        // package one reads it, cell by cell.
        billList.addBeforePackageDataListener(this::beforePackageData);
        billList.addPackageDataListener(this::packageData);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        // An empty page writes nothing to the thread cache.
        if (!pageData.isEmpty()) {
            // Model and business model come only from the first row, and all ids on the page are
            // looked up under that pair.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("emr_linkmappingentity", "id,model,bizmodel", new QFilter("id", "=", pageData.get(0).getLong("id")).toArray());
            ThreadCache.put("beforePackageData_LinkHeadData",
                    AdjustLinkMappingHelper.queryLinkMappingConfigByIds(dynamicObject.getLong("model"), dynamicObject.getLong("bizmodel"), pageData.stream().map(p -> p.getLong("id")).collect(Collectors.toSet())));
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only text columns are formatted here; other column types keep their default value.
        if (e.getSource() instanceof TextColumnDesc) {
            String key = ((TextColumnDesc) e.getSource()).getKey();
            long id = e.getRowData().getLong("id");
            if ("processtext".equals(key) || "effectivetext".equals(key) || "scenariotext".equals(key) || "entitytext".equals(key) || "memescope".equals(key)) {
                // The cached map is keyed by row id; a row with no configuration keeps its default
                // cell text.
                LinkageConfiguration linkageConfiguration = ((Map<Long, LinkageConfiguration>) ThreadCache.get("beforePackageData_LinkHeadData")).get(id);
                if (linkageConfiguration != null) {
                    LinkageMappingBaseInfo baseInfo = linkageConfiguration.getBaseInfo();
                    if ("processtext".equals(key)) {
                        // A missing process scope shows as an empty string, not as null.
                        e.setFormatValue(formatScopeString(baseInfo.getProcessScope() == null ? "":baseInfo.getProcessScope().toPlantString()));
                    } else if ("effectivetext".equals(key)) {
                        e.setFormatValue(formatScopeString(baseInfo.getEffectivePeriodPlainString()));
                    } else if ("scenariotext".equals(key)) {
                        e.setFormatValue(formatScopeString(baseInfo.getScenarioScope()==null? "":baseInfo.getScenarioScope().toPlantString()));
                    } else if ("entitytext".equals(key)) {
                        e.setFormatValue(formatScopeString(AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(baseInfo.getEntityScopes(), ShowTypeEnum.NUMNAME)));
                    } else if ("memescope".equals(key)) {
                        // Each memescope cell uses the row's linkmapping.id to pick one item of
                        // the configuration; if there is no match, the cell is left unchanged.
                        LinkageItem linkageItem = linkageConfiguration.getItemById(e.getRowData().getLong("linkmapping.id"));
                        if (linkageItem!=null) {
                            e.setFormatValue(formatScopeString(AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(linkageItem.getDimMemSelectRangeMap().values(), ShowTypeEnum.NUMNAME)));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        Long modelId = IDUtils.toLong2(this.getView().getFormShowParameter().getCustomParam("modelId"));
        Long bizModelId = IDUtils.toLong2(this.getView().getFormShowParameter().getCustomParam("bizModelId"));
        // IDUtils.toLong2 results are compared with 0, so both custom params must give non-zero
        // ids before the column is adjusted.
        if (modelId != 0L && bizModelId != 0L) {
            DimensionBean scenarioBean = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Scenario);
            // Only the first scenariotext column is changed, to visibility 0 when there is no
            // scenario dimension and to 63 otherwise.
            args.getListColumns().stream().filter(e -> "scenariotext".equals(e.getListFieldKey())).findFirst().ifPresent(e -> e.setVisible(scenarioBean == null ? 0 : 63));
        }
    }

    private String formatScopeString(String name) {
        // For example, a 250-character scope keeps its first 200 characters plus "...", giving 203
        // characters, while a 200-character one is returned as it is.
        return name.length() > 200 ? name.substring(0, 200) + "..." : name;
    }

    protected void refreshBillList() {
        BillList billList = (BillList) this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("number");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The click is cancelled after the base handler runs, so following the link takes no
        // further action.
        args.setCancel(true);
    }
}
