/*
 * Stores report tab models and the tab manager in a form page cache as serialized strings.
 * getReportTabModel reads a cached model and asks the provider only when none is cached. Every
 * model handed out or cached gets this page cache set first, before cache is called on it.
 */
package kd.epm.emr.business.report.multi;

import kd.bos.form.IPageCache;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Keeps the tab manager and each tab's model of a report page in its page cache. */
public class ReportCacheService {
    private static final String MANAGER_KEY = "reporttabmanager";
    private final IPageCache pageCache;
    private final IReportTabModelDataProvider provider;

    public ReportCacheService(IPageCache pageCache, IReportTabModelDataProvider provider) {
        this.pageCache = pageCache;
        this.provider = provider;
    }

    /** The cached model of the tab, built by the provider (and cached) when there is none. */
    public ReportTabModel getReportTabModel(ReportTabInfo tab) {
        String s = pageCache.get(ReportTabModel.cacheKey(tab.getTabKey()));
        if (s != null) {
            // The deserialized model is given the page cache again before use.
            ReportTabModel m = (ReportTabModel) ObjectSerialUtil.deSerializedBytes(s);
            m.setPageCache(pageCache);
            return m;
        }
        return getReportModelByForce(tab);
    }

    /** A new model of the tab from the provider, cached. */
    public ReportTabModel getReportModelByForce(ReportTabInfo tab) {
        // Asks the provider for a new model even when a cached one exists.
        ReportTabModel m = provider.query4Cache(tab, pageCache);
        m.setPageCache(pageCache);
        m.cache();
        return m;
    }

    public void cacheReportTabModel(ReportTabModel model) {
        model.setPageCache(pageCache);
        model.cache();
    }

    public void cacheReportTabInfoManager(ReportTabManager manager) {
        // The manager is stored under one fixed key, so each page keeps a single manager.
        pageCache.put(MANAGER_KEY, ObjectSerialUtil.toByteSerialized(manager));
    }

    public ReportTabManager getReportTabInfoManager() {
        String s = pageCache.get(MANAGER_KEY);
        // Null when no manager has been cached.
        return s == null ? null : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(s);
    }

    /** Drops the cached models of the tabs. */
    public void release(String[] tabKeys) {
        // Only the models are removed; the tabs stay in the cached manager.
        for (String k : tabKeys) {
            pageCache.remove(ReportTabModel.cacheKey(k));
        }
    }
}
