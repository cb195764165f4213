/*
 * Keeps a template design page's layout state in the form's page cache as JSON strings. A list of
 * "point" maps is stored under "allPoint", and per-sign entries hold member selections and
 * properties. Each point describes a dimension, property, field or metric placed on a panel. Its
 * sign comes from buildSign and is the key used to find, update and move the point. elementDrop
 * reorders or moves points when a control is dropped, and an ITemplateDynamicPage may override
 * insert positions and deletions. The remaining methods set control padding and margin to zero.
 */
package kd.epm.emr.formplugin.template.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.template.ITemplateDynamicPage;
import kd.epm.epbs.common.constant.TemplateConstant;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * getInstance returns a new helper on each call, so the drop-panel set belongs to one instance,
 * while anything written to the cache is seen by every helper built over the same cache.
 */
public class TemplateDynamicPageHelper implements TemplateConstant {

    private static final Log log = LogFactory.getLog(TemplateDynamicPageHelper.class);
    private IPageCache pageCache;
    /**
     * Keys of panels that accept drops; elementDrop and getPanelForEventArgs test a key against
     * this set to tell a panel from an element sign.
     */
    private Set<String> dropPanel = Sets.newHashSet();

    private TemplateDynamicPageHelper(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public static TemplateDynamicPageHelper getInstance(IPageCache pageCache) {
        return new TemplateDynamicPageHelper(pageCache);
    }

    public IPageCache getPageCache() {
        return this.pageCache;
    }


    /**
     * 清除所有坐标信息
     */
    public void cleanAllPoint() {
        this.getPageCache().remove("allPoint");
    }

    /**
     * 重置所有坐标map,用于初始化或覆盖
     *
     * @param list
     */
    public void updateAllPoint(List<Map<String, String>> list) {
        // Replaces the whole cached list, so every change to a single point rewrites the entire
        // entry.
        this.getPageCache().put("allPoint", SerializationUtils.toJsonString(list));
    }

    /**
     * 追加map进坐标，用于新增后续
     *
     * @param list
     */
    public void cacheAllPoint(List<Map<String, String>> list) {
        // An empty input leaves the cache untouched; otherwise the cached points are read back,
        // the new ones are appended after them, and the combined list is written back.
        if (!list.isEmpty()) {
            List<Map<String, String>> mapList = new ArrayList<>(16);
            List<Map<String, String>> ap = getAllPoint();
            if (ap != null) {
                mapList.addAll(ap);
            }
            mapList.addAll(list);
            updateAllPoint(mapList);
        }
    }

    /**
     * getAllPoint returns a deserialized copy, so the edited list must be written back with
     * updateAllPoint for the new value to reach the cache.
     */
    public void updateAllPointMapBySign(String sign, String value) {
        List<Map<String, String>> ap = getAllPoint();
        if (ap != null) {
            ap.forEach(map -> {
                if (map.get("sign").equals(sign)) {
                    map.put("value", value);
                }
            });
            updateAllPoint(ap);
        }
    }

    public List<Map<String, String>> getAllPoint() {
        List<Map<String, String>> list = null;
        // A missing or empty cache entry yields a new empty list rather than null.
        String seria = this.getPageCache().get("allPoint");
        if (StringUtils.isNotEmpty(seria)) {
            list = SerializationUtils.fromJsonString(seria, List.class);
        } else {
            list = Lists.newArrayList();
        }
        return list;
    }


    public List<Map<String, String>> getAllPoint(String panelSign) {
        return getAllPoint(getAllPoint(), panelSign);
    }

    public List<Map<String, String>> getAllPoint(List<Map<String, String>> allPoint, String panelSign) {
        // Points without a "panel" entry never match, because the comparison is made on panelSign.
        return allPoint.stream().filter(e -> panelSign.equals(e.get("panel")))
                .collect(Collectors.toList());
    }

    public Map<String, String> getPointBySign(String sign) {
        // Returns the first point with this sign, or a new empty map when none matches, so callers
        // reading "panel" get null instead of an exception.
        return getAllPoint().stream().filter(e -> sign.equals(e.get("sign"))).findFirst().orElseGet(() -> Maps.newHashMap());
    }


    /**
     * 维度的map
     * 需要保存：
     * id name number shortnumber entity seq panel sign
     *
     * @param panelSign
     * @param dimension
     * @return
     */
    public Map<String, String> getDimMessageMap(String panelSign, IDimension dimension) {
        return this.getDimMessageMap(panelSign, dimension, false);
    }

    /**
     * The sign uses the member model as the entity and the MEMBER quote type, e.g. model "Bd",
     * number "Acc", panel "P1" gives "bd!acc!p1!" followed by the lower-cased MEMBER value.
     */
    public Map<String, String> getDimMessageMap(String panelSign, IDimension dimension, boolean isFilterDim) {
        Map<String, String> map = new HashMap<>(10);
        map.put("id", String.valueOf(dimension.getId()));
        map.put("name", dimension.getName());
        map.put("number", dimension.getNumber());
        map.put("shortnumber", dimension.getShortNumber());
        map.put("entity", dimension.getMemberModel());
        // 序号 单独标出
        map.put("seq", String.valueOf(dimension.getDSeq()));
        map.put("panel", panelSign);
        map.put("sign", buildSign(dimension.getMemberModel(), dimension.getNumber(), panelSign, QuoteTypeEnum.MEMBER.getValue()));
        return map;
    }

    public Map<String, String> getPropertyMessageMap(String panelSign, EmrPropertyEntry property, String propertyEntity) {
        Map<String, String> map = new HashMap<>(10);
        map.put("id", String.valueOf(property.getId()));
        map.put("name", property.getName());
        map.put("number", property.getNumber());
        map.put("seq", String.valueOf(property.getDseq()));
        map.put("panel", panelSign);
        // The sign is built from the entity passed in and the key from
        // DimPropertyHelper.getPropKey, not from the property number; no shortnumber or entity
        // entry is stored.
        map.put("sign", buildSign(propertyEntity, DimPropertyHelper.getPropKey(property), panelSign, QuoteTypeEnum.PROPERTY.getValue()));
        return map;
    }

    public Map<String, String> getFieldMessageMap(String panelSign, BizModelFieldBean field) {
        Map<String, String> map = new HashMap<>(10);
        map.put("id", String.valueOf(field.getId()));
        map.put("name", field.getNameString());
        map.put("number", field.getNumber());
        map.put("panel", panelSign);
        // For fields, the entity part of the sign is the number of the field's business model.
        map.put("sign", buildSign(field.getBizModelBean().getNumber(), field.getNumber(), panelSign, QuoteTypeEnum.FIELD.getValue()));
        return map;
    }


    public Map<String, String> getMetricMessageMap(String panelSign, String number) {
        Map<String, String> map = new HashMap<>(10);

        // Metric points carry no id or seq; the name is the enum's display name rather than the
        // metric's own.
        map.put("name", QuoteTypeEnum.METRIC.getName());// 指标显示指标名字
        map.put("number", number);
        map.put("panel", panelSign);
        map.put("sign", buildSign("Metric", number, panelSign,
                QuoteTypeEnum.METRIC.getValue()));
        return map;
    }


    public Map<String, String> getDimMemberMessageMap(Long memberId, String memberNumber,
                                                      String memberName, int scope, String type, Long viewId, String parentNum) {
        // Only a non-empty type is stored; buildDimensionMember falls back to MEMBER when it is
        // missing.
        Map<String, String> map = new HashMap<>(8);
        map.put("id", IDUtils.toString(memberId));
        map.put("number", memberNumber);
        map.put("name", memberName);
        map.put("scope", String.valueOf(scope));
        if (StringUtils.isNotEmpty(type)) {
            map.put("type", type);
        }
        map.put("view", IDUtils.toString(viewId));
        map.put("parentnum", parentNum);
        return map;
    }

    public IDimension buildDimension(Map<String, String> map) {

        // "seq" must be present and numeric, otherwise Integer.parseInt throws
        // NumberFormatException; maps from getFieldMessageMap and getMetricMessageMap carry no
        // seq.
        return new DefaultDimension(IDUtils.toLong(map.get("id")), map.get("name"), map.get("number"),
                Integer.valueOf(Integer.parseInt(map.get("seq"))));
    }

    public IDimensionMember buildDimensionMember(Map<String, String> map) {

        // "scope" is parsed the same way and must be a numeric string.
        IDimensionMember member = new EmrDefaultDimMember(IDUtils.toLong(map.get("id")), map.get("name"),
                map.get("number"), Integer.parseInt(map.get("scope")));
        String type = map.get("type");
        if (StringUtils.isEmpty(type)) {
            // 维度成员
            type = QuoteTypeEnum.MEMBER.getValue();
        }
        member.setType(type);
        member.setViewId(IDUtils.toLong(map.get("view")));
        member.setParentNum(map.get("parentnum"));
        return member;
    }


    /**
     * 维度数据标识构建
     *
     * @param entity
     * @param number
     * @param panelSign
     * @return
     */
    public String buildSign(String entity, String number, String panelSign, String signType) {
        // An empty signType leaves a three-part sign; otherwise the type becomes the fourth part.
        // The English locale keeps lower-casing the same under any default locale, e.g.
        // ("Bd","Acc","P1","X") gives "bd!acc!p1!x".
        if (StringUtils.isNotEmpty(signType)) {
            panelSign = panelSign + "!" + signType;
        }
        return (entity + "!" + number + "!" + panelSign).toLowerCase(Locale.ENGLISH);
    }

    /**
     * 获取标识类型
     *
     * @param sign
     * @return
     */
    public QuoteTypeEnum getSignType(String sign) {
        if (StringUtils.isNotEmpty(sign)) {
            // The type is read from the fourth "!"-separated part; a sign built without a type has
            // three parts and gives null.
            String[] p = sign.split("!");
            if (p.length >= 4) {
                return QuoteTypeEnum.getByValule(p[3]);
            }
        }
        return null;
    }

    public Set<String> getDropPanel() {
        return dropPanel;
    }

    public void setDropPanel(Set<String> dropPanel) {
        this.dropPanel = dropPanel;
    }

    public String getPanelForEventArgs(String ekey) {
        // A key in the drop-panel set is itself a panel; any other key is taken as an element
        // sign, and its point's panel is returned, or null when no point matches.
        if (this.getDropPanel() != null && this.getDropPanel().contains(ekey)) {
            return ekey;
        }
        Map<String, String> targetElementMap = this.getPointBySign(ekey);
        return targetElementMap.get("panel");
    }

    public Map<String, String> cloneMap(Map<String, String> sourceMap) {
        // The copy lets elementDrop change panel, sign and value on the moved entry without
        // touching the source map that stays in the list until it is removed.
        Map<String, String> newMap = new HashMap<>(sourceMap.size());
        newMap.putAll(sourceMap);
        return newMap;
    }

    private void putValue(String sign, Object value) {
        String valueStr;
        // Strings are stored unchanged and other values as JSON; null is stored as an empty
        // string, which getValue reads back as null.
        if (value instanceof String) {
            valueStr = (String) value;
        } else {
            valueStr = value != null ? SerializationUtils.toJsonString(value) : "";
        }
        this.getPageCache().put(sign, valueStr);
    }

    private <T> T getValue(String sign, Class<T> valueType) {
        T t = null;
        String seria = this.getPageCache().get(sign);
        // A missing or empty entry returns null; the public getters below turn that into an empty
        // list or map.
        if (StringUtils.isNotEmpty(seria)) {
            t = SerializationUtils.fromJsonString(seria, valueType);
        }
        return t;
    }

    public void putDimMemberValue(String sign, Object value) {
        this.putValue(sign, value);
    }

    /**
     * 更新维度成员锚点数据，把设置好的锚点参数赋到锚点map上
     *
     * @param sign
     * @param value
     */
    public void putDimMemberValueAndUpdateAllPoint(String sign, Object value, String mapValue) {
        // Stores the member value under its own sign and copies mapValue into the matching point's
        // "value", so both cache entries stay in step.
        this.putDimMemberValue(sign, value);
        this.updateAllPointMapBySign(sign, mapValue);
    }

    public void removeDimMemberValue(String sign) {
        this.getPageCache().remove(sign);
    }

    /**
     * 获取点坐标或报表的成员
     *
     * @param sign
     * @return
     */
    public List<Map<String, String>> getDimMemberValue(String sign) {
        List<Map<String, String>> list = this.getValue(sign, List.class);
        if (list == null) {
            // 空列表
            list = Lists.newArrayList();
        }
        return list;
    }

    public Map<String, String> getDimMemberValueMap(String sign) {
        Map<String, String> map = this.getValue(sign, Map.class);
        if (map == null) {
            // 空Map
            map = Maps.newHashMap();
        }
        return map;
    }

    public void putDimProperty(String sign, Object value) {
        this.putValue(sign, value);
    }

    public Map<String, String> getDimProperty(String sign) {
        Map<String, String> map = this.getValue(sign, Map.class);
        if (map == null) {
            // 空Map
            map = Maps.newHashMap();
        }
        return map;
    }

    public void removeDimProperty(String sign) {
        this.getPageCache().remove(sign);
    }


    /**
     * 拖拽控件放下后，调整坐标map的位置与所属面板
     *
     * @param source  拖动的控件标识
     * @param target  拖放的目的地标识（面板或控件）
     * @param mapList 全部的map
     * @param page    页面的维度拖拽父类接口
     * @return 拖动后控件的标识
     */
    public String elementDrop(String source, String target, List<Map<String, String>> mapList,
                              ITemplateDynamicPage page) {
        // 目的地对应的面板
        String targetPanel = target; // 先赋予默认值
        // 拖动控件对应的面板
        String sourcePanel = "";
        // sign对应的位置
        int sourceNum = -1;
        // target对应的位置
        int targetNum = -1;
        // The target counts as a panel only when it is in the drop-panel set; otherwise it is
        // matched against point signs.
        boolean isPanel = getDropPanel().contains(target);
        Map<String, String> sourceMap = new HashMap<>(16);
        // One pass finds the source's index and panel and, for an element target, the target's
        // index and panel. If the source is not found, sourceMap stays empty, sourcePanel stays ""
        // and sourceNum stays -1.
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, String> map = mapList.get(i);
            String s = map.get("sign");
            if (source.equals(s)) {
                sourcePanel = map.get("panel");
                sourceNum = i;
                sourceMap = map;
            } else if (!isPanel && target.equals(s)) {// 拖入的是一个控件
                targetPanel = map.get("panel");
                targetNum = i;
            }
        }
        // These are the params handed to the page's customInsertIndex hook: source, target and the
        // full list.
        List<Object> params = Lists.newArrayList(source, target, mapList);
        String elementSign = sourceMap.get("sign");
        Map<String, String> cloneMap = cloneMap(sourceMap);
        // Four cases follow: a drop on the same panel, on another panel, on an element in another
        // panel, or on an element in the same panel.
        if (isPanel && sourcePanel.equals(target)) {
            // 拖入同一个panel里面
            // 删除原始位置，添加到新位置
            int insertIndex = customInsertIndex(1, params, mapList.size(), page);
            // The copy is inserted before the original is removed, so an insert at or before the
            // old index shifts it right by one. For example, with sourceNum 2 and insertIndex 0
            // the original moves to 3 and remove(3) drops it. With insertIndex 5 it stays at 2.
            if (insertIndex <= sourceNum) {
                sourceNum++;
            }
            mapList.add(insertIndex, cloneMap);
            mapList.remove(sourceNum);
        } else if (isPanel) {
            // 拖入不同panel里面
            cloneMap.put("panel", target);
            // The new sign is made by replacing every occurrence of the old panel text with the
            // new panel, and the value is cleared so the moved point starts without a selection.
            cloneMap.put("sign", elementSign.replace(sourcePanel, targetPanel));
            // 清空value，便于识别和控制
            cloneMap.put("value", "");

            // 默认插入到末尾
            int insertIndex = customInsertIndex(2, params, mapList.size(), page);
            mapList.add(insertIndex, cloneMap);
            deleteElementMap(mapList, source, page);
            elementSign = cloneMap.get("sign");
        } else if (!targetPanel.equals(sourcePanel)) {
            // 拖到不同panel里的控件上
            cloneMap.put("panel", targetPanel);
            // 清空value，便于识别和控制
            cloneMap.put("value", "");
            cloneMap.put("sign", elementSign.replace(sourcePanel, targetPanel));

            // 默认插入到目标控件的位置
            int insertIndex = customInsertIndex(3, params, targetNum, page);
            mapList.add(insertIndex, cloneMap);
            deleteElementMap(mapList, source, page);
            elementSign = cloneMap.get("sign");
        } else {
            // 同一个panel内 拖动
            int insertIndex = customInsertIndex(4, params, targetNum, page);
            if (insertIndex <= sourceNum) {
                sourceNum++;
            }
            mapList.add(insertIndex, cloneMap);
            mapList.remove(sourceNum);
        }
        // Returns the moved point's sign, which is the rewritten one when the panel changed.
        return elementSign;
    }

