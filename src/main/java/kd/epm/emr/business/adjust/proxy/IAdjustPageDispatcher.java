/*
 * Lets an adjustment page reach the pages it opened. Each default method hands the page cache to
 * InteractivePageUtil, which keeps the pool of opened pages, so the implementing form needs no
 * code of its own for it.
 */
package kd.epm.emr.business.adjust.proxy;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;

/** An adjustment page that sends commands to the pages it opened (kept by form id in its page cache). */
public interface IAdjustPageDispatcher extends ICommunicateBtwForm {

    default String getPageIdAndCache(IPageCache cache, String formId) {
        return InteractivePageUtil.getPageIdAndCache(cache, formId);
    }

    /**
     * The renew flag is passed through unchanged; what it changes is decided inside
     * InteractivePageUtil.
     */
    default String getPageIdAndCache(IPageCache cache, String formId, boolean renew) {
        return InteractivePageUtil.getPageIdAndCache(cache, formId, renew);
    }

    /** Page id to form id of the pages opened. */
    default Map<String, String> getPagePool(IPageCache cache) {
        return InteractivePageUtil.getPagePool(cache);
    }
}
