// Stand-in for the host platform (kd.bos): a field an entity can be filtered by.
package kd.bos.entity.filter;

public class FilterField implements java.io.Serializable {
    private String fullFieldName;
    private String fullFieldCaption;

    public FilterField(String fullFieldName, String fullFieldCaption) {
        this.fullFieldName = fullFieldName;
        this.fullFieldCaption = fullFieldCaption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    public String getFullFieldCaption() {
        return fullFieldCaption;
    }

    public void setFullFieldCaption(String fullFieldCaption) {
        this.fullFieldCaption = fullFieldCaption;
    }
}
