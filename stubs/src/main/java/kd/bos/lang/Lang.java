// Stand-in for the host platform (kd.bos): the languages; the current one is zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN("zh-CN"), zh_TW("zh-TW"), en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    /**
     * Always gives zh_CN in this stub, unlike the host platform, where it gives the current user's
     * language.
     */
    public static Lang get() {
        return zh_CN;
    }
}
