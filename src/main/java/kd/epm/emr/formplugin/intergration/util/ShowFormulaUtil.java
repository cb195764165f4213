/*
 * Helpers for opening formula parameter forms. They choose which form id to show for a formula,
 * lower-case a formula's function name, and store a serialized ticketer in a form's custom
 * parameters under the VTICKETER key.
 */
package kd.epm.emr.formplugin.intergration.util;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.epm.emr.business.rules.articulationcheck.validate.FormulaTicketer;
import kd.epm.epbs.business.model.formula.Formula;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ShowFormulaUtil {

    public final static String FORMULAFILTER="filter";

    public final static String VTICKETER="vticketer";

    public final static String CONTAINSBN="containsbn";

    /**
     * 选择向导页面。
     * 配置了向导页面的，优先取配置的；
     * 没有配置的，有参数的取宽向导，没有参数的取普通向导。
     */
    public static void  selectGuidePage(Formula formula, FormShowParameter parameter, long modelId){
        // A configured guide page always wins. Otherwise a formula with at least one parameter
        // gets the wide form, and a formula with none gets the plain form.
        if(StringUtils.isNotEmpty(formula.getGuidepage())){
            parameter.setFormId(formula.getGuidepage());
        }else if(kd.bos.util.StringUtils.isEmpty(formula.getGuidepage())){
            //没有配置向导页的
            if(formula.getParam().size()>0){
                parameter.setFormId("emr_formulaparam_wide");
            }
            else{
                parameter.setFormId("emr_formulaparam");
            }
        }


    }

    public static String formula2LowerCase(String formulaStr){
         // Only the text before the first '(' is lower-cased, so "SUM(A1)" becomes "sum(A1)".
         // Input with no '(' gives -1 here, and substring then throws.
         int firstIndex=formulaStr.indexOf('(');
         formulaStr=formulaStr.substring(0,firstIndex).toLowerCase(Locale.ENGLISH)+formulaStr.substring(firstIndex);
         return formulaStr;
    }

    public static void setVTicketer(FormShowParameter parameter, FormulaTicketer<DynamicObject> ticketer) {
        parameter.setCustomParam(VTICKETER, ObjectSerialUtil.toByteSerialized(ticketer));
    }
}
