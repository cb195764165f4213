// Stand-in for the host platform (kd.bos): list query result.
package kd.bos.entity.list;

public class QueryResult {
}
