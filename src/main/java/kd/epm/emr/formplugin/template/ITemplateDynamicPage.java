/*
 * Builds the areas and elements of a dynamic template page and fills their values. addArea makes
 * one Area per panel sign, adds one element per property map through the implementor's
 * addAreaElement, and registers the area on the Page. commomAction then binds the page to the
 * plugin's view, updates it, turns on dragging over the helper's drop panel, and loads element
 * values with initAreaValue. Each value comes from initElementValue, or from the map's "value"
 * entry when that returns null. deleteElementMap undoes one element's data by removing its map,
 * cache entry and field value.
 */
package kd.epm.emr.formplugin.template;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.formplugin.template.helper.TemplateDynamicPageHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.util.DragUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public interface ITemplateDynamicPage extends DynamicPage, EpbsBaseFunction {

    TemplateDynamicPageHelper getDynamicPageHelper();

    /**
     * 控件初始化
     */
    default void onGetControlByTemplate(OnGetControlArgs e){
        //点击事件
        if (e.getControl() instanceof TextEdit) {
            ((TextEdit) e.getControl()).addClickListener(getPlugin());
        }
        //F7 新增监听事件
        if (e.getControl() instanceof BasedataEdit) {
            // The plugin is registered as an F7 listener only when it implements that listener
            // interface, so the casts below cannot fail.
            if (this.getPlugin() instanceof BeforeF7SelectListener) {
                ((BasedataEdit) e.getControl()).addBeforeF7SelectListener((BeforeF7SelectListener) this.getPlugin());
            }
            if (this.getPlugin() instanceof AfterF7SelectListener) {
                ((BasedataEdit) e.getControl()).addAfterF7SelectListener((AfterF7SelectListener) this.getPlugin());
            }
        }
    }

    /**
     * 添加区域 业务处理
     */
    default Area addArea(Page page, List<Map<String, String>> p, String panelSign){
        Area area = new Area(panelSign);

        // A null or empty list still gives an area with no elements, and that area is added to the
        // page.
        if(CollectionUtils.isNotEmpty(p)){
            p.forEach(e -> addAreaElement(area, e, panelSign));
        }

        page.addArea(area);

        return area;
    }

    /**
     * 添加区域的元素
     */
    Element addAreaElement(Area area, Map<String, String> p, String panelSign);

    //初始化编辑值的业务属性值
    Object initElementValue(Map<String, String> attrMap);

    /**
     * 公共动作
     * @param page
     */
    default void commomAction(Page page) {
        //动态页面控件
        setPage(getPlugin().getView(), page);
        //更新页面
        page.updatePage(getPlugin().getView());
        //区域拖拽
        DragUtil.allDrag(getPlugin().getView(), page, getDynamicPageHelper().getDropPanel());
        //初始化arealist里的element值
        initAreaValue(page);
    }

    default void initAreaValue(Page page){
        List<Area> areaList = page.getAreaList();

        // All value writes happen between beginInit and endInit, and each area is refreshed by
        // sign only after endInit, so the refreshed controls show the loaded values.
        getPlugin().getView().getModel().beginInit();

        areaList.forEach(area -> {
            List<Element> elementListList= area.getElementListList();

            for(Element element : elementListList){
                String elementSign = element.getSign();
                Map<String, String> map = this.getDynamicPageHelper().getPointBySign(elementSign);
                // Elements whose sign has no map in the helper are skipped and keep their current
                // value.
                if(MapUtils.isEmpty(map)) {
                    continue;
                }

                initAreaElementValue(element, map);
            }
        });

        getPlugin().getView().getModel().endInit();
        //刷新区域
        areaList.forEach(area -> getPlugin().getView().updateView(area.getSign()));
    }


    default void initAreaElementValue(Element element, Map<String, String> map){
        String elementSign = element.getSign();

        Object defValue = map.get("value");
        Object value = initElementValue(map);
        // The computed value wins, and the map's "value" entry is only a fallback. For example, if
        // the map holds value "10" and initElementValue returns null, the field gets "10".
        setValue(elementSign, value == null ? defValue : value);
    }
    /**
     * 删除 - 删除指定标识的元素数据
     * @param properties 需删除的数据
     * @param sign 唯一表示
     */
    default void deleteElementMap(List<Map<String, String>> properties, String sign){
        Iterator<Map<String, String>> iterator = properties.iterator();

        while (iterator.hasNext()) {
            // Signs are matched by exact string equality. The break below means only the first
            // matching entry is removed, even if there are duplicates.
            if (!iterator.next().get("sign").equals(sign)) {
                continue;
            }
            // 同步移除属性集中的元素
            iterator.remove();
            // 同步移除缓存
            getPlugin().getPageCache().remove(sign);
            // After the map and cache entry are removed, the field value is cleared and the
            // control is refreshed, so the view no longer shows the deleted data.
            setValue(sign, null);
            getPlugin().getView().updateView(sign);
            break;
        }
    }

    /**
     * This hook returns defIndex unchanged and ignores type and params; implementors can override
     * it to choose a different insert position.
     */
    default int customInsertIndex(int type, List<Object> params, int defIndex){
        return defIndex;
    }

}
