/*
 * Keeps the RPTINFO formula editor consistent: the formula's first parameter names the form field
 * holding the info, the second names the field holding the property, and the default-currency
 * property is allowed only while the info is the report entity. propertyChanged reacts to edits of
 * the info field by calling changeControlStatus, which clears and locks, or opens, the property
 * field. isAllowSetDefCurrency checks a finished value pair by the same rule.
 */
package kd.epm.emr.business.report.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.business.model.formula.Formula;

/**
 * The report-information formula RPTINFO(info, property): the property "default currency" only
 * applies to the info "report entity", so the property field is open only for that info.
 */
public class RptInfoFormulaHelper {
    public static final String RPTINFO = "RPTINFO";
    public static final String ENTITY_INFO = "entity";
    public static final String DEF_CURRENCY = "defcurrency";

    private static String param(Formula formula, int i) {
        List<Map<String, Object>> params = formula.getParam();
        // Yields the number of the i-th parameter, or null when the formula has too few parameters
        // or that parameter has no number.
        return params != null && params.size() > i && params.get(i).get("number") != null ? params.get(i).get("number").toString() : null;
    }

    /** Opens the property field for the entity info (else clears and locks it); the formula text is the one being edited. */
    public static void changeControlStatus(String formulaText, IFormView view, boolean isChange, Formula formula, AbstractFormPlugin plugin) {
        String info = param(formula, 0);
        String prop = param(formula, 1);
        if (info == null || prop == null) {
            return;
        }
        Object v = view.getModel().getValue(info);
        boolean isEntity = v != null && ENTITY_INFO.equalsIgnoreCase(v.toString());
        // When the info is not the entity, a real change clears any property, but a plain refresh
        // clears it only if it still holds the default currency, so other properties survive
        // reopening.
        if (!isEntity && (isChange || DEF_CURRENCY.equals(String.valueOf(view.getModel().getValue(prop))))) {
            view.getModel().setValue(prop, null);
        }
        view.setEnable(isEntity, prop);
    }

    public static void propertyChanged(PropertyChangedArgs e, IFormView view, Formula formula, AbstractFormPlugin plugin) {
        // Only an edit of the field named by the first parameter triggers the update, and it is
        // passed as a change.
        if (formula != null && RPTINFO.equalsIgnoreCase(formula.getNumber()) && e.getProperty() != null
                && e.getProperty().getName().equals(param(formula, 0))) {
            changeControlStatus(null, view, true, formula, plugin);
        }
    }

    /** Whether the values are allowed: the default currency property only with the entity info. */
    public static boolean isAllowSetDefCurrency(Formula formula, List<String> values) {
        if (formula == null || !RPTINFO.equalsIgnoreCase(formula.getNumber()) || values.size() < 2) {
            return true;
        }
        // Example: (account, defcurrency) gives false; (Entity, DefCurrency) gives true, since
        // both checks ignore case; (account, name) gives true. Fewer than two values always pass.
        return !DEF_CURRENCY.equalsIgnoreCase(values.get(1)) || ENTITY_INFO.equalsIgnoreCase(values.get(0));
    }
}
