/*
 * Tells which page a shared view was opened from and whether that page may remember the user's
 * choices; only REPORT allows it.
 */
package kd.epm.emr.common.enums;

public enum PageSourceEnum {
    REPORT("report", true),
    ADJUSTOFFSETBOTTOM("adjustoffsetbottom", false),
    ARTICULATIONCHECK("articulationcheck", false);

    private final String code;
    private final boolean supportUserMemory;

    PageSourceEnum(String code, boolean supportUserMemory) {
        this.code = code;
        this.supportUserMemory = supportUserMemory;
    }

    public String getCode() {
        return code;
    }

    public boolean isSupportUserMemory() {
        return supportUserMemory;
    }

    /**
     * Null-safe form of the instance getter: a null source gives false.
     */
    public static boolean isSupportUserMemory(PageSourceEnum source) {
        return source != null && source.supportUserMemory;
    }
}
