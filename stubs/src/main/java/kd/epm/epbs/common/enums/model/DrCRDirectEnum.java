// Stand-in for the maker's base-service module (kd.epm.epbs.common): debit/credit direction of an account.
package kd.epm.epbs.common.enums.model;

public enum DrCRDirectEnum {
    NONE("0"), BORROW_PLUS_lOAN_MINUS("1"), BORROW_MINUS_LOAN_PLUS("2");

    private final String index;

    DrCRDirectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
