// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a field of a dynamic page and how it looks.
package kd.epm.epbs.business.page.model;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;

public class Element extends PageBasicInfo {
    private String name;
    private Area area;
    private DynamicEntry entry;
    private String lock;
    private String visible;
    private boolean mustInput;
    private boolean dbIgnore;
    private int fontSize;
    private int length;
    private int editStyle;
    private transient LocaleString width;
    private transient LocaleString height;
    private transient LocaleString labelWidth;
    private String labelDirection;
    private String textAlign;
    private String fieldTextAlign;
    private transient Style style = new Style();
    private transient Consumer<ControlAp> customStyle;
    protected transient EntityMetadata entityMeta;

    public Element() {
    }

    public Element(String name, String sign) {
        this.name = name;
        setSign(sign);
    }

    /** The runtime control of the field. */
    public Control getControl(IFormView view) {
        Control control = new Control();
        control.setKey(getSign());
        control.setView(view);
        return control;
    }

    /** The container control the field is placed in (its entry or its area). */
    protected Container getContainer(IFormView view) {
        String key = entry != null ? entry.getSign() : area.getSign();
        Control c = view.getControl(key);
        if (c instanceof Container) {
            return (Container) c;
        }
        Container container = new Container();
        container.setKey(key);
        container.setView(view);
        return container;
    }

    /** Adds a property for the field to the form's main entity (an entry column: to the entry's rows), so the model can hold its value. */
    public void bindCtrlMapping(IFormView view) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entry != null
                ? view.getModel().getEntryEntity(entry.getSign()).getDynamicObjectType() : (MainEntityType) view.getModel().getDataEntityType();
        if (!type.getProperties().containsKey(getSign())) {
            type.addProperty(newProperty());
        }
    }

    /** The property holding the field's value: a text. */
    protected kd.bos.dataentity.metadata.dynamicobject.DynamicProperty newProperty() {
        TextProp prop = new TextProp();
        prop.setName(getSign());
        return prop;
    }

    /** Places the field's front-end item in its entry or area. */
    public void addToFront() {
        // an entry field item is also a field item: callers style it as either
        FieldAp ap = new kd.bos.metadata.form.control.EntryFieldAp();
        ap.setKey(getSign());
        ap.setId(getSign());
        ap.setName(new LocaleString(name));
        ap.setLock(lock);
        setDefaultStyle(ap);
        if (entry != null) {
            entry.getEntryAp().getItems().add(ap);
        } else if (area != null) {
            area.getContainerap().getItems().add(ap);
        }
    }

    /** Applies the element's look, then its custom style, to the item. */
    protected void setDefaultStyle(ControlAp ap) {
        if (fontSize > 0) {
            ap.setFontSize(fontSize);
        }
        if (width != null) {
            ap.setWidth(width);
        }
        if (ap instanceof FieldAp) {
            FieldAp f = (FieldAp) ap;
            if (style != null) {
                f.setStyle(style);
            }
            if (height != null) {
                f.setHeight(height);
            }
            if (labelWidth != null) {
                f.setLabelWidth(labelWidth);
            }
            if (labelDirection != null) {
                f.setLabelDirection(labelDirection);
            }
            if (textAlign != null) {
                f.setTextAlign(textAlign);
            }
            if (fieldTextAlign != null) {
                f.setFieldTextAlign(fieldTextAlign);
            }
        }
        if (customStyle != null) {
            customStyle.accept(ap);
        }
    }

    /** What the host shows of the field. */
    Map<String, Object> describe() {
        Map<String, Object> d = new HashMap<>();
        d.put("key", getSign());
        d.put("name", name);
        d.put("type", getClass().getSimpleName());
        d.put("lock", lock);
        d.put("visible", visible);
        d.put("mustInput", mustInput);
        return d;
    }

    /** The value the page cache holds for the field. */
    public Object getValue(IPageCache pageCache) {
        return pageCache.get(getSign());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public DynamicEntry getEntry() {
        return entry;
    }

    public void setEntry(DynamicEntry entry) {
        this.entry = entry;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setMustinput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setEditStyle(int editStyle) {
        this.editStyle = editStyle;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setLabelWidth(LocaleString labelWidth) {
        this.labelWidth = labelWidth;
    }

    public void setLabelDirection(String labelDirection) {
        this.labelDirection = labelDirection;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public void setFieldTextAlign(String fieldTextAlign) {
        this.fieldTextAlign = fieldTextAlign;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }
}
