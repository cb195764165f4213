/*
 * Dimension filter fields across three panels: column, row and page. Each field's sign encodes its
 * dimension id, "mutil_f7_" plus the id, with "_mutillast" appended for multi-value fields, and
 * getF7DimIdBySign reverses that encoding. createElement builds a single-value BaseEditElement for
 * the page panel and a multi-value TextEditElement for the other panels. drop moves a field
 * between panels: it validates the move, clears the value when the field type changes, recreates
 * the field at the target position, restyles all three panels, then stores and re-renders the page
 * and re-enables dragging.
 */
package kd.epm.emr.formplugin.adanalytics.control;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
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
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class MutilModelElementHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, MutilModelElementHelper.class);
    public static final String MUTILCOLPANEL = "mutilcolpanel";
    public static final String MUTILROWPANEL = "mutilrowpanel";
    public static final String MUTILPAGEPANEL = "mutilpagepanel";

    /**
     * The panels that drop restyles and re-enables for dragging after each move.
     */
    public static final List<String> AREASIGNLIST = Arrays.asList(MUTILCOLPANEL, MUTILROWPANEL, MUTILPAGEPANEL);
    public static final String F7_SIGNPREFIX = "mutil_f7_";
    public static final String F7_SIGNSUFFIX = "_mutillast"; 
    
    /**
     * Example: dimId 123 gives "mutil_f7_123" when isSingle is true and "mutil_f7_123_mutillast"
     * when it is false. An id that LongUtil rejects gives "".
     */
    public static String getF7Sign(Long dimId, boolean isSingle) {
        if (!LongUtil.isvalidLong(dimId)) {
            return "";
        }
    	if(isSingle) {
    		return F7_SIGNPREFIX + dimId;
    	}
    	else {
    		return F7_SIGNPREFIX + dimId + F7_SIGNSUFFIX;
    		
    	}
    }

    /**
     * Example: "mutil_f7_123_mutillast" loses the prefix and then the suffix, leaving "123", which
     * becomes 123L. An empty sign gives 0L. replace removes every occurrence of each marker,
     * wherever it appears.
     */
    public static Long getF7DimIdBySign(String f7Sign) {
        if (StringUtils.isEmpty(f7Sign)) {
            return 0L;
        }
        else {
        	f7Sign = f7Sign.replace(F7_SIGNPREFIX, "");
        	f7Sign = f7Sign.replace(F7_SIGNSUFFIX, "");
            return TypeUtils.convertToLong(f7Sign);
        }
    }

    public static Element createElement(EmrAdanalyticsQueryPlugin plugin, DimensionBean dimBean, boolean isSingle) {
        // isSingle drives both the sign suffix and the element class, so one dimension gets a
        // different sign in the page panel than in the other panels.
        String f7Sign = getF7Sign(dimBean.getId(), isSingle);
        String memberTreemodel = dimBean.getDimType().getMemberTreemodel();
        Element element = null;
        if (isSingle) {
            element = new BaseEditElement(dimBean.getNameString(), f7Sign, memberTreemodel);
            element.setMustInput(true);
            AdanalyticsStyleHelper.setMuitlDimF7Style(element);
        }
        else {
        	
        	// The multi-value field is created through the plugin's dynamic-element factory as a
        	// TextEditElement.
        	element = plugin.getDynamicElememt(dimBean.getNameString(), f7Sign, memberTreemodel, TextEditElement.class, false);
            element.setMustInput(true);
            AdanalyticsStyleHelper.setMuitlDimF8Style(element);
        }
        return element;
    }

    public static AdanalyticsDropResult drop(EmrAdanalyticsQueryPlugin plugin, String targetAreaSign, String targetBeforeElementSign,
                                  String sourceElementSign) {
        // Only the three panel signs are accepted, ignoring case. Any other target returns an
        // empty result, and the page stays unchanged.
        if (!MUTILCOLPANEL.equalsIgnoreCase(targetAreaSign) && !MUTILROWPANEL.equalsIgnoreCase(targetAreaSign) && !MUTILPAGEPANEL.equalsIgnoreCase(targetAreaSign)) {
            return new AdanalyticsDropResult();
        }
        Long modelId = HeadAreaHelper.getModelId(plugin,true);
        Long dimId = getF7DimIdBySign(sourceElementSign);
        if (!LongUtil.isvalidLong(dimId)) {
            return new AdanalyticsDropResult();
        }
        // The dimension is read from the model cache for the head area's model. An unknown id ends
        // the drop.
        DimensionBean dimensionBean = (DimensionBean) EpbsModelCacheHelper.get(modelId).getDimensionById(dimId);
        if (dimensionBean == null) {
            return new AdanalyticsDropResult();
        }

        Page page = plugin.getPage(plugin.getView());
        Area targetArea = (Area) page.seaechSign(targetAreaSign);
        Element sourceElement = (Element) page.seaechSign(sourceElementSign);
        if (sourceElement == null) {
            return new AdanalyticsDropResult();
        }
        Area sourceArea = sourceElement.getArea();
        // The source panel must keep at least one field, so moving its only field is refused with
        // a tip. This also blocks reordering within a panel that holds a single field.
        if (sourceArea.getElementListList().size() <= 1) {
            plugin.getView().showTipNotification(ResManager.loadKDString("无法移动，需保留至少一个维度。", "MutilModelElementHelper_0", "epm-emr-formplugin", new Object[0]));
            return new AdanalyticsDropResult();
        }
        //前后区类型变化，附值
        boolean isSourceSingleF7 = MUTILPAGEPANEL.equalsIgnoreCase(sourceArea.getSign());
        boolean isTargetSingleF7 = MUTILPAGEPANEL.equalsIgnoreCase(targetAreaSign);
        if(isSourceSingleF7 != isTargetSingleF7) {
        	try {
        		if(isSourceSingleF7) {
        			plugin.setValue(sourceElementSign, null);
        		}
        		else {
        			plugin.setValue(sourceElementSign, "");
        		}
        	}catch(Exception ex) {
        		log.error("emr drop setvalue null fail", ex);
        	}
        	
        }
        
        // Removing the field from both panels covers a drop within the same panel. The field is
        // rebuilt because its class and its sign suffix depend on the target panel.
        targetArea.removeElememt(sourceElementSign);
        sourceArea.removeElememt(sourceElementSign);
        Element newSourceElement = createElement(plugin, dimensionBean, isTargetSingleF7);
        sourceElementSign = newSourceElement.getSign();
        int index = -1;
        // The insertion index is found after the removal, so it is the position in the list as it
        // now stands. Example: with target [A, B, C] and a drop before C, index is 2 and the
        // result is [A, B, X, C]. If there is no before-sign or no such element, index stays -1
        // and the field is appended.
        if (StringUtils.isNotEmpty(targetBeforeElementSign)) {
            Element targetElement = (Element) page.seaechSign(targetBeforeElementSign);
            if (targetElement != null) {
                index = targetArea.getElementListList().indexOf(targetElement);
            }
        }

        newSourceElement.setArea(targetArea);
        if (index >= 0) {
            targetArea.getElementListList().add(index, newSourceElement);
        }
        else {
            targetArea.getElementListList().add(newSourceElement);
        }

        // Every panel is restyled, not only the source and target panels, so each field matches
        // its class again.
        for (String areaSign : AREASIGNLIST) {
            Area area = (Area) page.seaechSign(areaSign);
            if (area != null) {
                repairStyle(area);
            }
        }
        // The page is stored on the view before it is rendered, and dragging is re-enabled only
        // after rendering.
        plugin.setPage(plugin.getView(), page);
        page.updatePage(plugin.getView());
        FormHelper.setAllDrag(plugin.getView(), FormHelper.getFilterAreas(page.getAreaList(), AREASIGNLIST));
        // The result reports the insertion index (-1 when the field was appended), the field's new
        // sign, and whether it is single-value.
        return new AdanalyticsDropResult(index, sourceElementSign,isTargetSingleF7);
    }

    /**
     * Picks the preset by class: BaseEditElement gets the single-value style and TextEditElement
     * gets the multi-value style. Elements of any other class are left unchanged.
     */
    protected static void repairStyle(Area area) {
        for (Element element : area.getElementListList()) {
            if (element instanceof BaseEditElement) {
                AdanalyticsStyleHelper.setMuitlDimF7Style(element);
            }
            else if (element instanceof TextEditElement) {
                AdanalyticsStyleHelper.setMuitlDimF8Style(element);
            }
        }
    }
}
