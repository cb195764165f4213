// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a decimal field of a dynamic page.
package kd.epm.epbs.business.page.model;

public class DecimalEditElement extends Element {
    private boolean noDisplayScaleZero;
    private boolean showZero;
    private int summary;
    private int scale = 2;
    private String dataScope;

    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setDataScope(String dataScope) {
        this.dataScope = dataScope;
    }
}
