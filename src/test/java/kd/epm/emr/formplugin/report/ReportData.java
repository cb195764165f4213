package kd.epm.emr.formplugin.report;

/** Data of the report tests (J26-J29, J48): report scheme catalogs and schemes of model M1 (see BaseData). */
public final class ReportData {

    /** Catalogs 601 (root) and 602; schemes S1 (701, planned, record dimensions Entity and Currency), S2 (702, enabled), S3 (703, planned). */
    public static final String SCHEMES = "\"emr_reportschemecatalog\": [{\"id\": 601, \"number\": \"root\", \"name\": \"All schemes\", \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"parent\": 0, \"sequence\": 1}, {\"id\": 602, \"number\": \"C1\", \"name\": \"Monthly\", \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"parent\": {\"$ref\": \"emr_reportschemecatalog\", \"id\": 601}, \"sequence\": 2}], \"emr_rptscheme\": [{\"id\": 701, \"number\": \"S1\", \"name\": \"Monthly scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"catalog\": 602, \"status\": \"0\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"dims_entryentity\": [{\"dim\": {\"$ref\": \"epbs_dimension\", \"id\": 11}, \"fieldname\": \"maindimmem\"}, {\"dim\": {\"$ref\": \"epbs_dimension\", \"id\": 14}, \"fieldname\": \"dim1\"}]}, {\"id\": 702, \"number\": \"S2\", \"name\": \"Quarterly scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"catalog\": 602, \"status\": \"1\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}}, {\"id\": 703, \"number\": \"S3\", \"name\": \"Draft scheme\", \"model\": 1, \"reportschemecatalog\": 602, \"catalog\": 602, \"status\": \"0\", \"maindimension\": {\"$ref\": \"epbs_dimension\", \"id\": 11}}]";

    /** Report records of S1 (T1 for E01 weaving, T2 for E02 unweaved, both CNY) and S2 (T1 for E01 complete). */
    public static final String RECORDS = "\"emr_reportentity\": [{\"id\": 1101, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 811}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 701}, \"reportstatus\": \"B\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 102}, \"dim1\": 402}, {\"id\": 1102, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 812}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 701}, \"reportstatus\": \"A\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 103}, \"dim1\": 402}, {\"id\": 1103, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"template\": {\"$ref\": \"emr_templateentity\", \"id\": 811}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 702}, \"reportstatus\": \"C\", \"maindimmem\": {\"$ref\": \"emr_structofentity\", \"id\": 102}}]";

    /** The fields of the report records page (its entries), as the form's metadata holds them. */
    public static final String RECORDS_PAGE = "\"emr_reportrecords\": [{\"id\": 1190, \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"templates\": \"\", \"entryentity_rptscheme\": [{\"schemeid\": 0, \"schemenumber\": \"\", \"schemename\": \"\", \"recordcount\": 0}], \"entryentity_rptrecords\": [{\"recordid\": 0, \"rptnumber\": \"\", \"rptname\": \"\", \"rptschemename\": \"\", \"rptstatus\": \"\", \"modifier\": 0, \"modifytime\": \"\", \"rptdim0\": \"\", \"rptdim1\": \"\", \"rptdim2\": \"\", \"rptdim3\": \"\", \"rptdim4\": \"\", \"rptdim5\": \"\", \"rptdim6\": \"\", \"rptdim7\": \"\", \"rptdim8\": \"\", \"rptdim9\": \"\", \"rptdim10\": \"\", \"rptdim11\": \"\", \"rptdim12\": \"\", \"rptdim13\": \"\", \"rptdim14\": \"\", \"rptdim15\": \"\", \"rptdim16\": \"\", \"rptdim17\": \"\"}]}]";

    /** Template catalog 801 with templates T1 (811) and T2 (812), each a small sheet. */
    public static String templates() {
        return "\"emr_templatecatalog\": [{\"id\": 801, \"number\": \"TC1\", \"name\": \"Monthly templates\", \"model\": 1, \"parent\": 0}],"
                + "\"emr_templateentity\": [" + template(811, "T1", "Balance sheet") + ", " + template(812, "T2", "Income statement") + "]";
    }

    private static String template(long id, String number, String name) {
        kd.epm.emr.business.template.model.SheetManager sm = new kd.epm.emr.business.template.model.SheetManager();
        kd.epm.emr.common.spread.sheet.Sheet s = new kd.epm.emr.common.spread.sheet.Sheet(name);
        s.getCell(0, 0).setValue(name);
        s.getCell(1, 0).setValue("Revenue");
        s.getCell(1, 1).setValue(100);
        sm.setSheet(s);
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"model\": 1, \"group\": 801, \"status\": \"1\", \"data\": \""
                + kd.epm.emr.business.template.TemplateModelJSONUtil.toJsonSheetManager(sm) + "\"}";
    }

    /** Export scheme ES1 (951): templates T1 and T2 of scheme S1 for entities E01, E02 and currency CNY, every status. */
    public static String exportScheme() {
        kd.epm.emr.business.report.export.ReportExportParamVO vo = new kd.epm.emr.business.report.export.ReportExportParamVO();
        vo.setExportContext(kd.epm.emr.business.report.export.helper.ExportTaskHelper.createExportContext(1L, 701L));
        for (long t : new long[] {811L, 812L}) {
            kd.epm.emr.business.report.export.ExportTemplateVO v = new kd.epm.emr.business.report.export.ExportTemplateVO();
            v.setTemplateId(t);
            vo.getExportTemplateList().add(v);
        }
        vo.getPageDimensionEntries().add(entry(11L, "Entity", new long[] {102L, 103L}, new String[] {"E01", "E02"}));
        vo.getPageDimensionEntries().add(entry(14L, "Currency", new long[] {402L}, new String[] {"CNY"}));
        vo.setReportStatusEnums(java.util.Arrays.asList(kd.epm.emr.common.report.ReportStatusEnum.values()));
        return "\"emr_export_scheme\": [{\"id\": 951, \"number\": \"ES1\", \"name\": \"All entities\", \"model\": 1, \"rptscheme\": 701,"
                + " \"paramvo\": \"" + kd.epm.epbs.common.util.ObjectSerialUtil.toByteSerialized(vo) + "\"}],"
                + "\"emr_rptbatchexport\": [{\"id\": 990, \"exportscheme\": {\"$ref\": \"emr_export_scheme\", \"id\": 951},"
                + " \"model\": {\"$ref\": \"epbs_model\", \"id\": 1}, \"rptscheme\": {\"$ref\": \"emr_rptscheme\", \"id\": 702},"
                + " \"box_unweave\": false, \"box_weaving\": false, \"box_complete\": false, \"box_commit\": false, \"box_back\": false, \"pack_download\": false}]";
    }

    private static kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry entry(long dimId, String dim, long[] ids, String[] numbers) {
        kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry e = new kd.epm.emr.business.template.pagedim.DefaultPageDimensionEntry();
        e.setDimension(new kd.epm.emr.business.template.dimension.DefaultDimension(dimId, dim, dim));
        for (int i = 0; i < ids.length; i++) {
            e.addOneMember(new kd.epm.epbs.common.model.DefaultDimMember(ids[i], numbers[i], numbers[i], 10));
        }
        return e;
    }

    private ReportData() {
    }
}
