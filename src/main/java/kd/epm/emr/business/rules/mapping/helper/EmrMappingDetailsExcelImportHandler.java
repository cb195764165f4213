/*
 * Turns uploaded sheet rows into mapping rows held in the import context. The superclass parses
 * the workbooks. read then walks each row, resolves its origin and target cells through cells, and
 * either appends one row to the context list or records one error naming the row and every bad
 * cell. Column headers are built with the same name helpers the export uses, so the two files line
 * up.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.mapping.context.EmrMappingDetailsImportContext;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Reads mapping rows from Excel in the columns the export writes (one per origin field, then per
 * target field, headed "number(来源)" / "number(目标)"). Dimension cells hold member numbers; a
 * number the dimension does not have is reported with its row.
 */
public class EmrMappingDetailsExcelImportHandler extends ExcelImportHandler<EmrMappingDetailsImportContext, Object> {

    public EmrMappingDetailsExcelImportHandler(EmrMappingDetailsImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        // Resolved once for all books. If the business model is not found, bizModel is null and
        // cells skips every field, so each row is added as an empty mapping row.
        BizModelBean bizModel = EpbsModelCacheHelper.get(context.getModelId()).getBizModelById(context.getBizModelId());
        for (WorkBookData book : books) {
            // Starts at 1 and is raised before each row, so the first data row is reported as 2,
            // counting the header as 1.
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                // A fresh list per row collects both origin and target problems, so they are
                // reported in one message.
                List<String> errors = new ArrayList<>();
                List<EmrMappingRelationEntryVo> origin = cells(bizModel, row, context.getOriginDimFieldIds(), true, errors);
                List<EmrMappingRelationEntryVo> target = cells(bizModel, row, context.getTargetDimFieldIds(), false, errors);
                // A row with any unknown member is dropped whole; none of its valid cells are
                // kept.
                if (errors.isEmpty()) {
                    context.getMappingEntryRowDataVOList().add(new EmrMappingRelationEntryRowVo(origin, target));
                } else {
                    book.getValidResult().addError(ResManager.loadKDString("第%1$s行：%2$s", "EmrMappingDetailsExcelImportHandler_0",
                            "epm-emr-business", line, String.join(",", errors)));
                }
            }
        }
        return books;
    }

    private List<EmrMappingRelationEntryVo> cells(BizModelBean bizModel, Map<String, Object> row, List<Long> fieldIds, boolean isOrigin,
                                                  List<String> errors) {
        List<EmrMappingRelationEntryVo> cells = new ArrayList<>();
        for (Long fieldId : fieldIds) {
            IBizModelDim field = bizModel == null ? null : bizModel.getBizModelDim(fieldId);
            if (field == null) {
                continue;
            }
            // The key must match the export's header text exactly; for example, a field numbered
            // D1 is read from the column headed getOriginName("D1").
            String head = isOrigin ? EmrMappingEditPluginHelper.getOriginName(field.getNumber()) : EmrMappingEditPluginHelper.getTargetName(field.getNumber());
            Object value = row.get(head);
            String text = value == null ? "" : String.valueOf(value).trim();
            // Blank cells are left out of the row rather than stored as empty values.
            if (text.isEmpty()) {
                continue;
            }
            // Dimension fields are resolved by member number; other fields keep the trimmed text
            // as their value.
            if (LongUtil.isvalidLong(field.getDimensionId())) {
                MemberBean member = EpbsMemberCacheHelper.get(context.getModelId().longValue(), field.getDimensionId()).getMember(text);
                if (member == null) {
                    // The error text is the header, a space, then the cell text, so an unknown
                    // number XYZ is reported as that header followed by " XYZ".
                    errors.add(head + " " + text);
                } else {
                    cells.add(new EmrMappingRelationEntryVo(fieldId, field.getNumber(), member.getId(), member.getNumber(), null));
                }
            } else {
                cells.add(new EmrMappingRelationEntryVo(fieldId, field.getNumber(), null, null, text));
            }
        }
        return cells;
    }
}
