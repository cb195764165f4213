// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a dynamic page (areas of fields, entries) built into a form at run time.
package kd.epm.epbs.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

public class Page implements Serializable {
    private String key;
    private transient LocaleString name;
    private boolean changeable;
    private final List<Area> areaList = new ArrayList<>();
    private final List<DynamicEntry> entries = new ArrayList<>();

    public void addArea(Area area) {
        areaList.add(area);
    }

    public void addEntry(DynamicEntry entry) {
        entries.add(entry);
    }

    public List<Area> getAreaList() {
        return areaList;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    /** The area, entry or element with this sign, or null. */
    @SuppressWarnings("unchecked")
    public <T extends PageBasicInfo> T seaechSign(String sign) {
        for (Area area : areaList) {
            if (sign != null && sign.equals(area.getSign())) {
                return (T) area;
            }
            for (Element e : area.getElementListList()) {
                if (sign != null && sign.equals(e.getSign())) {
                    return (T) e;
                }
            }
        }
        for (DynamicEntry entry : entries) {
            if (sign != null && sign.equals(entry.getSign())) {
                return (T) entry;
            }
            for (Element e : entry.getElements()) {
                if (sign != null && sign.equals(e.getSign())) {
                    return (T) e;
                }
            }
        }
        return null;
    }

    /** Adds a model property for every field of the page. */
    public void bindCtrlMapping(IFormView view) {
        for (Area area : areaList) {
            for (Element e : area.getElementListList()) {
                e.bindCtrlMapping(view);
            }
        }
        for (DynamicEntry entry : entries) {
            for (Element e : entry.getElements()) {
                e.bindCtrlMapping(view);
            }
        }
    }

    /** The field with this sign, or null. */
    public Element findElementBySign(String sign) {
        PageBasicInfo found = seaechSign(sign);
        return found instanceof Element ? (Element) found : null;
    }

    /** Builds every element into the view: model property, front-end metadata of its container. */
    public void updatePage(IFormView view) {
        for (Area area : areaList) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Element e : area.getElementListList()) {
                e.bindCtrlMapping(view);
                e.addToFront();
                items.add(e.describe());
            }
            Map<String, Object> meta = new HashMap<>();
            meta.put("items", items);
            meta.put("changeable", changeable);
            view.updateControlMetadata(area.getSign(), meta);
        }
        for (DynamicEntry entry : entries) {
            List<Map<String, Object>> columns = new ArrayList<>();
            for (Element e : entry.getElements()) {
                e.bindCtrlMapping(view);
                e.addToFront();
                columns.add(e.describe());
            }
            Map<String, Object> meta = new HashMap<>();
            meta.put("columns", columns);
            view.updateControlMetadata(entry.getSign(), meta);
        }
    }

    /** Forgets the values the page's fields held in the plug-in's page cache. */
    public void clearOldValue(AbstractFormPlugin plugin) {
        for (Area area : areaList) {
            for (Element e : area.getElementListList()) {
                plugin.getView().getPageCache().remove(e.getSign());
            }
        }
    }
}
