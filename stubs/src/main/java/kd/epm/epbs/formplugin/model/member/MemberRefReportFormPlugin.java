// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the report of where members are used.
package kd.epm.epbs.formplugin.model.member;

import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class MemberRefReportFormPlugin extends AbstractBaseFormPlugin {

    /** The member F7 of the report's member field. */
    protected abstract MemberF7Parameter getMemberF7Parameter();
}
