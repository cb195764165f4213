// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.bizmodel.er): naming of business model tables.
package kd.epm.epbs.business.model.bizmodel.er;

import java.util.Locale;

public class BizModelErInitHelper {
    /** Number of the catalog that holds business model tables. */
    public static final String TABLE_CATALOG = "epbs_bizmodel_table";

    /** Column name of a dimension in a business model table. */
    public static String convertFieldName(String dimNumber) {
        return "f" + dimNumber.toLowerCase(Locale.ROOT);
    }
}
