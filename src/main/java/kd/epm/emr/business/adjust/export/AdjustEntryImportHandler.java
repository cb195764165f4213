/*
 * After the base handler parses the workbooks, checks every row against the context's columns,
 * converts the values, and groups rows by adjustment number. Only books with no errors are saved.
 * Head columns are split from each row into a head map, and only the first row of each number
 * decides the head. save creates, per number, a temporarily saved, manually created head, then its
 * entries with amounts worked out through the account. It records the saved row maps in the
 * context's excel data list.
 */
package kd.epm.emr.business.adjust.export;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.export.AdjustEntryExportHelper.AdjustFieldInfo;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.input.AdjustInputMemberReader;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.model.scheme.AdjustCatalogScheme;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Reads adjustment entries: rows with the same number make one new adjustment (temporarily
 * saved, its head from the first row: scenario, year, period, owning entity, catalog); dimension
 * columns hold member numbers. A row with an empty required column, an unknown
 * member, a bad amount or a number already used is reported and nothing of its book is saved.
 */
public class AdjustEntryImportHandler extends ExcelImportHandler<AdjustEntryImportContext, Object> {

    public AdjustEntryImportHandler(AdjustEntryImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        long modelId = context.getModelCache().getModelId();
        long bizModelId = context.getBizModelId();
        for (WorkBookData book : books) {
            Map<String, List<Map<String, Object>>> byNumber = new LinkedHashMap<>();
            Map<String, Map<String, Object>> headValues = new LinkedHashMap<>();
            // The counter is raised before each row, so the first data row is reported as 2, the
            // sheet row under the titles.
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                Map<String, Object> entry = new LinkedHashMap<>();
                for (AdjustFieldInfo f : context.getFields()) {
                    // The cell is looked up by its "key(name)" title first, then by the bare key.
                    Object v = row.containsKey(f.getTitle()) ? row.get(f.getTitle()) : row.get(f.getKey());
                    String text = v == null ? "" : v.toString().trim();
                    // An empty cell is left out of the entry map, so it becomes null in the head
                    // and absent from the entry.
                    if (text.isEmpty()) {
                        if (f.isMust()) {
                            book.getValidResult().addError(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空。", "AdjustEntryImportHandler_1", "epm-emr-business"), line, f.getName()));
                        }
                        continue;
                    }
                    if (AdjustEntryExportHelper.CATALOG.equals(f.getKey())) {
                        DynamicObject catalog = QueryServiceHelper.queryOne(AdjustCatalogScheme.ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)
                                .and("bizmodel", "=", bizModelId).and("number", "=", text)});
                        if (catalog == null) {
                            book.getValidResult().addError(String.format(ResManager.loadKDString("第%1$s行分类%2$s不存在。", "AdjustEntryImportHandler_5", "epm-emr-business"), line, text));
                            // A failed column is skipped but the row goes on, so one row can
                            // report several errors.
                            continue;
                        }
                        entry.put(f.getKey(), catalog.getLong("id"));
                    } else if (f.getDimNumber() != null) {
                        // The member is found by number in the column's dimension and stored as
                        // its id.
                        MemberBean m = EpbsMemberCacheHelper.get(modelId, f.getDimNumber()).getMember(text);
                        if (m == null) {
                            book.getValidResult().addError(String.format(ResManager.loadKDString("第%1$s行%2$s成员%3$s不存在。", "AdjustEntryImportHandler_2", "epm-emr-business"), line, f.getName(), text));
                            continue;
                        }
                        entry.put(f.getKey(), m.getId());
                    } else if ("debit".equals(f.getKey()) || "credit".equals(f.getKey())) {
                        try {
                            // Example: "12.50" parses, while "1,000" or "abc" adds an error and
                            // leaves the amount out.
                            entry.put(f.getKey(), new BigDecimal(text));
                        } catch (NumberFormatException e) {
                            book.getValidResult().addError(String.format(ResManager.loadKDString("第%1$s行%2$s不是数值。", "AdjustEntryImportHandler_3", "epm-emr-business"), line, f.getName()));
                        }
                    } else {
                        // Remaining columns, such as name and description, are kept as trimmed
                        // text.
                        entry.put(f.getKey(), text);
                    }
                }
                Map<String, Object> head = new LinkedHashMap<>();
                for (AdjustFieldInfo f : context.getFields()) {
                    if (f.isHead()) {
                        // remove returns null for an absent value, so the head map holds every
                        // head key and the entry keeps only entry columns.
                        head.put(f.getKey(), entry.remove(f.getKey()));
                    }
                }
                String number = (String) head.get("number");
                // A row without a number has already reported its required-column error and is not
                // grouped.
                if (number != null) {
                    // Only numbers already saved in this model and business model count as taken;
                    // repeats within the file are the rows that form one adjustment.
                    if (!AdjustCommonServiceHelper.checkNumber(number) || QueryServiceHelper.exists(AdjustDDLServiceHelper.HEAD_FORM,
                            new QFilter[]{new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId).and("number", "=", number)})) {
                        book.getValidResult().addError(String.format(ResManager.loadKDString("第%1$s行编码%2$s无效或已存在。", "AdjustEntryImportHandler_4", "epm-emr-business"), line, number));
                        continue;
                    }
                    // Head cells of later rows with the same number are ignored.
                    headValues.putIfAbsent(number, head);
                    byNumber.computeIfAbsent(number, k -> new ArrayList<>()).add(entry);
                }
            }
            // One error anywhere in the book stops every adjustment of that book from being saved.
            if (book.getValidResult().isOk()) {
                save(modelId, bizModelId, byNumber, headValues);
            }
        }
        return books;
    }

    private void save(long modelId, long bizModelId, Map<String, List<Map<String, Object>>> byNumber, Map<String, Map<String, Object>> headValues) {
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId);
        DimensionBean entityDim = AdjustMainDimProvider.getMainDimByDimType(modelId, bizModelId, DimTypeEnum.Entity);
        // The root catalog is initialised before it is queried, because heads without a catalog
        // take its id.
        AdjustCatalogHelper.initRootCatalogNode(modelId, bizModelId);
        DynamicObject root = QueryServiceHelper.queryOne(AdjustCatalogScheme.ENTITY, "id", new QFilter[]{new QFilter("model", "=", modelId)
                .and("bizmodel", "=", bizModelId).and("number", "=", AdjustCatalogHelper.ROOT)});
        AdjustInputMemberReader moneyReader = new AdjustInputMemberReader(new AdjustOperationContext(modelId));
        List<IBizModelDim> accDims = AdjustMainDimProvider.getDimByDimType(modelId, bizModelId, DimTypeEnum.Account);
        // With no account dimension there is no account column, and amounts are worked out without
        // an account id.
        String accKey = accDims.isEmpty() ? null : AdjustDDLServiceHelper.convertFormName(accDims.get(0).getDimensionBean().getNumber());
        for (Map.Entry<String, List<Map<String, Object>>> e : byNumber.entrySet()) {
            DynamicObject head = BusinessDataServiceHelper.newDynamicObject(AdjustDDLServiceHelper.queryHeadFormNum(modelId, bizModelId));
            head.set("model", modelId);
            head.set("bizmodel", bizModelId);
            // Sets every head key, nulls included, which is why scenario and catalog are checked
            // after it.
            headValues.get(e.getKey()).forEach(head::set);
            head.set("subjecttype", entityDim == null ? null : entityDim.getId());
            if (head.get("scenario") == null) {
                // a business model without a scenario: 0, as the adjustment page saves it
                head.set("scenario", 0L);
            }
            if (head.get(AdjustEntryExportHelper.CATALOG) == null) {
                head.set(AdjustEntryExportHelper.CATALOG, root.getLong("id"));
            }
            head.set("linkcreatetype", AdjustLinkCreateEnum.MANUALCREATE.getStatus());
            head.set("status", AdjustHeadStatusEnum.TEMPSAVE.status());
            // The head is saved before its entries, which take its primary key as their adjust
            // reference.
            SaveServiceHelper.save(new DynamicObject[]{head});
            List<DynamicObject> entries = new ArrayList<>();
            int seq = 1;
            for (Map<String, Object> row : e.getValue()) {
                DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(entryForm);
                // Copies the entry's remaining values by key: members as ids, amounts and
                // description.
                row.forEach(entry::set);
                // the amount as the adjustment page works it out (by the account's direction), all rows in one new group
                CurrencyMoneyNode money = AdjustCommonServiceHelper.buildCurrencyMoneyNode((BigDecimal) row.get("debit"), (BigDecimal) row.get("credit"), null);
                // The account id comes from the entry's own account column, and the amount is
                // resolved against that account.
                money.setAccId(accKey == null ? null : (Long) row.get(accKey));
                entry.set("summoney", moneyReader.resolveInputMoney(money).getRealSummoney());
                entry.set("groupnum", AdjustCommonServiceHelper.createNewGroupNum(1, 2));
                entry.set("adjust", head.getPkValue());
                entry.set("model", modelId);
                entry.set("bizmodel", bizModelId);
                // dseq counts from 1 within each adjustment, in file order.
                entry.set("dseq", seq++);
                entry.set("islink", "0");
                entries.add(entry);
            }
            SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
            // The excel data list receives the row maps of each adjustment after its entries are
            // saved.
            context.getExcelDataList().addAll(e.getValue());
        }
    }
}
