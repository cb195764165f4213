/*
 * Keeps the page results of float areas in the page cache as serialized MultiAreaPageResult
 * objects. The base key holds the results in use. A tab's copy lives under the base key plus "_"
 * and the tab key; it is written together with the base key but dropped on its own. Every read
 * deserializes a fresh object, so a change to a returned result reaches the cache only through
 * updateCurAreaPageResult or cacheMultiAreaPageResult.
 */
package kd.epm.emr.business.report.service;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.common.report.model.AreaPageResult;
import kd.epm.emr.common.report.model.MultiAreaPageResult;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Paging of float areas: the page results of the areas of the selected tab, kept in the page cache. */
public class PagingService {
    private static final String KEY = "multiareapageresult";

    private static String key(String tabKey) {
        // A null tab key means the base key itself; "t1" gives "multiareapageresult_t1".
        return tabKey == null ? KEY : KEY + "_" + tabKey;
    }

    /** Keeps (or, when null, drops) the page results of a tab (of the current tab when the key is null). */
    public static void cacheMultiAreaPageResult(IPageCache cache, MultiAreaPageResult result, String tabKey) {
        if (result == null) {
            cache.remove(key(tabKey));
            if (tabKey == null) {
                cache.remove(KEY);
            }
        } else {
            // Every non-null result becomes the one in use, whichever tab it belongs to.
            cache.put(KEY, ObjectSerialUtil.toByteSerialized(result));
            if (tabKey != null) {
                cache.put(key(tabKey), ObjectSerialUtil.toByteSerialized(result));
            }
        }
    }

    public static MultiAreaPageResult getMultiAreaPageResult(IPageCache cache) {
        String s = cache.get(KEY);
        // Returns an empty result when nothing is cached, so callers never get null.
        return s == null ? new MultiAreaPageResult() : ObjectSerialUtil.deSerializedBytes(s);
    }

    /** The unique key of an area in the cache: the area id within the page. */
    public static String getUniqueKey(IPageCache cache, String areaId) {
        return areaId;
    }

    /** Area names follow the sheet (nothing to change while the areas keep their ids). */
    public static void updateAreaName(MultiAreaPageResult result, ISheetManager sm) {
        // Fills in a current area only when none is selected, and then picks the sheet's first
        // area.
        if (result != null && result.getCurAreaPageResult() == null && sm != null && !sm.getAreaRanges().isEmpty()) {
            result.setCurAreaId(sm.getAreaRanges().get(0).getAreaRangeId());
        }
    }

    /** Stores a changed page result of an area as the current one. */
    public static void updateCurAreaPageResult(AreaPageResult page, IPageCache cache) {
        MultiAreaPageResult m = getMultiAreaPageResult(cache);
        m.put(page);
        // Reads, changes and writes back under the base key only; a tab's copy is not updated.
        cache.put(KEY, ObjectSerialUtil.toByteSerialized(m));
    }

    public static void clearPageCacheByReportTabInfo(ReportTabInfo tab, IPageCache cache) {
        if (tab != null) {
            cache.remove(key(tab.getTabKey()));
        }
    }

    /** The page result of the area of the cell (selected as current), or null. */
    public static AreaPageResult getPageResultFormCellInfo(CellInfo cellInfo, IPageCache cache) {
        if (cellInfo == null || cellInfo.getAreaId() == null) {
            return null;
        }
        MultiAreaPageResult m = getMultiAreaPageResult(cache);
        // The current area is set on the deserialized copy only and is not written back to the
        // cache.
        m.setCurAreaId(cellInfo.getAreaId());
        return m.getCurAreaPageResult();
    }

    /** Shows the page result on the paging controls: page, page size, total records and pages. */
    public static void updatePageControl(AreaPageResult page, IFormView view) {
        if (page == null) {
            return;
        }
        // shown values, not edits: the page's propertyChanged (which pages again) must not fire
        view.getModel().beginInit();
        view.getModel().setValue("currentpage", page.getCurrentPage());
        view.getModel().setValue("pagesize", page.getPageSize());
        view.getModel().setValue("totalrecords", page.getTotalRecords());
        view.getModel().setValue("totalpages", page.getTotalPages());
        view.getModel().endInit();
        view.updateView("currentpage");
        view.updateView("pagesize");
        view.updateView("totalrecords");
        view.updateView("totalpages");
        // On page 1 of 5, first and previous are disabled; on page 5 of 5, next and last are
        // disabled; with 0 pages and page 1, all four are disabled.
        view.setEnable(page.getCurrentPage() > 1, "btn_first", "btn_previous");
        view.setEnable(page.getCurrentPage() < page.getTotalPages(), "btn_next", "btn_last");
    }
}
