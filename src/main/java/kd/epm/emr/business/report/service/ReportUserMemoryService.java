/*
 * Reads and writes a user's remembered dimension members, which are stored as a JSON object of
 * dimension number to member id under a link key of the user memory bean. Each save merges into
 * the JSON already stored under that key, then persists the bean and refreshes the page cache with
 * it. getDimMemberFromUserMemory reads the JSON back and lets the report's own record members take
 * precedence.
 */
package kd.epm.emr.business.report.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;

/** The members a user last chose on a report, per dimension, kept in the user's memory under a link key (e.g. "dimvals"). */
public class ReportUserMemoryService {

    /** Remembers which template (under the key) the report page opened, when its source keeps user memory. */
    public static void initUserMemory(Supplier<UserMemoryBean> init, IPageCache cache, String key, Long templateId, PageSourceEnum source) {
        // Pages opened from sources that don't support user memory leave the memory as it is.
        if (!PageSourceEnum.isSupportUserMemory(source)) {
            return;
        }
        // The bean comes through the helper from the page cache, with the supplier used to create
        // it.
        UserMemoryBean bean = UserQuerySelectHelper.getUserMemoryCache(cache, init);
        if (bean != null) {
            bean.putLinkValue(key, templateId);
            UserQuerySelectHelper.saveAndCache(bean, cache);
        }
    }

    /** Keeps the member each dimension of the report shows. */
    public static void saveDimUserMemoryAfterLoadReport(Map<String, ReportAreaDimInfo> infos, Supplier<UserMemoryBean> beanGetter, IPageCache cache,
                                                        String linkKey) {
        UserMemoryBean bean = beanGetter.get();
        if (bean == null || infos == null) {
            return;
        }
        // Existing entries are kept, so dimensions not shown now keep their earlier member.
        // Dimensions without a member or a member id are skipped, so they don't erase what was
        // stored.
        JSONObject json = bean.getSrcJson(linkKey) == null ? new JSONObject() : bean.getSrcJson(linkKey);
        infos.values().forEach(i -> {
            if (i.getDimMember() != null && i.getDimMember().getId() != null) {
                json.put(i.getDimNum(), i.getDimMember().getId());
            }
        });
        bean.replaceJson(linkKey, json);
        UserQuerySelectHelper.saveAndCache(bean, cache);
    }

    /** Keeps one dimension's member. */
    public static void saveOneDimUserMemory(String dimNum, Long memberId, Supplier<UserMemoryBean> beanGetter, IPageCache cache, String linkKey) {
        UserMemoryBean bean = beanGetter.get();
        if (bean == null || dimNum == null) {
            return;
        }
        JSONObject json = bean.getSrcJson(linkKey) == null ? new JSONObject() : bean.getSrcJson(linkKey);
        json.put(dimNum, memberId);
        bean.replaceJson(linkKey, json);
        UserQuerySelectHelper.saveAndCache(bean, cache);
    }

    /**
     * Boxes the id and uses the Long overload.
     */
    public static void saveOneDimUserMemory(String dimNum, long memberId, Supplier<UserMemoryBean> beanGetter, IPageCache cache, String linkKey) {
        saveOneDimUserMemory(dimNum, Long.valueOf(memberId), beanGetter, cache, linkKey);
    }

    /**
     * The member of each dimension: the report's own record member first; for the other dimensions
     * of the scheme the remembered member (dimension -> member id only, the member fields are filled by the caller's cache).
     */
    public static Map<String, ReportRecordDimMember> getDimMemberFromUserMemory(Map<String, String> recordDims, UserMemoryBean bean, String linkKey,
                                                                                Map<String, ReportRecordDimMember> current) {
        Map<String, ReportRecordDimMember> map = new LinkedHashMap<>();
        JSONObject json = bean == null ? null : bean.getSrcJson(linkKey);
        if (json != null) {
            for (String dim : json.keySet()) {
                // Remembered dimensions that are record dimensions are skipped, because the
                // report's own record member decides those. With no record-dimension map, every
                // remembered dimension is kept.
                if (recordDims == null || !recordDims.containsKey(dim)) {
                    ReportRecordDimMember m = new ReportRecordDimMember();
                    m.setId(json.getLong(dim));
                    map.put(dim, m);
                }
            }
        }
        if (current != null) {
            // The current members are put in last, so they replace remembered ones for the same
            // dimension. For example, stored {Period:7, Scenario:3}, record dimension Period and
            // current {Entity:m} give Scenario→id 3 followed by Entity→m.
            map.putAll(current);
        }
        return map;
    }
}
