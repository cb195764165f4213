// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the list of the dimensions of a model.
package kd.epm.epbs.formplugin.model;

import java.util.Collections;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.model.export.MemberExcelExportHelper;

/**
 * Lists the dimensions of the chosen model; btn_adddim opens the form adding a dimension to it. With one dimension selected: btn_members opens the list of its members
 * (whose new/modify open the dimension's member form), btn_importmember the Excel import of members (the dialog runs
 * getMemberImportClazz), btn_importbd the import of members from basedata, btn_exportmember downloads the members
 * (getMemberExcelExportHelper) and btn_memberref opens the report of where its members are used.
 */
public class DimensionManagerListPlugin extends AbstractBaseListPlugin {

    public static final String ICON = "icon";

    /** Shows or hides the dimension icon column of the list. */
    protected void setIconVisible(boolean visible) {
        getView().setVisible(visible, ICON);
    }

    /** The plug-in class of the member import dialog. */
    protected String getMemberImportClazz() {
        return null;
    }

    /** Writes the members of a dimension to Excel. */
    protected MemberExcelExportHelper getMemberExcelExportHelper() {
        return new MemberExcelExportHelper();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("model", "=", getModelId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getModelSign().equals(e.getProperty().getName())) {
            getBillList().refresh();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_adddim".equals(key)) {
            FormShowParameter add = new FormShowParameter();
            add.setFormId(getMetaDataEntity(getView(), "epbs_dimensionform"));
            add.setStatus(OperationStatus.ADDNEW);
            open(add, 0L, "refresh");
            return;
        }
        if (!key.startsWith("btn_member") && !key.startsWith("btn_import") && !"btn_exportmember".equals(key)) {
            return;
        }
        if (!isSelectedOneRow("请选择一个维度。")) {
            return;
        }
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,number,dtypeid.membertreemodel,membermodel",
                new QFilter[] {new QFilter("id", "=", getSelectedIds().get(0))});
        long dimId = dim.getLong("id");
        String memberForm = dim.getString("membermodel");
        if (memberForm == null || memberForm.isEmpty()) {
            memberForm = dim.getString("dtypeid.membertreemodel");
        }
        switch (key) {
            case "btn_members":
                ListShowParameter list = new ListShowParameter();
                list.setFormId("bos_list");
                // the host's list form runs its own list plug-in, not the plug-ins of the member form it opens
                list.setFormConfig(new FormConfig("bos_list", Collections.singletonList(MemberListPlugin.class.getName())));
                list.setBillFormId(memberForm);
                list.getListFilterParameter().getQFilters().add(new QFilter("dimension", "=", dimId));
                DynamicObject dimView = QueryServiceHelper.queryOne("epbs_dimensionview", "id", new QFilter[] {new QFilter("dimension", "=", dimId)});
                list.setCustomParam("viewId", dimView == null ? 0L : dimView.getLong("id"));
                open(list, dimId, null);
                break;
            case "btn_importmember":
                FormShowParameter imp = new FormShowParameter();
                imp.setFormId(getMetaDataEntity(getView(), "epbs_import"));
                imp.addCustPlugin(getMemberImportClazz());
                DynamicObject view = QueryServiceHelper.queryOne("epbs_dimensionview", "id", new QFilter[] {new QFilter("dimension", "=", dimId)});
                imp.setCustomParam("viewId", view == null ? 0L : view.getLong("id"));
                open(imp, dimId, "refresh");
                break;
            case "btn_importbd":
                FormShowParameter bd = new FormShowParameter();
                bd.setFormId(getMetaDataEntity(getView(), "epbs_memberimport"));
                open(bd, dimId, "refresh");
                break;
            case "btn_memberref":
                FormShowParameter ref = new FormShowParameter();
                ref.setFormId(getMetaDataEntity(getView(), "epbs_memberrefreport"));
                ref.setCustomParam("dimension", dimId);
                open(ref, dimId, null);
                break;
            case "btn_exportmember":
                getView().download(getMemberExcelExportHelper().export(dim.getString("number"), memberForm, dimId));
                break;
            default:
                break;
        }
    }

    private void open(FormShowParameter p, long dimId, String callBack) {
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", getModelId());
        p.setCustomParam("dimensionId", dimId);
        if (callBack != null) {
            p.setCloseCallBack(new CloseCallBack(this, callBack));
        }
        getView().showForm(p);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("refresh".equals(e.getActionId()) && e.getReturnData() != null) {
            getBillList().refresh();
        }
    }

    /** The member list: its new and modify open the member form in the model, dimension and view of the list. */
    public static class MemberListPlugin extends AbstractListPlugin {
        @Override
        public void beforeShowBill(BeforeShowBillFormEvent e) {
            for (String key : new String[] {"KEY_MODEL_ID", "dimensionId", "viewId"}) {
                e.getParameter().setCustomParam(key, getView().getFormShowParameter().getCustomParam(key));
            }
        }
    }
}
