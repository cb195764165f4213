/*
 * Lets the user pick dimensions of the current model in a popup and returns their numbers to the
 * calling page. Dimension numbers passed in as the JSON custom parameter "dims" are resolved to
 * ids through the model cache to preselect the "dims" field. The F7 list is filtered by model and,
 * if given, by the "alldims" numbers. Confirming sends the chosen numbers back as a JSON array,
 * and the view closes after every click handled here.
 */
package kd.epm.emr.formplugin.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class CommonPageDimSettingPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        MulBasedataEdit dimsF7 = getView().getControl("dims");
        dimsF7.addBeforeF7SelectListener(this);

        this.addClickListeners("btn_confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String dims = (String) this.getFormCustomParam("dims");
        if (StringUtils.isNotEmpty(dims)) {
            // Numbers the model cache cannot resolve are skipped without error, so ["A","X"] with
            // X unknown preselects only A's id.
            List<String> dimList = SerializationUtils.fromJsonString(dims, List.class);
            List<Long> dimIds = new ArrayList<>(dimList.size());
            for (String num : dimList) {
                DimensionBean bean = getModelCache().getDimension(num);
                if (bean != null) {
                    dimIds.add(bean.getId());
                }
            }
            this.getModel().setValue("dims", dimIds.toArray());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only the string "true" makes the field read-only; any other value, including a
        // non-String, leaves it editable.
        if (isReadOnly()) {
            getView().setEnable(false, "dims");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btn_confirm".equals(key)) {
            MulBasedataDynamicObjectCollection dims =
                    (MulBasedataDynamicObjectCollection) this.getModel().getValue("dims");
            if (CollectionUtils.isNotEmpty(dims)) {
                // Each selected row holds its dimension under "fbasedataid", and the number is
                // read from that reference.
                List<String> dimList =
                        (List<String>) dims.stream().map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
                this.getView().returnDataToParent(SerializationUtils.toJsonString(dimList));
            } else {
                // An empty selection still returns "[]", so on confirm the parent always gets a
                // JSON array.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(Lists.newArrayList()));
            }
        }
        // Closing sits outside the confirm branch, so any click reaching this handler also closes
        // the popup.
        this.getView().close();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The model filter always applies; "alldims" can only narrow the list further, never widen
        // it past the model.
        QFilter filter = new QFilter("model", "=", getModelId());
        String alldims = (String) this.getFormCustomParam("alldims");
        if (StringUtils.isNotEmpty(alldims)) {
            filter.and("number", "in", SerializationUtils.fromJsonString(alldims, List.class));
        }
        formShowParameter.getListFilterParameter().setFilter(filter);

    }

    private boolean isReadOnly() {
        return "true".equals(this.getFormCustomParam("isReadOnly"));
    }
}
