// Stand-in for the host platform (kd.bos): filter condition of a filter grid.
package kd.bos.entity.filter;

public class FilterCondition {
}
