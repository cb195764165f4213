/*
 * Turns uploaded Excel rows into static share factor rows in the import context, after the base
 * handler has parsed the workbooks. Each row's value cell must be a number. Each non-empty
 * dimension cell is resolved to a member of the field's dimension through the member cache of the
 * context's model. Any failure adds an error to that workbook's valid result and drops the row.
 * Rows that pass are appended to the context's list, so the model id must be set on the context
 * before read runs.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Reads static share factor rows from Excel in the columns the export writes (one per factor field,
 * by field number, then "value"). A dimension cell holds a member number ("number|name" also works).
 * A row with an unknown member or a value that is no number is reported; the rows read go to the context.
 */
public class ShareFactorDetailsExcelImportHandler extends ExcelImportHandler<ShareFactorDetailsImportContext, Object> {

    public ShareFactorDetailsExcelImportHandler(ShareFactorDetailsImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        for (WorkBookData book : books) {
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                ShareFactorStaticEntryDataVO vo = new ShareFactorStaticEntryDataVO();
                String value = text(row.get(ShareFactorDetailExcelExportHelper.VALUE));
                // An empty value cell is allowed and leaves the value unset. Any other text is
                // normalised through BigDecimal, so "1.50E+2" is stored as "150".
                if (!value.isEmpty()) {
                    try {
                        vo.setValue(new BigDecimal(value).toPlainString());
                    } catch (NumberFormatException e) {
                        book.getValidResult().addError(ResManager.loadKDString("第%s行的数值无效。", "ShareFactorDetailsExcelImportHandler_0", "epm-emr-business", line));
                        // The continue skips the field checks, so a bad value drops the whole row.
                        continue;
                    }
                }
                boolean ok = true;
                for (FieldInfo field : context.getFields()) {
                    String cell = text(row.get(field.getNumber()));
                    // A field whose dimension id is null or 0 is a plain column. Its text is kept
                    // as is (an empty cell as null) with no member id.
                    if (field.getDimId() == null || field.getDimId() == 0L) {
                        vo.getColDataList().add(new ShareFactorStaticEntryDataVO.ColData(field.getNumber(), cell.isEmpty() ? null : cell, null));
                        continue;
                    }
                    // Unlike a plain field, an empty dimension cell adds no column data at all.
                    if (cell.isEmpty()) {
                        continue;
                    }
                    // Only the text before the first "|" is looked up, so "1001|Head office" looks
                    // up "1001". The error message still shows the full cell.
                    String number = cell.contains("|") ? cell.substring(0, cell.indexOf('|')) : cell;
                    MemberBean member = EpbsMemberCacheHelper.get(context.getModelId(), field.getDimId()).getMember(number);
                    if (member == null) {
                        book.getValidResult().addError(ResManager.loadKDString("第%1$s行的“%2$s”成员“%3$s”不存在。", "ShareFactorDetailsExcelImportHandler_1", "epm-emr-business", line, field.getName(), cell));
                        ok = false;
                        // Stops at the first unknown member, so a row gets at most one member
                        // error and is not added.
                        break;
                    }
                    // The stored number is the member's own number from the cache, together with
                    // its id.
                    vo.getColDataList().add(new ShareFactorStaticEntryDataVO.ColData(field.getNumber(), member.getNumber(), member.getId()));
                }
                if (ok) {
                    context.getFactorEntryDataVOList().add(vo);
                }
            }
        }
        return books;
    }

    /**
     * Null becomes an empty string; any other value is converted to a string and trimmed.
     */
    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v).trim();
    }
}
