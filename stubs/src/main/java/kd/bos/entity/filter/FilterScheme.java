// Stand-in for the host platform (kd.bos): filter scheme.
package kd.bos.entity.filter;

public class FilterScheme {
}
