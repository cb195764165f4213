// Stand-in for the maker's data platform (kd.epm.epdm.common.enums): states of ETL tasks and their runs.
package kd.epm.epdm.common.enums;

public enum ETLStatusEnum {
    Deployed("2", "已发布"), Running("running", "运行中"), Stopping("stopping", "停止中"),
    RUN_R("R", "运行中"), RUN_S("S", "成功"), RUN_F("F", "失败"), RUN_X("X", "已终止");

    private final String number;
    private final String name;

    ETLStatusEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public static String getName(String number) {
        for (ETLStatusEnum e : values()) {
            if (e.number.equals(number)) {
                return e.name;
            }
        }
        return number;
    }
}
