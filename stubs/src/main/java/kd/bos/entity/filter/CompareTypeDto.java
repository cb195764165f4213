// Stand-in for the host platform (kd.bos): a compare type a filter field offers.
package kd.bos.entity.filter;

public class CompareTypeDto implements java.io.Serializable {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
