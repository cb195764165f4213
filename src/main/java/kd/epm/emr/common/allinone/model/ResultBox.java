/*
 * Collects the messages of a check in two lists plus one free result object. Callers chain
 * addError and addTip, then test the state and read one joined text. A tip also makes a box not
 * successful, so isSuccess alone cannot tell a warning from a failure; isError or isTip settles
 * which it is.
 */
package kd.epm.emr.common.allinone.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Result of a merge operation check: errors stop it, tips only warn, data is what it produced. */
public class ResultBox {
    private final List<MessageInfo> errorList = new ArrayList<>();
    private final List<MessageInfo> tipList = new ArrayList<>();
    private Object data;

    public ResultBox addError(String message) {
        errorList.add(message(message));
        return this;
    }

    public ResultBox addTip(String message) {
        tipList.add(message(message));
        return this;
    }

    private static MessageInfo message(String text) {
        MessageInfo info = new MessageInfo();
        info.setMessage(text);
        return info;
    }

    public boolean isError() {
        return !errorList.isEmpty();
    }

    public boolean isTip() {
        return !tipList.isEmpty();
    }

    public boolean isSuccess() {
        return errorList.isEmpty() && tipList.isEmpty();
    }

    public boolean isNotSuccess() {
        return !isSuccess();
    }

    /** The errors, else the tips, one a line. */
    public String getMessageText() {
        // Gives an empty string when both lists are empty; with one error and two tips, only the
        // error's text comes back.
        return (isError() ? errorList : tipList).stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }

    /**
     * Both getters hand out the live lists, so editing a returned list changes this box's state.
     */
    public List<MessageInfo> getErrorList() {
        return errorList;
    }

    public List<MessageInfo> getTipList() {
        return tipList;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
