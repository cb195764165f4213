/*
 * Defines the column list of the adjustment-entry workbook and uses it both for blank import
 * templates and for exporting existing adjustments. getAdjustFieldInfoList is the single source of
 * column order, so setWorkBookHeader's titles and exportData's values line up. exportData groups
 * the selected heads by business model and loads each head's entries. It writes member ids as
 * member numbers and catalog ids as catalog numbers, all as text cells. Each business model's
 * workbook is saved on its own, and its url is returned.
 */
package kd.epm.emr.business.adjust.export;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The layout adjustment entries are exported and imported in: one sheet, row 1 the column names
 * (head fields, then the business model's dimension fields, then the amounts), one row per entry.
 */
public class AdjustEntryExportHelper {

    /** One column: the entry field key, its title and, for a dimension column, the dimension number. */
    public static class AdjustFieldInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Field key on the head or entry object, and the key the importer stores the cell's value
         * under.
         */
        private final String key;
        private final String name;
        /**
         * Non-null marks a column whose values are members of this dimension, converted between id
         * and number on export and import.
         */
        private final String dimNumber;
        /**
         * True when the value is read from and saved on the head rather than on the entry.
         */
        private final boolean head;
        /**
         * Required columns report an error on import when their cell is empty.
         */
        private final boolean must;

        public AdjustFieldInfo(String key, String name, String dimNumber, boolean head, boolean must) {
            this.key = key;
            this.name = name;
            this.dimNumber = dimNumber;
            this.head = head;
            this.must = must;
        }

        public String getKey() { return key; }
        public String getName() { return name; }
        public String getDimNumber() { return dimNumber; }
        public boolean isHead() { return head; }
        public boolean isMust() { return must; }
        /** The column title: "key(name)". */
        public String getTitle() { return key + "(" + name + ")"; }
    }

    /** The head field of the scenario, year and period dimensions. */
    private static final java.util.Map<DimTypeEnum, String> HEAD_DIMS = new java.util.EnumMap<>(DimTypeEnum.class);
    /**
     * Key of the catalog column, whose values are converted between catalog id and number instead
     * of member id and number.
     */
    public static final String CATALOG = "adjustcatalog";

    static {
        HEAD_DIMS.put(DimTypeEnum.Scenario, "scenario");
        HEAD_DIMS.put(DimTypeEnum.Year, "year");
        HEAD_DIMS.put(DimTypeEnum.Period, "period");
    }

    public static List<AdjustFieldInfo> getAdjustFieldInfoList(long modelId, long bizModelId) {
        List<AdjustFieldInfo> list = new ArrayList<>();
        list.add(new AdjustFieldInfo("number", "编码", null, true, true));
        list.add(new AdjustFieldInfo("name", "名称", null, true, true));
        // where the adjustment belongs: its year and period (and scenario when the business model has one), its owning
        // entity (and process) by member number, its catalog by number (empty: the business model's root catalog)
        java.util.Map<DimTypeEnum, kd.epm.epbs.common.model.bean.DimensionBean> main = AdjustMainDimProvider.getMainDimTypeByBizId(modelId, bizModelId);
        // Walks the model's dimensions in collection order; only scenario, year and period types
        // have a key in HEAD_DIMS.
        for (kd.epm.epbs.common.model.bean.DimensionBean d : EpbsModelCacheHelper.get(modelId).getDimensionCollection()) {
            DimTypeEnum type = d.getDimType().getDimTypeEnum();
            String key = HEAD_DIMS.get(type);
            // Scenario is added only when the business model's main dimensions include one;
            // noneMatch keeps one column per key when several dimensions share a type.
            if (key != null && (type != DimTypeEnum.Scenario || main.containsKey(type)) && list.stream().noneMatch(f -> f.getKey().equals(key))) {
                list.add(new AdjustFieldInfo(key, d.getNameString(), d.getNumber(), true, true));
            }
        }
        // The owning entity column carries the main entity dimension's number, so its values
        // convert as members.
        if (main.get(DimTypeEnum.Entity) != null) {
            list.add(new AdjustFieldInfo("belongsubject", "所属组织", main.get(DimTypeEnum.Entity).getNumber(), true, true));
        }
        if (main.get(DimTypeEnum.Process) != null) {
            list.add(new AdjustFieldInfo("process", main.get(DimTypeEnum.Process).getNameString(), main.get(DimTypeEnum.Process).getNumber(), true, true));
        }
        // Catalog is the only optional head column.
        list.add(new AdjustFieldInfo(CATALOG, "分类", null, true, false));
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            // Business-model fields without a dimension bean are skipped; the column key is the
            // form name converted from the dimension number.
            for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
                if (dim.getDimensionBean() != null) {
                    list.add(new AdjustFieldInfo(AdjustDDLServiceHelper.convertFormName(dim.getDimensionBean().getNumber()),
                            dim.getDimensionBean().getNameString(), dim.getDimensionBean().getNumber(), false, true));
                }
            }
        }
        // Amounts and description have no dimension, so they are written and read as plain values.
        list.add(new AdjustFieldInfo("debit", "借方", null, false, false));
        list.add(new AdjustFieldInfo("credit", "贷方", null, false, false));
        list.add(new AdjustFieldInfo("description", "说明", null, false, false));
        return list;
    }

    /** An empty workbook with the header row of the import layout. */
    public static SXSSFWorkbook getAdjustTemplate(long modelId, long bizModelId, ImportEntity importEntity) {
        SXSSFWorkbook book = new SXSSFWorkbook();
        book.createSheet(importEntity.getTemplateName());
        setWorkBookHeader(modelId, bizModelId, importEntity, book, false);
        return book;
    }

    /** Writes the header row on the first sheet; withError adds an error-message column at the end. */
    public static void setWorkBookHeader(long modelId, long bizModelId, ImportEntity importEntity, Workbook book, boolean withError) {
        // Writes on the first sheet, creating it if the book has none; an existing first row is
        // reused, so the titles overwrite its cells.
        Sheet sheet = book.getNumberOfSheets() == 0 ? book.createSheet(importEntity.getTemplateName()) : book.getSheetAt(0);
        Row row = sheet.getRow(0) == null ? sheet.createRow(0) : sheet.getRow(0);
        int col = 0;
        for (AdjustFieldInfo f : getAdjustFieldInfoList(modelId, bizModelId)) {
            // The importer finds a cell by this title first and by the bare key second.
            row.createCell(col++).setCellValue(f.getTitle());
        }
        // The error column sits one past the last field column.
        if (withError) {
            row.createCell(col).setCellValue("错误信息");
        }
    }

    /** Exports the adjustments' entries (one workbook per business model) and gives the download urls. */
    public static List<String> exportData(Long modelId, java.util.Collection<Long> adjustIds) {
        List<String> urls = new ArrayList<>();
        // Ids with no head are simply absent from the result.
        DynamicObject[] heads = BusinessDataServiceHelper.load(AdjustDDLServiceHelper.HEAD_FORM, "id,number,name,bizmodel,scenario,year,period,belongsubject,process," + CATALOG,
                new QFilter[]{new QFilter("id", "in", adjustIds)});
        java.util.Map<Long, List<DynamicObject>> byBiz = new java.util.LinkedHashMap<>();
        for (DynamicObject head : heads) {
            // A LinkedHashMap keeps business models in order of first appearance; a head without a
            // business model falls under id 0 through id().
            byBiz.computeIfAbsent(id(head.get("bizmodel")), k -> new ArrayList<>()).add(head);
        }
        for (java.util.Map.Entry<Long, List<DynamicObject>> e : byBiz.entrySet()) {
            long bizModelId = e.getKey();
            ImportEntity entity = new ImportEntity("adjust");
            SXSSFWorkbook book = getAdjustTemplate(modelId, bizModelId, entity);
            Sheet sheet = book.getSheetAt(0);
            List<AdjustFieldInfo> fields = getAdjustFieldInfoList(modelId, bizModelId);
            // Row 0 holds the titles; r carries on across heads, so the entries of all heads of
            // one business model stack on one sheet.
            int r = 1;
            for (DynamicObject head : e.getValue()) {
                // Entries of the head are loaded from the business model's entry form by their
                // adjust reference.
                for (DynamicObject entry : BusinessDataServiceHelper.load(AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId), "",
                        new QFilter[]{new QFilter("adjust", "=", head.getPkValue())})) {
                    Row row = sheet.createRow(r++);
                    int c = 0;
                    for (AdjustFieldInfo f : fields) {
                        // Head columns come from the head and the rest from the entry, by the same
                        // key.
                        Object v = f.isHead() ? head.get(f.getKey()) : entry.get(f.getKey());
                        if (f.getDimNumber() != null && v != null) {
                            // Example: an entry value of 1001 in a dimension column becomes that
                            // member's number, and an id not in the cache is written as it is.
                            MemberBean m = EpbsMemberCacheHelper.get(modelId, f.getDimNumber()).getMember(id(v));
                            v = m == null ? v : m.getNumber();
                        } else if (CATALOG.equals(f.getKey()) && v != null) {
                            DynamicObject catalog = BusinessDataServiceHelper.loadSingle(id(v), AdjustCatalogScheme.ENTITY);
                            // A catalog that no longer exists leaves the cell empty.
                            v = catalog == null ? null : catalog.getString("number");
                        }
                        // Every cell is written as text, and null becomes an empty string.
                        row.createCell(c++).setCellValue(v == null ? "" : String.valueOf(v));
                    }
                }
            }
            // One url per business model, in grouping order.
            urls.add(FileImportUtils.getInstance(entity).saveFileAsUrl(book, entity.getTemplateName()));
        }
        return urls;
    }

    /**
     * A DynamicObject gives its id and null gives 0; anything else is parsed from its string form,
     * so "12" gives 12 and non-numeric text throws NumberFormatException.
     */
    static Long id(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null ? 0L : Long.valueOf(String.valueOf(v));
    }
}
