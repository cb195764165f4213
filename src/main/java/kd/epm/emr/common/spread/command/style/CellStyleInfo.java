package kd.epm.emr.common.spread.command.style;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The style to give cells; set fluently. */
public class CellStyleInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String backColor;
    private String foreColor;

    /** Background colour, e.g. "#66CDAA". */
    public CellStyleInfo ofBkc(String color) {
        this.backColor = color;
        return this;
    }

    /** Font colour. */
    public CellStyleInfo ofFc(String color) {
        this.foreColor = color;
        return this;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        if (backColor != null) {
            m.put("bc", backColor);
        }
        if (foreColor != null) {
            m.put("fc", foreColor);
        }
        return m;
    }
}
