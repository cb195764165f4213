// Stand-in for the host platform's form metadata: layouts.properties gives each page's entity, typed fields, entries and list columns.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

/**
 * The page layouts (see the head of layouts.properties): {@code <formId>.entity}, {@code <formId>.field.<key>},
 * {@code <formId>.entry.<entry>[.<key>]}, {@code <formId>.columns} and {@code <formId>.tree}.
 */
public final class Layouts {
    private static Properties props;

    private Layouts() {
    }

    private static synchronized Properties props() {
        if (props == null) {
            props = new Properties();
            try (InputStream in = Layouts.class.getClassLoader().getResourceAsStream("layouts.properties")) {
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return props;
    }

    /** The entity a form edits or lists: its {@code .entity}, else the form id itself. */
    public static String entity(String formId) {
        String e = formId == null ? null : props().getProperty(formId + ".entity");
        return e == null || e.trim().isEmpty() ? formId : e.trim();
    }

    /** The columns of a list form, or null when it declares none. */
    public static List<String> columns(String formId) {
        String v = formId == null ? null : props().getProperty(formId + ".columns");
        if (v == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (String s : v.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    /** The header fields a form declares with a default ({@code <formId>.field.<key>=<type> <default>}) and their values. */
    public static Map<String, Object> defaults(String formId) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : props().stringPropertyNames()) {
            String v = props().getProperty(k).trim();
            if (k.startsWith(formId + ".field.") && v.indexOf(' ') > 0) {
                String key = k.substring(formId.length() + 7);
                out.put(key, property(key, v).getDefaultValue());
            }
        }
        return out;
    }

    /** The longnumber separator of a tree base entity a form edits ({@code <formId>.tree=<separator>}), or null. */
    public static String treeSeparator(String formId) {
        return formId == null ? null : props().getProperty(formId + ".tree");
    }

    /** The type of an entity: the fields and entries every form editing or listing it declares. */
    public static MainEntityType type(String entity) {
        MainEntityType type = new BasedataEntityType(entity);
        for (String k : props().stringPropertyNames()) {
            int cut = k.indexOf(".field.") > 0 ? k.indexOf(".field.") : k.indexOf(".entry.");
            if (cut <= 0 || !entity.equals(entity(k.substring(0, cut)))) {
                continue;
            }
            String v = props().getProperty(k).trim();
            String rest = k.substring(cut + 7);
            if (k.startsWith(".field.", cut)) {
                type.addProperty(property(rest, v));
            } else if (rest.indexOf('.') < 0) {
                type.entryType(rest);
            } else {
                DynamicObjectType item = type.entryType(rest.substring(0, rest.indexOf('.')));
                item.addProperty(property(rest.substring(rest.indexOf('.') + 1), v));
            }
        }
        return type;
    }

    /** A field of a type written {@code <type>[ <default>]}. */
    private static DynamicProperty property(String key, String decl) {
        int sp = decl.indexOf(' ');
        String kind = sp < 0 ? decl : decl.substring(0, sp);
        String def = sp < 0 ? null : decl.substring(sp + 1).trim();
        String arg = kind.indexOf(':') < 0 ? null : kind.substring(kind.indexOf(':') + 1);
        switch (kind.indexOf(':') < 0 ? kind : kind.substring(0, kind.indexOf(':'))) {
            case "text":
                return withDefault(new TextProp(key), def == null ? "" : def);
            case "number":
                return withDefault(new FieldProp(key, BigDecimal.class), def == null ? BigDecimal.ZERO : new BigDecimal(def));
            case "integer":
                return withDefault(new FieldProp(key, Integer.class), def == null ? 0 : Integer.valueOf(def));
            case "long":
                return withDefault(new LongProp(key), def == null ? 0L : Long.valueOf(def));
            case "date":
                return new FieldProp(key, Date.class);
            case "checkbox":
                return withDefault(new FieldProp(key, Boolean.class), Boolean.valueOf(def));
            case "combo":
                ComboProp combo = new ComboProp();
                combo.setName(key);
                List<ValueMapItem> items = new ArrayList<>();
                for (String item : arg == null ? new String[0] : arg.split("\\|")) {
                    ValueMapItem i = new ValueMapItem();
                    i.setValue(item);
                    items.add(i);
                }
                combo.setComboItems(items);
                combo.setDefValue(def == null ? "" : def);
                return withDefault(combo, def == null ? "" : def);
            case "mltext":
                return new FieldProp(key, ILocaleString.class);
            case "basedata":
                return new BasedataProp(key, arg);
            case "mulbasedata":
                // a row of a multi-select basedata field holds its own pkid first, then the row it picks
                DynamicObjectType item = new kd.bos.entity.EntryType(key);
                item.addProperty(new LongProp("pkid"));
                item.addProperty(new BasedataProp("fbasedataid", arg));
                return new EntryProp(key, item);
            default:
                throw new IllegalArgumentException("layouts.properties: unknown type " + kind + " of " + key);
        }
    }

    private static DynamicProperty withDefault(DynamicProperty p, Object def) {
        p.setDefaultValue(def);
        return p;
    }
}
