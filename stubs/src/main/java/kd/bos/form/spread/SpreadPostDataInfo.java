// Stand-in for the host platform (kd.bos): data a spread posts with an action.
package kd.bos.form.spread;

public class SpreadPostDataInfo {
}
