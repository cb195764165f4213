// Stand-in for the host platform (kd.bos): the service a form registers to handle its spread's actions; the Spread calls the public method named
// after each action with a SpreadEvent.
package kd.bos.form.spread.event;

public interface ISpreadAction {
    void askExecute(SpreadEvent event);

    void updateCellValue(SpreadEvent event);
}
