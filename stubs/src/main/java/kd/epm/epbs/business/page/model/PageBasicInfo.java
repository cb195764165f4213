// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): what every part of a dynamic page has (its key).
package kd.epm.epbs.business.page.model;

import java.io.Serializable;

public abstract class PageBasicInfo implements Serializable {
    private String sign;

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
