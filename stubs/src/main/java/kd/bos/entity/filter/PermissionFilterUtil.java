// Stand-in for the host platform (kd.bos): permission filters.
package kd.bos.entity.filter;

public class PermissionFilterUtil {
}
