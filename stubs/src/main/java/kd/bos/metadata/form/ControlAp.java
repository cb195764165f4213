// Stand-in for the host platform (kd.bos): form metadata: the appearance of a control, sent to the client as a map.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class ControlAp<T> implements java.io.Serializable {
    /** Every property set, as the client reads it. */
    protected final Map<String, Object> props = new LinkedHashMap<>();
    private String id;
    private String key;
    private LocaleString name;
    private Style style = new Style();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
        props.put("id", id);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        props.put("key", key);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
        props.put("name", name == null ? null : name.toString());
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setWidth(LocaleString width) {
        props.put("w", width == null ? null : width.toString());
    }

    public void setHeight(LocaleString height) {
        props.put("h", height == null ? null : height.toString());
    }

    public void setGrow(int grow) {
        props.put("g", grow);
    }

    public void setFontSize(int fontSize) {
        props.put("fs", fontSize);
    }

    public void setFontWeight(String fontWeight) {
        props.put("fw", fontWeight);
    }

    public void setForeColor(String foreColor) {
        props.put("fc", foreColor);
    }

    public void setTextAlign(String textAlign) {
        props.put("ta", textAlign);
    }

    public void setVisible(String visible) {
        props.put("vi", visible);
    }

    public void setLock(String lock) {
        props.put("l", lock);
    }

    public void setZIndex(int zIndex) {
        props.put("z", zIndex);
    }

    /** The control's metadata as the client gets it (IFormView.updateControlMetadata). */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>(props);
        if (style != null) {
            m.put("s", style.toMap());
        }
        return m;
    }
}
