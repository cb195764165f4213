// Stand-in for the maker's base-service module (kd.epm.epbs.common): data types of business model fields, with their database types and defaults.
package kd.epm.epbs.common.enums;

import java.math.BigDecimal;

public enum BizModelErDataTypeEnum {
    STRING("1", "文本", DbFieldDateTypeEnum.VARCHAR, ""),
    NVARCHAR("2", "长文本", DbFieldDateTypeEnum.VARCHAR, ""),
    INTEGER("3", "整数", DbFieldDateTypeEnum.INTEGER, 0),
    LONG("4", "长整数", DbFieldDateTypeEnum.LONG, 0L),
    NUMBER("5", "数值", DbFieldDateTypeEnum.DECIMAL, BigDecimal.ZERO),
    CURRENCY("6", "金额", DbFieldDateTypeEnum.DECIMAL, BigDecimal.ZERO),
    RATIO("7", "比率", DbFieldDateTypeEnum.DECIMAL, BigDecimal.ZERO),
    DATETIME("8", "日期", DbFieldDateTypeEnum.DATETIME, null),
    ENUMTP("9", "枚举", DbFieldDateTypeEnum.VARCHAR, ""),
    BOOLEAN("10", "布尔", DbFieldDateTypeEnum.BOOLEAN, false);

    private final String code;
    private final MultiLangEnumBridge desc;
    private final DbFieldDateTypeEnum dbType;
    private final Object defValue;

    BizModelErDataTypeEnum(String code, String desc, DbFieldDateTypeEnum dbType, Object defValue) {
        this.code = code;
        this.desc = new MultiLangEnumBridge(desc, "BizModelErDataTypeEnum_" + code, "epm-epbs-common");
        this.dbType = dbType;
        this.defValue = defValue;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getDesc() {
        return desc;
    }

    public Object getDefValue() {
        return defValue;
    }

    public DbFieldDateTypeEnum getDbFieldDateTypeEnum() {
        return dbType;
    }

    public String getDbFieldDateTypeNumber() {
        return dbType.getNumber();
    }

    public boolean isDecimal() {
        return dbType == DbFieldDateTypeEnum.DECIMAL;
    }

    /** A number type: integer, long or decimal. */
    public boolean isDigital() {
        return dbType == DbFieldDateTypeEnum.DECIMAL || dbType == DbFieldDateTypeEnum.INTEGER || dbType == DbFieldDateTypeEnum.LONG;
    }

    public boolean isString() {
        return dbType == DbFieldDateTypeEnum.VARCHAR;
    }

    public boolean isDate() {
        return this == DATETIME;
    }

    /** By code; the constant name is also accepted. */
    public static BizModelErDataTypeEnum getBizModelErTypeEnum(String code) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.code.equals(code) || e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }

    /** The first data type stored in the given database type. */
    public static BizModelErDataTypeEnum getByDbFieldDateTypeEnum(DbFieldDateTypeEnum dbType) {
        for (BizModelErDataTypeEnum e : values()) {
            if (e.dbType == dbType) {
                return e;
            }
        }
        return null;
    }

    public static BizModelErDataTypeEnum getByDbFieldDateTypeEnum(String dbTypeNumber) {
        return getByDbFieldDateTypeEnum(DbFieldDateTypeEnum.getByNumber(dbTypeNumber));
    }
}
