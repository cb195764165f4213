/*
 * Names the business metrics the app records; each constant carries a lowercase key equal to its
 * own name.
 */
package kd.epm.emr.common.enums;

public enum BizMetricsEnum {
    EMR_REPORT_OPEN("emr_report_open"),
    EMR_REPORT_SAVE("emr_report_save"),
    EMR_REPORT_BATCH_EXPORT("emr_report_batch_export"),
    EMR_ADJ_INPUT_IMPORT("emr_adj_input_import"),
    EMR_DATA_ANALYSIS("emr_data_analysis"),
    EMR_SCRIPT_RULE("emr_script_rule"),
    EMR_DERIVATION_RULE("emr_derivation_rule"),
    EMR_DATA_QUERY("emr_data_query"),
    EMR_TEMPLATE_OPEN("emr_template_open"),
    EMR_TEMPLATE_SAVE("emr_template_save");

    private final String metric;

    BizMetricsEnum(String metric) {
        this.metric = metric;
    }

    /**
     * Gives the lowercase key, for example "emr_report_open", not the enum's name().
     */
    public String getMetric() {
        return metric;
    }
}
