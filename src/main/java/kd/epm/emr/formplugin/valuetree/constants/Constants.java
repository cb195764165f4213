/*
 * String keys for the value tree form: control and button keys, the form id, filter and solution
 * keys, and two keys ending in _STRING. It also holds two enums, PropsDataType for kinds of data
 * payloads and CallBackType for kinds of callback events. Code that uses these constants matches
 * on their values, so changing a literal here changes it for every such user.
 */
package kd.epm.emr.formplugin.valuetree.constants;

public class Constants {
    public static final String LABEL_ID = "id";
    public static final String LABEL_CATEGORY_NAME = "label_category_name";
    public static final String LABEL_VALUE_TREE_NAME = "label_value_tree_name";
    public static final String LABEL_VALUE_TREE_NUMBER = "label_number";
    public static final String DATA_VALUE_TREE = "data_value_tree";
    public static final String CTRL_QUOTA_SINGLE = "quota_select_single";
    public static final String CTRL_QUOTA_MULTI = "quota_select_multi";
    public static final String BTN_SAVE = "save";
    public static final String BTN_MODIFY_BASEDATA = "modify_basedata";
    public static final String FORM_ID = "emr_value_tree";
    public static final String EPDM_QUOTAEDIT_DMFILTER = "epdm_quotaedit_dmfilter";
    public static final String EPDM_QUOTAEDIT_SQLFILTER = "epdm_quotaedit_sqlfilter";
    public static final String EPDM_QUOTAEDIT_OLAPFILTER = "epdm_quotaedit_olapfilter";
    public static final String VALUE_TREE_SOLUTION = "value_tree_solution";
    public static final String VALUE_TREE_SOLUTION_FILTER = "value_tree_solution1";
    public static final String VALUE_TREE_COMMON_FILTER_VALUE = "common_filter_value";
    public static final String FILTER_AP = "filtergridap";
    public static final String REPORT_FILTER_KEY = "reportfilterap";
    public static final String EPDM_VALUETREE_ADDNEW = "epdm_valuetree_addnew";
    public static final String UIDATA_STRING = "UIDATA_STRING";
    public static final String NODE_ENTITY_STRING = "NODE_ENTITY_STRING";
    public static final String CTL_CUSTOMCONTROLAP_FILTER = "customcontrolap1";

    /**
     * Both enums expose each constant's name through name() and its position through ordinal().
     * Renaming or reordering a constant changes those values for any code that stores or compares
     * them.
     */
    public static enum PropsDataType {
    	DATA_INIT, DATA_GET_ITEMS, DATA_DIM_F7, DATA_SELECT_TOP_INDICATOR, DATA_SELECT_SUB_INDICATOR, DATA_SAVE, DATA_FILTER, DATA_PREVIEW, DATA_EMPTY, DATA_NULL
    	,DATA_COMMON_FILTER,DATA_SEARCH, DATA_UPDATE_INDICATOR;
    }

    public static enum CallBackType {
    	EVENT_GET_ITEMS, EVENT_DIM_F7, EVENT_PROPERTY_CHANGED, EVENT_SELECT_TOP_INDICATOR, EVENT_SELECT_SUB_INDICATOR, EVENT_SAVE, EVENT_FILTER, EVENT_UPDATE_CACHE
    	,EVENT_COMMON_FILTER,EVENT_CREATE_SOLUTION;
    }

}
