// Stand-in for the maker's base-service module (kd.epm.epbs.common): a dimension of a model.
package kd.epm.epbs.common.model.bean;

public class DimensionBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final long modelId;
    private final DimTypeBean dimType;
    private final int dseq;
    private final String shortNumber;
    private final String noneMemberNumber;

    public DimensionBean(long modelId, Long id, String number, String name, DimTypeBean dimType, int dseq, String shortNumber,
            String noneMemberNumber) {
        super(id, number, name);
        this.modelId = modelId;
        this.dimType = dimType;
        this.dseq = dseq;
        this.shortNumber = shortNumber == null ? number : shortNumber;
        this.noneMemberNumber = noneMemberNumber == null ? "None" : noneMemberNumber;
    }

    public long getModelId() {
        return modelId;
    }

    public DimTypeBean getDimType() {
        return dimType;
    }

    public int getDseq() {
        return dseq;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public String getNoneMemberNumber() {
        return noneMemberNumber;
    }

    public kd.bos.dataentity.entity.ILocaleString getName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }
}
