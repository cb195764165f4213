package kd.epm.emr.common.spread.domain.view;

public class SpreadSelector {
}
