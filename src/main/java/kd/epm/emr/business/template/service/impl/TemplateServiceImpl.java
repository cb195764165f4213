/*
 * Stores templates in their own entity, named by the TemplateInfo subclass, with the base fields
 * in columns and the sheet serialized in "data". A separate reference entity records what each
 * template's sheet uses. Loading goes through load, which creates the class by reflection and
 * fills it from the row; getTemplateModel then parses "data" into a sheet manager. Saving writes
 * the template row first so that a new template has its id, then replaces all of that template's
 * references; deletion removes references before rows. buildMemberQuote walks every data area to
 * produce the references, and the static fill methods complete dimensions and members from the
 * model's tables.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.QuoteUseTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.util.ReflectUtils;

/** Templates kept as rows of their template entity (base information and the serialized sheet in "data"). */
public class TemplateServiceImpl implements ITemplateService {
    /**
     * The entity that holds template reference rows; each row is tied to its template through the
     * template field.
     */
    public static final String QUOTE_ENTITY = "emr_tplmemberquote";
    /**
     * Used only by buildMemberQuote to resolve header dimensions. When it is null, header
     * references carry no dimension id.
     */
    private final ITemplateMemberService memberService;

    protected TemplateServiceImpl(ITemplateMemberService memberService) {
        this.memberService = memberService;
    }

    /**
     * Returns a new instance on each call, bound to the given member service.
     */
    public static TemplateServiceImpl getInstance(ITemplateMemberService memberService) {
        return new TemplateServiceImpl(memberService);
    }

    /**
     * Always returns an instance: a null id or a missing row yields a fresh, unfilled object of
     * the class.
     */
    private <T extends TemplateInfo> T load(Class<T> clazz, Long id) {
        T info = ReflectUtils.newInstance(clazz);
        DynamicObject row = id == null ? null : BusinessDataServiceHelper.loadSingle(id, info.getDataEntityNumber());
        if (row != null) {
            info.loadFrom(row);
        }
        return info;
    }

    public <T extends TemplateInfo> T getSimpleTemplateInfo(Class<T> clazz, Long templateId) {
        T info = load(clazz, templateId);
        // Drops the sheet data so the caller gets only the base fields.
        info.setData(null);
        return info;
    }

    @SuppressWarnings("unchecked")
    public <T extends TemplateInfo> ITemplateModel<T> getTemplateModel(T templateBaseInfo) {
        ITemplateModel<T> model = TemplateModel.getInstance();
        String data = templateBaseInfo.getData();
        // Only a stored template (non-zero id) with no data in hand is reloaded. A new template,
        // with id 0, gets an empty sheet.
        if ((data == null || data.isEmpty()) && templateBaseInfo.getId() != 0L) {
            data = load((Class<T>) templateBaseInfo.getClass(), templateBaseInfo.getId()).getData();
        }
        ISheetManager sm = TemplateModelJSONUtil.parseSheetManager(data);
        // A new empty sheet manager is used when the data parses to null.
        model.setSheetManager(sm == null ? new SheetManager() : sm);
        model.setTemplateBaseInfo(templateBaseInfo);
        return model;
    }

