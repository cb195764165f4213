/*
 * Handles dimension-based member selection, alongside the field-based helper. An
 * "f7_dim_open_window_requst" message becomes a ModelDimExtendOpenRequst, which is serialized into
 * the page cache under a key distinct from the field helper's, so both can be pending at once. A
 * dimension F7 is opened by model id and dimension id, with an action id made of the result prefix
 * plus the dimension id. On close, the cached request supplies the model and dimension ids for a
 * result sent to the parent view as "f7_dim_open_window_result". A request must be cached before
 * its result is processed.
 */
package kd.epm.emr.formplugin.analysis.f7.extend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.analysis.f7.EMROpenF7Helper;
import kd.epm.emr.business.analysis.f7.command.ModelDimExtendOpenRequst;
import kd.epm.emr.business.analysis.f7.command.ModelDimExtendOpenResult;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class EMRF7DimCommandHelper {

    /**
     * Uses a prefix match because the action id ends with the dimension id: dimension 45 yields
     * "f7_dim_open_window_result45". Non-MultiF7Result data is ignored.
     */
    public static void closedCallBack(DynamicPage page, ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        AbstractFormPlugin plugin = page.getPlugin();

        String actionId = evt.getActionId();

        if (actionId.startsWith("f7_dim_open_window_result") && evt.getReturnData() instanceof MultiF7Result) {
            openWindowResult(plugin, (MultiF7Result) evt.getReturnData());
        }
    }

    /**
     * Follows the same conversion order as the field helper: null, then JSONObject, then exactly
     * the target class, then String as JSON text, and finally a JSON round trip for anything else.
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
        // Case-insensitive match on the dimension request name; every other name returns false.
        if ("f7_dim_open_window_requst".equalsIgnoreCase(eventName)) {
            ModelDimExtendOpenRequst command = convert(commandObject, ModelDimExtendOpenRequst.class);
            return openWindowRequst(plugin, command);
        }
        return false;
    }

    protected static boolean openWindowRequst(AbstractFormPlugin plugin, ModelDimExtendOpenRequst command) {
        if (command == null) {
            return false;
        }
        // Cached first, so that openWindowResult can rebuild the model id and dimension id once
        // the window closes.
        setModelExtendOpenCommand(plugin, command);

        Long dimId = command.getDimId();
        List<MemberDisplayInfo> selectedMemberList = command.getMembers();

        // Unlike the field helper, this opens the window directly by model id and dimension id,
        // with no relation-field lookup. It passes the negation of isMutil, and the request's
        // members are converted before being handed over.
        EMROpenF7Helper.openDimensionByDimensionId(command.getModelId(), dimId, !command.isMutil(), EMROpenF7Helper.convertByMemberDisplayInfo(selectedMemberList), plugin,
                "f7_dim_open_window_result" + dimId);
        return true;
    }

    protected static void setModelExtendOpenCommand(AbstractFormPlugin plugin, ModelDimExtendOpenRequst command) {
        // Uses its own key, so a pending field request under "f7_ModelExtendOpenCommand" is not
        // overwritten.
        String entityKey = "f7_ModelExtendOpenCommand_dim";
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
    protected static ModelDimExtendOpenRequst getModelExtendOpenCommand(AbstractFormPlugin plugin) {
        // A missing or empty entry returns null, meaning no dimension request is pending.
        String data = plugin.getPageCache().get("f7_ModelExtendOpenCommand_dim");
        if (StringUtils.isEmpty(data)) {
            return null;
        }
        return (ModelDimExtendOpenRequst) ObjectSerialUtil.deSerializedBytes(data);
    }

    protected static boolean openWindowResult(AbstractFormPlugin plugin, MultiF7Result multiF7Result) {
        ModelDimExtendOpenRequst command = getModelExtendOpenCommand(plugin);
        // Without a cached request, the selection cannot be tied to a model and dimension, so it
        // is dropped and false is returned.
        if (command == null) {
            return false;
        }

        List<EpbsSelectedMember> selectedMemberList = multiF7Result.getSelectedMemberList();

        List<MemberDisplayInfo> memberInfos = EMRF7Helper.selectedMemberConvertTo(selectedMemberList);

        ModelDimExtendOpenResult openResult = new ModelDimExtendOpenResult();
        openResult.setModelId(command.getModelId());
        openResult.setFormId(plugin.getView().getEntityId());
        openResult.setDimId(command.getDimId());
        openResult.setMembers(memberInfos);

        IFormView parentView = FormHelper.getParentView(plugin);
        // Sends only when a parent view with an entity id exists, and returns true even if nothing
        // was sent.
        if (parentView != null && parentView.getEntityId() != null) {
            FormHelper.sendMessage(plugin, parentView.getEntityId(), new EpbsContext("f7_dim_open_window_result", openResult));
        }
        return true;
    }

}
