// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.log): ScriptDebugLogInfoUtil.
package kd.epm.epbs.business.rules.support.log;

public class ScriptDebugLogInfoUtil {
}
