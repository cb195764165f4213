/*
 * The sheet model travels through two calls: getSheetManager reads it, and cacheSheetManager
 * stores it or drops it.
 */
package kd.epm.emr.formplugin.spread;

import kd.epm.emr.business.template.ISheetManager;

/** A page that holds a sheet model (cells, areas) behind its spread control. */
public interface ISheetModelSupplier {
    ISheetManager getSheetManager();

    /** Keeps the sheet model in the page cache (null drops it). */
    void cacheSheetManager(ISheetManager sheetManager);
}
