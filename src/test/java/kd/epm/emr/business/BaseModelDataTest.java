/*
 * Exercises the business-model data helpers against model 1 and business model 31 as loaded into
 * Store. It covers paged and grouped reads of the emr_bm1data rows, clearing rows by dimension
 * member, turning filter grid conditions into text, query filters and display text, filtering
 * entities by their change records, and copying one model's records into another. Every test
 * starts from the three rows that data() loads, so the counts asserted below (3 rows in all, 120
 * for E01) depend on that fixture.
 */
package kd.epm.emr.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.data.ModelDataHelper;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.business.model.dimension.EntityVersioningUtil;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.emr.business.model.transfer.export.EmrModelExportHandler;
import kd.epm.emr.business.model.transfer.impor.EmrModelImportHandler;
import kd.epm.emr.business.olap.query.OLapDataClearHelper;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.formplugin.base.BaseData;
import kd.epm.epbs.business.model.member.bean.MemberScope;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.bean.CleanDataContext;
import kd.epm.epbs.common.util.Pair;
import standin.Store;

/** Business model data behind the base pages: paging, grouped queries, clearing, filter grid conditions, entity versions, model transfer. */
public class BaseModelDataTest {

    @Before
    public void data() {
        // Store is a shared singleton, so the reset must come before the load; otherwise rows left
        // by earlier tests would change the counts and sums asserted here.
        Store.get().reset();
        // The JSON is built by concatenation, so BaseData.MODEL must be a fragment of object
        // members without braces. E01 gets 100 CNY and 20 USD, and E02 gets 7 CNY.
        Store.get().load(JSON.parseObject("{" + BaseData.MODEL + ", \"emr_bm1data\": ["
                + "{\"id\": 1, \"entity\": \"E01\", \"currency\": \"CNY\", \"amount\": 100},"
                + "{\"id\": 2, \"entity\": \"E01\", \"currency\": \"USD\", \"amount\": 20},"
                + "{\"id\": 3, \"entity\": \"E02\", \"currency\": \"CNY\", \"amount\": 7}]}"));
    }

    @Test
    public void dataIsPagedAndGrouped() {
        // Both paging arguments are 2, so page 2 of size 2 over three rows holds only the third
        // row, E02. The second element of the pair is the total row count, 3, not the size of the
        // page.
        Pair<List<Map<String, Object>>, Integer> page2 = ModelDataHelper.queryModelDataForPlugin(1L, 31L, null, 2, 2);
        assertEquals(Integer.valueOf(3), page2.p2);
        assertEquals("E02", page2.p1.get(0).get("entity"));
        // The control key f_entity maps back to the plain field number entity.
        assertEquals("entity", ModelDataHelper.getNumberFromCrtlKey("f_entity"));

        EmrModelRequest request = new EmrModelRequest(1L, 31L);
        // Grouping by entity with SUM on amount folds E01's CNY and USD rows into one: 100 + 20 =
        // 120. E02 stays at 7, which gives the two rows asserted below.
        request.setGroup("entity");
        BizDataModelRequest.SelectField entity = new BizDataModelRequest.SelectField();
        entity.setName("entity");
        BizDataModelRequest.SelectField sum = new BizDataModelRequest.SelectField();
        sum.setName("amount");
        sum.setFunc("SUM");
        request.setSelects(Arrays.asList(entity, sum));
        BizResultDataSet result = (BizResultDataSet) EmrModelQueryServiceHelper.query(request).getData();
        assertEquals(2, result.getRows().size());
        // compareTo is used because BigDecimal.equals also compares scale, so 120 and 120.00 would
        // not be equal. The assertion also expects E01 to come back as the first row.
        assertEquals(0, new BigDecimal(120).compareTo((BigDecimal) result.getValue(result.getRows().get(0), "amount")));
    }

    @Test
    public void clearingTakesTheChosenMembersOnly() {
        CleanDataContext context = new CleanDataContext(1L, 31L);
        // Scoping the clear to member E01 (id 102) removes rows 1 and 2, which leaves only row 3
        // for the count that follows.
        context.getCleanDimMemScopes().put("entity", Collections.singletonList(MemberScope.of(102L, "E01", 10, true)));
        assertTrue(OLapDataClearHelper.clearModelData(context).isSuccess());
        assertEquals(1, QueryServiceHelper.query("emr_bm1data", "id", null).size());
        context = new CleanDataContext(1L, 31L);
        // A scope keyed by a field that BM1 does not have makes the whole clear report failure
        // rather than being skipped.
        context.getCleanDimMemScopes().put("nosuchfield", Collections.emptyList());
        assertTrue(!OLapDataClearHelper.clearModelData(context).isSuccess());
    }

