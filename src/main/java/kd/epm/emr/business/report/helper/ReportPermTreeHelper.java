/*
 * Builds catalog trees for templates and report schemes, trimmed to the catalogs the user holds a
 * data permission on. It filters template groups and schemes the same way. newBuilder makes the
 * filtered builder and hangs list rows as leaves, and the private buildTree then pushes it into a
 * TreeView and picks a focus node. Every permission check goes through a BizTreeListPermContext of
 * a model, a catalog entity and a list entity, and an admin context skips filtering.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;

/** Catalog trees of templates and schemes limited to what the user has permission on, and the template groups they may use. */
public class ReportPermTreeHelper {

    /**
     * Pairs a catalog entity with its list entity for the permission helper. Every permission
     * check in this class is built through here.
     */
    public static BizTreeListPermContext getBizTreeListPermContext(long modelId, String catalogEntity, String listEntity, DataPermTypeEnum permType) {
        return new BizTreeListPermContext(modelId, catalogEntity, listEntity, permType);
    }

    /** The catalog tree of the model: the catalog entity's rows (id, number, name, parent) in their order. */
    public static DynamicTreeContext createTreeContext(long modelId, String catalogEntity) {
        DynamicTreeContext ctx = new DynamicTreeContext(catalogEntity);
        // Ordered by sequence, so siblings keep the catalog's own order. The model filter is the
        // base that newBuilder may extend.
        ctx.setSelectFields("id,number,name,parent");
        ctx.setOrderby("sequence");
        ctx.setqFilters(new QFilter[] {new QFilter("model", "=", modelId)});
        return ctx;
    }

    /**
     * Builds the catalog tree into the tree view, keeping the catalogs the user has that permission
     * on (and their parents), and focuses the node given (else the first catalog). A template tree
     * context's list rows (templates) hang as leaves under their catalogs.
     */
    public static AbstractTreeBuilder<DynamicTreeContext> buildTree(TreeView tree, Long modelId, String focusNodeId, String catalogEntity,
            String listEntity, boolean withPerm, DataPermTypeEnum permType, DynamicTreeContext ctx, String catalogType) {
        // With withPerm false, the whole catalog tree of the model is built.
        return buildTree(tree, newBuilder(modelId, catalogEntity, listEntity, withPerm, permType, ctx), focusNodeId);
    }

    private static AbstractTreeBuilder<DynamicTreeContext> buildTree(TreeView tree, AbstractTreeBuilder<DynamicTreeContext> builder, String focusNodeId) {
        builder.buildTree(tree);
        TreeNode root = builder.getRoot();
        // A focus id missing from the tree falls back the same way as a null one. Example: an
        // absent id "99" focuses the root's first child, and an empty tree focuses nothing.
        TreeNode focus = focusNodeId == null ? null : root.getTreeNode(focusNodeId);
        if (focus == null && root.getChildren() != null && !root.getChildren().isEmpty()) {
            focus = root.getChildren().get(0);
        }
        if (focus != null) {
            tree.focusNode(focus);
        }
        return builder;
    }

