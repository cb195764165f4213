// Stand-in for the maker's base-service module (kd.epm.epbs.business.bosscheme): BosSchemeHelper.
package kd.epm.epbs.business.bosscheme;

public class BosSchemeHelper {
}
