package kd.epm.emr.common.template;

/** Keys the template pages share: the toolbar items shown in each view of the template designer. */
public interface ITemplateConstant {
    /** Items shown while an area is being picked on the sheet. */
    String[] ITEMS_SELECT_AREA = {"btn_back"};
    /** Items of the default view. */
    String[] ITEMS_VIEW_DEFAULT = {"btn_save", "btn_baseinfo", "btn_areasetting", "btn_commonpagesetting",
            "btn_component", "btn_exprview"};
    /** Items of the area editing view. */
    String[] ITEMS_VIEW_EDITAREA = {"btn_back", "btn_dimsetting", "btn_floatsetting", "btn_floatparametersetting",
            "btn_sortsetting", "btn_del_areasetting", "btn_scopeview"};
    /** Items of the area editing view of a relation area. */
    String[] ITEMS_VIEW_EDITAREA_REL = {"btn_back", "btn_del_areasetting", "btn_sortsetting", "btn_scopeview"};
}