    private static AbstractTreeBuilder<DynamicTreeContext> newBuilder(Long modelId, String catalogEntity, String listEntity, boolean withPerm,
            DataPermTypeEnum permType, DynamicTreeContext ctx) {
        // Only non-admin users get the extra id filter. Admins, and calls without permission, see
        // every catalog of the model.
        if (withPerm) {
            BizTreeListPermContext perm = getBizTreeListPermContext(modelId, catalogEntity, listEntity, permType);
            if (!perm.isAdmin()) {
                // Copied into a mutable set because ancestors are added next.
                Set<Long> ids = new HashSet<>(BizDataPermHelper.getLeftCatalogs(perm, null));
                // Ancestors are added so that permitted sub-catalogs keep the path above them in
                // the tree.
                ids.addAll(parents(catalogEntity, ids));
                List<QFilter> filters = new ArrayList<>();
                // Existing filters are kept and the id filter is appended. The caller's ctx is
                // changed in place, so reusing it keeps the narrowing.
                for (QFilter f : ctx.getqFilters()) {
                    filters.add(f);
                }
                filters.add(new QFilter("id", "in", ids));
                ctx.setqFilters(filters.toArray(new QFilter[0]));
            }
        }
        SimpleDynamicTreeBuilder<DynamicTreeContext> builder = new SimpleDynamicTreeBuilder<>(ctx);
        // Template tree contexts get their templates as leaves. These come from the context's own
        // entity and filter when set, else from the list entity with a model filter.
        if (ctx instanceof kd.epm.emr.business.template.tree.TplTreeF7Context) {
            kd.epm.emr.business.template.tree.TplTreeF7Context t = (kd.epm.emr.business.template.tree.TplTreeF7Context) ctx;
            addLeaves(builder.getRoot(), t.getTplEntityNumber() == null ? listEntity : t.getTplEntityNumber(), "templatecatalog",
                    t.getQBillFilters() == null ? new QFilter("model", "=", modelId) : t.getQBillFilters(), ctx.getShowTypeEnum());
        }
        return builder;
    }

