/*
 * Static style presets for filter-area elements. Twelve of the methods give an Element a fixed
 * width, a 12 font size, label direction "v" and a new Style whose margin is "0" on all four
 * sides, so the field sits flush against its neighbours in the panel. Plain filter fields get
 * 320px, and the presets in the batch-operation section get 280px. setBatchMoveCheckBoxStyle does
 * not style the element directly; it registers a callback that styles the FieldAp when one is
 * passed to it. setControlWidth resizes a control that is already on a form view, through the
 * view's metadata update rather than through an Element.
 */
package kd.epm.emr.formplugin.adanalytics.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.page.model.Element;

/**
 * 过滤区样式辅助类
 */
public class AdanalyticsStyleHelper {
    /**
     * Single-value dimension field preset: MutilModelElementHelper.createElement applies it to
     * page-panel BaseEditElements, and repairStyle reapplies it after every drag and drop. A new
     * Style and Margin are built on each call, so no two elements share one style object.
     */
    public static void setMuitlDimF7Style(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }	
	
    /**
     * Multi-value dimension field preset, applied to TextEditElements by createElement and
     * repairStyle. Its settings match setMuitlDimF7Style, so a field keeps the same footprint when
     * it moves between panels.
     */
    public static void setMuitlDimF8Style(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg); 
        element.setStyle(sl);
    }
    
    /**
     * Same 320px, zero-margin preset for relation-dimension single-value fields.
     */
    public static void setRelationDimF7Style(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg); 
        element.setStyle(sl);
    }	
	
    /**
     * Same 320px, zero-margin preset for relation-dimension multi-value fields.
     */
    public static void setRelationDimF8Style(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg); 
        element.setStyle(sl);
    }
        
    
    /**
     * Same 320px, zero-margin preset for relation fields.
     */
    public static void setRelationStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg); 
        element.setStyle(sl);
    }
    
    /**
     * Same 320px, zero-margin preset for amount fields.
     */
    public static void setFmoneyStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("320px"));
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg); 
        element.setStyle(sl);
    }
    
    /**
     * Works on a live control by key, so no Element is needed. A null view, an empty key or an
     * empty width makes it return without doing anything. For example, setControlWidth(view,
     * "mutil_f7_12", "280px") sends the single entry "w" with the value 280px to
     * updateControlMetadata.
     */
    public static void setControlWidth(IFormView view, String controlKey, String width) {
        if (view == null) {
            return;
        }
        if (StringUtils.isEmpty(controlKey)) {
            return;
        }
        if (StringUtils.isEmpty(width)) {
            return;
        }
        // The map is sized for one entry because only the width property is sent.
        Map<String, Object> prop = new HashMap<String, Object>(1);
        prop.put("w", new LocaleString(width));
        view.updateControlMetadata(controlKey, prop);
    }
    
    // ===============================带批量操作的样式=================================
    
    public static void setMuitlDimF7WithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Batch-operation variants keep every other setting of the plain presets but use a width
        // of 280px instead of 320px.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }
    
    public static void setMuitlDimF8WithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Multi-value counterpart of the 280px single-value preset above.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }   

     public static void setFmoneyWithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Amount field preset at the narrower 280px width.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }
        
    
    /**
     * The margin Style is built once and captured by the callback, so every FieldAp the callback
     * styles receives the same Style instance.
     */
    public static void setBatchMoveCheckBoxStyle(Element element) {
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		Padding pd = new Padding();
		{
			pd.setTop("0px");
			pd.setRight("0px");
			pd.setLeft("0px");
			pd.setBottom("0px");
		}
		sl.setMargin(mg);
		
	    // Styling runs only when the callback is given a field appearance. The cast assumes that
	    // appearance is a FieldAp, and a different type would throw ClassCastException.
	    element.setCustomStyle((fieldAp)->{
				FieldAp newfilap = (FieldAp)fieldAp;
				// The width of 30px is much narrower than the 280px and 320px fields.
				newfilap.setWidth(new LocaleString("30px"));// 重要
				// 修改控件及labl样式
				newfilap.setFontSize(12);
				newfilap.setStyle(sl);
				// Enables update events on the field.
				newfilap.setFireUpdEvt(true);
			});
    }
    
    public static void setRelationDimF7WithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Relation-dimension single-value preset at 280px.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }
    
    public static void setRelationDimF8WithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Relation-dimension multi-value preset at 280px.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }   
    
    public static void setRelationWithCBStyle(Element element) {
    	// 修改控件及labl样式
        element.setWidth(new LocaleString("280px"));
        // Relation field preset at 280px.
        element.setFontSize(12);
        element.setLabelDirection("v");
        Style sl = new Style();
		Margin mg = new Margin();
		mg.setTop("0");
		mg.setBottom("0");
		mg.setRight("0");
		mg.setLeft("0");
		sl.setMargin(mg);
        element.setStyle(sl);
    }
    
}
