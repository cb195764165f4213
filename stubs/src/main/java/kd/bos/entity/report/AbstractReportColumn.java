// Stand-in for the host platform (kd.bos): a report column.
package kd.bos.entity.report;

public class AbstractReportColumn implements java.io.Serializable {
    private String fieldKey;
    private kd.bos.dataentity.entity.LocaleString caption;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }
}
