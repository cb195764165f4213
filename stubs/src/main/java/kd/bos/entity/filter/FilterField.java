// Stand-in for the host platform (kd.bos): filter field.
package kd.bos.entity.filter;

public class FilterField {
}
