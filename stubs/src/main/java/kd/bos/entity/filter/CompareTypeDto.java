// Stand-in for the host platform (kd.bos): a compare type a filter field offers.
package kd.bos.entity.filter;

public class CompareTypeDto implements java.io.Serializable {
    private final String id;

    public CompareTypeDto(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
