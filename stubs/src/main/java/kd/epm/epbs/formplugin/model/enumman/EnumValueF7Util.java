// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): builds and opens the F7 of the values of an enumeration.
package kd.epm.epbs.formplugin.model.enumman;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;

public class EnumValueF7Util {

    public static final String ENUM_VALUE = "epbs_enum_val";

    /** The values of the enumeration in the model, single select. */
    public static EnumValueF7Context getTreeListF7Context(long modelId, Long enumId) {
        EnumValueF7Context context = new EnumValueF7Context(modelId, enumId);
        context.setBaseEntityId(EpbsModelCacheHelper.get(modelId).getMetaDataEntity(ENUM_VALUE));
        context.setSelectFields("id,number,name,parent,isleaf");
        context.addFilter(new QFilter("model", "=", modelId));
        context.addFilter(new QFilter("enumitemid", "=", enumId));
        return context;
    }

    /** Opens the value list as a modal lookup; the chosen rows come back to the callback. */
    public static void openF7(IFormView view, long modelId, TreeListF7Context context, CloseCallBack closeCallBack) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(context.getBaseEntityId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setLookUp(true);
        param.setMultiSelect(context.isMultiSelect());
        ListFilterParameter filter = new ListFilterParameter();
        filter.setQFilters(context.getQFilters());
        param.setListFilterParameter(filter);
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("selectRecords", context.getSelectRecords());
        param.setCloseCallBack(closeCallBack);
        view.showForm(param);
    }
}
