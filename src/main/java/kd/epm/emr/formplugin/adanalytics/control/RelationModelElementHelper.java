/*
 * Builds and rearranges the edit controls of a relation-model query page, where fields can be
 * dragged among column, row, page and hidden areas. Each field control is keyed by a sign built
 * from the field id. Controls in the page and hidden areas get a sign without the suffix; all
 * others get the suffix, and the id can be read back from either form. drop and dropFmoney load
 * the page from the plugin view, remove the dragged element, rebuild it for its target area and
 * reapply styles in all four areas. They then write the page back to the view and re-enable
 * dragging, with createElement and createFmoneyControl supplying the rebuilt controls.
 */
package kd.epm.emr.formplugin.adanalytics.control;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsDropResult;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;
import kd.epm.emr.formplugin.adanalytics.query.HeadAreaHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.LongUtil;

public class RelationModelElementHelper {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, RelationModelElementHelper.class);
    //关联维度
    public static final String RELATIONPAGEPANEL = "relationpagepanel";
    public static final String RELATIONCOLPANEL = "relationcolpanel";
    public static final String RELATIONROWPANEL = "relationrowpanel";
    public static final String RELATIONHIDEPANEL = "relationhidepanel";
    //以上区域可以拖动字段
    public static final List<String> AREASIGNLIST = Arrays.asList(RELATIONCOLPANEL, RELATIONROWPANEL,
            RELATIONPAGEPANEL, RELATIONHIDEPANEL);
    /**
     * Areas treated as single-value F7 areas: drop exempts them from the keep-one-field rule and
     * builds their controls with isSingle true.
     */
    public static final List<String> PAGEAREALIST = Arrays.asList(RELATIONPAGEPANEL, RELATIONHIDEPANEL);//F7

    /**
     * Field id 42 gives the sign relation_f7_42 in a single area and relation_f7_42_relationlast
     * elsewhere.
     */
    public static final String F7_SIGNPREFIX = "relation_f7_";
    public static final String F7_SIGNSUFFIX = "_relationlast";
    public static final String EmptyValue = " ";

    //维度id=》sign
    public static String getF7Sign(Long relationId, boolean isSingle) {
        // When LongUtil.isvalidLong rejects the id, an empty sign is returned instead of one
        // embedding the id.
        if (!LongUtil.isvalidLong(relationId)) {
            return "";
        }
        if (isSingle) {
            return F7_SIGNPREFIX + relationId;
        } else {
            return F7_SIGNPREFIX + relationId + F7_SIGNSUFFIX;
        }
    }

    //sign=》维度id
    public static Long getF7RelationIdBySign(String f7Sign) {
        if (StringUtils.isEmpty(f7Sign)) {
            return 0L;
        }
        // Strips both markers textually, so "relation_f7_42_relationlast" becomes "42" and then
        // 42L; a null or empty sign gives 0L.
        return TypeUtils.convertToLong(f7Sign.replace(F7_SIGNPREFIX, "").replace(F7_SIGNSUFFIX, ""));
    }

    /**
     * A dimension-backed field gets a required dynamic element over its dimension's member tree
     * model. An enum field gets a button-styled text edit, with the icon only when single. Any
     * other field, or a dimension field whose dimension lookup returns null, falls through to a
     * plain text edit.
     */
    public static Element createElement(EmrAdanalyticsQueryPlugin plugin, BizModelFieldBean relationBean, boolean isSingle) {
        Element element = null;
        String f7Sign = getF7Sign(relationBean.getId(), isSingle);
        if (LongUtil.isvalidLong(relationBean.getDimensionId())) {//有维度
            DimensionBean dimBean = AdanalyticsModelHelper.getDimensionById(relationBean.getModeId(), relationBean.getDimensionId());
            if (dimBean != null) {
                String memberTreemodel = dimBean.getDimType().getMemberTreemodel();
                element = plugin.getDynamicElememt(relationBean.getNameString(), f7Sign, memberTreemodel, TextEditElement.class, false);
                element.setMustInput(true);
                AdanalyticsStyleHelper.setRelationDimF8Style(element);
            }
        } else if (relationBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
            TextEditElement textEditElement = new TextEditElement(relationBean.getNameString(), f7Sign, "");
            textEditElement.setEditStyle(1);
            textEditElement.setShowTitle(false);
            element = textEditElement;
            if (isSingle) {
                textEditElement.setTextBtnIcon("kdfont kdfont-f");
            }//引入kdfont
            AdanalyticsStyleHelper.setRelationDimF8Style(element);//同f7
        }//其他数据类型
        if (element == null) {
            TextEditElement textEditElement = new TextEditElement(relationBean.getNameString(), f7Sign, "");
            textEditElement.setEditStyle(1);
            textEditElement.setShowTitle(false);
            element = textEditElement;
            AdanalyticsStyleHelper.setRelationStyle(element);
        }
        return element;
    }

    public static Element createFmoneyControl(Long modelId, Long bizModelId, String f7Flag) {
        List<ComboItem> comboItemList = Lists.newArrayListWithExpectedSize(100);
        // With an invalid business model id the combo is still built, just with no items.
        if (LongUtil.isvalidLong(bizModelId)) {
            List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getFmoneyRelationFileds(modelId, bizModelId);
            for (BizModelFieldBean relationFieldBean : fieldBeans) {
                // Each item shows the field name and carries the field id as its string value.
                comboItemList.add(new ComboItem(new LocaleString(relationFieldBean.getNameString()), relationFieldBean.getId().toString()));
            }
        }
        MutilComboEditElement element = new MutilComboEditElement(f7Flag,
                ResManager.loadKDString("度量", "RelationModelElementHelper_0", "epm-emr-formplugin"), comboItemList);
        element.setMustInput(true);
        element.setMustinput(true);
        AdanalyticsStyleHelper.setFmoneyStyle(element);
        return element;
    }

    /**
     * Every rejection returns an empty result; success returns the insertion index (-1 when
     * appended), the rebuilt sign and whether the target is a single area.
     */
    public static AdanalyticsDropResult drop(EmrAdanalyticsQueryPlugin plugin, String targetAreaSign, String targetBeforeElementSign,
                                             String sourceElementSign, BizModelFieldBean relationFieldBean) {
        if (!AREASIGNLIST.contains(targetAreaSign)) {
            return new AdanalyticsDropResult();
        }

        if (relationFieldBean == null) {
            return new AdanalyticsDropResult();
        }

        Page page = plugin.getPage(plugin.getView());
        Area targetArea = page.seaechSign(targetAreaSign);
        Element sourceElement = page.seaechSign(sourceElementSign);

        if (sourceElement == null) {
            return new AdanalyticsDropResult();
        }

        // Column and row areas must keep at least one field, while page and hidden areas may be
        // emptied by a drag.
        Area sourceArea = sourceElement.getArea();

        //源列只有一个字段时不允许拖动
        if (sourceArea.getElementListList().size() <= 1 && !PAGEAREALIST.contains(sourceArea.getSign())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个字段。", "RelationModelElementHelper_1", "epm-emr-formplugin"));
            return new AdanalyticsDropResult();
        }

        boolean isSourceSingleF7 = PAGEAREALIST.contains(sourceArea.getSign());
        boolean isTargetSingleF7 = PAGEAREALIST.contains(targetAreaSign);
        // Moving between a single and a multi area changes the value shape, so the old value is
        // reset: to null when leaving a single area, to an empty string otherwise; a failure is
        // only logged and the drop goes on.
        if (isSourceSingleF7 != isTargetSingleF7) {//f7类型发生变化,清空上次选值
            try {
                if (isSourceSingleF7) {
                    plugin.setValue(sourceElementSign, null);
                } else {
                    plugin.setValue(sourceElementSign, "");
                }
            } catch (Exception ex) {
                log.error("emr drop setvalue null fail", ex);
            }
        }
        //移除
        targetArea.removeElememt(sourceElementSign);
        sourceArea.removeElememt(sourceElementSign);
        //新建
        Element newSourceElement = createElement(plugin, relationFieldBean, isTargetSingleF7);
        // The sign must be taken from the rebuilt control because the suffix follows the target;
        // dragging relation_f7_42 from the page area to the row area yields
        // relation_f7_42_relationlast.
        sourceElementSign = newSourceElement.getSign();

        //位置
        int index = -1;
        // The index is looked up after removal, so it refers to the list without the dragged
        // element; a missing or unknown before-sign leaves -1 and the control is appended.
        if (StringUtils.isNotEmpty(targetBeforeElementSign)) {
            Element targetElement = page.seaechSign(targetBeforeElementSign);
            if (targetElement != null) {
                index = targetArea.getElementListList().indexOf(targetElement);
            }
        }

        newSourceElement.setArea(targetArea);
        if (index >= 0) {
            targetArea.getElementListList().add(index, newSourceElement);
        } else {
            targetArea.getElementListList().add(newSourceElement);
        }

        //修复样式
        for (String areaSign : AREASIGNLIST) {
            Area area = page.seaechSign(areaSign);
            if (area != null) {
                repairStyle(area);
            }
        }

        // The edited page is stored on the view before updatePage renders it; dragging is then
        // re-enabled on the four drag areas only.
        plugin.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        FormHelper.setAllDrag(plugin.getView(), FormHelper.getFilterAreas(page.getAreaList(), AREASIGNLIST));
        return new AdanalyticsDropResult(index, sourceElementSign, isTargetSingleF7);

    }

    /**
     * The measure control may only go to the column or row area; page and hidden targets show a
     * tip, and any other target is ignored silently.
     */
    public static AdanalyticsDropResult dropFmoney(EmrAdanalyticsQueryPlugin plugin, String targetAreaSign, String sourceElementSign) {
        if (RELATIONPAGEPANEL.equalsIgnoreCase(targetAreaSign)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("度量不能拖动到页面维。", "RelationModelElementHelper_2", "epm-emr-formplugin"));
            return new AdanalyticsDropResult();
        } else if (RELATIONHIDEPANEL.equalsIgnoreCase(targetAreaSign)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("度量不能拖动到隐藏维。", "RelationModelElementHelper_3", "epm-emr-formplugin"));
            return new AdanalyticsDropResult();
        } else if (RELATIONCOLPANEL.equalsIgnoreCase(targetAreaSign) || RELATIONROWPANEL.equalsIgnoreCase(targetAreaSign)) {
            //do nothing
        } else {
            return new AdanalyticsDropResult();
        }

        // Header data is read for the model and business model ids needed to rebuild the measure
        // combo.
        HeadAreaDto headAreaDto = HeadAreaHelper.getData(plugin);

        Page page = plugin.getPage(plugin.getView());
        Area targetArea = page.seaechSign(targetAreaSign);
        Element sourceElement = page.seaechSign(sourceElementSign);
        if (sourceElement == null) {
            return new AdanalyticsDropResult();
        }

        // Unlike drop, a drop into the same area is a no-op, and the keep-one-field rule has no
        // page or hidden exemption.
        Area sourceArea = sourceElement.getArea();
        //相同区域不移动
        if (targetArea.getSign().equalsIgnoreCase(sourceArea.getSign())) {
            return new AdanalyticsDropResult();
        }
        //源列只有一个字段时不允许拖动
        if (sourceArea.getElementListList().size() <= 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个字段。", "RelationModelElementHelper_1", "epm-emr-formplugin"));
            return new AdanalyticsDropResult();
        }

        //移除
        targetArea.removeElememt(sourceElementSign);
        sourceArea.removeElememt(sourceElementSign);
        //新建
        Element newSourceElement = createFmoneyControl(headAreaDto.getModelId(), headAreaDto.getBizModelId(), sourceElementSign);
        newSourceElement.setArea(targetArea);
        targetArea.getElementListList().add(newSourceElement);

        //修复样式
        for (String areaSign : AREASIGNLIST) {
            Area area = page.seaechSign(areaSign);
            if (area != null) {
                repairStyle(area);
            }
        }

        plugin.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        FormHelper.setAllDrag(plugin.getView(), FormHelper.getFilterAreas(page.getAreaList(), AREASIGNLIST));
        return new AdanalyticsDropResult(-1, sourceElementSign, false);
    }

    /**
     * Branches are tested in order, so an element matching several types gets only the first
     * style. A text edit with no entity gets the plain relation style and one bound to an entity
     * gets the F8 style.
     */
    protected static void repairStyle(Area area) {
        for (Element element : area.getElementListList()) {
            if (element instanceof BaseEditElement) {
                AdanalyticsStyleHelper.setRelationDimF7Style(element);
            } else if (element instanceof TextEditElement) {
                TextEditElement textEditElement = (TextEditElement) element;
                if (StringUtils.isEmpty(textEditElement.getEntity())) {
                    AdanalyticsStyleHelper.setRelationStyle(element);
                } else {
                    AdanalyticsStyleHelper.setRelationDimF8Style(element);
                }
            } else if (element instanceof MutilComboEditElement) {
                AdanalyticsStyleHelper.setFmoneyStyle(element);
            }
        }
    }
}
