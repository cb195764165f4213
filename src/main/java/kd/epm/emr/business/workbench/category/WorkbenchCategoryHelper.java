/*
 * Reads and writes the rows of emr_workbench_catalog through the platform's data services. Trees
 * come from rows loaded by model in sequence-then-id order and handed to
 * WorkbenchTreeHelper.buildTrees, after getRoot has made sure the root row exists. getModel turns
 * one row into a WorkbenchCatelogDto, sorting its linked entries into three lists by type code,
 * and saveCatalog writes those lists back into one entry. Deleting walks the parent links to take
 * whole subtrees, and up and down renumber a catalog's siblings after swapping two of them.
 */
package kd.epm.emr.business.workbench.category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.workbench.base.WorkbenchTreeHelper;
import kd.epm.emr.business.workbench.base.dto.WorkbenchTreeDto;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;

/**
 * The workbench catalogs of a model (emr_workbench_catalog: model, number, name, instruction, parent,
 * displaytype, sequence, and the entry reportentry of linked templates and reports). Each model has
 * one root catalog, made when the model's tree is first read.
 */
public class WorkbenchCategoryHelper {

    /**
     * Entity name shared with callers that load or filter catalogs directly.
     */
    public static final String ENTITY = "emr_workbench_catalog";
    public static final String ENTRY = "reportentry";
    /**
     * Resource project under which the localized messages are looked up.
     */
    private static final String PROJECT = "epm-emr-business";

    private WorkbenchCategoryHelper() {
    }

    /**
     * Null and 0 both mean no catalog or model; 0 is also the parent value of a root.
     */
    private static boolean valid(Long id) {
        return id != null && id != 0L;
    }

