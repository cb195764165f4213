/*
 * Outcome values per report, where WARNING never replaces FAIL once it is set.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** The articulation check outcome of one report: passed, failed (blocking) or failed as a warning only. */
public enum CheckResultenum {
    PASS, FAIL, WARNING
}
