// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model.entry): an entry grid of a dynamic page and its columns.
package kd.epm.epbs.business.page.model.entry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.PageBasicInfo;

public class DynamicEntry extends PageBasicInfo {
    private final List<Element> elements = new ArrayList<>();
    private final EntryAp entryAp = new EntryAp();
    private int orderAndFilter;

    public DynamicEntry(String sign) {
        setSign(sign);
    }

    public void addElement(Element element) {
        element.setEntry(this);
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }

    public void clear() {
        elements.clear();
        entryAp.getItems().clear();
    }

    public EntryAp getEntryAp() {
        return entryAp;
    }

    public void setOrderAndFilter(int orderAndFilter) {
        this.orderAndFilter = orderAndFilter;
    }

    /** The front-end description of the grid. */
    public static class EntryAp implements java.io.Serializable {
        private transient List<ControlAp> items;
        private boolean showSeq;

        public List<ControlAp> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }

        public void setShowSeq(boolean showSeq) {
            this.showSeq = showSeq;
        }
    }
}
