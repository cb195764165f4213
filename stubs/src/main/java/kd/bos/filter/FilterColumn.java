// Stand-in for the host platform (kd.bos): a column (field) a filter container filters by.
package kd.bos.filter;

public class FilterColumn implements java.io.Serializable {
    private String fieldName;
    private kd.bos.dataentity.entity.LocaleString caption;

    public String getFieldName() {
        return fieldName;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }
}
