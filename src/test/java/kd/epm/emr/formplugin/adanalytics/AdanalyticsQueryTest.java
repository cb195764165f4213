/*
 * Checks the ad-hoc analysis pages and the parameter rules behind them. Pages are run through
 * BaseData.run on a script, and the host's output lines are searched as one text. row() builds the
 * filter rows that are fed to the field filter page.
 */
package kd.epm.emr.formplugin.adanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.form.FormView;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.AdanalyticsMultiHelper;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormInput;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormResult;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/**
 * Ad-hoc analysis parameters and query page. The query and parameter pages stop at the maker's
 * licence check; the field filter page opens on its own and is run directly, and the parameter
 * rules behind the pages are run on model M1.
 */
public class AdanalyticsQueryTest {

    /**
     * The values are appended to the row's own value list, so each call yields a row with exactly
     * the values given.
     */
    static SimpleFilterRow row(String field, String op, Object... values) {
        SimpleFilterRow r = new SimpleFilterRow();
        r.setFieldName(field);
        r.setCompareType(op);
        r.getValue().addAll(Arrays.asList(values));
        return r;
    }

    @Test
    public void theQueryAndParameterPagesStopAtTheLicenceCheck() {
        for (String form : new String[] {"emr_adanalyticsquery", "emr_adanalyticparams"}) {
            // The script has no extra data, no parameters and no steps, so the page only opens.
            Host host = BaseData.run(BaseData.script("", form, "", ""));
            String out = BaseData.text(host.getLines());
            assertTrue(out, out.contains("没有有效的许可"));
            // The refusal both shows its message and sends a close change for the page.
            assertTrue(out, out.contains("\"change\":\"close\""));
            // the parameter page's search box is set up before the refusal
            assertTrue(out, !out.contains("\"exception\""));
        }
    }

    @Test
    public void theFilterPageKeepsOtherFieldsRowsAndReplacesItsOwn() {
        FilterCondition old = new FilterCondition();
        // The stored condition holds an entity row and a currency row. The page is opened for
        // relation field 52, and the currency row is the one it replaces.
        old.addFilterRow(row("entity.number", "=", "E01"));
        old.addFilterRow(row("currency.number", "=", "USD"));
        AdanalyticsFiltersFormInput input = new AdanalyticsFiltersFormInput();
        input.setModelId(1L);
        input.setBizModelId(31L);
        input.setRelationFieldIds(Arrays.asList(52L));
        input.setFiltersResult(new FiltersResult(FilterGridHelper.convertFilterConditionToString(old)));
        // The input is serialised twice: its JSON becomes a string literal inside the script's
        // JSON, which is how the page receives it as forminput.
        Host host = BaseData.run(BaseData.script("", "emr_adanalytics_filters", "\"forminput\": " + JSON.toJSONString(JSON.toJSONString(input)), ""));
        BaseData.assertNoException(host);
        FormView view = host.getView();
        FilterCondition now = new FilterCondition();
        now.addFilterRow(row("currency.number", "=", "EUR"));
        ((FilterGrid) view.getControl("filtergridap")).SetValue(now);
        host.step("{\"click\": \"btnsave\"}");
        assertTrue(view.isClosed());
        AdanalyticsFiltersFormResult result = (AdanalyticsFiltersFormResult) view.getReturnData();
        assertEquals(Arrays.asList(52L), result.getRelationFieldIds());
        FilterCondition saved = FilterGridHelper.convertToFilterCondition(result.getFiltersResult().getCondition());
        // The merge keeps the row of the other field first (entity, E01) and puts the page's own
        // new row second (currency, EUR), so there are two rows, not three.
        assertEquals(2, saved.getFilterRow().size());
        assertEquals("entity.number", saved.getFilterRow().get(0).getFieldName());
        assertEquals("EUR", saved.getFilterRow().get(1).getValue().get(0));
    }

    @Test
    public void aNewAnalysisLaysOutTheModelAndNeedsMembersBeforeItRuns() {
        standin.Store.get().reset();
        standin.Host.run(BaseData.script("", "emr_f7_area", "", ""));
        // The new analysis for model 1 picks business model 31, BM1, in its head.
        AdanalyticsSavaDto dto = AdanalyticsHelper.createNewSaveDto(1L);
        assertEquals(Long.valueOf(31L), dto.getHeadAreaDto().getBizModelId());
        // BM1 is a relation model: its fields go to the rows, its amount is the value
        assertEquals(Arrays.asList(51L, 52L), new java.util.ArrayList<>(dto.getRightAreaDto().getRelationModelParam().getRowMap().keySet()));
        // Amount, field 53, is the only value field.
        assertEquals(Arrays.asList(53L), dto.getRightAreaDto().getRelationModelParam().getValList());
        try {
            // An empty head fails on its first check, the choice of system, before anything else
            // is checked.
            AdanalyticsHelper.checkHead(new kd.epm.emr.business.adanalytics.dto.HeadAreaDto());
            fail();
        } catch (KDBizException e) {
            assertEquals("请选择体系。", e.getMessage());
        }
        kd.epm.emr.business.adanalytics.dto.MuiltModelParam multi = new kd.epm.emr.business.adanalytics.dto.MuiltModelParam();
        // There is a row dimension 11 but no column dimension, so the column check fails first.
        multi.getRowMap().put(11L, new java.util.ArrayList<>());
        try {
            AdanalyticsMultiHelper.checkMuiltModelParam(dto.getHeadAreaDto(), multi);
            fail();
        } catch (KDBizException e) {
            assertEquals("列维度不能为空。", e.getMessage());
        }
        // Once column dimension 14 is added, the member check is reached, and the empty member
        // list of dimension 11 (Entity) is refused.
        multi.getColMap().put(14L, new java.util.ArrayList<>());
        try {
            AdanalyticsMultiHelper.checkMuiltModelParam(dto.getHeadAreaDto(), multi);
            fail();
        } catch (KDBizException e) {
            assertEquals("维度“Entity”未选择成员。", e.getMessage());
        }
    }

    @Test
    public void theRecordListHasItsColumnsAndNoRows() throws Throwable {
        // The record list's query is called with null arguments and returns only its column
        // layout, without any data rows.
        kd.bos.algo.DataSet data = new kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsReportDataPlugin().query(null, null);
        assertEquals(Arrays.asList("eventid", "opuser", "ipfield", "transaction", "optime", "amount"),
                Arrays.asList(data.getRowMeta().getFieldNames()));
        assertTrue(!data.hasNext());
    }
}
