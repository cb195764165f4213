/*
 * Moves an input object from the opening form to the opened one as a fastjson string in the
 * forminput custom parameter. createCustomParam writes it, and getFormInputParam parses it back,
 * optionally mirroring it in the page cache. The other helpers merge DynamicPage areas by sign,
 * route IContext messages to a provider plugin or to the parent's consumer, split event arguments,
 * and turn raw field values into strings, booleans, ints and ids.
 */
package kd.epm.emr.common.formview;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * What the analysis pages do with forms: pass an input object to the form they open (as JSON in a
 * custom parameter) and read it there, read field values, lay out dynamic areas, message the parent.
 */
public class FormHelper {
    /** Custom parameter holding the input object of a form. */
    public static final String FORM_INPUT = "forminput";

    public static void createCustomParam(FormShowParameter param, Object input) {
        // A null input stores null, so getFormInputParam then returns null, or the cached copy
        // when keep is set.
        param.setCustomParam(FORM_INPUT, input == null ? null : JSON.toJSONString(input));
    }

    public static FormShowParameter createFormParam(Object input) {
        FormShowParameter param = new FormShowParameter();
        createCustomParam(param, input);
        return param;
    }

    /**
     * The input object the form was opened with. With keep, it is also kept in the page cache, so
     * that it is found again after the form changed its custom parameters.
     */
    public static <T> T getFormInputParam(IFormView view, Class<T> type, boolean keep) {
        Object json = view.getFormShowParameter().getCustomParam(FORM_INPUT);
        // Three cases: with keep, a parameter that is present is cached and used; with keep, a
        // missing parameter falls back to the cache; without keep, only the parameter counts.
        if (json == null && keep) {
            json = view.getPageCache().get(FORM_INPUT);
        } else if (json != null && keep) {
            view.getPageCache().put(FORM_INPUT, json.toString());
        }
        // Parses into the given type, so that class must suit fastjson deserialization of what
        // createCustomParam wrote.
        return json == null ? null : JSON.parseObject(json.toString(), type);
    }

    public static IFormView getParentView(AbstractFormPlugin plugin) {
        return plugin.getView().getParentView();
    }

    /** Sends the message to the form with that form id (the parent or a child) that receives messages. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendMessage(AbstractFormPlugin plugin, String formId, IContext context) {
        // A provider plugin gets the message along with formId. Otherwise formId is ignored and
        // the message goes to the parent view's IConsumerService, or nowhere when there is no
        // parent or no such service.
        if (plugin instanceof IPluginProviderService) {
            ((IPluginProviderService) plugin).sendMessage(formId, context);
            return;
        }
        IFormView parent = getParentView(plugin);
        IConsumerService consumer = parent == null ? null : parent.getService(IConsumerService.class);
        if (consumer != null) {
            consumer.receiveMessage(context);
        }
    }

    /** The arguments of a client event: a JSON array, or values separated by commas. */
    public static String[] translateMessage(String args) {
        if (args == null || args.trim().isEmpty()) {
            return new String[0];
        }
        String s = args.trim();
        if (s.startsWith("[")) {
            // A JSON array such as [1,"a"] gives {"1","a"}, since every element is read back
            // through getString.
            JSONArray array = JSON.parseArray(s);
            String[] result = new String[array.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        }
        // Plain text is split on commas without trimming the parts: "a, b" gives "a" and " b".
        return s.split(",");
    }

    /** Puts the areas into the page (in place of those with the same sign) and shows them. */
    public static void updatePage(DynamicPage page, IFormView view, List<Area> areaList, boolean refresh) {
        Page p = page.getPage(view);
        // A view with no page yet gets a new, empty one.
        if (p == null) {
            p = new Page();
        }
        for (Area area : areaList) {
            // Removing the area with the same sign before adding keeps one area per sign; a
            // replaced area moves to the end of the list.
            p.getAreaList().removeIf(a -> a.getSign().equals(area.getSign()));
            p.addArea(area);
        }
        page.setPage(view, p, refresh);
        p.updatePage(view);
    }

    /** The areas whose sign is in signs. */
    public static List<Area> getFilterAreas(List<Area> areaList, List<String> signs) {
        List<Area> result = new ArrayList<>();
        for (Area a : areaList) {
            // Keeps the order of areaList, not of signs; an area listed twice appears twice.
            if (signs.contains(a.getSign())) {
                result.add(a);
            }
        }
        return result;
    }

    /** Makes the areas drop targets and their elements draggable. */
    public static void setAllDrag(IFormView view, List<Area> areaList) {
        for (Area a : areaList) {
            Control area = view.getControl(a.getSign());
            // Areas or elements with no control on this view are skipped.
            if (area != null) {
                area.setDroppable(true);
            }
            for (Element e : a.getElementListList()) {
                Control c = view.getControl(e.getSign());
                if (c != null) {
                    c.setDraggable(true);
                    c.setDroppable(true);
                }
            }
        }
    }

    public static String getFormControlValueStr(Object value) {
        if (value instanceof DynamicObject) {
            // A basedata row gives its number, not its id; anything else gives its toString, and
            // null stays null.
            return ((DynamicObject) value).getString("number");
        }
        return value == null ? null : value.toString();
    }

    public static boolean getFormControlValueBool(Object value) {
        // True for Boolean true, for "1", or for "true" in any case; null, "0" and "yes" give
        // false.
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }

    public static int getFormControlValueInt(Object value) {
        return TypeUtils.convertValueToInt(value);
    }

    /** The id a field holds (a basedata row's id, or the number itself); 0 when empty. */
    public static Long getFormControlValueLong(Object value) {
        return TypeUtils.convertValueToLong(value);
    }

    /** The ids a multi-basedata field holds (or the ids in a comma separated text). */
    public static List<Long> getFormControlValueLongList(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                // A row of a multi-basedata collection holds the referenced row in fbasedataid;
                // when that is not a loaded object, the raw id in fbasedataid_id is read instead.
                Object ref = row.get("fbasedataid");
                ids.add(TypeUtils.convertValueToLong(ref instanceof DynamicObject ? ref : row.get("fbasedataid_id")));
            }
        } else if (value instanceof List) {
            for (Object o : (List<?>) value) {
                ids.add(TypeUtils.convertValueToLong(o));
            }
        } else if (value != null && !value.toString().trim().isEmpty()) {
            // Text such as "12,34" gives two ids, each parsed by TypeUtils; there is one entry per
            // part, and null or blank input gives an empty list.
            for (String s : value.toString().split(",")) {
                ids.add(TypeUtils.convertValueToLong(s));
            }
        }
        return ids;
    }
}
