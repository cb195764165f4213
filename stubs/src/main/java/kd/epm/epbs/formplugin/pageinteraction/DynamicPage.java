// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a form whose areas and fields are built at run time from a Page.
package kd.epm.epbs.formplugin.pageinteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.ControlAp;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.PageBasicInfo;

public interface DynamicPage {

    /** The page of each open view, by page id. */
    Map<String, Page> PAGES = new ConcurrentHashMap<>();

    AbstractFormPlugin getPlugin();

    /** The page of this plug-in's view, or a new one when none was set yet. */
    default Page getPage() {
        return getPage(getPlugin().getView());
    }

    /** The page of the view, or a new empty one when none was set yet (a page whose fields are not built yet has none). */
    default Page getPage(IFormView view) {
        Page page = PAGES.get(view.getPageId());
        return page == null ? new Page() : page;
    }

    default void setPage(IFormView view, Page page) {
        setPage(view, page, true);
    }

    /** Keeps the page of the view; with refresh the view adds the page's fields as its own controls. */
    default void setPage(IFormView view, Page page, boolean refresh) {
        if (page == null) {
            PAGES.remove(view.getPageId());
            return;
        }
        PAGES.put(view.getPageId(), page);
        if (refresh) {
            registerElements(view, page);
        }
    }

    /** On (re)initialising the form the fields of an existing page come back as controls. */
    default void dynamicInit() {
        IFormView view = getPlugin().getView();
        Page page = PAGES.get(view.getPageId());
        if (page != null) {
            registerElements(view, page);
        }
    }

    default void registerElements(IFormView view, Page page) {
        List<String> keys = new ArrayList<>();
        for (Area area : page.getAreaList()) {
            keys.add(area.getSign());
            for (Element element : area.getElementListList()) {
                keys.add(element.getSign());
            }
        }
        view.addCustomControls(keys.toArray(new String[0]));
    }

    /** A new field element of the given type. */
    default <T extends Element> T getDynamicElememt(String name, String sign, String entity, Class<T> type) {
        return getDynamicElememt(name, sign, entity, type, false);
    }

    /** A new field element of the given type, required or not. */
    default <T extends Element> T getDynamicElememt(String name, String sign, String entity, Class<T> type, boolean mustInput) {
        T element;
        try {
            try {
                element = type.getConstructor(String.class, String.class, String.class).newInstance(name, sign, entity);
            } catch (NoSuchMethodException e) {
                try {
                    element = type.getConstructor(String.class, String.class).newInstance(name, sign);
                } catch (NoSuchMethodException e2) {
                    // element types made empty (combo, decimal, date ...) take name and sign afterwards
                    element = type.getConstructor().newInstance();
                    element.setName(name);
                    element.setSign(sign);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName(), e);
        }
        element.setMustInput(mustInput);
        return element;
    }

    /** The default look of a dynamic field: no padding, no margin. */
    default void defaultStyle(ControlAp ap) {
        ap.getStyle().getPadding().setTop("0px");
        ap.getStyle().getPadding().setBottom("0px");
        ap.getStyle().getMargin().setTop("0px");
        ap.getStyle().getMargin().setBottom("0px");
    }

    /** The page's fields become (text) properties of the form's entity type. */
    default void getDynamicEntityType(GetEntityTypeEventArgs e) {
        Page page = getPage(getPlugin().getView());
        MainEntityType type = e.getNewEntityType() != null ? e.getNewEntityType() : e.getOriginalEntityType();
        if (page == null || type == null) {
            return;
        }
        for (Area area : page.getAreaList()) {
            for (Element element : area.getElementListList()) {
                if (!type.getProperties().containsKey(element.getSign())) {
                    TextProp prop = new TextProp();
                    prop.setName(element.getSign());
                    type.addProperty(prop);
                }
            }
        }
        e.setNewEntityType(type);
    }

    /** A field of the page is served by the control its element makes. */
    default void getDynamicControl(OnGetControlArgs e) {
        Page page = getPage(getPlugin().getView());
        PageBasicInfo info = page == null ? null : page.seaechSign(e.getKey());
        if (info instanceof Element && e.getControl() == null) {
            e.setControl(((Element) info).getControl(getPlugin().getView()));
        }
    }
}