    @Test
    public void filterConditionsBecomeQueryFiltersAndTexts() {
        FilterCondition fc = new FilterCondition();
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("entity.number");
        row.setCompareType("67");
        row.getValue().add("E01");
        fc.addFilterRow(row);
        // The condition is carried as text. getQFilter and the display-text call both take that
        // text, not the FilterCondition object.
        String text = FilterGridHelper.convertFilterConditionToString(fc);
        QFilter q = FilterGridHelper.getQFilter(1L, 31L, text);
        assertEquals("entity.number", q.getProperty());
        assertTrue(FilterGridHelper.isRelationField("entity", "entity.number"));
        // The display text shows the name of relation field 51, Entity, in place of the property
        // path entity.number.
        assertEquals("Entity = E01", FilterGridHelper.getFilterConditionDisplayText(1L, 31L, 51L, text));
        assertEquals(51L, FilterGridHelper.findRelationField(1L, 31L, "entity.number").getId().longValue());
        // On the empty case, empty text gives no filter at all and an empty condition gives empty
        // text.
        assertNull(FilterGridHelper.getQFilter(1L, 31L, ""));
        assertEquals("", FilterGridHelper.convertFilterConditionToString(new FilterCondition()));
    }

    @Test
    public void aDisposedEntityLeavesTheStructure() {
        // E04 sits under parent 101 and has two change records: first the type with change "1"
        // (IN001, id 95), then the type with change "2" (OUT001, id 96).
        Store.get().load(JSON.parseObject("{\"emr_invchangetype\": [{\"id\": 95, \"number\": \"IN001\", \"model\": 1, \"change\": \"1\"},"
                + "{\"id\": 96, \"number\": \"OUT001\", \"model\": 1, \"change\": \"2\"}],"
                + "\"emr_structofentity\": [{\"id\": 104, \"number\": \"E04\", \"dimension\": 11, \"parent\": 101, \"model\": 1, \"bizchangerds\": ["
                + "{\"changetype\": {\"$ref\": \"emr_invchangetype\", \"id\": 95}, \"bizeffdate\": \"2024-01-01\"},"
                + "{\"changetype\": {\"$ref\": \"emr_invchangetype\", \"id\": 96}, \"bizeffdate\": \"2024-02-10\"}]}]}"));
        FilterOrgStructParam january = new FilterOrgStructParam(1L, 21L, 11L, 502L, 202L, 302L);
        // With the sorted dictionary on, filterEntityByVersion keeps the change record it chose
        // for each number and id. That record is read back on the next lines.
        january.setOpenSortedDictionary(true);
        // For period 302 only the in record applies to E04, so 104 is kept, and the dictionary
        // holds change type 95.
        assertTrue(EntityVersioningUtil.filterEntityByVersion(january, Arrays.asList(102L, 104L)).contains(104L));
        assertEquals(Long.valueOf(95L), january.getSortedDictionary().get("E04", 104L).getChangeTypeId());
        FilterOrgStructParam february = new FilterOrgStructParam(1L, 21L, 11L, 502L, 202L, 303L);
        // For period 303 the out record 96 also applies, so E04 is dropped and only 102 remains.
        assertEquals(Collections.singleton(102L), EntityVersioningUtil.filterEntityByVersion(february, Arrays.asList(102L, 104L)));
    }

    @Test
    public void aModelIsTransferredIntoAnother() {
        // The export is keyed by entity name. Model 1 yields five epbs_dimension records.
        Map<String, List<Map<String, Object>>> data = new EmrModelExportHandler(new EmrModelExportContext(1L)).exportModel();
        assertEquals(5, data.get("epbs_dimension").size());
        // The import into model 2 reports 6 records added, a count that covers more than the five
        // dimensions.
        assertEquals(6, new EmrModelImportHandler(new EmrModelImportContext(2L)).importModel(data));
        assertEquals(5, QueryServiceHelper.query("epbs_dimension", "id", new QFilter[]{new QFilter("model", "=", 2L)}).size());
        // importing again adds nothing: the numbers are taken
        assertEquals(0, new EmrModelImportHandler(new EmrModelImportContext(2L)).importModel(data));
    }
}
