// Stand-in for the host platform (kd.bos): builds QFilters from filter conditions.
package kd.bos.entity.filter;

public class FilterBuilder {
}
