/*
 * Handles field-based member selection for other pages. An "f7_open_window_requst" message is
 * converted into a ModelExtendOpenRequst and serialized into the page cache. A dimension F7 is
 * then opened for the model's relation field, with an action id made of the result prefix plus the
 * field id. When that window closes, closedCallBack matches the prefix, reads the cached request
 * back, converts the selected members and sends them to the parent view as
 * "f7_open_window_result". A request must therefore be cached before its result is handled, and
 * each new request replaces the previous one under a single cache key.
 */
package kd.epm.emr.formplugin.analysis.f7.extend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.analysis.f7.EMROpenF7Helper;
import kd.epm.emr.business.analysis.f7.command.ModelExtendOpenRequst;
import kd.epm.emr.business.analysis.f7.command.ModelExtendOpenResult;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EMRF7CommandHelper {

    /**
     * Uses a prefix match because the action id ends with the field id: field 123 yields
     * "f7_open_window_result123". Return data that is not a MultiF7Result is ignored.
     */
    public static void closedCallBack(DynamicPage page, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        AbstractFormPlugin plugin = page.getPlugin();
        String actionId = evt.getActionId();
        if (actionId.startsWith("f7_open_window_result") && evt.getReturnData() instanceof MultiF7Result) {
            openWindowResult(plugin, (MultiF7Result) evt.getReturnData());
        }

    }

    /**
     * Turns a message payload into the request type. Null stays null, and a JSONObject is
     * re-serialized and parsed. An object of exactly the target class is returned as is, while a
     * subclass still goes through JSON. A String is parsed as JSON text, and anything else, such
     * as a Map, is written to JSON and read back.
     */
    protected static <T> T convert(Object object, Class<T> clazz) {
        if (object == null) {
            return null;
        }
        if (object instanceof JSONObject) {
            return JSON.parseObject(((JSONObject) object).toJSONString(), clazz);
        }
        if (object.getClass().equals(clazz)) {
            return (T) object;
        }
        if (object instanceof String) {
            return JSON.parseObject(object.toString(), clazz);
        }
        return JSON.parseObject(JSON.toJSONString(object), clazz);
    }

    public static boolean excute(AbstractFormPlugin plugin, String eventName, Object commandObject) {
        // Matches the event name without regard to case. Any other name returns false without
        // touching the cache.
        if ("f7_open_window_requst".equalsIgnoreCase(eventName)) {
            ModelExtendOpenRequst command = convert(commandObject, ModelExtendOpenRequst.class);
            return openWindowRequst(plugin, command);
        }
        return false;
    }

    protected static boolean openWindowRequst(AbstractFormPlugin plugin, ModelExtendOpenRequst command) {
        if (command == null) {
            return false;
        }
        // The request is cached before the window opens, so openWindowResult can recover its
        // display info and field id later.
        setModelExtendOpenCommand(plugin, command);

        Long fielId = command.getFieldId();

        // Requires the request to carry display info, since its model id and business model id
        // locate the field.
        BizModelFieldBean field = AdanalyticsModelHelper.getRelationFiled(command.getDisplayInfo().getModelId(), command.getDisplayInfo().getEmrBizModel(), fielId);
        List<MemberDisplayInfo> selectedMemberList = command.getMembers();

        // Passes the negation of isMutil. The request's current members are converted with
        // convertByMemberDisplayInfo before being handed to the window.
        EMROpenF7Helper.openDimensionByField(field, !command.isMutil(), EMROpenF7Helper.convertByMemberDisplayInfo(selectedMemberList), plugin,
                "f7_open_window_result" + fielId);
        return true;
    }

    /**
     * A null command removes the entry. Otherwise the serialized request overwrites whatever an
     * earlier request stored under the same key.
     */
    protected static void setModelExtendOpenCommand(AbstractFormPlugin plugin, ModelExtendOpenRequst command) {
        String entityKey = "f7_ModelExtendOpenCommand";
        if (command == null) {
            plugin.getPageCache().remove(entityKey);
        } else {
            plugin.getPageCache().put(entityKey, ObjectSerialUtil.toByteSerialized(command));
        }
    }

    /**
     * 获取维度F7的选择命令实体
     *
     * @return 维度F7的选择命令实体
     */
    protected static ModelExtendOpenRequst getModelExtendOpenCommand(AbstractFormPlugin plugin) {
        // A missing or empty cache entry means no request is pending, and the method returns null.
        String data = plugin.getPageCache().get("f7_ModelExtendOpenCommand");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelExtendOpenRequst) ObjectSerialUtil.deSerializedBytes(data);
    }

    protected static boolean openWindowResult(AbstractFormPlugin plugin, MultiF7Result multiF7Result) {
        // Returns false when no request was cached, so the selection is dropped without any
        // message.
        ModelExtendOpenRequst command = getModelExtendOpenCommand(plugin);
        if (command == null) {
            return false;
        }

        List<EpbsSelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList();

        List<MemberDisplayInfo> memberInfos = EMRF7Helper.selectedMemberConvertTo(selectedMemberList);

        // The result combines the cached display info and field id with this view's entity id and
        // the converted members.
        ModelExtendOpenResult openResult = new ModelExtendOpenResult();
        openResult.setDisplayInfo(command.getDisplayInfo());
        openResult.setFormId(plugin.getView().getEntityId());
        openResult.setFieldId(command.getFieldId());
        openResult.setMembers(memberInfos);

        IFormView parentView = FormHelper.getParentView(plugin);
        // The result is sent only when there is a parent view with an entity id. Otherwise it is
        // discarded, though the method still returns true.
        if (parentView != null && parentView.getEntityId() != null) {
            FormHelper.sendMessage(plugin, parentView.getEntityId(), new EpbsContext("f7_open_window_result", openResult));
        }
        return true;
    }

}
