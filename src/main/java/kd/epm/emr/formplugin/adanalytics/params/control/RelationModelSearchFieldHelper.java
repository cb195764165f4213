/*
 * Drives the filter bar over the relation-model field elements of the parameter form: two buttons
 * and a search box each decide which field elements to show, and status indicators record which
 * filter ran last. registerListener must run first so button clicks reach click and Enter in the
 * search box reaches searchText. Each filter gathers the page ids and hidden ids of relation
 * fields from the form's RelationModelParamVo and sorts them into show and hide lists. It passes
 * both lists to refreshElements, which toggles each field control and its checkbox, then calls
 * refreshStatus to make one indicator visible.
 */
package kd.epm.emr.formplugin.adanalytics.params.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.control.Search;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.control.RelationModelElementHelper;
import kd.epm.emr.formplugin.adanalytics.params.RelationModelFieldAreaHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RelationModelSearchFieldHelper {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,RelationModelSearchFieldHelper.class);

    /**
     * Keys of the "show all" and "show not empty" buttons; click compares against them ignoring
     * case.
     */
    protected static final String RELATIONPAGEFILTERALL= "pagefilterall";
    protected static final String RELATIONPAGEFILTENOTNULL ="pagefiltenotnull";
    /**
     * Key of the search box whose Enter event runs searchText.
     */
    public static final String RELATIONPAGESEARCH = "pagesearch";

    /**
     * Keys of the three status indicators; refreshStatus keeps one visible and hides the other
     * two.
     */
    protected static final String RELATIONSELECTALL ="selectall";
    protected static final String RELATIONSELECTNOTNULL = "selectnotnull";

    protected static final String RELATIONSELECTSEARCH = "selectsearch";

    /**
     * 注册事件
     *
     * @param plugin 插件
     */
    public static void registerListener(EMRAdanalyticParamsPlugin plugin){
        // Only the two filter buttons get click listeners; the search control instead gets an
        // Enter listener that passes the typed text to searchText.
        plugin.addClickListeners(RELATIONPAGEFILTERALL, RELATIONPAGEFILTENOTNULL);
        ((Search)plugin.getControl(RELATIONPAGESEARCH)).addEnterListener(evt -> searchText(plugin, evt.getText()));
    }

    /**
     * 点击
     * @param plugin 插件
     * @param key 控件标识
     */
    public static void click(EMRAdanalyticParamsPlugin plugin, String key) {
        // Keys other than the two filter buttons fall through with no effect, so any click key can
        // be forwarded here.
        if (RELATIONPAGEFILTERALL.equalsIgnoreCase(key)) {
            searchAll(plugin);
        } else if(RELATIONPAGEFILTENOTNULL.equalsIgnoreCase(key)) {
            searchNotNull(plugin);
        }
    }

    /**
     * Shows every relation field element, covering both page ids and hidden ids, and hides none;
     * nothing happens when there is no parameter object or no page ids, even if hidden ids exist.
     */
    public static void searchAll(EMRAdanalyticParamsPlugin plugin) {
        RelationModelParamVo modelParamVo = RelationModelFieldAreaHelper.getRelationModelParamVo(plugin);
        if (modelParamVo == null)  {
            return;
        }

        List<Long> allIds = modelParamVo.getPageIds();
        if (CollectionUtils.isEmpty(allIds)) {
            return;
        }
        List<Long> hideIds = modelParamVo.getHideIds();
        if (CollectionUtils.isNotEmpty(hideIds)) {
            // Hidden ids are appended to the page id list so that fields hidden by an earlier
            // filter are considered again.
            allIds.addAll(hideIds);
        }
        refreshElements(plugin, allIds,new ArrayList<>(1));
        refreshStatus(plugin, 0);
    }

    private static void searchNotNull(EMRAdanalyticParamsPlugin plugin) {
        RelationModelParamVo modelParamVo = RelationModelFieldAreaHelper.getRelationModelParamVo(plugin);
        if (modelParamVo == null) {
            return;
        }
        List<Long> allIds = modelParamVo.getPageIds();
        if (CollectionUtils.isEmpty(allIds)) {
            return;
        }
        List<Long> hIds = modelParamVo.getHideIds();
        if (CollectionUtils.isNotEmpty(hIds)) {
            allIds.addAll(hIds);
        }

        // Maps relation id to the display text of its filter condition; it stays empty when the
        // form has no condition or the model has no relation fields, so the last check in the loop
        // below then never shows a field.
        Map<Long, String> fieldConditionMap = new HashMap<>(100);
        if ( modelParamVo.getFiltersResult() != null
                && StringUtils.isNotEmpty(modelParamVo.getFiltersResult().getCondition()) ) {
            HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
            List<BizModelFieldBean> relationFileds = AdanalyticsModelHelper.getRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());
            if (relationFileds != null && relationFileds.size() > 0) {
                fieldConditionMap = FilterGridHelper.getFilterConditionDisplayText(relationFileds, modelParamVo.getFiltersResult().getCondition());
            }
        }

        List<Long> showIds = new ArrayList<>(allIds.size());
        List<Long> hideIds = new ArrayList<>(allIds.size());;
        // Each id lands in exactly one list: shown if it has selected members, enum items,
        // non-blank value text or non-blank condition text, checked in that order; hidden
        // otherwise, including when no selection exists for it. For example, an id with no members
        // or enum items but value text "A" is shown.
        for (Long relationId : allIds) {
            RelationModelParam.SelectedItem selectedItem = RelationModelFieldElementF7Helper.getMemberList(plugin, relationId);
            if (selectedItem == null) {
                hideIds.add(relationId);
                continue;
            }
            if (selectedItem.getMembers() != null && selectedItem.getMembers().size() > 0) {
                showIds.add(relationId);
                continue;
            }

            if (selectedItem.getEnumItems() != null && selectedItem.getEnumItems().size() > 0) {
                showIds.add(relationId);
                continue;
            }

            if (StringUtils.isNotBlank(selectedItem.getValText())) {
                showIds.add(relationId);
                continue;
            }

            if (fieldConditionMap.get(relationId) != null && StringUtils.isNotBlank(fieldConditionMap.get(relationId))) {
                showIds.add(relationId);
                continue;
            }

            hideIds.add(relationId);
        }

        refreshElements(plugin, showIds, hideIds);
        refreshStatus(plugin, 1);
    }

    protected static void searchText(EMRAdanalyticParamsPlugin plugin, String searchText) {
        // A null or blank query becomes the empty string, which every name contains, so a blank
        // search shows every field that has both a name and a number.
        if (searchText==null || searchText.trim().length()==0) {
            searchText = "";
        }

        // Relation fields are loaded before the parameter object is checked; any early return
        // below leaves visibility and status unchanged.
        HeadAreaDto headAreaDto = RelationModelFieldAreaHelper.getHeadAreaDto(plugin);
        List<BizModelFieldBean> relationFileds = AdanalyticsModelHelper.getRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());
        if (CollectionUtils.isEmpty(relationFileds)) {
            return;
        }

        RelationModelParamVo modelParamVo = RelationModelFieldAreaHelper.getRelationModelParamVo(plugin);
        if (modelParamVo == null) {
            return;
        }
        List<Long> allIds = modelParamVo.getPageIds();
        if (CollectionUtils.isEmpty(allIds)) {
            return;
        }
        List<Long> hIds = modelParamVo.getHideIds();
        if (CollectionUtils.isNotEmpty(hIds)) {
            allIds.addAll(hIds);
        }

        // The model's field list is narrowed using the combined ids, and only fields in the result
        // are sorted into show or hide.
        relationFileds = AdanalyticsModelHelper.getRelationFileds(relationFileds, allIds);
        List<Long> showIds = new ArrayList<>(allIds.size());
        List<Long> hideIds = new ArrayList<>(allIds.size());
        for (BizModelFieldBean relationFiled : relationFileds) {
            // Fields missing a name or number cannot be matched and are always hidden.
            if (relationFiled.getNameString() == null || relationFiled.getNumber() == null) {
                hideIds.add(relationFiled.getId());
                continue;
            }
            // Case-insensitive substring match on name or number using Locale.ROOT: the query
            // "AMO" shows a field numbered "amount01" even if its name does not contain it.
            if (!relationFiled.getNameString().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))
                    && !relationFiled.getNumber().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
                hideIds.add(relationFiled.getId());
                continue;
            }
            showIds.add(relationFiled.getId());
        }

        refreshElements(plugin, showIds, hideIds);
        refreshStatus(plugin, 2);
    }

    /**
     * Converts each relation id to its F7 control key via getF7Sign and derives the matching
     * checkbox key, then toggles both with one setVisible call per key list; an empty list makes
     * no view call. Shown keys are set before hidden ones.
     */
    private static void refreshElements(EMRAdanalyticParamsPlugin plugin, List<Long> showIds, List<Long> hideIds) {
        List<String> showFlags = new ArrayList<>(showIds.size());
        for (Long relationId : showIds) {
            showFlags.add(RelationModelElementHelper.getF7Sign(relationId, true));
        }
        if (showFlags.size() > 0) {
            List<String> checkboxList = showFlags.stream().map(MutilModelFieldElementHelper::addCheckBoxSign).collect(Collectors.toList());
            plugin.getView().setVisible(true, showFlags.toArray(new String[]{}));
            plugin.getView().setVisible(true, checkboxList.toArray(new String[]{}));
        }

        List<String> hideFlags = new ArrayList<>(hideIds.size());
        for (Long relationId : hideIds) {
            hideFlags.add(RelationModelElementHelper.getF7Sign(relationId, true));
        }
        if (hideFlags.size() > 0) {
            List<String> checkboxList = hideFlags.stream().map(MutilModelFieldElementHelper::addCheckBoxSign).collect(Collectors.toList());
            plugin.getView().setVisible(false, hideFlags.toArray(new String[]{}));
            plugin.getView().setVisible(false, checkboxList.toArray(new String[]{}));
        }

    }


    /**
     * 状态更新,显示选择的状态,只显示一个，其他的隐藏
     *
     * @param plugin 插件
     * @param type  0：选择全部 1：选择不为空的 2：选择搜索
     */
    public static void refreshStatus(EMRAdanalyticParamsPlugin plugin,int type) {
        // Any type other than 1 or 2, including 0, selects the "all" indicator.
        if(type==1) {
            plugin.getView().setVisible(true,RELATIONSELECTNOTNULL);
            plugin.getView().setVisible(false,RELATIONSELECTALL,RELATIONSELECTSEARCH);
        } else if(type==2) {
            plugin.getView().setVisible(true,RELATIONSELECTSEARCH);
            plugin.getView().setVisible(false,RELATIONSELECTALL,RELATIONSELECTNOTNULL);
        } else {
            plugin.getView().setVisible(true,RELATIONSELECTALL);
            plugin.getView().setVisible(false,RELATIONSELECTNOTNULL,RELATIONSELECTSEARCH);
        }
    }

}
