// Stand-in for the host platform (kd.bos): search box control of the in-memory form runtime.
package kd.bos.form.control;

public class Search extends Control {
}
