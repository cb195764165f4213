// Stand-in for the host platform (kd.bos): a text kept per language.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String>, java.io.Serializable {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getLocaleValue_zh_CN();
}
