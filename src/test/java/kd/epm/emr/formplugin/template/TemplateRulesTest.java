/*
 * Checks the template business rules by calling the helpers and services directly, with no form
 * host: version labels and current-version filtering, field scope expressions, data areas shifting
 * with inserted or deleted rows, saving and loading a template with its member references, catalog
 * roots and sibling order, and export followed by import into another model. Each test starts from
 * an empty Store, and rows are seeded through the row helper, which saves them at once so the
 * calls under test can query them. The only state the tests share is that Store.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.expression.ExpressionTransHelper;
import kd.epm.emr.business.template.expression.FieldScopeDTOValidator;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.helper.TemplateAreaManagerHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportResult;
import kd.epm.emr.business.template.importexport.export.TemplateExportService;
import kd.epm.emr.business.template.importexport.impor.TemplateImportService;
import kd.epm.emr.business.template.importexport.impor.TemplateImportValidator;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateCatalogServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import standin.Store;

/** The rules the template jobs rest on: versions, field expressions, areas, storage, catalogs, import and export. */
public class TemplateRulesTest {

    /**
     * Runs before every test. Several assertions count every row of an entity with a null filter,
     * such as the catalog and quote counts, so rows left by another test would change those
     * counts.
     */
    @Before
    public void reset() {
        Store.get().reset();
    }

    /**
     * Builds a row of the entity from alternating name and value pairs, saves it and returns it so
     * callers can read its generated id. An odd-length kv throws ArrayIndexOutOfBoundsException,
     * and a non-String name throws ClassCastException.
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        // Saved before returning, because the tests query these rows through the service helpers
        // and read getLong("id") from the returned object.
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    @Test
    public void versionsShowTheHighestOfEachGroup() {
        // The label is "V" followed by the number with one decimal place, so ONE becomes V1.0 and
        // 2.1 stays V2.1.
        assertEquals("V1.0", TemplateVersionHelper.formatVersionNumber(BigDecimal.ONE));
        assertEquals("V2.1", TemplateVersionHelper.formatVersionNumber(new BigDecimal("2.1")));
        // T1 in group 7 has versions 1 and 2, and T2 in group 8 has version 1, all in model 1, so
        // filtering should keep one row per group.
        row("emr_templateentity", "number", "T1", "group", 7L, "versionnumber", new BigDecimal("1"), "model", 1L);
        row("emr_templateentity", "number", "T1", "group", 7L, "versionnumber", new BigDecimal("2"), "model", 1L);
        row("emr_templateentity", "number", "T2", "group", 8L, "versionnumber", new BigDecimal("1"), "model", 1L);
        // versionControlFilter applies the QFilter and then keeps the highest version of each
        // group. Here that is T1 version 2 and T2 version 1, and T1 version 1 is dropped.
        List<DynamicObject> current = new ArrayList<>(TemplateVersionHelper.versionControlFilter("emr_templateentity",
                new QFilter[] {new QFilter("model", "=", 1L)}));
        assertEquals(2, current.size());
        assertTrue(current.stream().anyMatch(d -> d.getBigDecimal("versionnumber").intValue() == 2 && "T1".equals(d.getString("number"))));
    }

    @Test
    public void fieldExpressionsParseFormatAndValidate() {
        // The condition list is split on ';' into two scopes, and the leading "or" of the second
        // marks it as an or-joined condition.
        FieldScopeDTO dto = ExpressionTransHelper.exprStr2FieldScope(1L, 2L, null, "LIST(=A;or >5)", false);
        dto.setFieldNum("f1");
        assertEquals(2, dto.getIScopeInfo().getFieldScope().getScopes().size());
        assertTrue(dto.getIScopeInfo().getFieldScope().getScopes().get(1).isOr());
        // Formatting the parsed scope gives back the exact input text, so this form makes the
        // round trip without loss.
        assertEquals("LIST(=A;or >5)", ExpressionTransHelper.transScopeInfo2Expr(1L, false, false, null, dto.getIScopeInfo()));
        // validate returns null when the scope is acceptable and a message when it is refused.
        assertNull(FieldScopeDTOValidator.validate(dto, true));

        FieldScopeDTO floating = ExpressionTransHelper.exprStr2FieldScope(1L, 2L, null, "FLOAT(B)", false);
        floating.setFieldNum("f1");
        // "C" is not in the offered list, so indexOf gives -1 and the start position is set to -1.
        floating.setFloatStartPos(Arrays.asList("A", "B").indexOf("C"));
        assertNotNull("a start position not offered is refused", FieldScopeDTOValidator.validate(floating, true));

        // "LIST()" parses to a scope with no conditions. It is refused until allowSetNull is
        // switched on.
        FieldScopeDTO empty = ExpressionTransHelper.exprStr2FieldScope(1L, 2L, null, "LIST()", false);
        empty.setFieldNum("f1");
        assertNotNull("an empty condition is refused", FieldScopeDTOValidator.validate(empty, true));
        empty.setAllowSetNull(true);
        assertNull(FieldScopeDTOValidator.validate(empty, true));
    }

    /**
     * Builds a row or column operation request with its method and indices. The area tests show
     * the indices are zero-based: index 3 is sheet row 4.
     */
    private static AskExcuteInfo ask(RowColExcuteEnum m, Integer... idx) {
        AskExcuteInfo info = new AskExcuteInfo();
        info.setMethod(m);
        // Wrapped in an ArrayList so the request holds a resizable list rather than the fixed-size
        // Arrays.asList view.
        info.setOperationdata(new ArrayList<>(Arrays.asList(idx)));
        return info;
    }

