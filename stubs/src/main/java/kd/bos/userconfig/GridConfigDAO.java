// Stand-in for the host platform (kd.bos): grid column config per user.
package kd.bos.userconfig;

public class GridConfigDAO {
}
