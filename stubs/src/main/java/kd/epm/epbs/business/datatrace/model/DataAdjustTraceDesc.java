// Stand-in for the maker's base-service module (kd.epm.epbs.business.datatrace.model): trace text of an adjustment bill.
package kd.epm.epbs.business.datatrace.model;

public class DataAdjustTraceDesc {
    private String billNo;
    private String billName;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }
}
