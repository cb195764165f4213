// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.helper): builds the text of a V(...) formula.
package kd.epm.epbs.business.rules.helper;

import java.util.ArrayList;
import java.util.List;

public class VFormulaBuilder {
    private String template;
    private final List<String> params = new ArrayList<>();

    public VFormulaBuilder addTemplate(String template) {
        this.template = template;
        return this;
    }

    public VFormulaBuilder add(String param) {
        params.add(param);
        return this;
    }

    /** A field.member pair. */
    public VFormulaBuilder add(String number, String value) {
        params.add(number + "." + value);
        return this;
    }

    /** A field with a condition and its value ("field.=2024", "field.in2024,2023"). */
    public VFormulaBuilder add(String number, String condition, String value) {
        params.add(number + "." + condition + value);
        return this;
    }

    /** V("@TMP.template","param",...), or V("param",...) without a template. */
    public String build() {
        StringBuilder sb = new StringBuilder("V(");
        if (template != null) {
            sb.append("\"@TMP.").append(template).append("\",");
        }
        for (int i = 0; i < params.size(); i++) {
            sb.append(i == 0 ? "" : ",").append('"').append(params.get(i)).append('"');
        }
        return sb.append(')').toString();
    }
}
