// Stand-in for the host platform (kd.bos): a numeric report column with its summary kind.
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
    private int summary;

    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
}
