/*
 * Front-end tree node that adds one nullable content domain of any IDataDomain type to the fields
 * it inherits from BaseNode. NodeConverter maps it to and from NodeEntitySerialize.
 */
package kd.epm.emr.formplugin.valuetree.models;

import javax.annotation.Nullable;

/**
 * 节点实体类
 */
public class NodeEntity extends BaseNode {
    private static final long serialVersionUID = 1L;
    @Nullable
    private IDataDomain<?> dataDomain;

    public NodeEntity() {
    }

    @Nullable
    public IDataDomain<?> getDataDomain() {
        return this.dataDomain;
    }

    public void setDataDomain(@Nullable IDataDomain<?> dataDomain) {
        this.dataDomain = dataDomain;
    }
}
