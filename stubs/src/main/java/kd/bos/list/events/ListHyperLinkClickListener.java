// Stand-in for the host platform (kd.bos): listener of list hyperlink cells.
package kd.bos.list.events;

import java.util.EventListener;

public interface ListHyperLinkClickListener extends EventListener {
    void listHyperLinkClick(ListHyperLinkClickEvent evt);
}
