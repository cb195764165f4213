package kd.epm.emr.common.spread.command.rangedefined;

public enum ContextMenuItemsEnum {
    insertRowOrColumns("insertRowOrColumns"),
    deleteRowOrColumns("deleteRowOrColumns"),
    copy("copy"),
    cut("cut"),
    paste("paste"),
    clearContents("clearContents"),
    lockCells("lockCells"),
    unlockCells("unlockCells");

    private final String key;

    ContextMenuItemsEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