    /**
     * Loads every catalog of the model with only the fields the tree and the root search need,
     * ordered by sequence and then id so siblings keep their saved order.
     */
    private static List<DynamicObject> rows(Long modelId) {
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id,number,name,parent,sequence",
                new QFilter[] {new QFilter("model", "=", modelId)}, "sequence,id"));
    }

    /** The catalog trees of the model (its root with the catalogs below it); none for no model. */
    public static List<TreeNode> getTreeList(Long modelId) {
        // A null or 0 model returns an empty list without creating a root.
        if (!valid(modelId)) {
            return new ArrayList<>();
        }
        // Called for its side effect: a missing root is saved first, so the rows read next always
        // include it.
        getRoot(modelId);
        return WorkbenchTreeHelper.buildTrees(rows(modelId), "name");
    }

    /** The root catalog of the model, made (showing every tab) when the model has none yet. */
    public static WorkbenchCatelogDto getRoot(Long modelId) {
        // The first parentless row in sequence-then-id order is taken as the root; getModel then
        // reloads it in full, with its entries.
        for (DynamicObject row : rows(modelId)) {
            if (row.getLong("parent") == 0L) {
                return getModel(row.getLong("id"));
            }
        }
        // No parentless row exists, so a root numbered "root" is created at sequence 1 with every
        // tab shown.
        DynamicObject root = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        root.set("model", modelId);
        root.set("number", "root");
        root.set("name", ResManager.loadKDString("全部", "WorkbenchCategoryHelper_0", PROJECT));
        root.set("parent", 0L);
        root.set("sequence", 1);
        root.set("displaytype", WorkbenchCatalogDisplayTypeEnum.getALLDisplay());
        SaveServiceHelper.save(new DynamicObject[] {root});
        // The id is read from the row after the save, and the catalog is loaded again through
        // getModel.
        return getModel(root.getLong("id"));
    }

    public static WorkbenchTreeDto getTreeModel(Long id) {
        // A null or 0 id returns null without loading.
        DynamicObject row = valid(id) ? BusinessDataServiceHelper.loadSingle(id, ENTITY) : null;
        return row == null ? null : new WorkbenchTreeDto(row.getLong("id"), row.getLong("parent"), row.getString("number"), row.getString("name"));
    }

    public static WorkbenchCatelogDto getModel(Long id) {
        // A missing catalog yields null instead of an exception.
        return getModel(id, false);
    }

    /** The catalog with its links; null when there is none (with throwIfMissing, a KDBizException). */
    public static WorkbenchCatelogDto getModel(Long id, boolean throwIfMissing) {
        // A null or 0 id is treated the same as a missing row.
        DynamicObject row = valid(id) ? BusinessDataServiceHelper.loadSingle(id, ENTITY) : null;
        if (row == null) {
            if (throwIfMissing) {
                throw new KDBizException(ResManager.loadKDString("所选分类不存在，请重新刷新页面。", "WorkbenchCategoryHelper_1", PROJECT));
            }
            return null;
        }
        WorkbenchCatelogDto dto = new WorkbenchCatelogDto();
        dto.setId(row.getLong("id"));
        dto.setModelId(row.getLong("model"));
        dto.setNumber(row.getString("number"));
        dto.setName(row.getString("name"));
        dto.setInstruction(row.getString("instruction"));
        dto.setParentId(row.getLong("parent"));
        dto.setDisplayType(row.getString("displaytype"));
        // Entry rows are spread over three lists by reporttype. Codes 3 and 4 go to the query list
        // and 5 goes to the FIDM list. Every other code, including 1, 2, unknown and null, goes to
        // the report-entry list.
        for (DynamicObject e : row.getDynamicObjectCollection(ENTRY)) {
            WorkbenchCatelogReportRelation r = new WorkbenchCatelogReportRelation();
            r.setId(e.getLong("reportid"));
            r.setNumber(e.getString("reportnumber"));
            r.setName(e.getString("reportname"));
            r.setType(e.getString("reporttype"));
            r.setTypeName(e.getString("reporttypename"));
            r.setCatelogName(e.getString("catelogname"));
            String type = r.getType();
            if (WorkbenchCatalogTypeEnum.ReportQueryTemplate.getType().equals(type)
                    || WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getType().equals(type)) {
                dto.getReportQueryRelationList().add(r);
            } else if (WorkbenchCatalogTypeEnum.FIDMReport.getType().equals(type)) {
                dto.getFidmReportRelationList().add(r);
            } else {
                dto.getReportRelationList().add(r);
            }
        }
        return dto;
    }

    /** The tabs of a display type value such as ",1,3,": in enum order; none for an empty value. */
    public static List<WorkbenchCatalogDisplayTypeEnum> getDisplayType(String displayType) {
        List<WorkbenchCatalogDisplayTypeEnum> list = new ArrayList<>();
        // A null or blank value gives an empty list.
        if (displayType == null || displayType.trim().isEmpty()) {
            return list;
        }
        // Example: ",3,1,3," splits into "", "3", "1", "3". The empty part matches no type and the
        // set drops the repeat. Walking the enum then gives [REPORTEDIT, QUERYSCHEME], in enum
        // order rather than string order.
        Set<String> codes = new LinkedHashSet<>(Arrays.asList(displayType.split(",")));
        for (WorkbenchCatalogDisplayTypeEnum e : WorkbenchCatalogDisplayTypeEnum.values()) {
            if (codes.contains(e.getType())) {
                list.add(e);
            }
        }
        return list;
    }

    /**
     * Saves the catalog (a new one under its parent, last among its siblings; an existing one keeps
     * its parent and place) with its links, and gives its id. Number and name are required and the
     * number is unique within the model.
     */
    public static Long saveCatalog(WorkbenchCatelogDto dto) {
        // Checks run in this order, each throwing a KDBizException with its own message: model
        // set, number not blank, name not blank, number unused, then the row or parent exists.
        if (!valid(dto.getModelId())) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "WorkbenchCategoryHelper_2", PROJECT));
        }
        if (dto.getNumber() == null || dto.getNumber().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("编码不能为空。", "WorkbenchCategoryHelper_3", PROJECT));
        }
        if (dto.getName() == null || dto.getName().trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("名称不能为空。", "WorkbenchCategoryHelper_4", PROJECT));
        }
        // The number is compared after trimming, the same form in which it is saved.
        QFilter same = new QFilter("model", "=", dto.getModelId()).and("number", "=", dto.getNumber().trim());
        if (valid(dto.getId())) {
            // When editing, the catalog's own row is left out of the search, so keeping its number
            // is not a clash.
            same.and("id", "<>", dto.getId());
        }
        if (BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] {same}).length > 0) {
            throw new KDBizException(ResManager.loadKDString("编码“%s”已存在，请修改。", "WorkbenchCategoryHelper_5", PROJECT, dto.getNumber()));
        }
        DynamicObject row;
        // An existing catalog keeps its model, parent and sequence; only the fields set below are
        // rewritten.
        if (valid(dto.getId())) {
            row = BusinessDataServiceHelper.loadSingle(dto.getId(), ENTITY);
            if (row == null) {
                throw new KDBizException(ResManager.loadKDString("所选分类不存在，请重新刷新页面。", "WorkbenchCategoryHelper_1", PROJECT));
            }
        } else {
            // A new catalog needs a parent id that is set and loads; a model's root is made only
            // by getRoot.
            if (!valid(dto.getParentId()) || BusinessDataServiceHelper.loadSingle(dto.getParentId(), ENTITY) == null) {
                throw new KDBizException(ResManager.loadKDString("上级分类不存在，请重新刷新页面。", "WorkbenchCategoryHelper_6", PROJECT));
            }
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", dto.getModelId());
            row.set("parent", dto.getParentId());
            // Example: siblings with sequences 1, 2 and 5 give the new catalog 6; with no siblings
            // it gets 1.
            int seq = 0;
            for (DynamicObject s : siblings(dto.getModelId(), dto.getParentId())) {
                seq = Math.max(seq, s.getInt("sequence"));
            }
            row.set("sequence", seq + 1);
        }
        row.set("number", dto.getNumber().trim());
        row.set("name", dto.getName().trim());
        row.set("instruction", dto.getInstruction());
        row.set("displaytype", dto.getDisplayType());
        DynamicObjectCollection entry = row.getDynamicObjectCollection(ENTRY);
        // The entry is cleared and refilled, so links left out of the dto are dropped from the
        // row.
        entry.clear();
        // Lists are joined in the order report entry, query, FIDM. getModel splits them again by
        // type, so a relation returns to the list its type code selects, whichever list it was
        // saved from.
        List<WorkbenchCatelogReportRelation> all = new ArrayList<>(dto.getReportRelationList());
        all.addAll(dto.getReportQueryRelationList());
        all.addAll(dto.getFidmReportRelationList());
        for (WorkbenchCatelogReportRelation r : all) {
            DynamicObject e = entry.addNew();
            e.set("reportid", r.getId());
            e.set("reportnumber", r.getNumber());
            e.set("reportname", r.getName());
            e.set("reporttype", r.getType());
            e.set("reporttypename", r.getTypeName());
            e.set("catelogname", r.getCatelogName());
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        // The id is read after the save, so a new catalog's id is returned as well.
        return row.getLong("id");
    }

    /** Deletes the catalog with every catalog below it; gives its parent's id. */
    public static Long deleteCatalog(Long modelId, Long id) {
        // The row is loaded first only to learn whether it exists and what its parent is.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (row == null) {
            // A missing catalog deletes nothing and gives 0.
            return 0L;
        }
        // Descendants are searched among the rows of the model passed in, not of the row's own
        // model.
        List<DynamicObject> all = rows(modelId);
        Set<Long> ids = new LinkedHashSet<>();
        ids.add(id);
        boolean added = true;
        // Passes repeat until one adds nothing, so children are found whatever order the rows come
        // in. ids.add returns false for ids already held, which keeps the loop from running
        // forever. Example: deleting 2, where 3 is under 2 and 4 is under 3, gives {2, 3, 4}.
        while (added) {
            added = false;
            for (DynamicObject r : all) {
                if (ids.contains(r.getLong("parent")) && ids.add(r.getLong("id"))) {
                    added = true;
                }
            }
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "in", ids)});
        // Deleting a root gives 0, its parent value.
        return row.getLong("parent");
    }

    public static void up(Long id) {
        // Moves the catalog one place earlier among its siblings.
        move(id, -1);
    }

    public static void down(Long id) {
        // Moves the catalog one place later among its siblings.
        move(id, 1);
    }

    private static List<DynamicObject> siblings(Long modelId, Long parentId) {
        // Copied into an ArrayList so move can reorder it; ordered by sequence and then id, like
        // the tree.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ENTITY, "id,sequence",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId)}, "sequence,id")));
    }

    /** Swaps the catalog with its previous (-1) or next (1) sibling; the first stays first, the last last. */
    private static void move(Long id, int step) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        // A missing catalog or a root is left as it is.
        if (row == null || row.getLong("parent") == 0L) {
            return;
        }
        List<DynamicObject> list = siblings(row.getLong("model"), row.getLong("parent"));
        int i = 0;
        // When the id is not among the siblings, i ends equal to the size and the check below
        // returns.
        while (i < list.size() && list.get(i).getLong("id") != id) {
            i++;
        }
        int j = i + step;
        // Moving the first catalog up or the last one down does nothing.
        if (i >= list.size() || j < 0 || j >= list.size()) {
            return;
        }
        DynamicObject moved = list.get(i);
        list.set(i, list.get(j));
        list.set(j, moved);
        // Every sibling is renumbered 1..n after the swap, so gaps or ties in the old sequences
        // disappear. Example: sequences 1, 2 and 5, with the third moved up, become 1, 2 and 3
        // with the last two swapped.
        for (int k = 0; k < list.size(); k++) {
            list.get(k).set("sequence", k + 1);
        }
        // All siblings are saved together because any of their sequences may have changed.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
    }
}
