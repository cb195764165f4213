package kd.epm.emr.business.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;

/** The page and viewpoint members of a sheet's areas: taken out before a sheet is stored, put back after, and their views. */
public class DomainProvider {

    /** Route and source dimensions are set by the system, not chosen on a template. */
    public static boolean isFromRouteDims(DimensionBean dim) {
        DimTypeEnum t = dim == null || dim.getDimType() == null ? null : dim.getDimType().getDimTypeEnum();
        return t == DimTypeEnum.Route || t == DimTypeEnum.From;
    }

    public static boolean isFromRouteDims(BizModelFieldBean field) {
        DimTypeEnum t = field == null ? null : field.getDimType();
        return t == DimTypeEnum.Route || t == DimTypeEnum.From;
    }

    /** Sets the view of a page entry and of its members. */
    public static void fillViewInfo(IPageDimensionEntry entry, Long viewId, String viewNumber) {
        entry.setViewId(viewId);
        entry.setViewNumber(viewNumber);
        for (IDimensionMember m : entry.getMembers()) {
            m.setViewId(viewId);
            m.setViewNumber(viewNumber);
        }
    }

    /** The filter views of the sheet's areas by area id. */
    public static Map<String, FilterView> collectFilterView(ISheetManager sm) {
        Map<String, FilterView> views = new java.util.LinkedHashMap<>();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            views.put(a.getAreaRangeId(), a.getFilterView());
        }
        return views;
    }

    /** Keeps the areas' filter views, viewpoints and pages (by area id) in the maps and, when clear, takes them out of the areas. */
    public static void collectDomainFromSheetManager(ISheetManager sm, Map<String, FilterView> filterViews,
            Map<String, List<IViewPointDimensionEntry>> views, Map<String, List<IPageDimensionEntry>> pages, boolean clear) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            String id = a.getAreaRangeId();
            filterViews.put(id, a.getFilterView());
            views.put(id, new ArrayList<>(a.getAreaViewpointmembentry()));
            pages.put(id, new ArrayList<>(a.getPagemembentry()));
            if (clear) {
                a.setFilterView(null);
                a.getAreaViewpointmembentry().clear();
                a.getPagemembentry().clear();
            }
        }
    }

    /** Puts back what collectDomainFromSheetManager took out. */
    public static void fillDomainFromSheetManager(ISheetManager sm, Map<String, FilterView> filterViews,
            Map<String, List<IViewPointDimensionEntry>> views, Map<String, List<IPageDimensionEntry>> pages) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            String id = a.getAreaRangeId();
            if (filterViews.containsKey(id)) {
                a.setFilterView(filterViews.get(id));
            }
            if (views.containsKey(id)) {
                a.getAreaViewpointmembentry().clear();
                a.getAreaViewpointmembentry().addAll(views.get(id));
            }
            if (pages.containsKey(id)) {
                a.getPagemembentry().clear();
                a.getPagemembentry().addAll(pages.get(id));
            }
        }
    }
}
