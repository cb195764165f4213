/*
 * Runs the base business helpers against the in-memory Store, loaded with BaseData.MODEL, and
 * checks their results on small hand-made inputs. Some tests load extra rows on top of the base
 * model, and the Before method wipes and reloads the Store so no test sees another's rows. Rows
 * passed to the helpers are DynamicObjects built by hand, and each assertion pins one rule the
 * base pages depend on.
 */
package kd.epm.emr.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.etl.EmrEtlHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.business.exchangerate.ExchangeRateParamEnum;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.serviceHelper.MddxVersionCheckHelper;
import kd.epm.emr.business.serviceHelper.MutexServiceHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Store;

/** The rules the base pages rest on: data locks, exchange rates, change types, mappings, ETL filters, mutexes, versions. */
public class BaseBusinessTest {

    @Before
    public void data() {
        // reset has to come before load, or rows from an earlier test would stay beside the base
        // model.
        Store.get().reset();
        // BaseData.MODEL is the body of a JSON object, so it is wrapped in braces before parsing.
        Store.get().load(JSON.parseObject("{" + BaseData.MODEL + "}"));
    }

    @Test
    public void lockingAnOrganisationLocksItsPeriodsAndUnlockingFreesThem() {
        DataLockDto dto = new DataLockDto(1L, 21L);
        dto.setFyIds(Collections.singletonList(202L));
        dto.setPeriodIds(Arrays.asList(302L, 303L));
        dto.addOrgIds(11L, Arrays.asList(102L, 103L));
        DataLockServiceHelper.lock(dto);
        // One year, two periods and the two org ids 102 and 103 give 1 × 2 × 2 = 4 lock rows.
        assertEquals(4, DataLockServiceHelper.getLockData(dto, "period,entity,locktype").size());
        DataLockResult result = DataLockServiceHelper.getLockData(dto);
        assertTrue(result.check(202L, 303L, 102L));
        // Year 203 was never locked, so the same period and org check false.
        assertFalse(result.check(203L, 303L, 102L));

        DataLockDto one = new DataLockDto(1L, 21L);
        one.setFyIds(Collections.singletonList(202L));
        one.setPeriodIds(Collections.singletonList(302L));
        one.addOrgIds(11L, Collections.singletonList(102L));
        // Unlocking one year, period and org cell frees only that cell; org 103 in the same period
        // stays locked.
        DataLockServiceHelper.unLock(one);
        result = DataLockServiceHelper.getLockData(dto);
        assertFalse(result.check(202L, 302L, 102L));
        assertTrue(result.check(202L, 302L, 103L));
    }

