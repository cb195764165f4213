package kd.epm.emr.common.spread.control;

public interface HideShowSpreadRowCols {
}
