// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a check box of a dynamic page.
package kd.epm.epbs.business.page.model;

import kd.bos.form.IPageCache;

public class CheckBox extends Element {
    public CheckBox(String name, String sign) {
        super(name, sign);
    }

    @Override
    public Object getValue(IPageCache pageCache) {
        return Boolean.valueOf(pageCache.get(getSign()));
    }
}
