// Stand-in for the host platform (kd.bos): an application's id and number.
package kd.bos.entity;

public class AppInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String number;

    public AppInfo(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
