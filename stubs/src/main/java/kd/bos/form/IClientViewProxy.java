// Stand-in for the host platform (kd.bos): form API of the in-memory form runtime.
package kd.bos.form;

/** What the view sends to the client (spread commands, downloads, ...); the stand-in records it. */
public interface IClientViewProxy {
    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void postBack(String key, Object data);

    Object getViewState(String key);

    void setViewState(String key, Object state);

    java.util.List<Object[]> getActions();
}
