// Stand-in for the host platform (kd.bos): a saved filter scheme of a list.
package kd.bos.entity.filter;

public class FilterScheme implements java.io.Serializable {
    private String id;
    private String schemeName;
    private String scheme;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }
}
