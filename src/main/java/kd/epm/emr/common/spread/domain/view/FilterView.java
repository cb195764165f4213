package kd.epm.emr.common.spread.domain.view;

import java.io.Serializable;

import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.domain.PageDimDomain;
import kd.epm.emr.common.spread.domain.ViewPointDimDomain;
import kd.epm.emr.common.spread.model.IDimension;

/** The filters of a sheet or area: page dimensions, viewpoint and row conditions. */
public class FilterView implements Serializable {
    private static final long serialVersionUID = 1L;
    private PageDimDomain pageDomain = new PageDimDomain();
    private ViewPointDimDomain viewPointDomain = new ViewPointDimDomain();
    private CondFilterDomain condFilterDomain = new CondFilterDomain();

    public PageDimDomain getPageDomain() {
        return pageDomain;
    }

    public void setPageDomain(PageDimDomain pageDomain) {
        this.pageDomain = pageDomain;
    }

    public ViewPointDimDomain getViewPointDomain() {
        return viewPointDomain;
    }

    public void setViewPointDomain(ViewPointDimDomain viewPointDomain) {
        this.viewPointDomain = viewPointDomain;
    }

    public CondFilterDomain getCondFilterDomain() {
        return condFilterDomain;
    }

    public void setCondFilterDomain(CondFilterDomain condFilterDomain) {
        this.condFilterDomain = condFilterDomain;
    }

    /** Changes a page dimension to dim (with its newly chosen member). */
    public void changePageDim(IDimension dim) {
        pageDomain.replaceDimension(dim);
    }
}
