// Stand-in for the host platform (kd.bos): filter helpers.
package kd.bos.entity.filter;

public class FilterUtil {
}
