/*
 * Reads template reference rows from an entity the caller names and turns them into
 * TemplateMemberQuote objects. The raw query selects a fixed column list for any filter. The
 * by-business-model lookup narrows the rows to the given model ids and reference types.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;

/** Reads the references templates keep to members, fields and business models. */
public class TemplateMemberQuoteServiceImpl {
    private static final TemplateMemberQuoteServiceImpl INSTANCE = new TemplateMemberQuoteServiceImpl();

    public static TemplateMemberQuoteServiceImpl getInstance() {
        return INSTANCE;
    }

    public DynamicObjectCollection queryTemplateMemberQuote(String entity, QFilter filter) {
        // Selects the same column set for every row that matches the filter.
        return QueryServiceHelper.query(entity, "id,template,model,dimension,member,bizmodel,number,type,usetype,dataRange",
                new QFilter[] {filter});
    }

    /** The references of those types to any of the business models. */
    public List<TemplateMemberQuote> queryTemplateMemberQuoteByBizModel(String entity, List<Long> bizModelIds, List<String> types) {
        // Both conditions must hold: a row must point at one of the listed business models and
        // have one of the listed types.
        QFilter f = new QFilter("bizmodel", "in", bizModelIds).and("type", "in", types);
        List<TemplateMemberQuote> quotes = new ArrayList<>();
        for (DynamicObject row : queryTemplateMemberQuote(entity, f)) {
            // Each row becomes a quote through TemplateMemberQuote.of, in query order.
            quotes.add(TemplateMemberQuote.of(row));
        }
        return quotes;
    }
}
