// Stand-in for the host platform (kd.bos): button control of the in-memory form runtime (a click fires the base control's click listeners).
package kd.bos.form.control;

public class Button extends Control {
}
