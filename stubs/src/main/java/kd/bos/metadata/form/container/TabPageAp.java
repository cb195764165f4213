// Stand-in for the host platform (kd.bos): form metadata: a tab page.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ControlAp;

public class TabPageAp extends ControlAp<TabPageAp> {
}