    /**
     * @param type
     * @param params 0：源控件标识 1：目标控件标识 2:全部的map
     * @return
     */
    public Integer customInsertIndex(int type, List<Object> params, int defIndex,
                                     ITemplateDynamicPage page) {
        Integer index = null;
        if (page != null) {
            // The page may return null to keep the default index.
            index = page.customInsertIndex(type, params, defIndex);
        }
        return index != null ? index : defIndex;
    }

    /**
     *
     * @param mapList 全部的map
     * @param sign 需要删除的map标识
     * @param page 页面的维度拖拽父类接口, 可为null
     */
    public void deleteElementMap(List<Map<String, String>> mapList, String sign, ITemplateDynamicPage page) {
        if (null != page) {
            page.deleteElementMap(mapList, sign);
        }
    }


    public void setStyleZero(ControlAp ap) {
        // Sets all four sides of both padding and margin to "0px".
        setStylePaddingZero(ap);
        setStyleMarginZero(ap);
    }


    public void setStylePaddingZero(ControlAp ap) {
        ap.getStyle().getPadding().setRight("0px");
        ap.getStyle().getPadding().setLeft("0px");
        ap.getStyle().getPadding().setTop("0px");
        ap.getStyle().getPadding().setBottom("0px");
    }

    public void setStyleMarginZero(ControlAp ap) {
        ap.getStyle().getMargin().setLeft("0px");
        ap.getStyle().getMargin().setBottom("0px");
        ap.getStyle().getMargin().setRight("0px");
        ap.getStyle().getMargin().setTop("0px");
    }
}
