// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the report of where members are used.
package kd.epm.epbs.formplugin.model.member;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * Opened on a dimension (custom param dimensionId); the members whose uses are reported (field "member") are picked in the member F7 given by
 * getMemberF7Parameter. A member picked lists, in entry "entryentity", each stored row that holds it (in a field, a multi-select field or an
 * entry row), when the user has the view permission of the model on the form getModelPermForm.
 */
public abstract class MemberRefReportFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String MEMBER = "member";
    private static final String ENTRY = "entryentity";
    /** The host's view permission item. */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** The member F7 of the report's member field. */
    protected abstract MemberF7Parameter getMemberF7Parameter();

    /** The form whose model permission lets the user see the report. */
    protected String getModelPermForm() {
        return getView().getFormShowParameter().getFormId();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object edit = getControl(MEMBER);
        if (edit instanceof BasedataEdit) {
            ((BasedataEdit) edit).addBeforeF7SelectListener(this);
        }
    }

    /** The report starts on the dimension it was opened for (custom param dimensionId). */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object dim = getView().getFormShowParameter().getCustomParam("dimensionId");
        if (dim != null) {
            getModel().setValue("dimension", dim);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (MEMBER.equals(e.getProperty().getName())) {
            NewF7Utils.openF7(e, getMemberF7Parameter());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (MEMBER.equals(e.getProperty().getName())) {
            listUses((DynamicObject) getModel().getValue(MEMBER));
        }
    }

    private void listUses(DynamicObject member) {
        getModel().deleteEntryData(ENTRY);
        if (member == null) {
            return;
        }
        if (!ModelPermHelper.checkPermission(getModelId(), getView().getFormShowParameter().getAppId(), getModelPermForm(), VIEW_PERM_ITEM)) {
            getView().showTipNotification("没有该体系的查看权限。");
            return;
        }
        standin.Store store = standin.Store.get();
        for (String entity : store.entities()) {
            for (DynamicObject row : store.rows(entity)) {
                String field = usedIn(row, member);
                if (field != null) {
                    int i = getModel().createNewEntryRow(ENTRY);
                    getModel().setValue("refentity", entity, i);
                    getModel().setValue("refnumber", row.get("number"), i);
                    getModel().setValue("refname", row.get("name"), i);
                    getModel().setValue("reffield", field, i);
                }
            }
        }
    }

    /** The field of the row (a dotted path into its entries) that holds the member, or null. */
    private static String usedIn(DynamicObject row, DynamicObject member) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObject && same((DynamicObject) e.getValue(), member)) {
                return e.getKey();
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) e.getValue()) {
                    String field = usedIn(item, member);
                    if (field != null) {
                        return e.getKey() + "." + field;
                    }
                }
            }
        }
        return null;
    }

    private static boolean same(DynamicObject a, DynamicObject b) {
        return a.getDynamicObjectType().getName().equals(b.getDynamicObjectType().getName())
                && String.valueOf(a.getPkValue()).equals(String.valueOf(b.getPkValue()));
    }
}
