/*
 * A plain dimension holder built from an id and texts, or copied from a DimensionBean.
 */
package kd.epm.emr.business.template.dimension;

import kd.epm.epbs.common.model.bean.DimensionBean;

/** A dimension of a template. */
public class DefaultDimension implements IDimension {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String name;
    private String number;
    /**
     * dseq starts at 0 for the empty and three-argument constructors. The four-argument
     * constructor stores whatever it is given, null included, and there is no setter to change it
     * later.
     */
    private Integer dseq = 0;
    private String shortNumber;
    private String memberModel;

    public DefaultDimension() {
    }

    public DefaultDimension(Long id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public DefaultDimension(Long id, String name, String number, Integer dseq) {
        this(id, name, number);
        this.dseq = dseq;
    }

    /**
     * Copies the id, name text, number, dseq and short number from the bean; memberModel stays
     * null until it is set afterwards.
     */
    public static DefaultDimension loadFromDimensionBean(DimensionBean bean) {
        DefaultDimension d = new DefaultDimension(bean.getId(), bean.getNameString(), bean.getNumber(), bean.getDseq());
        d.setShortNumber(bean.getShortNumber());
        return d;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortNumber() { return shortNumber; }
    public void setShortNumber(String shortNumber) { this.shortNumber = shortNumber; }
    public String getMemberModel() { return memberModel; }
    public void setMemberModel(String memberModel) { this.memberModel = memberModel; }
    public Integer getDSeq() { return dseq; }
}
