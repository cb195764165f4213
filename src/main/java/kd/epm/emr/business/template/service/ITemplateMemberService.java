/*
 * Declares the lookups a template page needs within one model, covering dimensions, members,
 * property values, views and business models. It also covers opening a member F7 and turning the
 * data it returns into display text and member maps. TemplateMemberServiceImpl supplies the model
 * id and the app-independent parts.
 */
package kd.epm.emr.business.template.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.model.PropertyValueEntry;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.util.Pair;

/** The dimensions, members, properties, views and business models a template page of one model works with. */
public interface ITemplateMemberService {
    /**
     * The model that every lookup is scoped to.
     */
    Long getModelId();
    List<IDimension> getAllDims(Long bizModelId);
    IDimension getDimension(String dimNumber);
    IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId);
    /**
     * The base class's version ignores viewId and delegates to the three-argument lookup.
     */
    IDimensionMember getDimMember(String dimNumber, String dimMemberNumber, Long dimMemberId, Long viewId);
    PropertyValueEntry getPropertyValue(String dimNumber, String propValNumber, Long propValueId);
    String getPropertyEntity();
    List<PropertyEntry> getAllPropertys(List<String> dimNumbers);
    Map<String, Map<String, String>> getMemberPropValues(String dimNumber, Set<Pair<String, String>> viewMemNumbers, Set<SysPropEnum> sysProps);
    /**
     * getMemberEntry treats a null result as a dimension without views and falls back to the
     * member cache.
     */
    Long getViewId(String dimNumber, String viewNumber);
    ViewBean getView(Long viewId);
    Long getBizModelId(String bizModelNumber);
    BizModelBean getBizModel(Long bizModelId);
    BizModelBean getRelationModel(String bizNum);
    void openSingleF7(IDimension dimension, MemberF7Parameter f7params, CloseCallBack closeCallBack, IFormView formView);
    /** The text shown for the members an F7 returned, and each member as a map (id, number, name, scope, type, view, parentnum). */
    Pair<String, List<Map<String, String>>> f7ClosedCallBack(String actionId, Object returnData);
    MemberF7Parameter getMemberF7Parameter(String dimensionNumber);
    MemberF7Parameter getMemberF7Parameter(String dimNum, String fieldNum, long dimBizModelId);
    /** The member, property value or other entry a header member of that type stands for. */
    IBaseEntry getMemberEntry(QuoteTypeEnum type, String dimNumber, String number, String viewNumber);
}
