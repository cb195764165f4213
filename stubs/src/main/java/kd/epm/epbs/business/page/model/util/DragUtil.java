// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model.util): drag and drop between the panels of a dynamic page.
package kd.epm.epbs.business.page.model.util;

import java.util.Collections;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;

public class DragUtil {
    /** {target, source} of a drop event: JSON {"target":..,"source":..} or "target,source". */
    public static String[] translateMessage(String eventArgs) {
        if (eventArgs != null && eventArgs.trim().startsWith("{")) {
            JSONObject json = JSON.parseObject(eventArgs);
            return new String[]{json.getString("target"), json.getString("source")};
        }
        String[] parts = eventArgs == null ? new String[0] : eventArgs.split(",", 2);
        return new String[]{parts.length > 0 ? parts[0] : null, parts.length > 1 ? parts[1] : null};
    }

    /** Every element may be dragged; only the drop panels accept drops. */
    public static void allDrag(IFormView view, Page page, Set<String> dropPanel) {
        for (Area area : page.getAreaList()) {
            view.updateControlMetadata(area.getSign(), Collections.singletonMap("droppable", dropPanel.contains(area.getSign())));
            for (Element e : area.getElementListList()) {
                view.updateControlMetadata(e.getSign(), Collections.singletonMap("draggable", true));
            }
        }
    }
}
