// Stand-in for the maker's base-service module (kd.epm.epbs.common): builds the show parameter of a form.
package kd.epm.epbs.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FormShowParameterUtil {

    /**
     * targetKey is the container to show it in; pageId a page id to give it; params either the custom params (a map) or
     * the model id (KEY_MODEL_ID).
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter getFormShowParameter(IFormView view, String formId, ShowType showType, String targetKey,
            CloseCallBack callBack, String pageId, Object params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.getOpenStyle().setShowType(showType);
        if (StringUtils.isNotEmpty(targetKey)) {
            p.getOpenStyle().setTargetKey(targetKey);
        }
        if (callBack != null) {
            p.setCloseCallBack(callBack);
        }
        if (StringUtils.isNotEmpty(pageId)) {
            p.setPageId(pageId);
        }
        p.setParentPageId(view.getPageId());
        p.setAppId(view.getFormShowParameter().getAppId());
        if (params instanceof Map) {
            p.setCustomParams((Map<String, Object>) params);
        } else if (params != null) {
            p.setCustomParam("KEY_MODEL_ID", params);
        }
        return p;
    }
}
