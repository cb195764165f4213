/*
 * Declares the catalog operations that template pages call: making sure a model has a root,
 * numbering new children, swapping two siblings' order, and deleting catalogs together with their
 * templates.
 */
package kd.epm.emr.business.template.service;

import java.util.List;

/** Template catalogs of a model: the root, order among siblings and deletion. */
public interface ITemplateCatalogService {
    /** Creates the root catalog of the model when it has none. */
    void createCatalogRoot(String catalogEntity, long modelId);
    /** The next sequence under the parent catalog (the largest plus one). */
    int getCurrentSequence(String catalogEntity, Long modelId, Long parentId);
    /** Deletes the catalogs and the templates in them. */
    void deleteCatalog(String catalogEntity, List<Long> catalogIds, String templateEntity);
    /**
     * Exchanges the sequence values of the two catalogs, so their order among siblings swaps.
     */
    void swapCatalogSeq(String catalogEntity, Long catalogId, Long otherId);
}
