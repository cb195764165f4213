// Stand-in for the maker's base-service module (kd.epm.epbs.common): the plug-in of a background task's notice; opening it shows the task's form.
package kd.epm.epbs.common.util.job;

import kd.bos.form.plugin.AbstractFormPlugin;

public class CommonTaskClickPlugin extends AbstractFormPlugin {
}
