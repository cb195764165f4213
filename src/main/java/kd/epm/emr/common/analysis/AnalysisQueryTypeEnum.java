/*
 * Names the two kinds of data an analysis query reads, each with a text index ("1", "2") and a
 * display text.
 */
package kd.epm.emr.common.analysis;

public enum AnalysisQueryTypeEnum {
    OlapData("1", "多维数据"),
    ExtData("2", "扩展数据");

    private final String index;
    private final String text;

    AnalysisQueryTypeEnum(String index, String text) {
        this.index = index;
        this.text = text;
    }

    public String getIndex() {
        return index;
    }

    public String getText() {
        return text;
    }
}
