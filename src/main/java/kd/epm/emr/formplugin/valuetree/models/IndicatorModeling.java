package kd.epm.emr.formplugin.valuetree.models;

public class IndicatorModeling {
}
