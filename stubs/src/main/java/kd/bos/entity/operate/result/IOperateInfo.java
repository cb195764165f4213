// Stand-in for the host platform (kd.bos): one message about a row an operation handled.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();

    String getLevel();
}
