/*
 * Builds and moves the editable fields of a relation-model mapping page, where each field sits in
 * one of three areas (page, column, row) next to a batch-move checkbox. createElement and
 * createFmoneyControl build a field's control, and getF7Sign names it so the relation id can be
 * read back later. batchDrop takes a list of selected signs, ordered by getSortedSelectedElements,
 * and moves each one through dropSignElement. Each moved field is rebuilt as a
 * checkbox-plus-control pair and inserted into the target area in one step. The three areas are
 * then restyled, the page is written back to the view, and drag flags are reset.
 */
package kd.epm.emr.formplugin.adanalytics.params.control;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.batchmove.MoveInfo;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsDropResult;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.control.AdanalyticsStyleHelper;
import kd.epm.emr.formplugin.adanalytics.control.MutilComboEditElement;
import kd.epm.emr.formplugin.adanalytics.params.RelationModelFieldAreaHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.CheckBox;
import kd.epm.epbs.business.page.model.ComboEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.PageBasicInfo;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 取数关联模型业务关系页面映射关系 工具类
 *
 */
public class RelationModelFieldElementHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
            RelationModelFieldElementHelper.class);
    /**
     * Signs of the three areas a field can live in; the single-value page area is the one that
     * gets single-value controls and is exempt from the minimum-field rule.
     */
    public static final String RELATIONPAGEPANEL = "pagepanel";//关联模型区sign
    public static final String RELATIONCOLPANEL = "colpanel";//关联模型列维度成员页面流sign
    public static final String RELATIONROWPANEL = "rowpanel";//关联模型行维度成员页面流sign
    /**
     * The three area signs that batchDrop iterates to restyle every area and to re-enable dragging
     * after a move.
     */
    public static final List<String> AREASIGNLIST = Arrays.asList(RELATIONCOLPANEL, RELATIONROWPANEL,
            RELATIONPAGEPANEL);
    /**
     * Together with the suffix below, encodes a relation field id into a control sign and lets
     * getF7RelationIdBySign strip it back out.
     */
    public static final String F7_SIGNPREFIX = "relation_f7_";//取数关联映射关系编辑控件前缀标志
    public static final String F7_SIGNSUFFIX = "_relationlast";//取数关联映射关系编辑框后缀标志
    public static final String EmptyValue = " ";

    /**
     * Suffix that marks a control as the batch-move checkbox of the element whose sign precedes
     * it, e.g. "relation_f7_5" pairs with "relation_f7_5_cb".
     */
    public static final String CHECKBOX_SIGN = "_cb";

    /**
     * 根据关联字段id获取 f7 标志
     *
     * @param relationId
     * @return
     */
    public static String getF7Sign(Long relationId, boolean isSingle) {
        // An invalid relation id yields an empty sign rather than a prefixed one.
        if (!LongUtil.isvalidLong(relationId)) {
            return "";
        }
        // Id 123 gives "relation_f7_123" when single-valued and "relation_f7_123_relationlast"
        // otherwise, so the sign also records which kind of control was built.
        if (isSingle) {//单值f7
            return F7_SIGNPREFIX + relationId;
        } else {
            return F7_SIGNPREFIX + relationId + F7_SIGNSUFFIX;
        }
    }

    /**
     * Reverses getF7Sign by deleting the prefix and suffix and converting the rest, e.g.
     * "relation_f7_123_relationlast" becomes 123; an empty sign gives 0.
     */
    public static Long getF7RelationIdBySign(String f7Sign) {
        if (StringUtils.isEmpty(f7Sign)) {
            return 0L;
        }
        return TypeUtils.convertToLong(f7Sign.replace(F7_SIGNPREFIX, "").replace(F7_SIGNSUFFIX, ""));
    }

    /**
     * 关联字段 创建f7元素
     *
     * @param relationBean
     * @param isSingle
     * @return
     */
    public static Element createElement(EMRAdanalyticParamsPlugin plugin, BizModelFieldBean relationBean,
                                        boolean isSingle) {
        // Returns null only when no field bean is given; every other path ends with a control.
        Element element = null;
        if (relationBean == null) {
            return element;
        }
        String f7Sign = RelationModelFieldElementHelper.getF7Sign(relationBean.getId(), isSingle);
        //维度，创建维度成员树形控件
        if (LongUtil.isvalidLong(relationBean.getDimensionId())) {
            DimensionBean dimBean = AdanalyticsModelHelper.getDimensionById(relationBean.getModeId(),
                    relationBean.getDimensionId());
            if (dimBean != null) {
                String memberTreemodel = dimBean.getDimType().getMemberTreemodel();
                element = plugin.getDynamicElememt(relationBean.getNameString(), f7Sign, memberTreemodel,
                        TextEditElement.class, false);
                element.setMustInput(true);
                AdanalyticsStyleHelper.setRelationDimF8WithCBStyle(element);
            }
            // 枚举类型，自定义弹窗代码生成
        } else if (relationBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            TextEditElement textEditElement = new TextEditElement(relationBean.getNameString(), f7Sign, "");
            textEditElement.setEditStyle(1);
            textEditElement.setShowTitle(false);
            element = textEditElement;
            if (isSingle) {
                textEditElement.setTextBtnIcon("kdfont kdfont-f");
            }
            AdanalyticsStyleHelper.setRelationDimF8WithCBStyle(element);
        }
        //默认F7元素创建
        if (element == null) {
            TextEditElement textEditElement = new TextEditElement(relationBean.getNameString(), f7Sign, "");
            textEditElement.setEditStyle(1);
            textEditElement.setShowTitle(false);
            element = textEditElement;
            AdanalyticsStyleHelper.setRelationWithCBStyle(element);
        }

        return element;
    }

    /**
     * 度量选择创建
     *
     * @param modelId     模型id
     * @param bizModelId  业务模型id
     * @param f7Flag      label标志id
     * @param isInPage    是否在单值区域
     * @return
     */
    public static Element createFmoneyControl(Long modelId, Long bizModelId, String f7Flag, boolean isInPage) {
        // Each fmoney relation field of the business model becomes one option, labelled with its
        // name and valued with its id as a string; an invalid business model id leaves the option
        // list empty.
        List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(100);
        if (LongUtil.isvalidLong(bizModelId)) {
            List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getFmoneyRelationFileds(modelId, bizModelId);
            for (BizModelFieldBean relationFieldBean : fieldBeans) {
                comboItemList
                        .add(new ComboItem(new LocaleString(relationFieldBean.getNameString()),
                                relationFieldBean.getId().toString()));
            }
        }
        Element element;
        // The single-value page area takes a plain combo, while the row and column areas take a
        // multi-select combo; both are marked mandatory through both setter spellings.
        if (isInPage) {
            element = new ComboEditElement(f7Flag, ResManager.loadKDString("度量", "RelationModelElementHelper_0", "epm-emr-formplugin", new Object[0]), comboItemList);
            ((ComboEditElement) element).setMustInput(true);
            ((ComboEditElement) element).setMustinput(true);
        } else {
            element = new MutilComboEditElement(f7Flag, ResManager.loadKDString("度量", "RelationModelElementHelper_0", "epm-emr-formplugin", new Object[0]), comboItemList);
            ((MutilComboEditElement) element).setMustInput(true);
            ((MutilComboEditElement) element).setMustinput(true);
        }
        AdanalyticsStyleHelper.setFmoneyWithCBStyle(element);
        return element;
    }

    /**
     * 更新多元素到目标区域
     *
     * @param plugin
     * @param page               页面
     * @param targetArea         目标区域
     * @param targetElementSign  目标元素标识
     * @param sourceElementSigns 源元素标识
     * @param isSameArea         是否在同一区域执行
     * @return 源元素标识对应的拖拽结果
     */
    public static Map<String, AdanalyticsDropResult> batchDrop(EMRAdanalyticParamsPlugin plugin, Page page,
                                                               Area targetArea, String targetElementSign, List<String> sourceElementSigns,
                                                               Map<String, MoveInfo> moveInfos,
                                                               boolean isSameArea) {
        // Maps each source sign to its outcome; failed moves get a default result, successful ones
        // carry their new position and sign.
        Map<String, AdanalyticsDropResult> dropResults = new HashMap<>(sourceElementSigns.size());
        List<Element> dropElements = new ArrayList<>(sourceElementSigns.size() * 2);
        HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
        //插入位置
        int index = -1;
        //添加位置
        int addIndex = -1;
        //目标区域所有元素
        List<Element> elementList = Optional.ofNullable(targetArea.getElementListList())
                .map(list -> list.stream().filter(e -> !isCheckBox(e.getSign())).collect(Collectors.toList()))
                .orElseGet(ArrayList::new);
        if (StringUtils.isNotEmpty(targetElementSign)) {
            Element targetElement = (Element) page.seaechSign(targetElementSign);
            if (targetElement != null) {
                // When the target has a checkbox, insertion goes before that checkbox, so the new
                // pairs land ahead of the target's whole checkbox-and-control pair.
                Element targetEleCheckBox = (Element) page.seaechSign(addCheckBoxSign(targetElementSign));
                if (targetEleCheckBox != null) {
                    index = targetArea.getElementListList().indexOf(targetEleCheckBox);
                } else {
                    index = targetArea.getElementListList().indexOf(targetElement);
                }
                addIndex = elementList.indexOf(targetElement);
            }
        }
        // With no usable target, results are numbered from the last real field's position, or from
        // 0 in an empty area.
        if (addIndex < 0) {
            addIndex = Math.max(elementList.size() - 1, 0);
        }
        // The loop index i is passed along, so the n-th source is reported at addIndex plus n.
        for (int i = 0; i < sourceElementSigns.size(); i++) {
            String sourceElementSign = sourceElementSigns.get(i);
            MoveInfo eleInfo = moveInfos.get(sourceElementSign);
            dropSignElement(plugin, page, targetArea, sourceElementSign, eleInfo, dropResults, dropElements,
                    headAreaDto, isSameArea, addIndex, i);
        }
        if (CollectionUtils.isNotEmpty(dropElements)) {
            // An out-of-range or unset index appends the new elements at the end of the target
            // area instead of inserting them.
            if (index >= 0 && index < targetArea.getElementListList().size()) {
                targetArea.getElementListList().addAll(index, dropElements);
            } else {
                targetArea.getElementListList().addAll(dropElements);
            }
        }
        //修复修改过的区域的样式
        for (String areaSign : AREASIGNLIST) {
            Area area = (Area) page.seaechSign(areaSign);
            if (area != null) {
                repairStyle(area);
            }
        }
        // The edited page is stored back in the view before it is rendered with updatePage.
        plugin.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());

        //批量拖拽，开启拖拽
        setAllDragExceptCB(plugin.getView(), FormHelper.getFilterAreas(page.getAreaList(), AREASIGNLIST));

        return dropResults;
    }

    /**
     * 拖拽到指定目标区域
     *
     * @param plugin             页面插件
     * @param page               页面
     * @param targetArea         目标区域
     * @param sourceElementSign  源控件标志
     * @param targetIndex        目标索引
     * @param dropResults        返回结果
     * @param dropElements       拖拽添加新元素
     * @param headAreaDto        关联取数表头信息
     * @param isSameArea         是否是同一个区域拖拽
     * @return boolean: 是否拖拽成功
     */
    private static boolean dropSignElement(EMRAdanalyticParamsPlugin plugin, Page page, Area targetArea,
                                           String sourceElementSign, MoveInfo moveInfo, Map<String, AdanalyticsDropResult> dropResults,
                                           List<Element> dropElements, HeadAreaDto headAreaDto, boolean isSameArea,
                                           int targetIndex, int index) {
        String targetAreaSign = targetArea.getSign();
        // A move into the page area builds single-value controls, and this same flag is reported
        // back in the drop result.
        boolean isTargetSingleF7 = RELATIONPAGEPANEL.equalsIgnoreCase(targetAreaSign);
        //取数关联度量控件
        boolean isFmoneySign = "relationval".equals(sourceElementSign);
        if (!isFmoneySign && (moveInfo == null || moveInfo.getRelationFieldBean() == null)) {
            dropResults.put(sourceElementSign, new AdanalyticsDropResult());
            return false;
        }
        //查找源控件
        Element sourceElement = (Element) page.seaechSign(sourceElementSign);
        if (sourceElement == null) {
            dropResults.put(sourceElementSign, new AdanalyticsDropResult());
            return false;
        }
        //查找源控件所在区域
        Area sourceArea = sourceElement.getArea();
        if (sourceArea == null) {
            dropResults.put(sourceElementSign, new AdanalyticsDropResult());
            return false;
        }
        //源区域中删除源控件后，不满足最少一个控件的要求（单值除外）
        if (sourceArea.getElementListList().stream().filter(e -> !isCheckBox(e.getSign())).count() <= 1
                && !RELATIONPAGEPANEL.equalsIgnoreCase(sourceArea.getSign()) && !isSameArea) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个字段。", "RelationModelElementHelper_1", "epm-emr-formplugin", new Object[]{}));
            dropResults.put(sourceElementSign, new AdanalyticsDropResult());
            return false;
        }
        //清空源控件的位置
        targetArea.removeElememt(sourceElementSign);
        targetArea.removeElememt(addCheckBoxSign(sourceElementSign));
        sourceArea.removeElememt(sourceElementSign);
        sourceArea.removeElememt(addCheckBoxSign(sourceElementSign));
        //创建新控件
        Element newElement = isFmoneySign
                ? createFmoneyControl(headAreaDto.getModelId(), headAreaDto.getBizModelId(), sourceElementSign, RELATIONPAGEPANEL.equalsIgnoreCase(targetAreaSign))
                : createElement(plugin, moveInfo.getRelationFieldBean(), isTargetSingleF7);
        if (newElement != null) {
            newElement.setArea(targetArea);
            // The checkbox is queued before its control, so every pair keeps the order checkbox
            // then field when batchDrop inserts the list.
            Element checkBox = createCheckBoxElement(newElement.getSign());
            checkBox.setArea(targetArea);
            dropElements.add(checkBox);
            dropElements.add(newElement);
            // The reported position is the base slot plus the order of this source, e.g. base 2
            // and the third source (index 2) gives 4.
            dropResults.put(sourceElementSign, new AdanalyticsDropResult(targetIndex + index, newElement.getSign(), isTargetSingleF7));
        }
        return true;
    }

    /**
     * 取目标区域
     *
     * @param plugin  页面插件
     * @param sign    关联元素标识
     */
    public static String getAreaSign(EMRAdanalyticParamsPlugin plugin, String sign) {
        // Returns null when the page, the sign or the owning area cannot be found; a sign that
        // names an area returns that sign itself.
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

    /**
     * 获取已排序的选中的批量移动的元素（根据顺序）
     *
     * @param plugin
     * @param elementSign
     * @return
     */
    public static List<String> getSortedSelectedElements(EMRAdanalyticParamsPlugin plugin, String elementSign) {
        String areaSign = getAreaSign(plugin, elementSign);
        // The selected signs are held per area, so only the selection of the area that contains
        // elementSign is considered.
        List<String> batchMoveEleSigns = RelationModelFieldAreaHelper.getBatchMoveInfo(plugin).get(areaSign);
        Page page = plugin.getPage(plugin.getView());
        kd.epm.epbs.business.page.model.Area area = (kd.epm.epbs.business.page.model.Area) page.seaechSign(areaSign);
        if (area != null && CollectionUtils.isNotEmpty(batchMoveEleSigns) && CollectionUtils.isNotEmpty(area.getElementListList())) {
            List<Element> elements = area.getElementListList();
            Map<String, Integer> signIndexMap = new HashMap<>(elements.size());
            for (int i = 0; i < elements.size(); i++) {
                signIndexMap.put(elements.get(i).getSign(), i);
            }
            // Sorts that list in place by current position in the area; signs no longer in the
            // area get Integer.MAX_VALUE and go last.
            batchMoveEleSigns.sort(Comparator.comparingInt(s -> signIndexMap.getOrDefault(s, Integer.MAX_VALUE)));
        }
        // A null selection becomes an empty list, so callers can iterate without a null check.
        return batchMoveEleSigns == null ? new ArrayList<>(1) : batchMoveEleSigns;
    }

    /**
     * 开启除复选框外所有元素的拖拽
     *
     * @param view
     * @param areaList
     * @return
     */
    public static boolean setAllDragExceptCB(IFormView view, List<kd.epm.epbs.business.page.model.Area> areaList) {
        // Returns false without touching the view when there are no areas to process.
        if (CollectionUtils.isNotEmpty(areaList)) {
            areaList.forEach(a -> {
                // Every area is a drop target; within it, checkboxes are neither draggable nor
                // droppable, while all other controls are both.
                view.getControl(a.getSign()).setDroppable(true);
                if (CollectionUtils.isNotEmpty(a.getElementListList())) {
                    a.getElementListList().forEach(e -> {
                        Control control = view.getControl(e.getSign());
                        //复选框不能拖拽
                        if (isCheckBox(e.getSign())) {
                            control.setDroppable(false);
                            control.setDraggable(false);
                        } else {
                            control.setDroppable(true);
                            control.setDraggable(true);
                        }
                    });
                }
            });
            return true;
        }
        return false;
    }

    /**
     * 创建 复选框
     *
     * @param eleSign 具体元素标识
     * @return
     */
    public static CheckBox createCheckBoxElement(String eleSign) {
        // The checkbox has no title and takes its sign from the element, which is how isCheckBox
        // and removeCheckBoxSign find the pair later.
        CheckBox checkBox = new CheckBox("", addCheckBoxSign(eleSign));
        AdanalyticsStyleHelper.setBatchMoveCheckBoxStyle(checkBox);
        return checkBox;
    }

    public static String addCheckBoxSign(String sign) {
        return sign + CHECKBOX_SIGN;
    }

    public static boolean isCheckBox(String sign) {
        return sign.endsWith(CHECKBOX_SIGN);
    }

    public static String removeCheckBoxSign(String sign) {
        // Because the sign ends with the suffix, lastIndexOf finds exactly that suffix, so
        // "a_cb_cb" becomes "a_cb"; signs without it are returned unchanged.
        if (isCheckBox(sign)) {
            return sign.substring(0, sign.lastIndexOf(CHECKBOX_SIGN));
        } else {
            return sign;
        }
    }

    /**
     * 根据拖拽后的控件，修复区域所有的样式
     *
     * @param area
     */
    protected static void repairStyle(Area area) {
        // Branches are tried in order, so the specific element types are matched first and any
        // other BaseEditElement gets the dimension F7 style.
        for (Element element : area.getElementListList()) {
            if (element instanceof TextEditElement) {
                TextEditElement textEditElement = (TextEditElement) element;
                // A text edit with no entity gets the plain relation style, and one bound to an
                // entity gets the dimension F8 style.
                if (StringUtils.isEmpty(textEditElement.getEntity())) {
                    AdanalyticsStyleHelper.setRelationWithCBStyle(element);
                } else {
                    AdanalyticsStyleHelper.setRelationDimF8WithCBStyle(element);
                }
            } else if (element instanceof MutilComboEditElement || element instanceof ComboEditElement) {
                // Both combo kinds made by createFmoneyControl share the measure style, whichever
                // area they ended up in.
                AdanalyticsStyleHelper.setFmoneyWithCBStyle(element);
            }
            else if (element instanceof CheckBox) {//复选框控件样式
                AdanalyticsStyleHelper.setBatchMoveCheckBoxStyle(element);
            } else if (element instanceof BaseEditElement) {
                AdanalyticsStyleHelper.setRelationDimF7WithCBStyle(element);
            }
        }
    }

}
