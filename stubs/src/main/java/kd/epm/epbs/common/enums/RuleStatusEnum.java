// Stand-in for the maker's base-service module (kd.epm.epbs.common): rule states.
package kd.epm.epbs.common.enums;

public enum RuleStatusEnum {
    DISABLE("0"), ENABLE("1");

    private final String status;

    RuleStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    /** Edit state of a rule logic segment. */
    public enum RuleLogicStatusEnum {
        EditUnSave("0"), SaveUnSubmit("1"), Submited("2");

        private final String value;

        RuleLogicStatusEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /** Where a rule came from. */
    public enum RuleSourceTypeEnum {
        MANUAL("1"), PRESET("2");

        private final String value;

        RuleSourceTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
