/*
 * Reads data input and adjustment schemes and the business model's data control setting.
 * getDefaultFilter builds the scheme filter behind the query and existence checks. getScheme loads
 * one scheme and turns its field entry and default entry into field-keyed configs, resolving
 * member ids to member numbers through the member cache. getCurBizModelControlSettingDimFields
 * accepts the controlled fields in three storage forms: a collection, a single object, or a bare
 * id.
 */
package kd.epm.emr.business.dataadjust.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Data input and adjustment schemes (emr_dataadjustscheme: model, domain, bizmodel, schememodel "1" input / "2" adjust,
 * enable, fieldentry of fixed field values, defaultentry of new-row defaults) and the data control setting of a
 * business model (emr_dataschemecontrol: the fields a scheme controls).
 */
public class DataAdjustSchemeHelper {
    public static final String SCHEME = "emr_dataadjustscheme";
    public static final String CONTROL = "emr_dataschemecontrol";

    private DataAdjustSchemeHelper() {
    }

    public static QFilter getDefaultFilter(Long modelId, Long bizModelId, String schemeModel) {
        // No domain restriction, and only enabled schemes.
        return getDefaultFilter(modelId, null, bizModelId, schemeModel, true);
    }

    /** Schemes of the model, and of the domain and business model when given, of that kind, only enabled ones when asked. */
    public static QFilter getDefaultFilter(Long modelId, Long domainId, Long bizModelId, String schemeModel, boolean onlyEnable) {
        QFilter f = new QFilter("model", "=", modelId);
        // A null or 0 domain or business model id leaves that condition out.
        if (domainId != null && domainId != 0L) {
            // a scheme belongs to the domain of its business model
            f.and("bizmodel.businessdomainid", "=", domainId);
        }
        if (bizModelId != null && bizModelId != 0L) {
            f.and("bizmodel", "=", bizModelId);
        }
        // A null scheme kind matches schemes of both kinds.
        if (schemeModel != null) {
            f.and("schememodel", "=", schemeModel);
        }
        if (onlyEnable) {
            f.and("enable", "=", "1");
        }
        return f;
    }

    public static DynamicObjectCollection queryByDefaultQFilter(Long modelId, Long bizModelId, String schemeModel, String fields, String orderBy) {
        // Always restricted to enabled schemes, in any domain.
        return QueryServiceHelper.query(SCHEME, fields, getDefaultFilter(modelId, bizModelId, schemeModel).toArray(), orderBy);
    }

    public static boolean checkExistEnableSchemeByDefaultFilter(Long modelId, Long bizModelId, String schemeModel) {
        return QueryServiceHelper.exists(SCHEME, getDefaultFilter(modelId, bizModelId, schemeModel).toArray());
    }

    /** Whether a data adjust bill uses the scheme. */
    public static boolean checkExistBillScheme(Object schemeId) {
        // A null id returns false without querying.
        return schemeId != null && QueryServiceHelper.exists(DataAdjustBillHelper.BILL, new QFilter("scheme", "=", schemeId).toArray());
    }

    public static DynamicObject getCurBizModelControlSetting(Long modelId, Long bizModelId, String fields) {
        return QueryServiceHelper.queryOne(CONTROL, fields, new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray());
    }

