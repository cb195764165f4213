// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the form sharing members under other parents.
package kd.epm.epbs.formplugin.model;

import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class MemberShareFormPlugin extends AbstractBaseFormPlugin {
}
