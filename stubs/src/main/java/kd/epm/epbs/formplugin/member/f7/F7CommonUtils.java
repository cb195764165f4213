// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): helpers shared by the member F7 pages.
package kd.epm.epbs.formplugin.member.f7;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.epm.epbs.common.enums.RangeEnum;

public class F7CommonUtils {
    private static final F7CommonUtils INSTANCE = new F7CommonUtils();
    public static final String SHOW_SCOPE = "showscope";
    public static final String SELECTED_CACHE = "selectedMembers";

    public static F7CommonUtils get() {
        return INSTANCE;
    }

    /** Drops the chosen members and sets the range back to "member only". */
    public void clearMemberRange(IFormView view, IDataModel model, IPageCache pageCache) {
        pageCache.remove(SELECTED_CACHE);
        if (model.getProperty(SHOW_SCOPE) != null) {
            model.setValue(SHOW_SCOPE, String.valueOf(RangeEnum.ONLY.getIndex()));
        }
        view.updateView(SHOW_SCOPE);
    }
}
