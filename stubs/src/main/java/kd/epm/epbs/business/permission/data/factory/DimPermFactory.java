// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.factory): dimension member permissions from stored rows.
package kd.epm.epbs.business.permission.data.factory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.epm.epbs.business.permission.data.PermRows;
import kd.epm.epbs.business.permission.data.context.PermContext;

public class DimPermFactory {
    private static final DimPermFactory INSTANCE = new DimPermFactory();

    public static DimPermFactory getInstance() {
        return INSTANCE;
    }

    private int level(PermContext<?> ctx, Map<Long, Integer> levels, Long id) {
        return ctx.isAdmin() ? PermRows.MANAGE : levels.getOrDefault(id, PermRows.NONE);
    }

    public boolean check(PermContext<?> ctx, String dimNumber, Long memberId) {
        Map<Long, Integer> levels = PermRows.levels("epbs_dataperm", "dimension", "member", ctx.getModelId(), ctx.getUserId(), dimNumber);
        return PermRows.matches(ctx.getPermType(), level(ctx, levels, memberId));
    }

    /** The given members whose permission matches the context's type. */
    public Collection<Long> getMembIds(PermContext<?> ctx, String dimNumber, Collection<Long> memberIds) {
        Map<Long, Integer> levels = PermRows.levels("epbs_dataperm", "dimension", "member", ctx.getModelId(), ctx.getUserId(), dimNumber);
        Set<Long> result = new HashSet<>();
        for (Long id : memberIds) {
            if (PermRows.matches(ctx.getPermType(), level(ctx, levels, id))) {
                result.add(id);
            }
        }
        return result;
    }

    /** Numbers of the model's dimensions whose members have stored permission rows (the controlled dimensions). */
    public Collection<String> getPermControlDims(PermContext<?> ctx) {
        Set<String> dims = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epbs_dataperm", "dimension", new QFilter[]{new QFilter("model", "=", ctx.getModelId())})) {
            dims.add(row.getString("dimension"));
        }
        return dims;
    }

    /** Numbers of the members of getAllMembIds. */
    public Collection<String> getAllMembNums(PermContext<?> ctx, String dimNumber) {
        Set<String> numbers = new HashSet<>();
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,dtypeid.membertreemodel",
                new QFilter[]{new QFilter("model", "=", ctx.getModelId()), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return numbers;
        }
        for (DynamicObject m : QueryServiceHelper.query(dim.getString("dtypeid.membertreemodel"), "id,number",
                new QFilter[]{new QFilter("id", "in", getAllMembIds(ctx, dimNumber))})) {
            numbers.add(m.getString("number"));
        }
        return numbers;
    }

    /** Every member with a stored permission matching the context's type. */
    public Collection<Long> getAllMembIds(PermContext<?> ctx, String dimNumber) {
        Map<Long, Integer> levels = PermRows.levels("epbs_dataperm", "dimension", "member", ctx.getModelId(), ctx.getUserId(), dimNumber);
        Set<Long> result = new HashSet<>();
        levels.forEach((id, level) -> {
            if (PermRows.matches(ctx.getPermType(), level)) {
                result.add(id);
            }
        });
        return result;
    }
}
