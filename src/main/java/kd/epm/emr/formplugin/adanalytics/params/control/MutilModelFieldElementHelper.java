/*
 * Builds, moves and restyles the dimension fields in the column, row and page panels of the
 * multi-model parameter page. A field's sign is its dimension id behind a fixed prefix, with a
 * suffix added for multi-select fields, and each field pairs with a checkbox whose sign appends
 * _cb. getF7DimIdBySign reverses this encoding. batchDrop takes dragged fields out of the page
 * model and recreates them for the target panel: an F7 field in the page panel, a text field
 * elsewhere. It then inserts them before an anchor, repairs styles, stores and redraws the page,
 * and re-enables dragging. getSortedSelectedElements orders a panel's batch-move selection by
 * on-page position.
 */
package kd.epm.emr.formplugin.adanalytics.params.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsDropResult;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.control.AdanalyticsStyleHelper;
import kd.epm.emr.formplugin.adanalytics.params.MultiModeFieldlAreaHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.PageBasicInfo;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class MutilModelFieldElementHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, MutilModelFieldElementHelper.class);

    public static final String MUTILCOLPANEL = "colpanel";
    public static final String MUTILROWPANEL = "rowpanel";
    public static final String MUTILPAGEPANEL = "pagepanel";
    /**
     * The three panels restyled and made draggable after every batch drop.
     */
    public static final List<String> AREASIGNLIST = Arrays.asList(MUTILCOLPANEL
            , MUTILROWPANEL, MUTILPAGEPANEL);


    /**
     * Sign format example for id 5: single field mutil_f7_5, multi-select field
     * mutil_f7_5_mutillast, checkbox of the single field mutil_f7_5_cb.
     */
    public static final String F7_SIGNPREFIX = "mutil_f7_";
    public static final String F7_SIGNSUFFIX = "_mutillast";

    public static final String CHECKBOX_SIGN = "_cb";


    public static String getF7Sign(Long dimId, boolean isSingle) {
        // An invalid id yields an empty sign instead of a prefix followed by a bad id.
        if (!LongUtil.isvalidLong(dimId)) {
            return "";
        }
        if (isSingle) {
            return F7_SIGNPREFIX + dimId;
        }
        return F7_SIGNPREFIX + dimId + F7_SIGNSUFFIX;
    }

    public static Long getF7DimIdBySign(String f7Sign) {
        if (StringUtils.isEmpty(f7Sign)) {
            return 0L;
        }
        // Strips both prefix and suffix, so single and multi signs decode alike; e.g.
        // mutil_f7_5_mutillast gives 5.
        return TypeUtils.convertToLong(f7Sign
                .replace(F7_SIGNPREFIX, "")
                .replace(F7_SIGNSUFFIX, ""));
    }

    /**
     * 新增维度元素
     *
     * @param plugin
     * @param dimBean
     * @param isSingle 是否单选
     * @return
     */
    public static Element createElement(DynamicPage plugin, DimensionBean dimBean, boolean isSingle) {
        // The sign depends on isSingle, so one dimension gets a different sign in the page panel
        // than in the row or column panels; batchDrop therefore reports the new sign.
        String f7Sign = MutilModelFieldElementHelper.getF7Sign(dimBean.getId(), isSingle);
        String memberTreemodel = dimBean.getDimType().getMemberTreemodel();
        Element element = null;


        // 单选使用F7控件，多选使用文本控件
        if (isSingle) {
            element = new BaseEditElement(dimBean.getNameString(), f7Sign, memberTreemodel);
            element.setMustInput(true);
            AdanalyticsStyleHelper.setMuitlDimF7WithCBStyle(element);
        } else {
            element = plugin.getDynamicElememt(dimBean.getNameString(), f7Sign, memberTreemodel, TextEditElement.class, false);
            element.setMustInput(true);
            AdanalyticsStyleHelper.setMuitlDimF8WithCBStyle(element);
        }
        return element;
    }

    /**
     * 创建复选框元素
     *
     * @return
     */
    public static CheckBox createCheckBoxElement(String eleSign) {
        // The label is empty and the sign derives from the field's sign, so the checkbox can be
        // found from its field.
        CheckBox checkBox = new CheckBox("", MutilModelFieldElementHelper.addCheckBoxSign(eleSign));
        AdanalyticsStyleHelper.setBatchMoveCheckBoxStyle(checkBox);
        return checkBox;
    }

    /**
     * 将多个移动到指定位置
     *
     * @param plugin
     * @param targetAreaSign
     * @param targetBeforeElementSign
     * @param sourceElementSigns
     * @param isSame
     * @return
     */
    public static Map<String, AdanalyticsDropResult> batchDrop(EMRAdanalyticParamsPlugin plugin, String targetAreaSign
            , String targetBeforeElementSign, List<String> sourceElementSigns, boolean isSame) {
        // Results are keyed by each source's old sign; sources skipped below get no entry.
        Map<String, AdanalyticsDropResult> dropResults = new HashMap<>(sourceElementSigns.size());
        // Sized for two elements per source: its checkbox and its field.
        List<Element> dropElements = new ArrayList<>(sourceElementSigns.size() * 2);

        // A target other than the three panels returns an empty map and leaves the page unchanged.
        if (!MUTILCOLPANEL.equalsIgnoreCase(targetAreaSign)
                && !MUTILROWPANEL.equalsIgnoreCase(targetAreaSign)
                && !MUTILPAGEPANEL.equalsIgnoreCase(targetAreaSign)) {
            return new HashMap<>(1);
        }
        Page page = plugin.getPage(plugin.getView());
        Area targetArea = (Area) page.seaechSign(targetAreaSign);
        int index = -1;
        int addIndex = -1;
        Element anchorElement = null;
        // The anchor is the target field's checkbox when present, because checkboxes sit before
        // their fields, so inserting before it keeps the target pair intact.
        if (StringUtils.isNotEmpty(targetBeforeElementSign)) {
            Element targetElement = (Element) page.seaechSign(targetBeforeElementSign);
            if (targetElement != null) {
                Element targetEleCheckBox = (Element) page.seaechSign(MutilModelFieldElementHelper.addCheckBoxSign(targetBeforeElementSign));
                if (targetEleCheckBox != null) {
                    anchorElement = targetEleCheckBox;
                } else {
                    anchorElement = targetElement;
                }
                index = targetArea.getElementListList().indexOf(anchorElement);

                // 目标在非复选框元素中的序号（不计被移动的元素，与插入后的位置一致）
                addIndex = targetArea.getElementListList().stream()
                        .filter(e -> !isCheckBox(e.getSign()) && !sourceElementSigns.contains(e.getSign()))
                        .collect(Collectors.toList()).indexOf(targetElement);
            }
        }
        // Read once; every source dimension is resolved from this model's cache.
        long modelId = MultiModeFieldlAreaHelper.getModelId(plugin, true);
        for (int i = 0; i < sourceElementSigns.size(); i++) {
            String sourceElementSign = sourceElementSigns.get(i);

            Long dimId = MutilModelFieldElementHelper.getF7DimIdBySign(sourceElementSign);
            // Sources whose sign does not decode to a valid id, whose dimension is unknown, or
            // that are absent from the page are skipped silently.
            if (!LongUtil.isvalidLong(dimId)) {
                continue;
            }
            DimensionBean dimensionBean = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
            if (dimensionBean == null) {
                continue;
            }
            Element sourceElement = (Element) page.seaechSign(sourceElementSign);
            if (sourceElement == null) {
                continue;
            }
            Area sourceArea = sourceElement.getArea();

            if (!isSame) {
                // Unless isSame, a panel left with one or fewer fields (checkboxes not counted)
                // refuses to give it up, shows a tip, and skips that source.
                if (sourceArea.getElementListList().stream().filter(e -> !isCheckBox(e.getSign())).count() <= 1) {
                    plugin.getView().showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个维度。", "MutilModelElementHelper_0", "epm-emr-formplugin", new Object[0]));
                    continue;
                }
            }
            boolean isSourceSingleF7 = MUTILPAGEPANEL.equalsIgnoreCase(sourceArea.getSign());
            boolean isTargetSingleF7 = MUTILPAGEPANEL.equalsIgnoreCase(targetAreaSign);

            // 处理此前的选择数据
            if (isSourceSingleF7 != isTargetSingleF7) {
                try {
                    if (isSourceSingleF7) {
                        // F7控件清空改为null，Text类型赋值“”
                        plugin.setValue(sourceElementSign, null);
                    } else {
                        plugin.setValue(sourceElementSign, "");
                    }
                } catch (Exception ex) {
                    log.error("emr drop setvalue null fail", ex);
                }
            }

            // Removing field and checkbox from both areas covers a move inside one panel and
            // leaves no stale copy behind.
            targetArea.removeElememt(sourceElementSign);
            targetArea.removeElememt(MutilModelFieldElementHelper.addCheckBoxSign(sourceElementSign));

            sourceArea.removeElememt(sourceElementSign);
            sourceArea.removeElememt(MutilModelFieldElementHelper.addCheckBoxSign(sourceElementSign));


            // 创建新维度
            boolean isSingle = isTargetSingleF7;
            // The element is recreated rather than moved, since single versus multi decides both
            // its class and its sign.
            Element newSourceElement = MutilModelFieldElementHelper.createElement(plugin, dimensionBean, isSingle);
            CheckBox checkBox = MutilModelFieldElementHelper.createCheckBoxElement(newSourceElement.getSign());


            // 合并
            newSourceElement.setArea(targetArea);
            checkBox.setArea(targetArea);
            // Checkbox goes in before its field so each pair keeps the checkbox-then-field order
            // the anchor logic expects.
            dropElements.add(checkBox);
            dropElements.add(newSourceElement);

            dropResults.put(sourceElementSign, new AdanalyticsDropResult(i + addIndex, newSourceElement.getSign(), isTargetSingleF7));
        }
        if (CollectionUtils.isNotEmpty(dropElements)) {
            // The index is taken again after the sources were removed. If it is out of range, the
            // elements are appended at the end.
            if (anchorElement != null && targetArea.getElementListList().contains(anchorElement)) {
                index = targetArea.getElementListList().indexOf(anchorElement);
            }
            // With no anchor, index stays -1 and the new elements are appended at the end.
            if (index >= 0 && index < targetArea.getElementListList().size()) {
                // 移动到指定元素之前
                targetArea.getElementListList().addAll(index, dropElements);
            } else {
                targetArea.getElementListList().addAll(dropElements);
            }
        }

        // 统一修复样式
        for (String areaSign : AREASIGNLIST) {
            Area area = (Area) page.seaechSign(areaSign);
            if (area != null) {
                repairStyle(area);
            }
        }

        // The page is stored before it is pushed to the view, and drag flags are set afterwards on
        // the controls of the updated view.
        plugin.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        setAllDragExceptCB(plugin.getView(), FormHelper.getFilterAreas(page.getAreaList(), MutilModelFieldElementHelper.AREASIGNLIST));// 保留拖拽全部的操作
        return dropResults;
    }


    public static String addCheckBoxSign(String sign) {
        return sign + CHECKBOX_SIGN;
    }

    public static boolean isCheckBox(String sign) {
        // A sign counts as a checkbox purely by its _cb ending.
        return sign.endsWith(CHECKBOX_SIGN);
    }

    public static String removeCheckBoxSign(String sign) {
        if (isCheckBox(sign)) {
            // Cuts at the last _cb, e.g. mutil_f7_5_cb gives mutil_f7_5; other signs come back
            // unchanged.
            return sign.substring(0, sign.lastIndexOf(CHECKBOX_SIGN));
        }
        return sign;
    }

    public static String getAreaSign(EMRAdanalyticParamsPlugin plugin, String sign) {
        // Returns the sign itself when it names an area, otherwise its owning area's sign, or null
        // when the page, element or area is missing.
        Page page = plugin.getPage(plugin.getView());
        if (page == null) {
            return null;
        }
        PageBasicInfo element = page.seaechSign(sign);
        if (element == null) {
            return null;
        }
        if (element instanceof Area) {
            return element.getSign();
        }

        Area area = ((Element) element).getArea();
        if (area == null) {
            return null;
        }
        return area.getSign();
    }

    public static List<String> getSortedSelectedElements(EMRAdanalyticParamsPlugin plugin, String elementSign) {
        String areaSign = getAreaSign(plugin, elementSign);
        if (StringUtils.isEmpty(areaSign)) {
            return new ArrayList<>(1);
        }
        // The selection is looked up by the area's sign, so it covers only elements of the same
        // panel.
        List<String> batchMoveEleSigns = (List<String>) MultiModeFieldlAreaHelper.getBatchMoveInfo(plugin).get(areaSign);
        Page page = plugin.getPage(plugin.getView());
        Area area = (Area) page.seaechSign(areaSign);
        if (area != null && CollectionUtils.isNotEmpty(batchMoveEleSigns)) {
            if (CollectionUtils.isNotEmpty(area.getElementListList())) {
                List<Element> elements = area.getElementListList();
                Map<String, Integer> signIndexMap = new HashMap<>(elements.size());
                // Maps each sign to its list position; with duplicate signs the later position
                // wins.
                for (int i = 0; i < elements.size(); i++) {
                    signIndexMap.put(elements.get(i).getSign(),i);
                }

                // 按元素在区域中的位置排序
                batchMoveEleSigns.sort(Comparator.comparingInt(s -> signIndexMap.getOrDefault(s, Integer.MAX_VALUE)
                ));
            }
        }
        // A null selection yields a new empty list.
        return batchMoveEleSigns != null ? batchMoveEleSigns : new ArrayList<>(1);
    }


    public static boolean setAllDragExceptCB(IFormView view, List<Area> areaList) {
        //设置区域可拖拽
        areaList.forEach(a -> {
            // Every panel accepts drops; fields are both draggable and droppable.
            Control control = view.getControl(a.getSign());
            control.setDroppable(true);
            //设置维度可拖拽
            a.getElementListList().forEach(e -> {
                Control eleControl = view.getControl(e.getSign());
                // Checkboxes are neither draggable nor droppable, so only fields move and nothing
                // lands on a checkbox.
                if (MutilModelFieldElementHelper.isCheckBox(e.getSign())) {
                    eleControl.setDroppable(false);
                    eleControl.setDraggable(false);
                } else {
                    eleControl.setDroppable(true);
                    eleControl.setDraggable(true);
                }
            });
        });
        // Always returns true.
        return true;
    }

    /**
     * 修复样式
     *
     * @param area
     */
    protected static void repairStyle(Area area) {
        // Restyles each element by type. TextEditElement is tested before BaseEditElement, so a
        // text field gets the multi-select style even if it also matches the later check. Elements
        // of other types keep their style.
        for (Element element : area.getElementListList()) {
            if (element instanceof TextEditElement) {
                AdanalyticsStyleHelper.setMuitlDimF8WithCBStyle(element);
            } else if (element instanceof CheckBox) {
                AdanalyticsStyleHelper.setBatchMoveCheckBoxStyle(element);
            } else if (element instanceof BaseEditElement) {
                AdanalyticsStyleHelper.setMuitlDimF7WithCBStyle(element);
            }
        }
    }


}
