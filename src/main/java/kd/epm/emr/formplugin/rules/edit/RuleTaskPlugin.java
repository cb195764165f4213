/*
 * Declares an empty placeholder class in the rules edit package.
 */
package kd.epm.emr.formplugin.rules.edit;

public class RuleTaskPlugin {
}
