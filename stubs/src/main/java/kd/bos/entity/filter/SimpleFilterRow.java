// Stand-in for the host platform (kd.bos): filter row.
package kd.bos.entity.filter;

public class SimpleFilterRow {
}
