// Stand-in for the maker's base-service module (kd.epm.epbs.common): an operation given by key and plain name.
package kd.epm.epbs.common.bean;

public class OpCodeInfo implements IOperationTypeInfo<String> {

    private final String opKey;
    private String name;

    public OpCodeInfo(String opKey, String name) {
        this.opKey = opKey;
        this.name = name;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }
}
