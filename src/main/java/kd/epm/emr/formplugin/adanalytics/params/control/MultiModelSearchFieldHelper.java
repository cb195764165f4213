/*
 * Shows or hides the dimension fields of the multi-model parameter panel according to three
 * filters: all, filled-in, and text search. Each filter also lights the matching status icon.
 * registerListener wires the two filter buttons and the search box's enter event. click routes
 * button keys to searchAll or searchNotNull. Each filter reads the page ids from the
 * MuiltModelParamVo and splits them into ids to show and ids to hide. refreshElements then toggles
 * each field together with its checkbox, and refreshStatus leaves one of three icons visible. A
 * null param object or an empty id list makes a filter return without touching the view.
 */
package kd.epm.emr.formplugin.adanalytics.params.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.form.control.Search;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParamVo;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.params.MultiModeFieldlAreaHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;

public class MultiModelSearchFieldHelper {
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, MultiModelSearchFieldHelper.class);

    /**
     * Keys of the two filter buttons and the search box; click compares the button keys ignoring
     * case.
     */
    protected static final String MULTIPAGEFILTERALL = "pagefilterall";
    protected static final String MULTIPAGEFILTENOTNULL = "pagefiltenotnull";
    public static final String MULTIPAGESEARCH = "pagesearch";

    /**
     * Keys of the three status icons; refreshStatus makes one of them visible and hides the other
     * two.
     */
    protected static final String MULTISELECTALL = "selectall";
    protected static final String MULTISELECTNOTNULL = "selectnotnull";
    protected static final String MULTISELECTSEARCH = "selectsearch";


    public static void registerListener(EMRAdanalyticParamsPlugin plugin) {
        // Must run before click can receive these keys, since only the registered controls raise
        // click events here.
        plugin.addClickListeners(MULTIPAGEFILTERALL
                , MULTIPAGEFILTENOTNULL);
        // 搜索框
        ((Search) plugin.getControl(MULTIPAGESEARCH)).addEnterListener(evt -> searchText(plugin, evt.getText()));
    }

    /**
     * Keys other than the two filter buttons fall through, so this can be called for every click
     * on the form.
     */
    public static void click(EMRAdanalyticParamsPlugin plugin, String key) {
        if (MULTIPAGEFILTERALL.equalsIgnoreCase(key)) {
            searchAll(plugin);
        } else if (MULTIPAGEFILTENOTNULL.equalsIgnoreCase(key)) {
            searchNotNull(plugin);
        }
    }

    public static void searchAll(EMRAdanalyticParamsPlugin plugin) {
        MuiltModelParamVo modelParamVo = MultiModeFieldlAreaHelper.getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            return;
        }
        // A null or empty id list leaves the current visibility untouched, including the status
        // icon.
        List<Long> allIds = modelParamVo.getPageIds();
        if (allIds == null || allIds.size() == 0) {
            return;
        }
        // An empty hide list means every page id is shown; e.g. ids [10, 20] make mutil_f7_10,
        // mutil_f7_20 and their _cb checkboxes visible.
        refreshElements(plugin, allIds, new ArrayList<>(1));
        refreshStatus(plugin, 0);
    }

    /**
     * A field counts as filled when at least one selected member is non-null and has a non-null
     * number. For example, members [null, member with null number] hide the field, while [member
     * numbered "A"] shows it.
     */
    private static void searchNotNull(EMRAdanalyticParamsPlugin plugin) {
        MuiltModelParamVo modelParamVo = MultiModeFieldlAreaHelper.getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            return;
        }
        List<Long> allIds = modelParamVo.getPageIds();
        if (allIds == null || allIds.size() == 0) {
            return;
        }

        List<Long> showIds = new ArrayList<>(allIds.size());
        List<Long> pageIds = new ArrayList<>(allIds.size());

        for (Long relationId : allIds) {
            List<EmrDefaultDimMember> selectedItem = MultiModeFieldlAreaHelper.getMemberList(plugin, relationId);
            // No selection at all goes straight to the hide list without scanning members.
            if (CollectionUtils.isEmpty(selectedItem)) {
                pageIds.add(relationId);
            } else {
                boolean canShow = false;
                for (EmrDefaultDimMember member : selectedItem) {
                    if (member != null && member.getNumber() != null) {
                        canShow = true;
                        break;
                    }
                }
                if (canShow) {
                    showIds.add(relationId);
                } else {
                    pageIds.add(relationId);
                }
            }
        }
        refreshElements(plugin, showIds, pageIds);
        refreshStatus(plugin, 1);// 点亮筛选图标
    }


    /**
     * Matches the text as a case-insensitive substring of the dimension's name or number. Null or
     * blank text becomes "", which every string contains, so a blank search shows every dimension
     * that has both a name and a number, yet still lights the search icon.
     */
    protected static void searchText(EMRAdanalyticParamsPlugin plugin, String searchText) {
        if (searchText == null || searchText.trim().length() == 0) {
            searchText = "";
        }
        HeadAreaDto headAreaDto = MultiModeFieldlAreaHelper.getHeadAreaDto(plugin);
        // The model cache lookup needs both a valid model id and a valid business model id;
        // otherwise nothing changes.
        if (!LongUtil.isvalidLong(headAreaDto.getModelId())
                || !LongUtil.isvalidLong(headAreaDto.getBizModelId())) {
            return;
        }
        EpbsModelCache cache = EpbsModelCacheHelper.get(headAreaDto.getModelId());
        BizModelBean modelBean = cache.getBizModelById(headAreaDto.getBizModelId());

        MuiltModelParamVo modelParamVo = MultiModeFieldlAreaHelper.getMuiltModelParamVo(plugin);
        if (modelParamVo == null) {
            return;
        }
        List<Long> allIds = modelParamVo.getPageIds();
        if (allIds == null || allIds.size() == 0) {
            return;
        }

        List<Long> showIds = new ArrayList<>(allIds.size());
        List<Long> pageIds = new ArrayList<>(allIds.size());

        for (Long dimId : allIds) {
            // Each page id is looked up as a dimension of the business model held in the cached
            // model.
            IBizModelDim dimBean = modelBean.getBizModelDim(dimId);
            // A dimension without a name or number cannot be matched, so it is always hidden.
            if (dimBean.getNameString() == null || dimBean.getNumber() == null) {
                pageIds.add(dimBean.getId());
                continue;
            }
            // Lowercasing with Locale.ROOT keeps the match independent of the server's default
            // locale.
            if (dimBean.getNameString().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))
                    || dimBean.getNumber().toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
                showIds.add(dimBean.getId());
            } else {
                pageIds.add(dimBean.getId());
            }
        }
        refreshElements(plugin, showIds, pageIds);
        refreshStatus(plugin, 2);// 点亮筛选图标
    }

    private static void refreshElements(EMRAdanalyticParamsPlugin plugin, List<Long> showIds, List<Long> pageIds) {
        // Signs are built in single-select form (no _mutillast suffix), and each field's checkbox
        // sign appends _cb; e.g. id 7 gives mutil_f7_7 and mutil_f7_7_cb.
        List<String> showFlags = new ArrayList<>(showIds.size());
        for (Long dimId : showIds) {
            showFlags.add(MutilModelFieldElementHelper.getF7Sign(dimId, true));
        }
        // Empty lists skip the setVisible calls, so a filter with nothing to show or hide leaves
        // those controls as they were.
        if (showFlags.size() > 0) {
            List<String> checkboxList = showFlags.stream().map(MutilModelFieldElementHelper::addCheckBoxSign).collect(Collectors.toList());
            plugin.getView().setVisible(true, showFlags.toArray(new String[0]));
            plugin.getView().setVisible(true, checkboxList.toArray(new String[0]));
        }

        List<String> hideFlags = new ArrayList<>(pageIds.size());
        for (Long dimId : pageIds) {
            hideFlags.add(MutilModelFieldElementHelper.getF7Sign(dimId, true));
        }
        if (hideFlags.size() > 0) {
            List<String> checkboxList = hideFlags.stream().map(MutilModelFieldElementHelper::addCheckBoxSign).collect(Collectors.toList());
            plugin.getView().setVisible(false, hideFlags.toArray(new String[0]));
            plugin.getView().setVisible(false, checkboxList.toArray(new String[0]));
        }
    }

    /**
     * 刷新搜索按钮状态
     *
     * @param plugin
     * @param type   0全部 1非空 2搜索
     */
    public static void refreshStatus(EMRAdanalyticParamsPlugin plugin, int type) {
        // Any type other than 1 or 2 falls back to the all-items icon, as searchAll's call with 0
        // relies on.
        if (type == 1) {
            plugin.getView().setVisible(true, MULTISELECTNOTNULL);
            plugin.getView().setVisible(false, new String[]{MULTISELECTALL, MULTISELECTSEARCH});
        } else if (type == 2) {
            plugin.getView().setVisible(true, MULTISELECTSEARCH);
            plugin.getView().setVisible(false, new String[]{MULTISELECTALL, MULTISELECTNOTNULL});
        } else {
            plugin.getView().setVisible(true, MULTISELECTALL);
            plugin.getView().setVisible(false, new String[]{MULTISELECTNOTNULL, MULTISELECTSEARCH});
        }
    }
}
