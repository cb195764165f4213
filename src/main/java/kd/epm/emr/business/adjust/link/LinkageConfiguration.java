/*
 * Pairs a link mapping's head with its rows. The row list starts empty, and callers fill it in
 * place through getItemList. getItemById looks rows up in that list.
 */
package kd.epm.emr.business.adjust.link;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A stored link mapping: its head and its rows. */
public class LinkageConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkageMappingBaseInfo baseInfo;
    private final List<LinkageItem> itemList = new ArrayList<>();

    public LinkageConfiguration(LinkageMappingBaseInfo baseInfo) {
        this.baseInfo = baseInfo;
    }

    public LinkageMappingBaseInfo getBaseInfo() { return baseInfo; }
    public List<LinkageItem> getItemList() { return itemList; }

    public LinkageItem getItemById(long id) {
        // Takes the first row in list order whose id equals the given value. Rows with a null id
        // are skipped, and null comes back when nothing matches.
        return itemList.stream().filter(i -> i.getId() != null && i.getId() == id).findFirst().orElse(null);
    }
}
