// Stand-in for the host platform (kd.bos): report query parameters.
package kd.bos.entity.report;

public class ReportQueryParam implements java.io.Serializable {
}