    /** Hangs the entity's rows as leaves under the catalog each names in the catalog field (under the root when it names none; rows of catalogs not in the tree are left out). */
    private static void addLeaves(TreeNode root, String entity, String catalogField, QFilter filter, ShowTypeEnum showType) {
        // Ordered by number, so each catalog's leaves come in number order.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name," + catalogField, new QFilter[] {filter}, "number")) {
            TreeNode parent = root.getTreeNode(String.valueOf(row.getLong(catalogField)));
            // A row with catalog 0 has no catalog and goes under the root. A row whose non-zero
            // catalog is missing from the tree, for example one cut by the permission filter, is
            // dropped.
            if (parent == null && row.getLong(catalogField) != 0L) {
                continue;
            }
            TreeNode leaf = new TreeNode(parent == null ? root.getId() : parent.getId(), row.getString("id"),
                    kd.epm.epbs.common.tree.TreeBuilderUtils.getShowText(showType, row));
            // The node's data and type both carry the entity name.
            leaf.setData(entity);
            leaf.setType(entity);
            leaf.setLeaf(true);
            (parent == null ? root : parent).addChild(leaf);
        }
    }

    /**
     * Walks up level by level with one query per level, collecting every ancestor of the ids. The
     * ids themselves are not included unless one is an ancestor of another.
     */
    private static Set<Long> parents(String catalogEntity, Set<Long> ids) {
        Set<Long> all = new LinkedHashSet<>();
        Set<Long> todo = new HashSet<>(ids);
        while (!todo.isEmpty()) {
            Set<Long> next = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(catalogEntity, "id,parent.id", new QFilter[] {new QFilter("id", "in", todo)})) {
                long p = row.getLong("parent.id");
                // all.add refuses repeats, so shared ancestors are queried once and a cycle in
                // parent links cannot loop forever; 0 means top level. Example: C under B under A,
                // with ids {C}: the rounds give B, then A, then nothing, returning {B, A}.
                if (p != 0L && all.add(p)) {
                    next.add(p);
                }
            }
            todo = next;
        }
        return all;
    }

    /**
     * The scheme catalog tree of the model. Asked for with permission (the scheme list, which lists a
     * catalog's schemes beside it) it holds the catalogs; without, the schemes hang under their
     * catalogs, so a click picks a scheme (the view-dimension setting page).
     */
    public static AbstractTreeBuilder<DynamicTreeContext> buildSchemeTree(TreeView tree, long modelId, String focusNodeId, boolean withPerm) {
        // Scheme catalogs are checked for read-write permission.
        AbstractTreeBuilder<DynamicTreeContext> builder = newBuilder(modelId, "emr_reportschemecatalog", "emr_rptscheme", withPerm,
                DataPermTypeEnum.READ_WRITE, createTreeContext(modelId, "emr_reportschemecatalog"));
        // The leaves go in before buildTree puts the tree into the view. They use the scheme name
        // as text, and schemes without a catalog go under the root.
        if (!withPerm) {
            addLeaves(builder.getRoot(), "emr_rptscheme", "reportschemecatalog", new QFilter("model", "=", modelId), ShowTypeEnum.NAME);
        }
        // An empty focus id is treated like null, so the first catalog gets focus.
        return buildTree(tree, builder, focusNodeId == null || focusNodeId.isEmpty() ? null : focusNodeId);
    }

    /**
     * The template groups (of those given, else of all the model's templates) the user has that
     * permission on; null means no restriction (a manager of the model).
     */
    public static Collection<Long> getTemplateGroupsByPerm(long modelId, Set<Long> groups, DataPermTypeEnum permType) {
        BizTreeListPermContext ctx = getBizTreeListPermContext(modelId, "emr_templatecatalog", "emr_templateentity", permType);
        // Admins get the given groups back unfiltered as a copy. When no groups were given, they
        // get null, meaning no restriction.
        if (ctx.isAdmin()) {
            return groups == null ? null : new ArrayList<>(groups);
        }
        Collection<Long> ids = groups;
        // With no groups given, the groups used by the model's templates are collected as
        // candidates, each once.
        if (ids == null) {
            ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("emr_templateentity", "group", new QFilter[] {new QFilter("model", "=", modelId)})) {
                ids.add(row.getLong("group"));
            }
        }
        // Non-admins get only the candidates the permission helper keeps.
        return BizDataPermHelper.getRightLists(ctx, ids);
    }

    /** The permission context of the report schemes (under their catalogs) of the model. */
    public static BizTreeListPermContext getReportSchemePermContext(long modelId, DataPermTypeEnum permType) {
        return getBizTreeListPermContext(modelId, "emr_reportschemecatalog", "emr_rptscheme", permType);
    }

    /** The schemes (of those given, else of the model) the user has that permission on. */
    public static Collection<Long> getSchemesWithPerm(Long modelId, DataPermTypeEnum permType, List<Long> schemeIds) {
        BizTreeListPermContext ctx = getReportSchemePermContext(modelId == null ? 0L : modelId, permType);
        // When schemeIds is null, every scheme of the model is a candidate. Admins get a copy of
        // the candidates, and others get the permitted subset.
        Collection<Long> ids = schemeIds;
        if (ids == null) {
            ids = new LinkedHashSet<>();
            for (DynamicObject row : QueryServiceHelper.query("emr_rptscheme", "id", new QFilter[] {new QFilter("model", "=", modelId)})) {
                ids.add(row.getLong("id"));
            }
        }
        return ctx.isAdmin() ? new ArrayList<>(ids) : BizDataPermHelper.getRightLists(ctx, ids);
    }

    /**
     * Boxes the primitive model id and delegates to the overload above.
     */
    public static Collection<Long> getSchemesWithPerm(long modelId, DataPermTypeEnum permType, List<Long> schemeIds) {
        return getSchemesWithPerm(Long.valueOf(modelId), permType, schemeIds);
    }

    /**
     * The catalog tree with the context's list rows (templates) as leaves under their catalogs, put
     * into the tree view (and focused) only when asked: a page whose view shows another tree too
     * builds it there itself.
     */
    public static AbstractTreeBuilder<DynamicTreeContext> buildTree(TreeView tree, long modelId, String focusNodeId, String catalogEntity,
            String listEntity, Boolean withPerm, DataPermTypeEnum permType, DynamicTreeContext ctx, String catalogType, boolean intoView) {
        // A null withPerm counts as false, meaning no permission filter.
        AbstractTreeBuilder<DynamicTreeContext> builder = newBuilder(modelId, catalogEntity, listEntity, Boolean.TRUE.equals(withPerm), permType, ctx);
        // Without intoView, the builder is returned unbuilt and unfocused, for the caller to build
        // into its own view.
        return intoView ? buildTree(tree, builder, focusNodeId) : builder;
    }
}