    public <T extends TemplateInfo> void saveTemplate(T info, List<TemplateMemberQuote> quotes) {
        String entity = info.getDataEntityNumber();
        // Id 0 marks a new template. A non-zero id whose row is gone is recreated with that same
        // id.
        DynamicObject row = info.getId() == 0L ? null : BusinessDataServiceHelper.loadSingle(info.getId(), entity);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            if (info.getId() != 0L) {
                row.set("id", info.getId());
            }
        }
        info.saveTo(row);
        SaveServiceHelper.save(new DynamicObject[] {row});
        // Read back after saving so that a new row's generated id reaches info and the quotes.
        info.setId(row.getLong("id"));
        // All old references of the template are deleted even when quotes is null or empty, so
        // saving with no quotes leaves the template with no references.
        DeleteServiceHelper.delete(QUOTE_ENTITY, new QFilter[] {new QFilter("template", "=", info.getId())});
        if (quotes != null && !quotes.isEmpty()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (TemplateMemberQuote q : quotes) {
                // Sets the template id on the caller's own quote objects.
                q.setTemplateId(info.getId());
                DynamicObject qr = BusinessDataServiceHelper.newDynamicObject(QUOTE_ENTITY);
                q.saveTo(qr);
                rows.add(qr);
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    public <T extends TemplateInfo> void deleteTemplate(Class<T> clazz, List<Long> ids) {
        String entity = ReflectUtils.newInstance(clazz).getDataEntityNumber();
        // References are deleted first, then the template rows.
        DeleteServiceHelper.delete(QUOTE_ENTITY, new QFilter[] {new QFilter("template", "in", ids)});
        DeleteServiceHelper.delete(entity, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObjectCollection queryTemplateDyns(String entity, List<Long> ids, List<String> fields) {
        // With fields [name, number] the selected list is "id,name,number".
        return QueryServiceHelper.query(entity, "id," + String.join(",", fields), new QFilter[] {new QFilter("id", "in", ids)});
    }

    public List<TemplateMemberQuote> buildMemberQuote(ITemplateModel<?> templateModel, ISheetManager sm) {
        List<TemplateMemberQuote> quotes = new ArrayList<>();
        // With no base info, every reference carries a null model id.
        Long modelId = templateModel.getTemplateBaseInfo() == null ? null : templateModel.getTemplateBaseInfo().getModelId();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // Each area with a business model gets one BIZMODEL reference, with no use type.
            if (a.getBizModelId() != null) {
                TemplateMemberQuote q = new TemplateMemberQuote(modelId, QuoteTypeEnum.BIZMODEL, null, a.getAreaRange());
                q.setBizModelId(a.getBizModelId());
                q.setNumber(a.getBizModelNum());
                quotes.add(q);
            }
            // Viewpoint entries without a member are skipped; each fixed member becomes a MEMBER
            // reference with use type VIEW.
            for (IViewPointDimensionEntry v : a.getAreaViewpointmembentry()) {
                if (v.getMember() != null) {
                    quotes.add(memberQuote(modelId, a, v.getDimension(), v.getMember(), QuoteUseTypeEnum.VIEW));
                }
            }
            // Every member of every page dimension entry becomes a MEMBER reference with use type
            // PAGE.
            for (IPageDimensionEntry p : a.getPagemembentry()) {
                for (IDimensionMember m : p.getMembers()) {
                    quotes.add(memberQuote(modelId, a, p.getDimension(), m, QuoteUseTypeEnum.PAGE));
                }
            }
            // Row headers come before column headers, so the references keep that order.
            List<IHeaderInfo> headers = new ArrayList<>(a.getRowHeaders());
            headers.addAll(a.getColHeaders());
            for (IHeaderInfo h : headers) {
                // The dimension is resolved once per header, and only for dimension headers.
                IDimension dim = h.isDimension() && memberService != null ? memberService.getDimension(h.getNumber()) : null;
                for (IHeaderObject o : h.getHeaderObjects()) {
                    // Null header objects, and those without a number, produce no reference.
                    if (o == null || o.getNumber() == null) {
                        continue;
                    }
                    // The type is chosen in this order. An object whose type equals VAR's value is
                    // VAR, even in a dimension header. Otherwise a dimension header gives MEMBER,
                    // a property header gives PROPERTY, a metric field header gives METRIC, and
                    // anything else gives FIELD.
                    QuoteTypeEnum type = QuoteTypeEnum.VAR.getValue().equals(o.getType()) ? QuoteTypeEnum.VAR
                            : h.isDimension() ? QuoteTypeEnum.MEMBER : h.isProperty() ? QuoteTypeEnum.PROPERTY
                            : h.isMetricField() ? QuoteTypeEnum.METRIC : QuoteTypeEnum.FIELD;
                    TemplateMemberQuote q = new TemplateMemberQuote(modelId, type, QuoteUseTypeEnum.ROWCOL, a.getAreaRange());
                    // Only dimension headers carry a dimension id. No member id is set for header
                    // references, only the number.
                    q.setDimensionId(dim == null ? null : dim.getId());
                    q.setNumber(o.getNumber());
                    q.setBizModelId(a.getBizModelId());
                    quotes.add(q);
                }
            }
        }
        return quotes;
    }

    /**
     * Builds a MEMBER reference for a viewpoint or page member, carrying its dimension id, member
     * id, number and the area's business model.
     */
    private TemplateMemberQuote memberQuote(Long modelId, IDataAreaSetting a, IDimension dim, IDimensionMember m, QuoteUseTypeEnum use) {
        TemplateMemberQuote q = new TemplateMemberQuote(modelId, QuoteTypeEnum.MEMBER, use, a.getAreaRange());
        q.setDimensionId(dim == null ? null : dim.getId());
        q.setMemberId(m.getId());
        q.setNumber(m.getNumber());
        q.setBizModelId(a.getBizModelId());
        return q;
    }

    /**
     * Deletes those references in the model whose template id has no row in emr_templateentity.
     * The ids are collected first and removed in a single delete.
     */
    public void clearInvalidQuotes(long modelId) {
        List<Object> invalid = new ArrayList<>();
        for (DynamicObject q : QueryServiceHelper.query(QUOTE_ENTITY, "id,template", new QFilter[] {new QFilter("model", "=", modelId)})) {
            // Runs one existence check per reference row.
            if (!QueryServiceHelper.exists("emr_templateentity", q.getLong("template"))) {
                invalid.add(q.getLong("id"));
            }
        }
        if (!invalid.isEmpty()) {
            DeleteServiceHelper.delete(QUOTE_ENTITY, new QFilter[] {new QFilter("id", "in", invalid)});
        }
    }

    /** Completes a dimension placed in a template from the model's dimension (id, name, short number). */
    public static void fillIDimension(long modelId, IDimension dimension) {
        // Matches by model and dimension number; when nothing matches, the dimension is left as it
        // was.
        DynamicObject row = QueryServiceHelper.queryOne("epbs_dimension", "id,number,name,shortnumber",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", dimension.getNumber())});
        if (row != null) {
            dimension.setId(row.getLong("id"));
            dimension.setName(row.getString("name"));
            dimension.setShortNumber(row.getString("shortnumber"));
        }
    }

    /** Completes a member placed in a template from the dimension's member entity (id, name, view). */
    public static void fillIDimensionMember(long modelId, IDimension dimension, IDimensionMember member) {
        // Dimensions without a member model are looked up in epm_entitymembertree.
        String entity = dimension.getMemberModel() == null ? "epm_entitymembertree" : dimension.getMemberModel();
        DynamicObject row = QueryServiceHelper.queryOne(entity, "id,number,name",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", member.getNumber())});
        // A miss leaves the member unchanged; only the id and name are set here.
        if (row != null) {
            member.setId(row.getLong("id"));
            member.setName(row.getString("name"));
        }
    }
}
