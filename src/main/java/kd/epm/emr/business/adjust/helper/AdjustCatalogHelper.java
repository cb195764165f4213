/*
 * Builds, saves and reads the adjustment catalog layouts of one model and business model pair, and
 * shows them as a tree. The default layout puts the main dimension of each common type in the
 * fixed part, with a blank member, and spreads every other dimension of the business model on the
 * rows. initRootCatalogNode saves that default as the "root" catalog once. queryAdjustCatalogById
 * rebuilds a layout from its stored dimset rows, and queryDesignerPageLayout falls back to the
 * default when there is no catalog. The tree is built in two passes over the catalogs of the pair,
 * linking each node to its parent by id.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * Adjustment catalogs (emr_adjustcatalog_new): a tree per business model under its "root"
 * catalog; each catalog fixes the common dimensions of its adjustments and spreads the others on
 * the rows.
 */
public class AdjustCatalogHelper {
    /** The dimensions an adjustment fixes once for all its rows. */
    public static final Set<DimTypeEnum> commonDimTypeSet = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            DimTypeEnum.Scenario, DimTypeEnum.Year, DimTypeEnum.Period, DimTypeEnum.Currency, DimTypeEnum.Process)));
    public static final String ROOT = "root";

    /**
     * Every query of this helper is limited to the pair: the root check, the tree load and the
     * catalog field filter.
     */
    private static QFilter scope(Long modelId, Long bizModelId) {
        return new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId);
    }

    /** The default layout: the main dimensions of the common types fixed (no member), every other dimension field spread. */
    public static AdjustCatalogScheme buildDefaultAdjustCatalogScheme(Long modelId, Long bizModelId) {
        Map<Long, String> common = new LinkedHashMap<>();
        Map<DimTypeEnum, DimensionBean> main = AdjustMainDimProvider.getMainDimTypeByBizId(modelId, bizModelId);
        for (DimTypeEnum type : commonDimTypeSet) {
            if (main.get(type) != null) {
                // A single space stands for "no member fixed yet". The LinkedHashMap keeps the
                // order of commonDimTypeSet, and a type with no main dimension is skipped.
                common.put(main.get(type).getId(), " ");
            }
        }
        Set<Long> spread = new LinkedHashSet<>();
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                // Fields with a null or 0 dimension id are skipped, and a dimension already in the
                // common map is not spread, so no dimension is ever both fixed and spread.
                if (dim.getDimensionId() != null && dim.getDimensionId() != 0L && !common.containsKey(dim.getDimensionId())) {
                    spread.add(dim.getDimensionId());
                }
            }
        }
        return new AdjustCatalogScheme(modelId, bizModelId, ROOT, new LocaleString("全部"), common, spread);
    }

    /** Creates the business model's root catalog (the default layout) when it has none. */
    public static void initRootCatalogNode(Long modelId, Long bizModelId) {
        // After the first save, later calls find the root and do nothing.
        if (QueryServiceHelper.exists(AdjustCatalogScheme.ENTITY, new QFilter[]{scope(modelId, bizModelId).and("number", "=", ROOT)})) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{buildDefaultAdjustCatalogScheme(modelId, bizModelId).toDynamicObject()});
    }

    /** The stored catalog; null when it was deleted. */
    public static AdjustCatalogScheme queryAdjustCatalogById(Long id) {
        // A null id returns null without a query, just as a deleted catalog does.
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, AdjustCatalogScheme.ENTITY);
        if (row == null) {
            return null;
        }
        Map<Long, String> common = new LinkedHashMap<>();
        Set<Long> spread = new LinkedHashSet<>();
        // Sorting by dseq makes the LinkedHashMap and LinkedHashSet keep the stored order. For
        // example, rows with dseq 3, 1, 2 are read as 1, 2, 3.
        row.getDynamicObjectCollection("dimset").stream().sorted((a, b) -> Integer.compare(a.getInt("dseq"), b.getInt("dseq"))).forEach(d -> {
            long dimId = id(d.get("dimension"));
            // Rows marked iscommonview go to the fixed part with their stored member; all other
            // rows are spread.
            if (d.getBoolean("iscommonview")) {
                common.put(dimId, d.getString("member"));
            } else {
                spread.add(dimId);
            }
        });
        AdjustCatalogScheme scheme = new AdjustCatalogScheme(id(row.get("model")), id(row.get("bizmodel")), row.getString("number"),
                new LocaleString(row.getString("name")), common, spread);
        scheme.setId(row.getLong("id"));
        // id() turns a missing parent into 0.
        scheme.setParentId(id(row.get("parent")));
        return scheme;
    }

    /** The layout adjustments of the catalog start from: the catalog's, else the business model's default. */
    public static AdjustCatalogScheme queryDesignerPageLayout(Long modelId, Long bizModelId, Long catalogId) {
        // A null or 0 catalog id skips the query and goes straight to the default layout.
        AdjustCatalogScheme scheme = catalogId == null || catalogId == 0L ? null : queryAdjustCatalogById(catalogId);
        return scheme == null ? buildDefaultAdjustCatalogScheme(modelId, bizModelId) : scheme;
    }

    /** The catalog tree of the business model, the root catalog at the top; a node with no id when there is none. */
    public static TreeNode getAdjustCatalogTreeNode(Long modelId, Long bizModelId, ShowTypeEnum showType) {
        // Loading in order, then number, decides the order in which children are added to their
        // parents.
        DynamicObject[] rows = BusinessDataServiceHelper.load(AdjustCatalogScheme.ENTITY, "id,number,name,parent,order", new QFilter[]{scope(modelId, bizModelId)}, "order,number");
        Map<Long, TreeNode> nodes = new HashMap<>();
        TreeNode root = null;
        for (DynamicObject row : rows) {
            // The text is chosen by showType: NUMBER gives the number, NAME gives the name, and
            // any other value gives both. For example, number "A01" and name "Sales" show as "A01
            // Sales".
            String text = showType == ShowTypeEnum.NUMBER ? row.getString("number")
                    : showType == ShowTypeEnum.NAME ? row.getString("name") : row.getString("number") + " " + row.getString("name");
            // The parent id is passed as text, and it is "0" for a catalog that has no parent.
            TreeNode node = new TreeNode(String.valueOf(id(row.get("parent"))), row.getString("id"), text, row.getString("number"));
            nodes.put(row.getLong("id"), node);
            if (ROOT.equals(row.getString("number"))) {
                root = node;
            }
        }
        // This second pass runs only after every node is in the map, because a child can be loaded
        // before its parent. A catalog whose parent is not among the rows stays unlinked.
        for (DynamicObject row : rows) {
            TreeNode parent = nodes.get(id(row.get("parent")));
            if (parent != null) {
                parent.addChild(nodes.get(row.getLong("id")));
            }
        }
        // When no catalog is numbered "root", an empty node is returned and the other catalogs are
        // left out.
        return root == null ? new TreeNode("0", "", "") : root;
    }

    /** The catalog field offers only the business model's catalogs. */
    public static void setAdjustCatalogFilter(BasedataEdit edit, Long modelId, Long bizModelId) {
        if (edit != null) {
            edit.setQFilter(scope(modelId, bizModelId));
        }
    }

    /**
     * A DynamicObject reference gives its "id". Null or blank gives 0. Any other value is parsed
     * as text, so "42 " gives 42, and text that is not a number throws NumberFormatException.
     */
    static long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || String.valueOf(v).trim().isEmpty() ? 0L : Long.parseLong(String.valueOf(v).trim());
    }
}
