/*
 * Reads a workbook through the parent reader, then turns each sheet's rows into members of the
 * context's dimension, stored in the entity that the dimension type names. All existing members
 * are loaded once into a number map that is shared across sheets. Each accepted row goes back into
 * that map, so a parent must already exist or come in an earlier row. Errors collect in each
 * sheet's valid result, and a sheet is saved only when it has none. The workbooks are returned
 * with their error lists for the caller to report.
 */
package kd.epm.emr.business.model.member;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.member.impor.EmrSaveMemberContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;

/**
 * Imports dimension members from Excel (columns number, name, parent = the parent's number) into
 * the dimension's member entity under the context's view. A new member is added; an existing one
 * is updated only when the context's operation is add-and-update, else its row is reported. A sheet
 * with any reported row saves nothing.
 */
public class EmrMemberExcelImportHandler extends ExcelImportHandler<EmrSaveMemberContext, Object> {

    public EmrMemberExcelImportHandler(EmrSaveMemberContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        List<WorkBookData> books = super.read(in);
        // Fails the whole read, before any sheet is handled, when the context's dimension id is
        // not in the model cache.
        DimensionBean dim = context.getModelCache().getDimensionById(context.getDimensionId());
        if (dim == null) {
            throw new IOException("The dimension of the import does not exist.");
        }
        // The dimension type names the entity its members live in; both the lookup and the new
        // rows use it.
        String entity = dim.getDimType().getMemberTreemodel();
        Map<String, DynamicObject> byNumber = new HashMap<>();
        for (DynamicObject m : BusinessDataServiceHelper.load(entity, "id,number,name,parent,dimension,view,model",
                new QFilter[]{new QFilter("dimension", "=", context.getDimensionId())})) {
            byNumber.put(m.getString("number"), m);
        }
        for (WorkBookData book : books) {
            List<DynamicObject> toSave = new ArrayList<>();
            List<String> added = new ArrayList<>();
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                String number = text(row.get("number"));
                if (number.isEmpty()) {
                    book.getValidResult().addError(ResManager.loadKDString("第%s行编码为空。", "EmrMemberExcelImportHandler_0", "epm-emr-business", line));
                    continue;
                }
                DynamicObject member = byNumber.get(number);
                // A number already in the map counts as existing, whether it was saved before or
                // accepted earlier in this sheet; a number repeated in one sheet is therefore
                // reported under add-only.
                if (member != null && context.getOperationType() != MemberOperEnum.ADD_AND_UPDATE) {
                    book.getValidResult().addError(ResManager.loadKDString("第%1$s行成员%2$s已存在。", "EmrMemberExcelImportHandler_1", "epm-emr-business", line, number));
                    continue;
                }
                String parentNumber = text(row.get("parent"));
                DynamicObject parent = parentNumber.isEmpty() ? null : byNumber.get(parentNumber);
                if (!parentNumber.isEmpty() && parent == null) {
                    book.getValidResult().addError(ResManager.loadKDString("第%1$s行上级成员%2$s不存在。", "EmrMemberExcelImportHandler_2", "epm-emr-business", line, parentNumber));
                    continue;
                }
                if (member == null) {
                    member = BusinessDataServiceHelper.newDynamicObject(entity);
                    added.add(number);
                    member.set("number", number);
                    member.set("model", context.getModelCache().getModelId());
                    member.set("dimension", context.getDimensionId());
                    member.set("view", context.getViewId());
                }
                // An empty name falls back to the number; a row without a parent becomes a root
                // with parent 0.
                member.set("name", text(row.get("name")).isEmpty() ? number : text(row.get("name")));
                member.set("parent", parent == null ? 0L : parent.getLong("id"));
                // The id is set before the member goes into the map, so a later row that names it
                // as parent reads a real id rather than 0.
                if (member.getLong("id") == 0L) {
                    member.set("id", DB.genGlobalLongId());
                }
                toSave.add(member);
                byNumber.put(number, member);
            }
            if (book.getValidResult().isOk()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            } else {
                // New members of a rejected sheet leave the map, so later sheets can neither use
                // them as parents nor see them as existing.
                for (String n : added) {
                    byNumber.remove(n);
                }
            }
        }
        return books;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
