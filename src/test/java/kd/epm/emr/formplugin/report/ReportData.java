/*
 * Supplies the JSON data fragments for the report tests. Catalogs, schemes and records are fixed
 * strings, while templates, an export scheme and the data templates are built with the template
 * model classes and serialized into strings. Each fragment is one or more entity arrays with no
 * enclosing braces, so callers join fragments with commas and pass them to BaseData.script. A
 * template is a SheetManager turned into JSON by TemplateModelJSONUtil and stored in the data
 * field. The export scheme is a ReportExportParamVO byte-serialized into paramvo.
 */
package kd.epm.emr.formplugin.report;

/** Data of the report tests: report scheme catalogs and schemes of model M1 (see BaseData). */
public final class ReportData {

    /** Catalogs 601 (root) and 602; schemes S1 (701, planned, record dimensions Entity and Currency), S2 (702, enabled), S3 (703, planned). */
    public static final String SCHEMES = "\"emr_reportschemecatalog\": [{\"id\": 601, \"number\": \"root\", \"name\": \"All schemes\", \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"parent\": 0, \"sequence\": 1}, {\"id\": 602, \"number\": \"C1\", \"name\": \"Monthly\", \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"parent\": {\"$ref\": \"emr_reportschemecatalog\", \"id\": 601}, \"sequence\": 2}], \"emr_rptscheme\": [{\"id\": 701, \"number\": \"S1\", \"name\": \"Monthly scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"status\": \"0\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"dims_entryentity\": [{\"dim\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"fieldname\": \"maindimmem\"}, {\"dim\": {\"$ref\": \"epbs_dimension\", \"id\": 14}, \"fieldname\": \"dim1\"}], \"temps_entryentiry\": [{\"tempgroup\": 801}]}, {\"id\": 702, \"number\": \"S2\", \"name\": \"Quarterly scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"status\": \"1\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}}, {\"id\": 703, \"number\": \"S3\", \"name\": \"Draft scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"status\": \"0\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}}]";

    /** Report records of S1 (T1 for E01 weaving, T2 for E02 unweaved, both CNY) and S2 (T1 for E01 complete). */
    public static final String RECORDS = "\"emr_reportentity\": [{\"id\": 1101, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 811}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 701}, \"reportstatus\": \"B\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"dim1\": 402}, {\"id\": 1102, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 812}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 701}, \"reportstatus\": \"A\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 103}, \"dim1\": 402}, {\"id\": 1103, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 811}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 702}, \"reportstatus\": \"C\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 102}}]";

    /** Template catalog 801 with templates T1 (811) and T2 (812), each a small sheet. */
    public static String templates() {
        // Parent 0 makes the catalog a root, and both templates point to it through group 801.
        return "\"emr_templatecatalog\": [{\"id\": 801, \"number\": \"TC1\", \"name\": \"Monthly templates\", \"model\": 1, \"parent\": 0}],"
                + "\"emr_templateentity\": [" + template(811, "T1", "Balance sheet") + ", " + template(812, "T2", "Income statement") + "]";
    }

