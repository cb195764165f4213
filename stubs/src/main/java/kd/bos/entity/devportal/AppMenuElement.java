// Stand-in for the host platform (kd.bos): app menu element.
package kd.bos.entity.devportal;

public class AppMenuElement {
}
