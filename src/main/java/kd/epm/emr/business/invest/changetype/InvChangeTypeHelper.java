/*
 * Creates each model's preset change types from InvChangeTypeEnum, then serves the enabled types
 * through one cached, dseq-ordered list per model. The getters build fresh maps from that list,
 * keyed by number or by id. load resolves each type's related type to a preset code. Any save must
 * call clearInvChangeTypeSettingCache, as initInvChangeTypeData does, or readers keep the old
 * list.
 */
package kd.epm.emr.business.invest.changetype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.common.invest.InvChangeTypeEnum;

/**
 * The investment change types of a model (emr_invchangetype): the preset ones are created on
 * first use; the enabled ones are read through a cache in their sort order (dseq).
 */
public class InvChangeTypeHelper {

    public static final String ENTITY = "emr_invchangetype";
    /** Types the model does not take into its change sort: the initial add is every member's first record. */
    public static final Set<String> noIntroduceInvType = Collections.unmodifiableSet(
            new HashSet<>(Collections.singletonList(InvChangeTypeEnum.initNewlyAdded.getValue())));
    /**
     * Paired with InvChangeTypeEnum.values() by index, so this array must list the names in the
     * enum's order and have at least as many entries as the enum.
     */
    private static final String[] PRESET_NAMES = {"初始新增", "同控新增", "并购新增", "同控处置", "清算处置"};
    /**
     * Maps a model id to its enabled types in dseq order; all getters read this one list.
     */
    private static final Map<Long, List<ChangeTypeModel>> CACHE = new ConcurrentHashMap<>();

    private InvChangeTypeHelper() {
    }

    /** Creates the preset change types the model does not have yet. */
    public static void initInvChangeTypeData(Long modelId) {
        Set<String> existing = new HashSet<>();
        // All of the model's types count here, enabled or not, so a disabled preset is never
        // created again.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "number", new QFilter("model", "=", modelId).toArray())) {
            existing.add(row.getString("number"));
        }
        List<DynamicObject> rows = new ArrayList<>();
        InvChangeTypeEnum[] presets = InvChangeTypeEnum.values();
        for (int i = 0; i < presets.length; i++) {
            if (existing.contains(presets[i].getValue())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("number", presets[i].getValue());
            row.set("name", PRESET_NAMES[i]);
            // A preset whose number starts with "IN" is an increase; every other preset is a
            // decrease.
            row.set("change", presets[i].getValue().startsWith("IN") ? ChangeEnum.Increase.index : ChangeEnum.Decrease.index);
            row.set("isdefault", true);
            row.set("enable", "1");
            // dseq follows the enum position, e.g. the third preset gets 3, whichever presets
            // already exist.
            row.set("dseq", i + 1);
            rows.add(row);
        }
        // When the model already has every preset, nothing is saved and the cache is left as it
        // is.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            clearInvChangeTypeSettingCache(modelId);
        }
    }

    /** Enabled types by number, in sort order. */
    public static Map<String, ChangeTypeModel> getInvChangeTypeModel(Long modelId) {
        Map<String, ChangeTypeModel> map = new LinkedHashMap<>();
        for (ChangeTypeModel model : load(modelId)) {
            // putIfAbsent keeps the first type in dseq order when two enabled types share a
            // number.
            map.putIfAbsent(model.number(), model);
        }
        return map;
    }

    /** Enabled types by id. */
    public static Map<Long, ChangeTypeModel> getChangeTypeModels(Long modelId) {
        Map<Long, ChangeTypeModel> map = new LinkedHashMap<>();
        for (ChangeTypeModel model : load(modelId)) {
            map.put(model.getId(), model);
        }
        return map;
    }

    /** The holding change of each enabled type, by number. */
    public static Map<String, String> getInvChangeTypeSetting(Long modelId) {
        Map<String, String> map = new LinkedHashMap<>();
        for (ChangeTypeModel model : load(modelId)) {
            map.putIfAbsent(model.number(), model.change());
        }
        return map;
    }

    public static void clearInvChangeTypeSettingCache(Long modelId) {
        CACHE.remove(modelId);
    }

    /** The change types an entity member's change record may pick: the model's enabled ones. */
    public static QFilter queryInvChangeTypeForEntity(Long modelId) {
        // load uses this same filter, so the cache holds exactly the types it selects.
        return new QFilter("model", "=", modelId).and(new QFilter("enable", "=", "1"));
    }

    private static List<ChangeTypeModel> load(Long modelId) {
        return CACHE.computeIfAbsent(modelId, id -> {
            DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "id,number,name,change,isdefault,dseq,relatedchangetype",
                    queryInvChangeTypeForEntity(id).toArray(), "dseq");
            // Maps the ids of the enabled types loaded here to their numbers, so each type's
            // related type can be named.
            Map<Long, String> numbers = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                numbers.put(row.getLong("id"), row.getString("number"));
            }
            List<ChangeTypeModel> models = new ArrayList<>();
            for (DynamicObject row : rows) {
                DynamicObject related = row.getDynamicObject("relatedchangetype");
                // A type with no related type is looked up under its own number. Otherwise the
                // related type's number comes from the map, or from the reference itself when that
                // type is not among the enabled ones, e.g. a disabled preset.
                String presetNumber = related == null ? row.getString("number")
                        : numbers.getOrDefault(related.getLong("id"), related.getString("number"));
                // String.valueOf gives the name's text form, and the text "null" when no name is
                // stored.
                models.add(new ChangeTypeModel(row.getLong("id"), row.getString("number"), String.valueOf(row.get("name")),
                        row.getString("change"), row.getBoolean("isdefault"), row.getInt("dseq"), presetCode(presetNumber)));
            }
            return models;
        });
    }

    /**
     * Searches the enum linearly by number; a number that matches no preset gives null.
     */
    private static String presetCode(String number) {
        return Arrays.stream(InvChangeTypeEnum.values()).filter(e -> e.getValue().equals(number))
                .map(InvChangeTypeEnum::getCode).findFirst().orElse(null);
    }
}
