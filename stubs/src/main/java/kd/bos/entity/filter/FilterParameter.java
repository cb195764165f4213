// Stand-in for the host platform (kd.bos): filter parameter.
package kd.bos.entity.filter;

public class FilterParameter {
}
