/*
 * Carries, in serializable form, the settings a template tree F7 needs: the base tree context for
 * the catalog entity, plus the list entity number, two filters and a serializable function.
 * Catalog nodes are ordered by their sequence field, the same field that
 * TemplateCatalogServiceImpl numbers and swaps.
 */
package kd.epm.emr.business.template.tree;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.util.FunctionSerializable;
import kd.epm.epbs.common.tree.DynamicTreeContext;

/**
 * A tree F7 over a catalog entity with the template (or other list) entity's rows hung under their
 * catalogs: which list entity, which of its rows, single or multiple choice, and how a chosen node
 * becomes a row of the right-hand list.
 */
public class TplTreeF7Context extends DynamicTreeContext {
    private static final long serialVersionUID = 1L;
    private String tplEntityNumber;
    private QFilter entityQfilter;
    private QFilter qBillFilters;
    /**
     * Held as a FunctionSerializable so that the context can still be serialized.
     */
    private FunctionSerializable addEntryRow;

    public TplTreeF7Context(String catalogEntity) {
        super(catalogEntity);
        // Sorting by sequence shows sibling catalogs in the order that getCurrentSequence and
        // swapCatalogSeq maintain.
        setOrderby("sequence");
    }

    public String getTplEntityNumber() { return tplEntityNumber; }
    public void setTplEntityNumber(String tplEntityNumber) { this.tplEntityNumber = tplEntityNumber; }
    /** The filter on the list entity's rows in the tree. */
    public QFilter getEntityQfilter() { return entityQfilter; }
    public void setEntityQfilter(QFilter entityQfilter) { this.entityQfilter = entityQfilter; }
    /** The filter on the list entity's rows offered on the right. */
    public QFilter getQBillFilters() { return qBillFilters; }
    public void setQBillFilters(QFilter qBillFilters) { this.qBillFilters = qBillFilters; }
    public FunctionSerializable getAddEntryRow() { return addEntryRow; }
    public void setAddEntryRow(FunctionSerializable addEntryRow) { this.addEntryRow = addEntryRow; }

    /** Multiple choice unless the tree is switched to single choice (TREEVIEW_Multi false). */
    public boolean isMulti() {
        // The property defaults to true, so a tree with no setting allows several choices.
        return getTreeBooleanProp(kd.epm.epbs.common.tree.TreePropEnum.TREEVIEW_Multi, true);
    }
}
