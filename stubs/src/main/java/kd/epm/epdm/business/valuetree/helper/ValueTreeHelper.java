// Stand-in for the maker's data platform (kd.epm.epdm.business.valuetree.helper): ValueTreeHelper.
package kd.epm.epdm.business.valuetree.helper;

public class ValueTreeHelper {
}
