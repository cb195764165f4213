// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): model list F7 helpers.
package kd.epm.epbs.business.bd.model;

import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.epm.epbs.business.bd.F7ParamContext;

public class ModelListHelper {
    public static ModelF7ParamContext createModelF7Ctx(IFormView view) {
        ModelF7ParamContext ctx = new ModelF7ParamContext();
        ctx.setSrcAppNum(view.getFormShowParameter().getAppId());
        return ctx;
    }

    /** Limits the model list to the models the context allows. */
    public static void handleModelShowParam(ListShowParameter showParameter, F7ParamContext ctx) {
        showParameter.getListFilterParameter().getQFilters().add(ctx.genQFilter());
    }
}
