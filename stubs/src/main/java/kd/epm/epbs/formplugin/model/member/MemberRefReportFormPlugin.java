// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the report of where members are used.
package kd.epm.epbs.formplugin.model.member;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** Opened on a dimension (custom param dimensionId); the members whose uses are reported (field "member") are picked in the member F7 given by getMemberF7Parameter. */
public abstract class MemberRefReportFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String MEMBER = "member";

    /** The member F7 of the report's member field. */
    protected abstract MemberF7Parameter getMemberF7Parameter();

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
}