    /** Numbers of the fields the business model's data control setting names. */
    public static List<String> getCurBizModelControlSettingDimFields(Long modelId, Long bizModelId) {
        List<String> numbers = new ArrayList<>();
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(CONTROL, "*",
                new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).toArray());
        // The controlled fields may arrive as a collection of rows, a single object or a bare id;
        // each branch below handles one of these forms.
        Object value = setting == null ? null : setting.get("controldimfield");
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.get("fbasedataid");
                // In a collection, the field object sits under fbasedataid; when that is not an
                // object, the row itself is read for its number.
                add(numbers, ref instanceof DynamicObject ? (DynamicObject) ref : row);
            }
        } else if (value instanceof DynamicObject) {
            add(numbers, (DynamicObject) value);
        } else if (value instanceof Number) {
            // A bare id is loaded as a field of emr_relationmodelentity; an id with no such field
            // adds nothing.
            DynamicObject field = BusinessDataServiceHelper.loadSingle(value, "emr_relationmodelentity");
            if (field != null) {
                add(numbers, field);
            }
        }
        return numbers;
    }

    private static void add(List<String> numbers, DynamicObject field) {
        // A null number is skipped and a repeated number is kept once, at its first position.
        String n = field.getString("number");
        if (n != null && !numbers.contains(n)) {
            numbers.add(n);
        }
    }

    /** The scheme: fixed values of its field entry and defaults of its default entry (members of the fields' dimensions), by lower case field number. */
    public static DataInputAdjustScheme getScheme(Long modelId, Long bizModelId, Long schemeId) {
        DataInputAdjustScheme scheme = new DataInputAdjustScheme();
        DynamicObject row = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(schemeId, SCHEME);
        // A null id or missing scheme returns an empty scheme object, never null.
        if (row == null) {
            return scheme;
        }
        scheme.setId(row.getLong("id"));
        scheme.setNumber(row.getString("number"));
        // Without a business model, member ids cannot be resolved, so those rows fall to the value
        // branch in read.
        BizModelBean bizModel = bizModelId == null ? null : EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // The field entry fills the scheme config; the default entry below fills the default
        // config using its own column keys.
        read(modelId, bizModel, row, "fieldentry", "field", "member", "fieldvalue", scheme.getSchemeConfig());
        read(modelId, bizModel, row, "defaultentry", "dffield", "dfmember", "dfvalue", scheme.getDefaultConfig());
        return scheme;
    }

    private static void read(Long modelId, BizModelBean bizModel, DynamicObject scheme, String entry, String fieldKey, String memberKey, String valueKey,
                             java.util.Map<String, DataSchemeDimFieldConfig> target) {
        // If the scheme's entity has no such entry, the target map is left unchanged.
        if (!scheme.getDataEntityType().getProperties().containsKey(entry)) {
            return;
        }
        for (DynamicObject r : scheme.getDynamicObjectCollection(entry)) {
            Object field = r.get(fieldKey);
            // The field column may hold a field object, whose number is taken, or the number
            // itself.
            String number = field instanceof DynamicObject ? ((DynamicObject) field).getString("number") : (String) field;
            if (number == null) {
                continue;
            }
            DataSchemeDimFieldConfig config = new DataSchemeDimFieldConfig();
            config.setFieldNumber(number.toLowerCase(java.util.Locale.ENGLISH));
            Object member = r.get(memberKey);
            // A nonzero numeric member id of a field that has a dimension becomes that dimension's
            // MemberBean; if the cache lacks the id, member becomes null and the value branch is
            // used.
            if (member instanceof Number && ((Number) member).longValue() != 0L && bizModel != null && bizModel.getBizModelDim(number) != null) {
                // a member id, as the scheme page keeps it: the member of the field's dimension
                member = EmrMemberCacheHelper.get(modelId, bizModel.getBizModelDim(number).getDimensionId()).getMember(((Number) member).longValue());
            }
            if (member instanceof MemberBean) {
                config.setMemberId(((MemberBean) member).getId());
                config.setMemberNumber(((MemberBean) member).getNumber());
                config.setMemberName(((MemberBean) member).getNameString());
                // For member rows, the member number is the value the field takes.
                config.setDimFieldValue(config.getMemberNumber());
            } else if (member instanceof DynamicObject) {
                config.setMemberId(((DynamicObject) member).getLong("id"));
                config.setMemberNumber(((DynamicObject) member).getString("number"));
                config.setMemberName(((DynamicObject) member).getString("name"));
                config.setDimFieldValue(config.getMemberNumber());
            } else {
                Object v = r.get(valueKey);
                // Non-member rows keep the plain value as text, or null.
                config.setDimFieldValue(v == null ? null : v.toString());
            }
            // A later row for the same field replaces an earlier one.
            target.put(config.getFieldNumber(), config);
        }
    }
}
