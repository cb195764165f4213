package kd.epm.emr.common.spread.sheet;

public class Cell {
}
