// Stand-in for the host platform (kd.bos): bill list control of the in-memory form runtime.
package kd.bos.list;

import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {
}
