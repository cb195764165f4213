/*
 * Static helpers for the document-management forms: sending a message-center notice from the
 * current user, narrowing member ids to those the current user may read and write, checking
 * whether a record has a usable id, and swapping selected structure members for the members they
 * reference. Two lookup maps are keyed by the lowercase dimension keys "entity", "year" and
 * "period". One gives the capitalized dimension number and the other gives the structure entity to
 * load. Both are filled in static blocks when the class loads, so callers need no setup, and no
 * other state is kept between calls.
 */
package kd.epm.emr.formplugin.analysis.docmanage;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;

public class DocumentUtils {

    public static final String entity = "entity";
    public static final String year = "year";
    public static final String period = "period";
    public static final String Entity = "Entity";
    public static final String Year = "Year";
    public static final String Period = "Period";
    /**
     * Lowercase dimension key to dimension number, for example "year" gives "Year".
     */
    public static final Map<String, String> dimKeyToDimNum = Maps.newHashMapWithExpectedSize(4);

    static {
        dimKeyToDimNum.put(entity, Entity);
        dimKeyToDimNum.put(year, Year);
        dimKeyToDimNum.put(period, Period);
    }

    /**
     * The message has type "message", is sent in the name of the user in the current request
     * context, and goes to every id in receiveIds.
     */
    public static void sendSystemMessage(String title, String content, List<Long> receiveIds, String contentUrl) {
        MessageInfo msgInfo = new MessageInfo();
        msgInfo.setType("message");
        msgInfo.setSenderId(RequestContext.get().getCurrUserId()); // 发送人 id
        msgInfo.setSenderName(RequestContext.get().getUserName()); // 发送人
        msgInfo.setTitle(title);
        msgInfo.setContent(content);
        // A null, empty or whitespace url leaves the message without a link.
        if (StringUtils.isNotBlank(contentUrl)) {
            msgInfo.setContentUrl(contentUrl);
        }
        msgInfo.setUserIds(receiveIds);
        MessageCenterServiceHelper.sendMessage(msgInfo);
    }

    /**
     * 把存在成员id列表, 进行有权限的过滤...
     */
    public static Set<Long> getAfterPermFilterEntityIds(Long modelId, String dimNum, String viewNum, Set<Long> selectEntityWithScope) {
        // Administrators get the input set back as the same instance, with no filtering.
        Set<Long> afterPermFilterEntityIds = selectEntityWithScope;
        PermContext ctx = new EpbsPermContext(modelId, DataPermTypeEnum.READ_WRITE);
        if (!ctx.isAdmin()) {
            // A non-empty view number limits the check to that view, which is looked up in the
            // model cache by dimension number and view number.
            if (StringUtils.isNotEmpty(viewNum)) {
                ViewBean view = EpbsModelCacheHelper.get(modelId).getView(dimNum, viewNum);
                ctx.setViewId(view.getId());
            }
            Collection<Long> hasPermEntityIds = DimPermFactory.getInstance().getMembIds(ctx, dimNum, selectEntityWithScope);
            // A returned Set is reused as is; any other collection is copied into a HashSet to fit
            // the return type.
            if (hasPermEntityIds instanceof Set) {
                afterPermFilterEntityIds = (Set<Long>) hasPermEntityIds;
            } else {
                afterPermFilterEntityIds = new HashSet<>(hasPermEntityIds);
            }
        }
        return afterPermFilterEntityIds;
    }

    /**
     * 校验动态对象数据
     */
    public static boolean isValidFilterDy(DynamicObject dy) {
        // A null record is checked as id 0, because getId maps null to 0.
        return LongUtil.isvalidLong(DocumentUtils.getId(dy));
    }

    /**
     * Returns 0 for a null record instead of throwing.
     */
    public static Long getId(DynamicObject dy) {
        if (dy == null) {
            return 0L;
        }
        return dy.getLong("id");
    }

    /**
     * Fields loaded for structure rows; refmember is the one transferShareMemberToStoreMember
     * reads.
     */
    public static final String selects = "id,number,name,refmember";
    /**
     * 维度标识到维度实体的关系
     */
    public static final Map<String, String> dimKeyToMeta = Maps.newHashMapWithExpectedSize(4);

    static {
        // Dimension key to the structure entity that transferShareMemberToStoreMember loads; a key
        // outside these three gives a null entity name.
        dimKeyToMeta.put(entity, "emr_structofentity");
        dimKeyToMeta.put(year, "emr_structofyear");
        dimKeyToMeta.put(period, "emr_structofperiod");
    }

    /**
     * 将结构转化为参考主数据集
     *
     * @param dimKey:           维度对应标识
     */
    public static List<EpbsSelectedMember> transferShareMemberToStoreMember(String dimKey, List<EpbsSelectedMember> selectedMembers) {
        // The list is changed in place and returned. Each member whose loaded row has a refmember
        // gets that refmember id. Rows without a refmember leave that member's
        // id unchanged.
        List<Long> ids = selectedMembers.stream().map(SelectedMember::getId).collect(Collectors.toList());
        String entityName = dimKeyToMeta.get(dimKey);
        // A single query loads every selected id at once, not one query per member.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(entityName, selects, new QFilter[]{new QFilter("id", "in", ids)});
        Map<Long, Long> idToRefId = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        DynamicObject dy;
        DynamicObject freMember;
        for (int i = 0; i < dynamicObjects.length; i++) {
            dy = dynamicObjects[i];
            freMember = (DynamicObject) dy.getDynamicObject("refmember");
            // For example, a row with id 101 whose refmember has id 501 stores 101 -> 501.
            if (freMember != null) idToRefId.put(dy.getLong("id"), freMember.getLong("id"));
        }
        for (EpbsSelectedMember member : selectedMembers) {
            // With idToRefId {101=501}, a member with id 101 becomes 501, and a member with id 102
            // keeps 102.
            Long refId = idToRefId.get(member.getId());
            if (refId != null) member.setId(refId);
        }
        return selectedMembers;
    }

}
