package kd.epm.emr.common.spread.domain.view.js;

public class SpreadProperties {
}