    /**
     * Builds rate rows in the shape the helper reads: r[0] becomes id, r[1] the source, r[2] the
     * target and r[3] periodend.
     */
    private static DynamicObjectCollection rates(Object[][] rows) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Object[] r : rows) {
            DynamicObject row = new DynamicObject();
            row.set("id", r[0]);
            row.set("entry_source", r[1]);
            row.set("entry_target", r[2]);
            row.set("periodend", r[3]);
            c.add(row);
        }
        return c;
    }

    @Test
    public void exchangeRatesAreCheckedAndSortedIntoNewChangedAndGone() {
        LinkedHashSet<String> list = new LinkedHashSet<>(Arrays.asList("source", "target"));
        Map<String, Long> filter = new HashMap<>();
        filter.put("year", 202L);
        filter.put("period", 302L);
        // Each call returns the messages it found. A row whose source equals its target fails, two
        // rows with the same source and target fail, a row without a target fails, and two
        // distinct pairs pass with an empty String.
        assertTrue(ExchangeRateHelper.checkBeforeSave(rates(new Object[][]{{0L, 402L, 402L, 1}}), filter, list).contains("源币和目标币不可相同"));
        assertTrue(ExchangeRateHelper.checkBeforeSave(rates(new Object[][]{{0L, 402L, 403L, 1}, {0L, 402L, 403L, 2}}), filter, list).contains("已存在相同的记录"));
        assertTrue(ExchangeRateHelper.checkBeforeSave(rates(new Object[][]{{0L, 402L, null, 1}}), filter, list).contains("不能为空"));
        assertEquals("", ExchangeRateHelper.checkBeforeSave(rates(new Object[][]{{0L, 402L, 403L, 1}, {0L, 402L, 404L, 2}}), filter, list));

        // Two stored rates, 81 and 82, in scheme 7 for the filter's year and period.
        Store.get().load(JSON.parseObject("{\"emr_exchangerate\": [{\"id\": 81, \"scheme\": 7, \"year\": 202, \"period\": 302, \"source\": 402, \"target\": 403},"
                + "{\"id\": 82, \"scheme\": 7, \"year\": 202, \"period\": 302, \"source\": 402, \"target\": 404}]}"));
        java.util.Set<DynamicObject> save = new java.util.HashSet<>();
        java.util.Set<DynamicObject> update = new java.util.HashSet<>();
        java.util.Set<Long> delete = new java.util.HashSet<>();
        // Row 81 matches the stored rate and goes to update. The row with id 0 is new and goes to
        // save. Stored rate 82 is absent from the rows and lands in delete.
        ExchangeRateHelper.arrangeRate(null, rates(new Object[][]{{81L, 402L, 403L, 7}, {0L, 403L, 404L, 2}}), save, update, delete, 7L, filter, list);
        assertEquals(1, save.size());
        assertEquals(1, update.size());
        assertEquals(Collections.singleton(82L), delete);
        // The new row takes its year from the filter.
        assertEquals(Long.valueOf(202L), save.iterator().next().get("year"));
        assertEquals(2, ExchangeRateService.queryExchangeRate(7L, filter).size());
    }

    @Test
    public void exchangeRateLayoutsKeepTheirOrderThroughJson() {
        ExchangeRateLayOutPageVo vo = new ExchangeRateLayOutPageVo(new LinkedHashSet<>(Arrays.asList("year", "period")),
                new LinkedHashSet<>(Arrays.asList("target", "source")));
        // A JSON round trip keeps the LinkedHashSet order: the list fields are still target, then
        // source.
        ExchangeRateLayOutPageVo back = JSON.parseObject(JSON.toJSONString(vo), ExchangeRateLayOutPageVo.class);
        assertEquals(Arrays.asList("target", "source"), back.getListFieldsList());
        assertEquals(Arrays.asList("year", "period"), back.getFilterFieldsList());
        // An unknown code comes back as itself.
        assertEquals("unknown", ExchangeRateParamEnum.getNameByCode("unknown"));
    }

    @Test
    public void presetChangeTypesAreCreatedOnceAndSortedBySequence() {
        InvChangeTypeHelper.initInvChangeTypeData(1L);
        // The second call on the same model must add nothing, so each of the five preset types
        // appears once.
        InvChangeTypeHelper.initInvChangeTypeData(1L);
        Map<String, ChangeTypeModel> models = InvChangeTypeHelper.getInvChangeTypeModel(1L);
        assertEquals(Arrays.asList("IN001", "IN002", "IN003", "OUT001", "OUT002"), new java.util.ArrayList<>(models.keySet()));
        assertEquals("samecontroldisposal", models.get("OUT001").getRealChangeType());
        assertEquals("2", InvChangeTypeHelper.getInvChangeTypeSetting(1L).get("OUT002"));
        assertTrue(InvChangeTypeHelper.noIntroduceInvType.contains("IN001"));
    }

    @Test
    public void mappingColumnKeysAndSaveChecks() {
        // Column keys come from the dimension number. "Entity" lowercases to own_entity on the
        // origin side, the target id key is tar_entity_id, and getNumberBySign turns that key back
        // into entity.
        assertEquals("own_entity", EmrMappingEditPluginHelper.getOriginSignByNumber("Entity"));
        assertEquals("tar_entity_id", EmrMappingEditPluginHelper.getTargetDimValueId("entity"));
        assertEquals("entity", EmrMappingEditPluginHelper.getNumberBySign("tar_entity_id"));
        assertTrue(EmrMappingEditPluginHelper.isOrigin("own_currency"));
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("model", 1L);
        ctx.put("bizmodel", 31L);
        ctx.put("origin_dimfield", "[51]");
        ctx.put("target_dimfield", "[52]");
        // With no number or name in ctx, the check fails with a message about the code.
        assertTrue(EmrMappingEditPluginHelper.checkBeforeSave(ctx, new DynamicObjectCollection()).contains("编码"));
        ctx.put("number", "MAP1");
        ctx.put("name", "Map 1");
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (long[] r : new long[][]{{102L, 402L}, {102L, 403L}}) {
            DynamicObject row = new DynamicObject();
            row.set("own_entity_id", r[0]);
            row.set("tar_currency_id", r[1]);
            rows.add(row);
        }
        // Both rows map entity 102, so the check reports a duplicate; moving the second row to 103
        // makes it return null, which means it passes.
        assertTrue(EmrMappingEditPluginHelper.checkBeforeSave(ctx, rows).contains("重复"));
        rows.get(1).set("own_entity_id", 103L);
        assertNull(EmrMappingEditPluginHelper.checkBeforeSave(ctx, rows));
        // doSave returns the new id, which is then used to read back the stored number and status.
        Long id = EmrMappingEditPluginHelper.doSave(rows, ctx);
        DynamicObject saved = QueryServiceHelper.queryOne("emr_mapping_relation", "id,number,status", new QFilter[]{new QFilter("id", "=", id)});
        assertEquals("MAP1", saved.getString("number"));
        assertEquals("1", saved.getString("status"));
        // One entry row comes back per input row.
        List<?> rowsBack = EmrMappingEditPluginHelper.buildRelationEntryRowList(1L, 31L, rows, Collections.singletonList(51L), Collections.singletonList(52L));
        assertEquals(2, rowsBack.size());
    }

    @Test
    public void etlTaskFiltersAndMutexesAndVersions() {
        // The filter's property depends on the arguments: a domain id with true filters on
        // task.domain, type "1" filters on model and type "2" on domain.
        assertEquals("task.domain", EmrEtlHelper.getDmTaskFilterByDomainId(21L, true).getProperty());
        assertEquals("model", EmrEtlHelper.getDmTaskQueryFilter(Collections.singletonList(1L), "1", false).getProperty());
        assertEquals("domain", EmrEtlHelper.getDmTaskQueryFilter(Collections.singletonList(21L), "2", false).getProperty());

        // The same user may request the same lock twice, and both requests succeed.
        assertTrue(MutexServiceHelper.request("rpt1", "emr_report", "edit"));
        assertTrue(MutexServiceHelper.request("rpt1", "emr_report", "edit"));
        assertEquals(String.valueOf(kd.bos.context.RequestContext.get().getCurrUserId()), MutexServiceHelper.getLockInfo("rpt1", "emr_report", "edit").get("userid"));
        // After release no lock info is left.
        assertTrue(MutexServiceHelper.release("rpt1", "emr_report", "edit"));
        assertNull(MutexServiceHelper.getLockInfo("rpt1", "emr_report", "edit"));

        // The base model alone passes the version check.
        assertTrue(MddxVersionCheckHelper.checkAllSystems().isSuccess());
        // Two systems are added; only S2 is expected to fail and to be named in the message.
        Store.get().load(JSON.parseObject("{\"epbs_mddxsystem\": [{\"id\": 1, \"number\": \"S1\", \"version\": \"2.1.0\"}, {\"id\": 2, \"number\": \"S2\", \"version\": \"1.9\"}]}"));
        MddxVersionCheckHelper.MddxVersionCheckResult result = MddxVersionCheckHelper.checkAllSystems();
        assertFalse(result.isSuccess());
        assertTrue(result.getFailedMessage(), result.getFailedMessage().contains("S2") && !result.getFailedMessage().contains("S1"));
    }
}
