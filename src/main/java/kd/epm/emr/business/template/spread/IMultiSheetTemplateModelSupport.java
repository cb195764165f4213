/*
 * Lets callers ask such a page to write its current multi-sheet template model into its page
 * cache.
 */
package kd.epm.emr.business.template.spread;

import kd.epm.emr.business.template.model.TemplateInfo;

/** A page that keeps a multi-sheet template model in its page cache. */
public interface IMultiSheetTemplateModelSupport<T extends TemplateInfo> {
    void cacheMultiSheetTemplateModel();
}
