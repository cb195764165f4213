package kd.epm.emr.common.spread.command.style;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.spread.command.rangedefined.CellArea;

/** A style and the cell areas to give it. */
public class AreasStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<CellArea> range = new ArrayList<>();
    private CellStyleInfo style;

    public List<CellArea> getRange() {
        return range;
    }

    public void setRange(List<CellArea> range) {
        this.range = range;
    }

    public CellStyleInfo getStyle() {
        return style;
    }

    public void setStyle(CellStyleInfo style) {
        this.style = style;
    }
}