    @Test
    public void areasFollowInsertedAndDeletedRows() {
        // The upper area covers rows 3 to 5 and has three row headers, one for each row. The lower
        // area covers rows 8 to 9.
        SheetManager sm = new SheetManager();
        DataAreaSetting upper = new DataAreaSetting("a1");
        upper.setAreaRange("B3:D5");
        HeaderInfo h = new HeaderInfo("Dimension", "Account");
        h.getHeaderObjects().addAll(Arrays.asList(new HeaderObject(false, "A1", "a1", "1"), new HeaderObject(false, "A2", "a2", "1"),
                new HeaderObject(false, "A3", "a3", "1")));
        upper.getRowHeaders().add(h);
        DataAreaSetting lower = new DataAreaSetting("a2");
        lower.setAreaRange("B8:C9");
        sm.getAreaRanges().add(upper);
        sm.getAreaRanges().add(lower);

        // Index 3 is row 4, inside the upper area, so its end grows from 5 to 6. The lower area
        // lies wholly below and shifts down one row, from 8-9 to 9-10.
        TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), sm, ask(RowColExcuteEnum.INSERTROW, 3), false);
        assertEquals("B3:D6", upper.getAreaRange());
        assertEquals("B9:C10", lower.getAreaRange());
        // The headers shift with the rows. Row 4 is the second row of B3:D6, so slot 1 now holds
        // null.
        assertNull("the inserted row has no member yet", h.getHeaderObjects().get(1));
        // After an adjustment the change flag is stored as a user object on the sheet.
        assertEquals(Boolean.TRUE, sm.getSheet().getUserObject(TemplateAreaManagerHelper.AREA_CHANGE_FLAG));

        // Index 0 is row 1, above both areas, so both move up one row: upper from B3:D6 to B2:D5,
        // and lower from B9:C10 back to B8:C9.
        TemplateAreaManagerHelper.adjustMultiAreaSetting(new HashSet<>(), sm, ask(RowColExcuteEnum.DELETEROW, 0), false);
        assertEquals("B2:D5", upper.getAreaRange());

        // Indices 7 and 8 are rows 8 and 9, which are every row of the lower area B8:C9.
        NotifyEvent deleteAll = new NotifyEvent(ask(RowColExcuteEnum.DELETEROW, 7, 8), EventConstant.ActionName.REMOVE_ROW);
        try {
            TemplateAreaManagerHelper.rowColOperationCheck(deleteAll, sm, false);
            fail("deleting every row of an area is refused");
        } catch (KDBizException expected) {
            // The refusal message names the range of the area that would lose all its rows.
            assertTrue(expected.getMessage().contains("B8:C9"));
        }
        List<IDataAreaSetting> areas = sm.getAreaRanges();
        // A non-null result means the new range is refused. C4:E4 overlaps the upper area B2:D5,
        // F2:G3 lies right of both areas and is accepted, and "3B" is not a cell range and is
        // refused.
        assertNotNull(TemplateAreaManagerHelper.setDataAreaBeforeCheck("C4:E4", areas));
        assertNull(TemplateAreaManagerHelper.setDataAreaBeforeCheck("F2:G3", areas));
        assertNotNull(TemplateAreaManagerHelper.setDataAreaBeforeCheck("3B", areas));
    }

    @Test
    public void templatesAreStoredWithTheirSheetAndReferences() {
        // The header of a version 1 template in model 1, group 11.
        EmrTemplateInfo info = new EmrTemplateInfo();
        info.setModelId(1L);
        info.setNumber("RPT01");
        info.setName("Balance");
        info.setGroup(11L);
        info.setVersionNumber(BigDecimal.ONE);
        SheetManager sm = new SheetManager();
        // A known cell value, used to check that the sheet content survives a save and a reload.
        sm.getSheet().getCell(1, 1).setValue("Cash");
        DataAreaSetting area = new DataAreaSetting("a1");
        area.setAreaRange("B2:C3");
        // The area's business model is what the member reference built below points at; this
        // one-area sheet yields exactly one quote.
        area.setBizModelId(5L);
        area.setBizModelNum("BM1");
        sm.getAreaRanges().add(area);
        TemplateServiceImpl service = TemplateServiceImpl.getInstance(null);
        ITemplateModel<EmrTemplateInfo> model = service.getTemplateModel(info);
        model.setSheetManager(sm);
        List<TemplateMemberQuote> quotes = service.buildMemberQuote(model, sm);
        assertEquals(1, quotes.size());
        // The template data must hold the serialized sheet before saving. Loading rebuilds the
        // sheet from it, as the reads at the end of this test show.
        info.setData(kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm));
        // Saving gives the info a positive id, and the quotes are stored against that template id.
        service.saveTemplate(info, quotes);
        assertTrue(info.getId() > 0);
        assertEquals(1, QueryServiceHelper.query("emr_tplmemberquote", "id", new QFilter[] {new QFilter("template", "=", info.getId())}).size());

        // The reload goes by id only. getTemplateModel then parses the stored data back into a
        // SheetManager with its cells and areas.
        EmrTemplateInfo loaded = service.getSimpleTemplateInfo(EmrTemplateInfo.class, info.getId());
        assertEquals("RPT01", loaded.getNumber());
        assertEquals("Cash", service.getTemplateModel(loaded).getSheetManager().getSheet().getCell(1, 1).getValue());
        assertEquals("BM1", service.getTemplateModel(loaded).getSheetManager().getAreaRanges().get(0).getBizModelNum());

        // Deleting removes both the template row and its member references. The unfiltered quote
        // count can only be 0 because the Store was reset before this test.
        service.deleteTemplate(EmrTemplateInfo.class, Collections.singletonList(info.getId()));
        assertFalse(QueryServiceHelper.exists("emr_templateentity", info.getId()));
        assertEquals(0, QueryServiceHelper.query("emr_tplmemberquote", "id", null).size());
    }

    @Test
    public void catalogsHaveOneRootAndOrderedSiblings() {
        TemplateCatalogServiceImpl catalogs = TemplateCatalogServiceImpl.getInstance();
        // The second call adds nothing, so there is still one root for this entity and model.
        catalogs.createCatalogRoot("emr_templatecatalog", 1L);
        catalogs.createCatalogRoot("emr_templatecatalog", 1L);
        assertEquals(1, QueryServiceHelper.query("emr_templatecatalog", "id", null).size());
        // Two siblings under parent 9 with sequences 1 and 2. getCurrentSequence gives the next
        // free value, which is 3.
        DynamicObject a = row("emr_templatecatalog", "model", 1L, "parent", 9L, "number", "A", "sequence", 1);
        DynamicObject b = row("emr_templatecatalog", "model", 1L, "parent", 9L, "number", "B", "sequence", 2);
        assertEquals(3, catalogs.getCurrentSequence("emr_templatecatalog", 1L, 9L));
        // The swap exchanges the two sequences, so A goes from 1 to 2 and B from 2 to 1.
        catalogs.swapCatalogSeq("emr_templatecatalog", a.getLong("id"), b.getLong("id"));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(a.getLong("id"), "emr_templatecatalog").getInt("sequence"));
    }

    @Test
    public void exportedTemplatesImportIntoAnotherModelOnce() throws Exception {
        // The same domain number exists in both models under different ids, so the target model 2
        // has a domain matching the exported templates' domain D1.
        row("emr_businessdomain", "id", 31L, "number", "D1", "model", 1L);
        row("emr_businessdomain", "id", 32L, "number", "D1", "model", 2L);
        DynamicObject t1 = row("emr_templateentity", "model", 1L, "number", "T1", "name", "One", "businessdomain", 31L, "data", "x");
        DynamicObject t2 = row("emr_templateentity", "model", 1L, "number", "T2", "name", "Two", "businessdomain", 31L);
        // Both templates are exported into a single file. The map goes from a temp file cache URL
        // to a file name, and the last argument is a callback that does nothing here.
        Map<String, String> files = new TemplateExportService().export(Arrays.asList(t1.getLong("id"), t2.getLong("id")), 1L, true, p -> { });
        assertEquals(1, files.size());
        // The key is the URL of the exported file in the temp file cache, so its bytes are read
        // back from there.
        byte[] bytes = readAll(files.keySet().iterator().next());
        assertEquals("templates.json", files.values().iterator().next());
        // The validator parses the bytes against target model 2 and returns a package with both
        // templates.
        TemplateImportPackage pkg = new TemplateImportValidator().validate("templates.json", bytes, 2L);
        assertEquals(2, pkg.getTemplates().size());
        TemplateImportResult first = new TemplateImportService().doImport(pkg, 2L, 40L);
        assertTrue(first.success);
        assertEquals(2, first.successCount);
        // Importing the same package again finds T1 already present in model 2. The whole import
        // fails, no template is counted, and the message names T1.
        TemplateImportResult again = new TemplateImportService().doImport(pkg, 2L, 40L);
        assertFalse(again.success);
        assertEquals(0, again.successCount);
        assertTrue(again.errorMsg.contains("T1"));
        try {
            // Bytes that are not an export file are refused, and the message names the file.
            new TemplateImportValidator().validate("notes.txt", "hello".getBytes(StandardCharsets.UTF_8), 2L);
            fail("a file that is no export file is refused");
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("notes.txt"));
        }
    }

    /**
     * Reads the whole temp-cached file into memory. The loop stops when read returns -1 at the end
     * of the stream, and try-with-resources closes the stream even when an assertion later fails.
     */
    private static byte[] readAll(String url) throws Exception {
        try (java.io.InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
