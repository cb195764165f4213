package kd.epm.emr.business.rules.articulationcheck.utils;

public class ArticulationCheckHelper {
}
