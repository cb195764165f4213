/*
 * Pages a long list of row combinations. page copies one page of rows into the result. When rows
 * remain, it adds a "more" row and caches the page info under that row's id. A later request for
 * that more id continues the same page info from where it stopped.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.epbs.common.util.Point;

/** Splits long row lists into pages: the rows of one page and a "more" row that opens the next. */
public class TableMemberPageHelper {

    /** A new page over all rows, starting at the first. */
    static TablePageInfo newPage(TableRunningParam p) {
        TablePageInfo info = new TablePageInfo();
        // A global id that stays with this page info across all its pages and keys its cache
        // entry.
        info.setMoreId(DB.genGlobalLongId());
        info.setPageSize(p.getPageSize());
        return info;
    }

    /**
     * Puts the page's rows (from info.start) into the result, then a "more" row in field moreField
     * when rows are left; the page moves on and is cached under its more row's id.
     */
    static void page(TableRunningParam p, List<List<CellMember>> all, TablePageInfo info, TableAreaResult result, String moreField, int moreCol) {
        // Example: 45 rows with page size 20 give pages 0–19 and 20–39, each followed by a more
        // row, then 40–44 with none.
        int end = Math.min(all.size(), info.getStart() + info.getPageSize());
        for (int i = info.getStart(); i < end; i++) {
            result.getRowSingleMembers().add(all.get(i));
        }
        info.setTotal(all.size());
        // The start moves to the first row not shown, so the next call continues there.
        info.setStart(end);
        if (end < all.size()) {
            CellMember more = new CellMember(moreField, info.getMoreId(), ResManager.loadKDString("更多...", "TableMemberPageHelper_0", "epm-emr-business"), null);
            more.setMore(true);
            List<CellMember> row = new ArrayList<>();
            row.add(more);
            // Records moreCol and the more row's position in the result's row list, taken before
            // the row is added.
            result.getMoreCellPoints().add(new Point(moreCol, result.getRowSingleMembers().size()));
            result.getRowSingleMembers().add(row);
            // The page is cached only while rows remain.
            TablePageCacheHelper.putPageInfo(p.getPageCache(), info);
        }
        result.setPageInfo(info);
    }

    /** Whether the page shown last was the last one (no rows left after it). */
    public static boolean isLastPage(TablePageInfo info) {
        // A null page info counts as the last page.
        return info == null || info.getStart() >= info.getTotal();
    }

    public static void cacheTablePageInfo(IPageCache pageCache, TablePageInfo info) {
        TablePageCacheHelper.putPageInfo(pageCache, info);
    }
}
