/*
 * Maps each report status to its stored letter, the toolbar item tied to it, display and operation
 * texts, and whether the report may be edited in it. Lookups go by letter or by toolbar item, and
 * getOperateMessage builds the messages of a status change from the operation text.
 */
package kd.epm.emr.common.report;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.util.Tuple;

/** Status of a report: its stored value, the toolbar item that moves a report to it, its text. */
public enum ReportStatusEnum {
    /**
     * Only UNWEAVE, WEAVING and BACK allow editing the report; the flag is read through
     * isAllowEditReport.
     */
    UNWEAVE("A", "btn_uncomplete", "未编制", "取消编制完成", true),
    WEAVING("B", "btn_weaving", "编制中", "编制", true),
    COMPLETE("C", "btn_complete", "编制完成", "编制完成", false),
    COMMIT("D", "btn_commit", "已提交", "提交", false),
    BACK("E", "btn_back", "已打回", "打回", true),
    BACKAPPLY("F", "btn_backapply", "打回申请中", "申请打回", false);

    private final String status;
    private final String number;
    private final String text;
    private final String operate;
    private final boolean allowEditReport;

    ReportStatusEnum(String status, String number, String text, String operate, boolean allowEditReport) {
        this.status = status;
        this.number = number;
        this.text = text;
        this.operate = operate;
        this.allowEditReport = allowEditReport;
    }

    public String status() {
        return status;
    }

    public String getNumber() {
        return number;
    }

    public String text() {
        return text;
    }

    public boolean isAllowEditReport() {
        return allowEditReport;
    }

    public static ReportStatusEnum getEnumByStatus(String status) {
        for (ReportStatusEnum e : values()) {
            // The constant's letter is the receiver, so a null status does not throw; null or an
            // unknown letter, e.g. "Z", gives UNWEAVE rather than null.
            if (e.status.equals(status)) {
                return e;
            }
        }
        return UNWEAVE;
    }

    /** The status a toolbar item moves a report to, or null when the item moves none. */
    public static ReportStatusEnum getEnumByNumber(String number) {
        for (ReportStatusEnum e : values()) {
            // Unlike getEnumByStatus there is no fallback: an unknown item gives null.
            if (e.number.equals(number)) {
                return e;
            }
        }
        return null;
    }

    /** Stored values of all statuses. */
    public static List<String> getAllStatus() {
        // In declaration order, so the letters come out A to F.
        List<String> list = new ArrayList<>();
        for (ReportStatusEnum e : values()) {
            list.add(e.status);
        }
        return list;
    }

    public static List<ReportStatusEnum> getAllReportStatusEnum() {
        List<ReportStatusEnum> list = new ArrayList<>();
        for (ReportStatusEnum e : values()) {
            list.add(e);
        }
        return list;
    }

    /** The operation's name, its success message and its failure message. */
    public static Tuple<MultiLangEnumBridge, String, String> getOperateMessage(ReportStatusEnum e) {
        // The multi-language key uses the ordinal, e.g. COMMIT gives ReportStatusEnum_3, so
        // reordering the constants changes which text each status finds.
        MultiLangEnumBridge name = new MultiLangEnumBridge(e.operate, "ReportStatusEnum_" + e.ordinal(), "epm-emr-common");
        // The two messages are the operation text plus a fixed success or failure suffix.
        return new Tuple<>(name, e.operate + "成功。", e.operate + "失败。");
    }
}
