// Stand-in for the host platform (kd.bos): the parameters a report form is opened with.
package kd.bos.report;

import kd.bos.form.FormShowParameter;
import kd.bos.entity.report.ReportQueryParam;

public class ReportShowParameter extends FormShowParameter {
    private ReportQueryParam queryParam = new ReportQueryParam();

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }
}