    /**
     * Builds one template row whose sheet shows the name as a title and a Revenue row worth 100,
     * serialized into the data field.
     */
    private static String template(long id, String number, String name) {
        kd.epm.emr.business.template.model.SheetManager sm = new kd.epm.emr.business.template.model.SheetManager();
        kd.epm.emr.common.spread.sheet.Sheet s = new kd.epm.emr.common.spread.sheet.Sheet(name);
        // getCell takes row then column: the title goes at the top left, with the label and its
        // value below it.
        s.getCell(0, 0).setValue(name);
        s.getCell(1, 0).setValue("Revenue");
        s.getCell(1, 1).setValue(100);
        sm.setSheet(s);
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"model\": 1, \"group\": 801, \"status\": \"1\", \"data\": \""
                + kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm) + "\"}";
    }

    /** Export scheme ES1 (951): templates T1 and T2 of scheme S1 for entities E01, E02 and currency CNY, every status. */
    public static String exportScheme() {
        // The export context ties the VO to model 1 and report scheme 701.
        kd.epm.emr.business.report.export.ReportExportParamVO vo = new kd.epm.emr.business.report.export.ReportExportParamVO();
        vo.setExportContext(kd.epm.emr.business.report.export.helper.ExportTaskHelper.createExportContext(1L, 701L));
        // Both templates of S1 are chosen for export, identified only by their ids.
        for (long t : new long[] {811L, 812L}) {
            kd.epm.emr.business.report.export.ExportTemplateVO v = new kd.epm.emr.business.report.export.ExportTemplateVO();
            v.setTemplateId(t);
            vo.getExportTemplateList().add(v);
        }
        // Entity (11) gets E01 (102) and E02 (103), and Currency (14) gets CNY (402). Two entities
        // by one currency, for each of two templates, is what yields the four files in the export
        // test.
        vo.getPageDimensionEntries().add(entry(11L, "Entity", new long[] {102L, 103L}, new String[] {"E01", "E02"}));
        vo.getPageDimensionEntries().add(entry(14L, "Currency", new long[] {402L}, new String[] {"CNY"}));
        // Every report status is included, so no record is left out because of its status.
        vo.setReportStatusEnums(java.util.Arrays.asList(kd.epm.emr.common.report.ReportStatusEnum.values()));
        return "\"emr_export_scheme\": [{\"id\": 951, \"number\": \"ES1\", \"name\": \"All entities\", \"model\": 1, \"rptscheme\": 701,"
                + " \"paramvo\": \"" + kd.epm.epbs.common.util.ObjectSerialUtil.toByteSerialized(vo) + "\"}]";
    }

    /**
     * Builds a page dimension entry with its members. ids and numbers are paired by index, so both
     * arrays must be the same length, and each number also serves as the member's name.
     */
    private static kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry entry(long dimId, String dim, long[] ids, String[] numbers) {
        kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry e = new kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry();
        e.setDimension(new kd.epm.emr.business.template.dimension.DefaultDimension(dimId, dim, dim));
        for (int i = 0; i < ids.length; i++) {
            e.addOneMember(new kd.epm.epbs.common.model.DefaultDimMember(ids[i], numbers[i], numbers[i], 10));
        }
        return e;
    }

    /**
     * Business model BM2 (32, multidimensional, data in emr_bm2data: amounts for E01/FY2024/M01 and E01/FY2025/M02, CNY, Actual),
     * template T1 (811): one data area B2:C3 of BM2, periods M01 and M02 down, years FY2024 and FY2025
     * across, pages Entity and Currency, viewpoint Scenario = Actual; and T4 (814), the same with one float row of Period.
     */
    public static String reportTemplate() {
        kd.epm.emr.business.template.model.SheetManager sm = new kd.epm.emr.business.template.model.SheetManager();
        kd.epm.emr.common.spread.sheet.Sheet s = new kd.epm.emr.common.spread.sheet.Sheet("Balance sheet");
        // Year titles fill row 0 over columns 1 and 2, and month titles fill column 0 down rows 1
        // and 2, so the titles frame the area B2:C3.
        s.getCell(0, 1).setValue("FY2024");
        s.getCell(0, 2).setValue("FY2025");
        s.getCell(1, 0).setValue("January");
        s.getCell(2, 0).setValue("February");
        sm.setSheet(s);
        // The area key is A1. Its range and business model point it at BM2 (32).
        kd.epm.emr.business.template.areasetting.DataAreaSetting a = new kd.epm.emr.business.template.areasetting.DataAreaSetting("A1");
        a.setAreaRange("B2:C3");
        a.setBizModelId(32L);
        a.setBizModelNum("BM2");
        // Period M01 and M02 run down rows 2 and 3 of the area, and Year FY2024 and FY2025 run
        // across columns B and C.
        kd.epm.emr.business.template.headerarea.HeaderInfo rows = new kd.epm.emr.business.template.headerarea.HeaderInfo("Dimension", "Period");
        rows.getHeaderObjects().add(new kd.epm.emr.business.template.headerarea.HeaderObject(false, "M01", "January", "1"));
        rows.getHeaderObjects().add(new kd.epm.emr.business.template.headerarea.HeaderObject(false, "M02", "February", "1"));
        a.getRowHeaders().add(rows);
        kd.epm.emr.business.template.headerarea.HeaderInfo cols = new kd.epm.emr.business.template.headerarea.HeaderInfo("Dimension", "Year");
        cols.getHeaderObjects().add(new kd.epm.emr.business.template.headerarea.HeaderObject(false, "FY2024", "2024", "1"));
        cols.getHeaderObjects().add(new kd.epm.emr.business.template.headerarea.HeaderObject(false, "FY2025", "2025", "1"));
        a.getColHeaders().add(cols);
        // The page entries carry only a dimension, with no member. The members are left to be
        // picked on the export's page member page.
        for (Object[] p : new Object[][] {{11L, "Entity"}, {14L, "Currency"}}) {
            kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry e = new kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry();
            e.setDimension(new kd.epm.emr.business.template.dimension.DefaultDimension((Long) p[0], (String) p[1], (String) p[1]));
            a.addPagemembentry(e);
        }
        // The viewpoint fixes Scenario (15) to Actual (502), which matches the scenario of both
        // emr_bm2data rows.
        kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry v = new kd.epm.emr.business.template.viewpointdim.DefaultViewPointDimensionEntry();
        v.setDimension(new kd.epm.emr.business.template.dimension.DefaultDimension(15L, "Scenario", "Scenario"));
        v.setMember(new kd.epm.epbs.common.model.DefaultDimMember(502L, "Actual", "Actual", 10));
        a.addAreaViewpointmembentry(v);
        sm.getAreaRanges().add(a);
        // The emr_relationmodelentity rows map each column of emr_bm2data to a dimension id in
        // dseq order, and fmoney is the metric. The two data rows give 1500 for E01, FY2024, M01
        // and 700 for E01, FY2025, M02.
        return "\"emr_bizmodel\": [{\"id\": 32, \"number\": \"BM2\", \"name\": \"Balance\", \"model\": 1, \"businessdomainid\": 21, \"type\": \"1\", \"enable\": \"1\", \"dynformid\": \"emr_bm2data\"}],"
                + "\"emr_relationmodelentity\": [{\"id\": 61, \"number\": \"entity\", \"name\": \"Entity\", \"bizmodel\": 32, \"dimension\": 11, \"dseq\": 1},"
                + " {\"id\": 62, \"number\": \"year\", \"name\": \"Year\", \"bizmodel\": 32, \"dimension\": 12, \"dseq\": 2},"
                + " {\"id\": 63, \"number\": \"period\", \"name\": \"Period\", \"bizmodel\": 32, \"dimension\": 13, \"dseq\": 3},"
                + " {\"id\": 64, \"number\": \"currency\", \"name\": \"Currency\", \"bizmodel\": 32, \"dimension\": 14, \"dseq\": 4},"
                + " {\"id\": 65, \"number\": \"scenario\", \"name\": \"Scenario\", \"bizmodel\": 32, \"dimension\": 15, \"dseq\": 5},"
                + " {\"id\": 66, \"number\": \"fmoney\", \"name\": \"Amount\", \"bizmodel\": 32, \"ismetric\": true, \"dseq\": 6}],"
                + "\"emr_bm2data\": [{\"id\": 1201, \"entity\": \"E01\", \"year\": \"FY2024\", \"period\": \"M01\", \"currency\": \"CNY\", \"scenario\": \"Actual\", \"fmoney\": 1500},"
                + " {\"id\": 1202, \"entity\": \"E01\", \"year\": \"FY2025\", \"period\": \"M02\", \"currency\": \"CNY\", \"scenario\": \"Actual\", \"fmoney\": 700}],"
                + "\"emr_templateentity\": [{\"id\": 811, \"number\": \"T1\", \"name\": \"Balance sheet\", \"model\": 1, \"group\": 801, \"status\": \"1\", \"data\": \""
                + kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm) + "\"}, " + floatTemplate(a) + "]";
    }

    /** T4 (814): the area of T1 on B2:D2 with one float row of Period (the months with data fill it, a page each; B shows the month). */
    private static String floatTemplate(kd.epm.emr.business.template.areasetting.DataAreaSetting t1) {
        // Builds T4 on its own sheet, with a one-row area whose single row header covers Period as
        // a whole instead of listing the months.
        kd.epm.emr.business.template.model.SheetManager sm = new kd.epm.emr.business.template.model.SheetManager();
        sm.setSheet(new kd.epm.emr.common.spread.sheet.Sheet("Monthly"));
        kd.epm.emr.business.template.areasetting.DataAreaSetting a = new kd.epm.emr.business.template.areasetting.DataAreaSetting("A1");
        a.setAreaRange("B2:D2");
        a.setBizModelId(32L);
        a.setBizModelNum("BM2");
        kd.epm.emr.business.template.headerarea.HeaderInfo rows = new kd.epm.emr.business.template.headerarea.HeaderInfo("Dimension", "Period");
        rows.getHeaderObjects().add(new kd.epm.emr.business.template.headerarea.HeaderObject(true, "Period", "Periods", "1"));
        a.getRowHeaders().add(rows);
        // column B holds the line's month, C and D the years
        kd.epm.emr.business.template.headerarea.HeaderInfo cols = new kd.epm.emr.business.template.headerarea.HeaderInfo("Dimension", "Year");
        // The null first entry keeps the year headers one column to the right of the area's start.
        cols.getHeaderObjects().add(null);
        cols.getHeaderObjects().addAll(t1.getColHeaders().get(0).getHeaderObjects());
        a.getColHeaders().add(cols);
        // The page and viewpoint entries are taken from T1, so T4 also pages by Entity and
        // Currency with Scenario set to Actual.
        t1.getPagemembentry().forEach(a::addPagemembentry);
        t1.getAreaViewpointmembentry().forEach(a::addAreaViewpointmembentry);
        // generateFloat runs on the finished area, after its headers, pages and viewpoint are set
        // and before the area is added to the sheet manager.
        new kd.epm.emr.business.template.helper.FloatAreaHandler(null, 1L, a, true, false, false).generateFloat();
        sm.getAreaRanges().add(a);
        return "{\"id\": 814, \"number\": \"T4\", \"name\": \"Monthly\", \"model\": 1, \"group\": 801, \"status\": \"1\", \"data\": \""
                + kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm) + "\"}";
    }

    /** Relation model RM1 (33: entity, currency, a remark and an amount) and template T3 (813): one relation area B2:C3 of RM1 by remark, pages Entity and Currency. */
    public static String relationTemplate() {
        // Unlike the other builders, this area carries a RelationAreaInfo that names RM1's remark
        // column and famount metric, rather than row and column headers.
        kd.epm.emr.business.template.model.SheetManager sm = new kd.epm.emr.business.template.model.SheetManager();
        sm.setSheet(new kd.epm.emr.common.spread.sheet.Sheet("Notes"));
        kd.epm.emr.business.template.areasetting.DataAreaSetting a = new kd.epm.emr.business.template.areasetting.DataAreaSetting("A1");
        a.setAreaRange("B2:C3");
        a.setBizModelId(33L);
        a.setBizModelNum("RM1");
        kd.epm.emr.business.template.relation.RelationAreaInfo r = new kd.epm.emr.business.template.relation.RelationAreaInfo("RM1");
        r.setCols(java.util.Arrays.asList("remark"));
        r.setMetrics(java.util.Arrays.asList("famount"));
        a.setRelationAreaInfo(r);
        for (Object[] p : new Object[][] {{11L, "Entity"}, {14L, "Currency"}}) {
            kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry e = new kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry();
            e.setDimension(new kd.epm.emr.business.template.dimension.DefaultDimension((Long) p[0], (String) p[1], (String) p[1]));
            a.addPagemembentry(e);
        }
        sm.getAreaRanges().add(a);
        // RM1 has type 2, whereas BM2 has type 1. The remark column has no dimension, and famount
        // is marked as the metric.
        return "\"emr_bizmodel\": [{\"id\": 33, \"number\": \"RM1\", \"name\": \"Notes\", \"model\": 1, \"businessdomainid\": 21, \"type\": \"2\", \"enable\": \"1\", \"dynformid\": \"emr_rm1data\"}],"
                + "\"emr_relationmodelentity\": [{\"id\": 71, \"number\": \"entity\", \"name\": \"Entity\", \"bizmodel\": 33, \"dimension\": 11, \"dseq\": 1},"
                + " {\"id\": 72, \"number\": \"currency\", \"name\": \"Currency\", \"bizmodel\": 33, \"dimension\": 14, \"dseq\": 2},"
                + " {\"id\": 73, \"number\": \"remark\", \"name\": \"Remark\", \"bizmodel\": 33, \"dseq\": 3},"
                + " {\"id\": 74, \"number\": \"famount\", \"name\": \"Amount\", \"bizmodel\": 33, \"ismetric\": true, \"dseq\": 4}],"
                + "\"emr_templateentity\": [{\"id\": 813, \"number\": \"T3\", \"name\": \"Notes\", \"model\": 1, \"group\": 801, \"status\": \"1\", \"data\": \""
                + kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm) + "\"}]";
    }

    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private ReportData() {
    }
}
