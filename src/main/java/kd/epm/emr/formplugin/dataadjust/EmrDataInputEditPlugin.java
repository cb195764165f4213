/*
 * Hosts an embedded data-edit page for adding input rows to a business model. On creation it loads
 * the schemes into the scheme combo and selects the first one. It then opens emr_dataeditcontent
 * in the editcontent panel, run by EmrDataEditFormPlugin, passing model, business model, scheme,
 * adjType addInput and the caller's selectedData as JSON. Choosing another scheme reopens that
 * page with the new scheme id. The toolbar save does no saving here; it forwards bar_save as a
 * message to the embedded page.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.helper.DataEditHelper;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EmrDataInputEditPlugin extends AbstractBaseFormPlugin implements DynamicPage, IPluginProviderService{



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarapedit");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The scheme must be set before showEditPage runs, because showEditPage reads it through
        // getSchemeId.
        initSchemeList();
        showEditPage( getSelectedDataParam());
    }

    private void showEditPage(List<Map<String,Object>> selectedData) {
        getModel().setValue("bizmodel", getBizModelId());
        Map<String, Object> paramValues = new HashMap<>(16);
        paramValues.put("model",  getModelId());
        paramValues.put("bizmodel", getBizModelId());
        paramValues.put("schemeId", getSchemeId());
        paramValues.put("adjType" , "addInput");
        paramValues.put("datas", SerializationUtils.toJsonString(selectedData));

        // Any page already open under this key is closed first, so the reopened page starts from
        // the new parameters.
        InteractivePageUtil.closePage(getView(), "emr_dataeditcontent");
        DataEditHelper.showDataEditView(this, getView(), "emr_dataeditcontent", "editcontent", paramValues, "kd.epm.emr.formplugin.dataadjust.EmrDataEditFormPlugin");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("scheme".equals(name)){
            showEditPage( getSelectedDataParam());
        }
    }

    private void initSchemeList() {
        // Results are ordered by creation time ascending, so the first combo item, selected below,
        // is the earliest-created scheme.
        DynamicObjectCollection schemes = DataAdjustSchemeHelper.queryByDefaultQFilter(getModelId(),
            getBizModelId(), "1", "id,name", "createtime asc");
        List<ComboItem> comboItems = schemes.stream().map(e -> new ComboItem(new LocaleString(e.getString("name")), e.getString("id")))
            .collect(Collectors.toList());
        ComboEdit scheme = getControl("scheme");
        scheme.setComboItems(comboItems);
        // With no schemes the combo stays empty and no scheme is set here.
        if (CollectionUtils.isNotEmpty(comboItems)) {
            getModel().setValue("scheme", comboItems.get(0).getValue());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("bar_save")) {
            // EmrDataEditFormPlugin.receiveMessage handles this key by checking, saving and then
            // clearing row marks.
            sendMessage("emr_dataeditcontent", new EpbsContext("bar_save", null));
        }
    }


    private List<Map<String,Object>> getSelectedDataParam(){
            return (List<Map<String,Object>>)getFormCustomParam("selectedData");
    }


    @Override
    public long getModelId() {
        // The cast unboxes the model custom parameter, so the caller must pass it as a Long.
        return (long) getFormCustomParam("model");
    }

    public long getBizModelId() {
        return (long) getFormCustomParam("bizmodel");
    }

    private Long getSchemeId() {
        return IDUtils.toLong(getModel().getValue("scheme"));
    }

}
