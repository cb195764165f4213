package kd.epm.emr.common.spread.command.rangedefined;

public enum ToolBarItemsEnum {
    UPLOADFILE("uploadFile"),
    EXPORTFILE("exportFile"),
    LOCKCELLS("lockCells");

    private final String key;

    ToolBarItemsEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
