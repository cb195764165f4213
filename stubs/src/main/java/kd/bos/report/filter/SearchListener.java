// Stand-in for the host platform (kd.bos): report search listener.
package kd.bos.report.filter;

public interface SearchListener {
}
