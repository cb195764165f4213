// Stand-in for the host platform (kd.bos): bill form API of the in-memory form runtime.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
