/*
 * Copies the optional settings of a model-extension F7 style onto a page element before the
 * element is added to its area. Each margin side and each F7 property is applied only when
 * present: non-empty for strings, positive for font size.
 */
package kd.epm.emr.formplugin.analysis.f7.extend;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.epm.emr.business.analysis.f7.style.ModelExtendF7Style;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.common.util.StringUtils;

public class ModelExtendF7StyleHelper {

    public static void setStyle(Element f7, ModelExtendF7Style style){

        // A missing element or style leaves the element unchanged.
        if(f7 == null || style == null){
            return;
        }

        // A new Style holding only the given margin sides is set, replacing any style the element
        // had.
        if(style.getMargin()!=null){
            Style sl = new Style();
            Margin mg = new Margin();
            if(StringUtils.isNotEmpty(style.getMargin().getTop())){mg.setTop(style.getMargin().getTop());}
            if(StringUtils.isNotEmpty(style.getMargin().getBottom())){mg.setBottom(style.getMargin().getBottom());}
            if(StringUtils.isNotEmpty(style.getMargin().getLeft())){ mg.setLeft(style.getMargin().getLeft());}
            if(StringUtils.isNotEmpty(style.getMargin().getRight())){mg.setRight(style.getMargin().getRight());}
            sl.setMargin(mg);
            f7.setStyle(sl);
        }

        if(style.getF7Property()!=null){

            // A font size of zero or less counts as unset.
            if(style.getF7Property().getFontSize()>0){
                f7.setFontSize(style.getF7Property().getFontSize());
            }
            // Height, width and label width are wrapped in LocaleString because the element stores
            // them in that form.
            if(StringUtils.isNotEmpty( style.getF7Property().getHeight())){
                f7.setHeight(new LocaleString(style.getF7Property().getHeight()));
            }
            if(StringUtils.isNotEmpty( style.getF7Property().getWidth())){
                f7.setWidth(new LocaleString(style.getF7Property().getWidth()));
            }
            if(StringUtils.isNotEmpty( style.getF7Property().getFieldTextAlign())){
                f7.setFieldTextAlign(style.getF7Property().getFieldTextAlign());
            }
            if(StringUtils.isNotEmpty( style.getF7Property().getLabelWidth())){
                f7.setLabelWidth(new LocaleString(style.getF7Property().getLabelWidth()));
            }
            if(StringUtils.isNotEmpty( style.getF7Property().getLabelDirection())){
                f7.setLabelDirection(style.getF7Property().getLabelDirection());
            }
        }
    }
}
