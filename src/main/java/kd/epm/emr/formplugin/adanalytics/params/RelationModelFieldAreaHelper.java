/*
 * Builds and runs the field-layout part of an analytics parameter form, where business-model
 * fields sit in column, row and page panels beside a value field. init lays out the panels from a
 * saved RelationModelParam. The working layout is kept as a byte-serialized RelationModelParamVo
 * in the page cache, next to a JSON HeadAreaDto and a map of ticked checkboxes per panel. Click,
 * property, drop and dialog-close handlers change that cached state, and most return early when it
 * is missing, so init must run first. Programmatic writes are wrapped in the LockHelper flag so
 * the property handlers ignore them, and each layout change is broadcast through
 * sendRelationMessage. getData turns the cached layout and current selections back into a
 * RelationModelParam.
 */
package kd.epm.emr.formplugin.adanalytics.params;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.emr.business.adanalytics.base.AdanalyticsMemberHelper;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.base.FmoneyAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParamVo;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.business.adanalytics.dto.batchmove.MoveInfo;
import kd.epm.emr.business.adanalytics.dto.fields.AdanalyticsModelF7SelectedItem;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsDropResult;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormInput;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormResult;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EMRAdanalyticParamsPlugin;
import kd.epm.emr.formplugin.adanalytics.params.control.RelationModelFieldElementF7Helper;
import kd.epm.emr.formplugin.adanalytics.params.control.RelationModelFieldElementHelper;
import kd.epm.emr.formplugin.adanalytics.params.control.RelationModelSearchFieldHelper;
import kd.epm.emr.formplugin.adanalytics.query.LockHelper;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.PageBasicInfo;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RelationModelFieldAreaHelper {

    /**
     * Used where a failure is logged and swallowed instead of thrown: the filter refresh in
     * openFilterResult and the value write-back in batchDrop.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, RelationModelFieldAreaHelper.class);


    /**
     * Control key, model property and element sign of the value field built by
     * createFmoneyControl. batchDrop and the index counting look for this exact sign among a
     * panel's elements.
     */
    public static final String RELATIONVAL = "relationval";
    /**
     * All three filter keys open the same dialog. initFilterValue shows VT1 when a filter
     * condition exists and VT0 when none does.
     */
    public static final String RELATIONFILTER = "relationfilter";
    public static final String RELATIONFILTERVT0 = "relationfiltervt0";
    public static final String RELATIONFILTERVT1 = "relationfiltervt1";
    /**
     * Both transpose keys swap rows and columns through transpose.
     */
    protected static final String RELATIONTRANSPOSE = "transpose";
    protected static final String TRANSPOSE1 = "transpose1";
    /**
     * The "1" pair calls showHide(true) and the "0" pair calls showHide(false).
     * initMoreHideBtnControl keeps only one pair visible at a time.
     */
    protected static final String RELATIONMORE1 = "more1";
    protected static final String RELATIONMORET1 = "moret1";
    protected static final String RELATIONMORE0 = "more0";
    protected static final String RELATIONMORET0 = "moret0";
    /**
     * Hidden together with the "0" pair, so it is visible only while the extra fields are
     * expanded.
     */
    protected static final String PAGEFIELDAREA = "pagefieldarea";

    protected static final String LEFTPANEL = "leftpanel";
    /**
     * Page-cache key for the HeadAreaDto stored as JSON. getModelId, openFilter, batchDrop and
     * transpose read the model ids from it.
     */
    protected static final String HEADAREA = "headarea";
    /**
     * Page-cache key for the byte-serialized working layout (field ids per panel, value ids, value
     * position, filters).
     */
    protected static final String RELATION_MUILTMODELPARAMVO = "relation_muiltModelParamVo";


    /**
     * Page-cache key for a map from panel sign to the element signs whose checkboxes are ticked,
     * used for batch drag.
     */
    protected static final String BATCHMOVE = "batchmove";//多选

    public static final String PANELELEMENTMAP = "panelelementmap";

    /**
     * 注册监听
     * @param plugin
     */
    public static void registerListener(EMRAdanalyticParamsPlugin plugin) {
        // The cached layout is null until init has stored one, and the F7 helper receives it
        // unchanged.
        RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
        RelationModelFieldElementF7Helper.registerListener(plugin,modelParamVo);

        // Only the fixed button keys are listed here. Keys with the relation_f7_ prefix are not in
        // this list, although click handles them.
        plugin.addClickListeners(new String[]{
                RELATIONFILTER,
                RELATIONFILTERVT0,
                RELATIONFILTERVT1,
                TRANSPOSE1,
                RELATIONTRANSPOSE,
                RELATIONMORE1,
                RELATIONMORET1,
                RELATIONMORE0,
                RELATIONMORET0
        });
        //注册搜索框注册
        RelationModelSearchFieldHelper.registerListener(plugin);
    }

    /**
     * 点击事件
     * @param plugin
     * @param key
     */
    public static void click(EMRAdanalyticParamsPlugin plugin,String key) {
        // The fixed keys match case-insensitively, but the F7 prefix test uses a case-sensitive
        // startsWith.
        if (StringUtils.isEmpty(key)) return;
        if (RELATIONTRANSPOSE.equalsIgnoreCase(key) || TRANSPOSE1.equalsIgnoreCase(key)) {//切换行列
            transpose(plugin);
        } else if (RELATIONMORE1.equalsIgnoreCase(key)
                || RELATIONMORET1.equalsIgnoreCase(key)) {//更多
            showHide(plugin,true);
        }  else if (RELATIONMORE0.equalsIgnoreCase(key)
                || RELATIONMORET0.equalsIgnoreCase(key)) {
            showHide(plugin,false);
        } else if (RELATIONFILTER.equalsIgnoreCase(key)
                || RELATIONFILTERVT0.equalsIgnoreCase(key)
                || RELATIONFILTERVT1.equalsIgnoreCase(key)) {//筛选
            // A null id list makes openFilter load every value-related field of the business
            // model.
            openFilter(plugin,null);
        } else if (key.startsWith("relation_f7_")) {//f7
            // The field id is decoded from the element sign. The select dialog gets the freshest
            // cached layout.
            Long relationId = RelationModelFieldElementHelper.getF7RelationIdBySign(key);
            RelationModelFieldElementF7Helper.openSelect(plugin,getRelationModelParamVo(plugin),relationId);
        }
    }

    public static void closedCallBack(EMRAdanalyticParamsPlugin plugin,ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Callbacks without an action id are ignored.
        if (actionId != null) {
            if (RelationModelFieldElementF7Helper.isF7ClosedCallBack(actionId)) {//f7
                Object returnData = evt.getReturnData();
                // A null return means the F7 dialog closed without a selection, so the field keeps
                // its value.
                if (returnData == null) {
                    return;
                }
                RelationModelFieldElementF7Helper.openSelectCloseCallBack(plugin,getRelationModelParamVo(plugin),evt.getReturnData(),actionId);
            } else if ("emr_adanalytics_filters".equalsIgnoreCase(actionId)) {//过滤器
                // The instanceof test also rejects a null result, so a cancelled filter dialog
                // changes nothing.
                if (!(evt.getReturnData() instanceof AdanalyticsFiltersFormResult)) {
                    return;
                }
                openFilterResult(plugin,(AdanalyticsFiltersFormResult) evt.getReturnData());
            }
        }
    }


    public static void beforePropertyChanged(EMRAdanalyticParamsPlugin plugin,PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object val = e.getChangeSet()[0].getNewValue();
        if (RelationModelFieldElementHelper.isCheckBox(name) && val instanceof Boolean) {
            // While the lock is set, the checkbox values are being written from the cached tick
            // map by init or updateCheckBoxVal, so re-recording them here is skipped.
            if (LockHelper.getLockInitRelationModePropertyChanged(plugin)) {
                return;
            }

            Boolean isMove = (Boolean) val;
            // Stripping the checkbox marker gives the sign of the field element the checkbox
            // belongs to, which is what the tick map stores.
            String sign = RelationModelFieldElementHelper.removeCheckBoxSign(name);
            // 勾选
            setMoveEle(plugin, sign, isMove);
        }
    }

    /**
     * Adds or removes one sign in its panel's tick list. Example: with {rowpanel:[B]}, ticking A
     * gives [B, A] and unticking A gives [B] again. Ticking twice adds the sign twice, and
     * List.remove takes out only one occurrence.
     */
    public static void setMoveEle(EMRAdanalyticParamsPlugin plugin,String sign,Boolean isMove) {
        Map<String, List<String>> moveMap = getBatchMoveInfo(plugin);
        String panelSign = RelationModelFieldElementHelper.getAreaSign(plugin, sign);
        List<String> eleSigns = moveMap.get(panelSign);
        if (isMove) {
            if (eleSigns == null) {
                // A panel with no entry yet gets a fresh list.
                eleSigns = new ArrayList<>(1);
            }
            eleSigns.add(sign);
        } else {
            if (eleSigns != null) {
                eleSigns.remove(sign);
            }
        }
        // Unticking on a panel that has no list stores a null entry for it.
        moveMap.put(panelSign, eleSigns);
        // getBatchMoveInfo returns a deserialized copy, so nothing changes in the cache until the
        // map is written back.
        setBatchMoveInfo(plugin, moveMap);
    }

    public static void propertyChanged(EMRAdanalyticParamsPlugin plugin,PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name != null) {
            // Writes done under the lock by init, batchDrop or updateCheckBoxVal must not echo
            // back as user edits.
            if (LockHelper.getLockInitRelationModePropertyChanged(plugin)) return;
            if (RELATIONVAL.equalsIgnoreCase(name)) {
                if (e.getChangeSet().length > 0) {
                    plugin.setValue(RELATIONVAL, (Object) e.getChangeSet()[0].getNewValue());
                    RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
                    if (modelParamVo == null) return;
                    // The control value is parsed into a list of ids by FormHelper. The list
                    // replaces valIds, is cached, and is broadcast with the whole layout.
                    List<Long> valIds = FormHelper.getFormControlValueLongList(e.getChangeSet()[0].getNewValue());
                    modelParamVo.setValIds(valIds);
                    setRelationModelParamVo(plugin,modelParamVo);
                    RelationModelFieldElementF7Helper.sendRelationMessage(plugin,new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(),0L,null,modelParamVo));
                }
            } else if (name.startsWith("relation_f7_")) {
                RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
                RelationModelFieldElementF7Helper.propertyChanged(plugin,modelParamVo,name);
            }
        }
    }

    public static void customEvent(EMRAdanalyticParamsPlugin plugin,CustomEventArgs evt) {
        if ("drop".equals(evt.getEventName())) {//拖动事件
            // The event text splits into the drop target sign (a panel or an element) and the
            // dragged element sign. With fewer than two parts the event is ignored.
            String[] msg = FormHelper.translateMessage(evt.getEventArgs());
            if (msg.length < 2) return;
            String targetAreaSign = msg[0];
            String sourceElementSign = msg[1];

            // 先检查是否有跨面板批量move
            // 先校验面板
            //1、筛选出原始面板下的勾选元素；
            String targetElementSign = "";
            Page page = plugin.getPage(plugin.getView());
            if (page == null) return;
            // seaechSign resolves the sign to either a panel or an element on the current page. An
            // unknown sign ends the handler.
            PageBasicInfo target = page.seaechSign(targetAreaSign);
            if (target == null) return;
            // Dropping on a panel appends the element there with no anchor, so targetElementSign
            // stays empty.
            if ((target) instanceof Area) {
                targetAreaSign = target.getSign();
                targetElementSign = "";
            } else {
                // Dropping on an element resolves to that element's panel. Only an F7 element
                // becomes the insertion anchor; any other target element leaves the anchor empty.
                Area targetArea = ((Element) target).getArea();
                if (targetArea == null ) {
                    return;
                }
                targetAreaSign = targetArea.getSign();
                if (msg[0].startsWith("relation_f7_")) {//ele
                    targetElementSign = msg[0];
                }
            }
            String sourceAreaSign = RelationModelFieldElementHelper.getAreaSign(plugin, sourceElementSign);

            boolean isSameArea = StringUtils.equals(sourceAreaSign, targetAreaSign);

            // The batch path runs only when the ticked list contains the dragged element. Dragging
            // an unticked element moves that element alone, even when others are ticked.
            List<String> batchMoveEleSigns = RelationModelFieldElementHelper.getSortedSelectedElements(plugin,sourceElementSign);
            if (CollectionUtils.isNotEmpty(batchMoveEleSigns) && batchMoveEleSigns.contains(sourceElementSign)) {
                //面板间移动，即将所有原始面板下的勾选元素到另一个面板
                batchDrop(plugin, targetAreaSign, targetElementSign, batchMoveEleSigns, sourceAreaSign);

                // 批量拖动后，原始面板框元素已被清空，然后整体刷新
                if (!isSameArea) {
                    // After a move between panels, the source panel's tick list is cleared. The
                    // moved ticks are not carried into the target panel, so the refresh shows them
                    // unticked.
                    Map<String, List<String>> batchMoveEleSignsMap = getBatchMoveInfo(plugin);
                    batchMoveEleSignsMap.put(sourceAreaSign, null);
                    setBatchMoveInfo(plugin, batchMoveEleSignsMap);

                    // 刷新具体面板的所有勾选框
                    updateCheckBoxVal(plugin, Arrays.asList(sourceAreaSign, targetAreaSign));
                }
            } else {
                //将本身移到某个面板
                batchDrop(plugin, targetAreaSign, targetElementSign, Collections.singletonList(sourceElementSign), sourceAreaSign);
                // For a single element moved between panels, only its own sign leaves the source
                // tick list, and only the target panel's checkboxes are redrawn. A reorder inside
                // one panel leaves ticks as they were.
                if (!isSameArea) {//不同面板，移除原始，添加目标面板
                    Map<String, List<String>> batchMoveEleSignsMap = getBatchMoveInfo(plugin);
                    if (batchMoveEleSignsMap.get(sourceAreaSign) != null) {
                        batchMoveEleSignsMap.get(sourceAreaSign).remove(sourceElementSign);
                    }
                    setBatchMoveInfo(plugin, batchMoveEleSignsMap);
                    // 刷新具体面板的所有勾选框
                    updateCheckBoxVal(plugin, Collections.singletonList(targetAreaSign));
                }
            }
        }
    }


    /**
     * null removes the key, so the getter then returns null. Callers that change the layout must
     * call this afterwards, because the getter hands out a fresh deserialized copy each time.
     */
    public static void setRelationModelParamVo(EMRAdanalyticParamsPlugin plugin,RelationModelParamVo param) {
        if (param == null) {
            plugin.getPageCache().remove(RELATION_MUILTMODELPARAMVO);
            return;
        }
        plugin.getPageCache().put(RELATION_MUILTMODELPARAMVO,plugin.toByteSerialized(param));
    }

    public static RelationModelParamVo getRelationModelParamVo(EMRAdanalyticParamsPlugin plugin) {
        // An absent or empty cache entry yields null. Every caller checks this, or throws through
        // getData.
        String data = plugin.getPageCache().get(RELATION_MUILTMODELPARAMVO);
        if (StringUtils.isEmpty(data)) return null;
        return (RelationModelParamVo) plugin.deSerializedBytes(data);
    }


    /**
     * isShowHide goes to showHide, isClearBatchMove resets all ticks, and isSendMessage is
     * forwarded to setMemberList for every field. The lock is set first and released in finally,
     * so early returns and exceptions also unlock it.
     */
    public static void init(EMRAdanalyticParamsPlugin plugin,AdanalyticsSavaDto dto, boolean isShowHide,boolean isClearBatchMove,boolean isSendMessage) {
        try {
            LockHelper.setLockInitRelationModePropertyChanged(plugin,true);
            // With no relation parameter, nothing is cached or built and the earlier cached state
            // stays in place.
            if (dto == null || dto.getRightAreaDto() == null || dto.getRightAreaDto().getRelationModelParam() == null)
                return;
            RelationModelParam param = dto.getRightAreaDto().getRelationModelParam();
            HeadAreaDto areaDto = dto.getHeadAreaDto();
            // The head area is cached before getModelId and initControl read it. The layout is
            // cached before initControl, whose fallback updates it.
            setHeadAreaDto(plugin,areaDto);
            RelationModelParamVo modelParamVo = convertRelationModelParam2Vo(param);
            setRelationModelParamVo(plugin,modelParamVo);

            if (isClearBatchMove) {
                setBatchMoveInfo(plugin,null);//清理勾选
            }

            //1-面板构建控件准备
            //1.1-校验缓存中的体系
            getModelId(plugin,true);
            showHide(plugin,isShowHide);

            //2-面板构建
            initControl(plugin,areaDto,param);
            // 2.1-初始化筛选字段状态。
            initFilterValue(plugin, param.getFiltersResult());
            //3-赋值
            initValue(plugin,areaDto,modelParamVo,param,isSendMessage);

            // 4-刷新
            RelationModelSearchFieldHelper.refreshStatus(plugin,0);
        } catch (Exception ex) {
            throw ex;
        } finally {
            LockHelper.setLockInitRelationModePropertyChanged(plugin,false);
        }
    }

    /**
     * 隐藏和展开更多
     * @param plugin
     * @param isShow
     */
    private static void initMoreHideBtnControl(EMRAdanalyticParamsPlugin plugin,boolean isShow) {
        // isShow true shows the "1" pair and hides the "0" pair and the page field area; false
        // does the opposite.
        plugin.getView().setVisible(isShow,new String[]{RELATIONMORE1,RELATIONMORET1});
        plugin.getView().setVisible(!isShow,new String[]{RELATIONMORE0,RELATIONMORET0,PAGEFIELDAREA});
    }

    private static void openLeftPanelMore(EMRAdanalyticParamsPlugin plugin,boolean isOpenMore) {
        // Writes the showpage value on the parent view's model, then sends the form action so the
        // parent view's client receives the change.
        IFormView view = plugin.getView().getParentView();
        view.getModel().setValue("showpage",isOpenMore);
        plugin.getView().sendFormAction(view);

    }

    private static void initControl(EMRAdanalyticParamsPlugin plugin,HeadAreaDto areaDto,RelationModelParam param) {
        // Builds three new Area objects, fills each with checkbox and element pairs, places the
        // value field, and then pushes all three to the page in one update.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(areaDto.getModelId());
        // The position of the value field counts only real fields in its panel; checkboxes are
        // excluded.
        int valIndex = param.getValIndex();//区域内顺序

        boolean isInPage = (FmoneyAreaTypeEnum.PAGEAREA.getIndex() == param.getValAreaType());
        // A valid area type decides the panel. For a type not known to the enum, the older
        // valIsInCol flag decides; anything else goes to the row panel.
        boolean isInCol = ((FmoneyAreaTypeEnum.COLAREA.getIndex() == param.getValAreaType()) || (FmoneyAreaTypeEnum.getEnumByIndex(param.getValAreaType()) == null && param.isValIsInCol()));

        Element fmoneyControl = RelationModelFieldElementHelper.createFmoneyControl(areaDto.getModelId(),areaDto.getBizModelId(),RELATIONVAL,isInPage);

        // 记录三个面板，后续一次更新页面所有元素
        Area colArea = new Area("colpanel");
        Area rowArea = new Area("rowpanel");
        Area pageArea = new Area("pagepanel");
        List<Area> areaList = Arrays.asList(colArea,rowArea,pageArea);
        Area fmoneyArea = isInPage ? pageArea : (isInCol ? colArea:rowArea);//初始化值域面板位置
        // Position 0 is placed before any field. Example: valIndex 2 in the row panel is placed
        // right after the second row field has been added, because index has then reached 2.
        boolean hasSetFmoney = setfmoneyControl(fmoneyControl,valIndex,0,fmoneyArea);

        for(Area area:areaList) {
            int index = 0;
            // Page-panel fields are built as single-select elements, column and row fields as
            // multi-select.
            boolean isSignle = false;
            Map<Long, RelationModelParam.SelectedItem> target = new HashMap<>(1);
            switch (area.getSign()) {
                case "colpanel":
                    target = param.getColMap();
                    isSignle = false;
                    break;
                case "rowpanel":
                    target = param.getRowMap();
                    isSignle = false;
                    break;
                case "pagepanel":
                    target = param.getPageMap();
                    // Hidden fields are merged into the page panel's map, so they are shown as
                    // single-select page fields.
                    target.putAll(param.getHideMap());
                    isSignle = true;
                    break;
            }
            if (MapUtils.isNotEmpty(target)) {
                for(Map.Entry<Long,RelationModelParam.SelectedItem> entry : target.entrySet()) {
                    // Each field id is looked up as a dimension of the business model through the
                    // model cache. A field for which createElement returns null is skipped and
                    // does not advance index.
                    BizModelFieldBean relationBean = (BizModelFieldBean) epbsModelCache.getBizModelById(areaDto.getBizModelId()).getBizModelDim(entry.getKey());
                    Element element = RelationModelFieldElementHelper.createElement(plugin,relationBean,isSignle);
                    if (element == null) continue;
                    // Each field is preceded by its own checkbox, so a panel's element list
                    // alternates checkbox and field.
                    area.addElement(RelationModelFieldElementHelper.createCheckBoxElement(element.getSign()));
                    area.addElement(element);
                    index++;

                    // Checked after each added field, so the value field lands after the
                    // valIndex-th field of its panel.
                    if (!hasSetFmoney && StringUtils.equals(area.getSign(), fmoneyArea.getSign())) {// 在值域所在面板中按顺序放置值域
                        hasSetFmoney = setfmoneyControl(fmoneyControl,valIndex,index,area);
                    }
                }
            }
        }

        // 容错：避免存在差异，进行容错处理。
        if (!hasSetFmoney) {
            // 1、拖入值域面板
            setfmoneyControl(fmoneyControl,valIndex,valIndex,fmoneyArea);
            //　2、业务层的值域顺序（注意：已滤掉勾选框的）
            valIndex = fmoneyArea.getElementListList().stream().filter(e -> !RelationModelFieldElementHelper.isCheckBox(e.getSign())).map(Element::getSign).collect(Collectors.toList()).indexOf(RELATIONVAL);
            // 3、记录业务层的顺序index；
            RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
            // Reached only when the value field was not placed during the loop. Example: a saved
            // valIndex of 5 with two row fields appends it at the end, recomputes the index over
            // non-checkbox signs as 2, and caches and broadcasts that corrected index. With no
            // cached layout the correction is not kept.
            if (modelParamVo != null) {
                modelParamVo.setValIndex(valIndex);
                setRelationModelParamVo(plugin,modelParamVo);
                RelationModelFieldElementF7Helper.sendRelationMessage(plugin,new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(),0L,null,modelParamVo));
            }
        }

        // All three panels are sent to the page in one call, then drag behaviour is set on their
        // elements by the element helper.
        FormHelper.updatePage(plugin, plugin.getView(),areaList, true);
        RelationModelFieldElementHelper.setAllDragExceptCB(plugin.getView(),areaList);
    }


    /**
     * Adds the value field and its checkbox only when the counters match and the control exists.
     * The boolean tells the caller it has been placed, so it is not added a second time.
     */
    private static boolean setfmoneyControl(Element fmoneyControl,int valIndex,int currIndex,Area area) {
        if (valIndex == currIndex && fmoneyControl != null) {
            area.addElement(RelationModelFieldElementHelper.createCheckBoxElement(fmoneyControl.getSign()));
            area.addElement(fmoneyControl);
            return true;
        }
        return false;
    }


    private static void initValue(EMRAdanalyticParamsPlugin plugin,HeadAreaDto headAreaDto,RelationModelParamVo modelParamVo,RelationModelParam param,boolean isSendMessage) {
        // Row and column fields are filled as multi-select. Page and hidden fields are filled as
        // single-select, matching how initControl built them.
        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry : param.getRowMap().entrySet()) {
            //1、赋值
            initValue(plugin,headAreaDto,entry.getKey(),entry.getValue(),false,isSendMessage);
        }
        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry : param.getColMap().entrySet()) {
            //1、赋值
            initValue(plugin,headAreaDto,entry.getKey(),entry.getValue(),false,isSendMessage);
        }
        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry : param.getPageMap().entrySet()) {
            //1、赋值
            initValue(plugin,headAreaDto,entry.getKey(),entry.getValue(),true,isSendMessage);
        }

        for(Map.Entry<Long, RelationModelParam.SelectedItem> entry : param.getHideMap().entrySet()) {
            //1、赋值
            initValue(plugin,headAreaDto,entry.getKey(),entry.getValue(),true,isSendMessage);
        }

        if (param.getValList().size() > 0) {
            // The value ids are joined with commas, so [11, 12] becomes "11,12". An empty list
            // clears the control with null.
            plugin.setValue(RELATIONVAL,String.join(",",param.getValList().stream().map(m->{return m.toString();}).collect(Collectors.toList())));
        } else {
            plugin.setValue(RELATIONVAL,null);
        }
        // The filter condition is null when no filter result was saved.
        RelationModelFieldElementF7Helper.refrehFilterResult(plugin,headAreaDto,modelParamVo,param.getFiltersResult() == null ? null : param.getFiltersResult().getCondition(), null);

        // 刷新整个面板的所有框的选中状态
        updateCheckBoxVal(plugin, null);

        RelationModelSearchFieldHelper.searchAll(plugin);
    }

    /**
     * 根据缓存的勾选数据，来刷新左侧勾选框的选中状态
     * @param plugin
     * @param areaSigns：面板名称，若空，默认所有面板
     */
    private static void updateCheckBoxVal(EMRAdanalyticParamsPlugin plugin, List<String> areaSigns) {
        // Each existing checkbox in the chosen panels is ticked only when its panel's list
        // contains its field sign, and every other checkbox is cleared. The lock keeps
        // beforePropertyChanged from recording these writes.
        Map<String, List<String>> moveMap = getBatchMoveInfo(plugin);
        if (moveMap == null) {
            return;
        }

        LockHelper.setLockInitRelationModePropertyChanged(plugin, true);

        Page page = plugin.getPage(plugin.getView());
        for (Area area : page.getAreaList()) {
            if (area == null) continue;
            // A null or empty sign list means every panel of the page.
            if (CollectionUtils.isEmpty(areaSigns) || areaSigns.contains(area.getSign())) {
                for (Element element : area.getElementListList()) {
                    // Checkboxes in the page model that have no control on the view are skipped.
                    if (RelationModelFieldElementHelper.isCheckBox(element.getSign()) && plugin.getControl(element.getSign()) != null) {//勾选框
                        if (CollectionUtils.isNotEmpty(moveMap.get(area.getSign())) && moveMap.get(area.getSign()).contains(RelationModelFieldElementHelper.removeCheckBoxSign(element.getSign()))) {
                            plugin.setValue(element.getSign(), true);
                        } else {
                            plugin.setValue(element.getSign(), false);
                        }
                        plugin.getView().updateView(element.getSign());
                    }
                }
            }
        }

        LockHelper.setLockInitRelationModePropertyChanged(plugin, false);
    }


    /**
     * Writes one field's display value and caches its selection. A field id the model no longer
     * resolves is skipped completely, including its member list.
     */
    private static void initValue(EMRAdanalyticParamsPlugin plugin,HeadAreaDto areaDto,Long relationId,RelationModelParam.SelectedItem selectedItem,boolean isSingle,boolean isSendMessage) {
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(areaDto.getModelId(), areaDto.getBizModelId(), relationId);
        if (relationFieldBean == null) return;

        DimensionBean dimBean = AdanalyticsModelHelper.getDimensionById(areaDto.getModelId(), relationFieldBean.getDimensionId());

        if (dimBean != null) {
            //1、赋值
            List<EmrDefaultDimMember> members = selectedItem.getMembers();
            // A single-select field with no members is cleared to null. A multi-select field
            // always gets the members string, even for an empty list.
            if (isSingle) {
                if (members.size() > 0) {
                    plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId,true), AdanalyticsMemberHelper.getDefaultMembersString(members));
                } else {
                    plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId,true),null);
                }
            } else {
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId,isSingle), AdanalyticsMemberHelper.getDefaultMembersString(members));
            }
        } else {
            //标签字段
            if (relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId,isSingle), RelationModelFieldElementF7Helper.getEmumName(selectedItem.getEnumItems()));
            } else {
                plugin.setValue(RelationModelFieldElementHelper.getF7Sign(relationId,isSingle),selectedItem.getValText() == null ? " " : selectedItem.getValText());
            }
        }
        // The selection is cached per field id, where getData and batchDrop read it back, and it
        // is broadcast only when isSendMessage is set.
        RelationModelFieldElementF7Helper.setMemberList(plugin,relationId,selectedItem,isSendMessage);
    }

    /**
     *  初始化筛选字段状态。
     * @param plugin
     * @param filtersResult
     */
    public static void initFilterValue(EMRAdanalyticParamsPlugin plugin, FiltersResult filtersResult) {
        boolean showHasFilters = false;
        // Only a non-empty condition counts as an active filter.
        if (filtersResult != null && StringUtils.isNotEmpty(filtersResult.getCondition())) {
            showHasFilters = true;
        }
        plugin.getView().setVisible(!showHasFilters,new String[]{RELATIONFILTERVT0});
        plugin.getView().setVisible(showHasFilters,new String[]{RELATIONFILTERVT1});
    }

    public static void openFilter(EMRAdanalyticParamsPlugin plugin, List<Long> relationIds) {
        // Needs a cached head area, a valid business model id (otherwise an error notification is
        // shown) and a cached layout. Without one of them no dialog opens.
        HeadAreaDto headAreaDto = getHeadAreaDto(plugin);
        if (headAreaDto == null) {
            return;
        }
        if (!LongUtil.isvalidLong(headAreaDto.getBizModelId())) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请先选择业务模型。","EmrAdanalyticsQueryPlugin_2","epm-emr-formplugin"));
            return;
        }

        RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
        if (modelParamVo == null) return;

        //1、获取模型下字段
        if (CollectionUtils.isEmpty(relationIds)) {
            // Without explicit ids, every value-related field of the business model is offered. If
            // there are none, the dialog is not opened.
            List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getFmoneyRelationFileds(headAreaDto.getModelId(), headAreaDto.getBizModelId());
            relationIds = fieldBeans.stream().map(BaseBean::getId).collect(Collectors.toList());

            if (relationIds == null || relationIds.size() == 0) {//快速返回
                return;
            }
        }


        //2、打开表单
        AdanalyticsFiltersFormInput formInput = new AdanalyticsFiltersFormInput();
        formInput.setModelId(headAreaDto.getModelId());
        formInput.setBizModelId(headAreaDto.getBizModelId());
        // The current filters are passed in so the dialog opens with them.
        formInput.setFiltersResult(modelParamVo.getFiltersResult());
        formInput.setRelationFieldIds(relationIds);

        FormShowParameter formShowParameter = FormHelper.createFormParam(formInput);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("emr_adanalytics_filters");
        // The action id equals the form id, and closedCallBack matches this same string to route
        // the result to openFilterResult.
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "emr_adanalytics_filters"));
        plugin.getView().showForm(formShowParameter);
    }


    public static void openFilterResult(EMRAdanalyticParamsPlugin plugin , AdanalyticsFiltersFormResult formResult) {
        if (formResult == null) return;
        RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
        if (modelParamVo == null) return;

        HeadAreaDto headAreaDto = getHeadAreaDto(plugin);
        if (headAreaDto == null) return;

        // The new filter result is cached and broadcast before the buttons and the F7 elements are
        // refreshed.
        modelParamVo.setFiltersResult(formResult.getFiltersResult());
        setRelationModelParamVo(plugin,modelParamVo);
        RelationModelFieldElementF7Helper.sendRelationMessage(plugin,new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(),0L,null,modelParamVo));

        initFilterValue(plugin, formResult.getFiltersResult());

        try {
            LockHelper.setLockInitRelationModePropertyChanged(plugin,true);
            // Only the fields returned by the dialog are refreshed. A failure here is logged, not
            // thrown, and the lock is still released.
            RelationModelFieldElementF7Helper.refrehFilterResult(plugin,headAreaDto,modelParamVo,formResult.getFiltersResult().getCondition(),formResult.getRelationFieldIds());
        } catch (Exception ex) {
            log.error("emr refrehFilterResult fail",ex);
        } finally {
            LockHelper.setLockInitRelationModePropertyChanged(plugin,false);
        }


    }

    protected static void transpose(EMRAdanalyticParamsPlugin plugin) {
        // Throws when no valid model id is cached. getData throws as well when no layout is
        // cached.
        getModelId(plugin,true);
        RelationModelParam modelParam = getData(plugin,false);
        LinkedHashMap<Long, RelationModelParam.SelectedItem> colMap = modelParam.getColMap();
        LinkedHashMap<Long, RelationModelParam.SelectedItem> rowMap = modelParam.getRowMap();

        boolean isValIsInCol = modelParam.isValIsInCol();
        int areaType = modelParam.getValAreaType();

        //替换（包括整体行列和分进行替换）
        modelParam.setRowMap(colMap);
        modelParam.setColMap(rowMap);
        modelParam.setValIsInCol(!isValIsInCol);
        modelParam.setValAreaType(FmoneyAreaTypeEnum.reverseValAreaType(areaType));

        // 勾选状态随行列一起交换
        Map<String, List<String>> moveMap = getBatchMoveInfo(plugin);
        List<String> moveColList = moveMap.get("colpanel");
        List<String> moveRowList = moveMap.get("rowpanel");
        moveMap.put("colpanel",moveRowList);
        moveMap.put("rowpanel",moveColList);
        setBatchMoveInfo(plugin,moveMap);


        RightAreaDto rightAreaDto = new RightAreaDto();
        rightAreaDto.setRelationModelParam(modelParam);
        rightAreaDto.setType("2");

        AdanalyticsSavaDto dto = new AdanalyticsSavaDto();
        dto.setHeadAreaDto(getHeadAreaDto(plugin));
        dto.setRightAreaDto(rightAreaDto);
        // Rebuilds everything through init, collapsing the extra fields, keeping ticks and sending
        // messages for every field.
        init(plugin,dto,false,false,true);
    }


    /**
     * 隐藏
     * @param plugin
     *
     */
    private static void showHide(EMRAdanalyticParamsPlugin plugin,boolean isShowHide) {
        // true shows the "0" pair and the page field area and sets the parent's showpage to true;
        // false shows the "1" pair and sets it to false.
        if (isShowHide) {//显示更多字段
            initMoreHideBtnControl(plugin,false);
            openLeftPanelMore(plugin,true);

        } else {//显示更少字段
            initMoreHideBtnControl(plugin,true);
            openLeftPanelMore(plugin,false);
        }
    }



    /**
     * 拖放：(使用批量拖动，兼容单个拖动)
     * @param plugin
     * @param targetAreaSign 目标面板
     * @param targetBeforeElementSign 目标元素
     * @param sourceElementSigns 待拖动的元素集合
     * @param sourceAreaSign 原始面板
     * @return 是否有元素拖动成功
     */
    public static boolean batchDrop(EMRAdanalyticParamsPlugin plugin, String targetAreaSign, String targetBeforeElementSign, List<String> sourceElementSigns, String sourceAreaSign) {
        //1-校验modelId并获取headAreaDto
        getModelId(plugin,true);
        // Once getModelId has passed, a head area is cached. The layout is still required, and
        // without it the drop does nothing.
        HeadAreaDto headAreaDto = getHeadAreaDto(plugin);
        RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
        if (modelParamVo == null) return false;

        if (CollectionUtils.isEmpty(sourceElementSigns)) {
            return false;
        }

        // Records where the value field sits in the dragged list, or -1 when it is absent. Signs
        // whose field cannot be resolved get no MoveInfo and are left out.
        int valMoveIndex = -1;
        // 待移动字段的信息
        Map<String, MoveInfo> moveInfos = new HashMap<>(sourceElementSigns.size());
        int i = 0;
        for(String sourceElementSign : sourceElementSigns) {
            if (RELATIONVAL.equals(sourceElementSign)) {
                // 校验批量拖动是否包含值域
                valMoveIndex = i;
            } else {
                Long relationId = RelationModelFieldElementHelper.getF7RelationIdBySign(sourceElementSign);
                BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(headAreaDto.getModelId(), headAreaDto.getBizModelId(), relationId);
                if (relationFieldBean != null) {
                    // Each field's current selection is captured before the element helper moves
                    // it, for the write-back below.
                    RelationModelParam.SelectedItem selectedItem = RelationModelFieldElementF7Helper.getMemberList(plugin,relationId);
                    MoveInfo moveInfo = new MoveInfo(relationFieldBean,selectedItem);
                    moveInfos.put(sourceElementSign,moveInfo);
                }
            }
            i++;
        }

        boolean isDropFmoney = (valMoveIndex != -1);

        if (MapUtils.isEmpty(moveInfos) && !isDropFmoney) {
            return false;
        }

        //2-校验：
        Object relationFmonyVal = plugin.getValue(RELATIONVAL);

        // 校验面板（排除大面板；目标面板可以非空）
        if (!RelationModelFieldElementHelper.AREASIGNLIST.contains(targetAreaSign)) return false;

        if (MapUtils.isEmpty(moveInfos) && !isDropFmoney) {
            return false;
        }

        // The target panel must be one of AREASIGNLIST, as checked above. The value field's value
        // was read before the move and is written back below.
        Page page = plugin.getPage(plugin.getView());
        Area targetArea = (Area) page.seaechSign(targetAreaSign);
        boolean isSameArea = StringUtils.equals(targetAreaSign,sourceAreaSign);
        // The element helper performs the move and returns a result per sign: success, insert
        // index, whether the target is a single-select F7, and the element's new sign.
        Map<String, AdanalyticsDropResult> dropResultMap = RelationModelFieldElementHelper.batchDrop(plugin,page,targetArea,targetBeforeElementSign,sourceElementSigns,moveInfos, isSameArea);

        // 没有移动成功的，直接退出执行
        boolean isAllFail = true;
        // If not a single element moved, nothing is cached or broadcast and false is returned.
        for(Map.Entry<String,AdanalyticsDropResult> entry : dropResultMap.entrySet()) {
            if (entry.getValue() != null && entry.getValue().isSuccess()) {
                isAllFail = false;
                break;
            }
        }
        if (isAllFail) {
            return false;
        }

        // 3、设置界面元素：
        boolean containsVal = false;
        for(String sourceElementSign : sourceElementSigns) {
            AdanalyticsDropResult dropResult = dropResultMap.get(sourceElementSign);
            if (dropResult == null || !dropResult.isSuccess()) continue;

            if (RELATIONVAL.equals(sourceElementSign)) {
                try {
                    LockHelper.setLockInitRelationModePropertyChanged(plugin,true);
                    // The value field takes its area type from the target panel. The column flag
                    // is true only for colpanel, and its insert index is converted to the layout
                    // index by the enum.
                    modelParamVo.setValAreaType(getAreaTypeIndex(targetAreaSign));
                    modelParamVo.setValIsInCol("colpanel".equalsIgnoreCase(targetAreaSign));
                    int realValINdex = FmoneyAreaTypeEnum.getRealValIndex(dropResult.getAddIndex(),modelParamVo);
                    modelParamVo.setValIndex(realValINdex);
                    List<Long> valIds = FormHelper.getFormControlValueLongList(relationFmonyVal);
                    // 页面面板只保留一个值
                    if ("pagepanel".equalsIgnoreCase(targetAreaSign)) {
                        if (CollectionUtils.isNotEmpty(valIds)) {
                            plugin.setValue(RELATIONVAL,valIds.get(0));
                            modelParamVo.setValIds(Collections.singletonList(valIds.get(0)));
                        }
                    } else {
                        plugin.setValue(RELATIONVAL,relationFmonyVal);
                        modelParamVo.setValIds(valIds);
                    }
                } catch (Exception ex) {
                    log.error("emr drop relation setvalue RELATIONVAL fail",ex);
                } finally {
                    LockHelper.setLockInitRelationModePropertyChanged(plugin,false);
                }
                containsVal = true;
            } else {
                // 根据摆放位置重新定位
                Long relationId = RelationModelFieldElementHelper.getF7RelationIdBySign(sourceElementSign);
                MoveInfo moveInfo = moveInfos.get(sourceElementSign);
                boolean isTargetSingleF7 = dropResult.isTargetSingleF7();
                dropResult.getAddIndex();
                // The element may come back under a new sign, for example after switching between
                // multi- and single-select, and the writes below use that new sign.
                sourceElementSign = dropResult.getNewSourceElement();

                // 重新赋值，直接一次性赋值生成。
                modelParamVo.getColIds().remove(relationId);
                modelParamVo.getRowIds().remove(relationId);
                modelParamVo.getPageIds().remove(relationId);
                modelParamVo.getHideIds().remove(relationId);
                if ("colpanel".equalsIgnoreCase(targetAreaSign)) {
                    List<Long> colIds = getFieldFromAreaByReset(page,targetAreaSign);
                    modelParamVo.setColIds(colIds);
                }
                if ("rowpanel".equalsIgnoreCase(targetAreaSign)) {
                    List<Long> rowIds = getFieldFromAreaByReset(page,targetAreaSign);
                    modelParamVo.setRowIds(rowIds);
                }
                if ("pagepanel".equalsIgnoreCase(targetAreaSign)) {
                    List<Long> pageIds = getFieldFromAreaByReset(page,targetAreaSign);
                    modelParamVo.setPageIds(pageIds);
                }
                // The layout is cached after every element, so later iterations and a failure
                // part-way through see the latest lists.
                setRelationModelParamVo(plugin, modelParamVo);

                // 回填元素值
                try {
                    LockHelper.setLockInitRelationModePropertyChanged(plugin,true);
                    // A valid dimension id marks a dimension field, whose selection is a member
                    // list.
                    if (LongUtil.isvalidLong(moveInfo.getRelationFieldBean().getDimensionId())) {
                        List<EmrDefaultDimMember> curMemberList = moveInfo.getSelectedItem().getMembers();

                        // Moving into a single-select F7 keeps every member but sets each scope to
                        // RangeEnum.ONLY. An empty list clears the field to null.
                        if (isTargetSingleF7) {//从多选到单选
                            if (curMemberList.size() > 0) {
                                for(EmrDefaultDimMember member : curMemberList) {
                                    if (member != null) {
                                        member.setScope(RangeEnum.ONLY.getIndex());
                                    }
                                }
                                plugin.setValue(sourceElementSign, AdanalyticsMemberHelper.getDefaultMembersString(curMemberList));
                            } else {
                                plugin.setValue(sourceElementSign, null);
                            }
                            RelationModelFieldElementF7Helper.setMemberList(plugin,relationId,new RelationModelParam.SelectedItem(curMemberList),true);
                        } else {// 多选到多选，单选到单选
                            plugin.setValue(sourceElementSign, AdanalyticsMemberHelper.getDefaultMembersString(curMemberList));
                            RelationModelFieldElementF7Helper.setMemberList(plugin,relationId,new RelationModelParam.SelectedItem(curMemberList),true);
                        }
                    } else {
                        // 赋值
                        RelationModelParam.SelectedItem selectedItem = RelationModelFieldElementF7Helper.getMemberList(plugin,relationId);

                        //标签字段
                        if (moveInfo.getRelationFieldBean().getDataType() == BizModelErDataTypeEnum.ENUMTP) {//枚举
                            List<RelationModelParam.EnumItem> enumItemList = moveInfo.getSelectedItem().getEnumItems();
                            // An enum field moved into a single-select F7 keeps only its first
                            // item. With no items it shows an empty string and caches an empty
                            // list.
                            if (isTargetSingleF7) {
                                List<RelationModelParam.EnumItem> newEnumItemList = new ArrayList<>(enumItemList.size());
                                if (enumItemList.size() > 0) {
                                    newEnumItemList = Collections.singletonList(enumItemList.get(0));
                                    plugin.setValue(sourceElementSign, RelationModelFieldElementF7Helper.getEmumName(newEnumItemList));
                                } else {
                                    newEnumItemList = new ArrayList<>(1);
                                    plugin.setValue(sourceElementSign, "");
                                }
                                RelationModelParam.SelectedItem newSelectedItem = new RelationModelParam.SelectedItem();
                                newSelectedItem.setEnumItems(newEnumItemList);
                                RelationModelFieldElementF7Helper.setMemberList(plugin, relationId, newSelectedItem, true);
                            } else {// 多选到多选，单选到单选
                                plugin.setValue(sourceElementSign, RelationModelFieldElementF7Helper.getEmumName(enumItemList));
                                RelationModelFieldElementF7Helper.setMemberList(plugin, relationId, selectedItem, true);
                            }
                        } else {//过滤条件
                            // Other fields display the filter condition text for that field. When
                            // that text is empty, the stored text is used, or a single space.
                            String selectedItemText = FilterGridHelper.getFilterConditionDisplayText(headAreaDto.getModelId(), headAreaDto.getBizModelId(), modelParamVo.getFiltersResult() == null ? "" : modelParamVo.getFiltersResult().getCondition(), relationId);
                            if (StringUtils.isEmpty(selectedItemText)) {
                                selectedItemText = selectedItem.getValText() == null ? " " : selectedItem.getValText();

                            }
                            plugin.setValue(sourceElementSign, selectedItemText);
                            RelationModelFieldElementF7Helper.setMemberList(plugin, relationId, selectedItem, true);
                        }
                    }
                } catch (Exception ex) {
                    log.error("emr drop relation setvalue fail",ex);
                } finally {
                    LockHelper.setLockInitRelationModePropertyChanged(plugin,false);
                }
            }
        }

        // When the value field was not dragged, its index is recounted. Only the target and source
        // panels are scanned, non-checkbox elements before its sign are counted, and the first
        // panel that holds it wins. Example: [cb, A, cb, B, cb, val] gives 2. If neither panel
        // holds it, valIndex is unchanged.
        if (!containsVal) {//没有含值域
            List<Area> areaList = page.getAreaList();
            if (CollectionUtils.isNotEmpty(areaList)) {
                for(Area area : areaList) {
                    if (!StringUtils.equals(area.getSign(),targetAreaSign) && !StringUtils.equals(area.getSign(),sourceAreaSign)) continue;
                    List<Element> elementList = area.getElementListList();
                    boolean hasVal = false;
                    int realIndex = 0;
                    for(Element ele : elementList) {
                        if (RELATIONVAL.equals(ele.getSign())) {
                            hasVal = true;
                            break;
                        }
                        if (!RelationModelFieldElementHelper.isCheckBox(ele.getSign())) {//真实字段
                            realIndex++;
                        }
                    }
                    if (hasVal) {
                        modelParamVo.setValIndex(realIndex);
                        break;//退出for
                    }
                }
            }
        }

        // 最后更新总的modelVo和发送消息
        setRelationModelParamVo(plugin, modelParamVo);
        RelationModelFieldElementF7Helper.sendRelationMessage(plugin,new AdanalyticsModelF7SelectedItem(plugin.getView().getEntityId(),0L,null,modelParamVo));

        return true;
    }

    /**
     * 按面板中元素的顺序取出该面板的字段id
     * @param page
     * @param targetAreaSign
     * @return
     */
    protected static List<Long> getFieldFromAreaByReset(Page page,String targetAreaSign) {
        // Keeps TextEditElement entries in page order and decodes a field id from each sign. Signs
        // that do not yield a valid id are skipped.
        Area targetArea = (Area) page.seaechSign(targetAreaSign);
        List<Element> elements = targetArea.getElementListList();
        List<Element> elementList = elements.stream().filter(e -> e instanceof TextEditElement).collect(Collectors.toList());
        List<Long> ids = new ArrayList<>(elementList.size());
        for(Element element : elementList) {
            if (element instanceof TextEditElement) {
                TextEditElement textEditElement = (TextEditElement) element;
                Long fieldId = RelationModelFieldElementHelper.getF7RelationIdBySign(textEditElement.getSign());
                if (LongUtil.isvalidLong(fieldId)) {
                    ids.add(fieldId);
                }
            }
        }
        return  ids;
    }

    public static RelationModelParam getData(EMRAdanalyticParamsPlugin plugin,boolean isQurey) {
        // Throws KDBizException when no layout is cached. With isQurey set, the extra fields are
        // collapsed first.
        RelationModelParamVo modelParamVo = getRelationModelParamVo(plugin);
        if (modelParamVo == null) {
            throw new KDBizException(ResManager.loadKDString("请选择当前维度成员。","EmrAdanalyticsQueryPlugin_1","epm-emr-formplugin"));
        }
        if (isQurey) {
            showHide(plugin,false);
        }

        RelationModelParam relationModelParam = new RelationModelParam();
        relationModelParam.setFiltersResult(modelParamVo.getFiltersResult());
        // Each map follows the order of its id list, and its values are the selections cached per
        // field id.
        LinkedHashMap<Long,RelationModelParam.SelectedItem> colMap = new LinkedHashMap<>(modelParamVo.getColIds().size());
        for (Long relationId : modelParamVo.getColIds()) {
            colMap.put(relationId,RelationModelFieldElementF7Helper.getMemberList(plugin,relationId));
        }
        relationModelParam.setColMap(colMap);

        LinkedHashMap<Long,RelationModelParam.SelectedItem> rowMap = new LinkedHashMap<>(modelParamVo.getRowIds().size());
        for (Long relationId : modelParamVo.getRowIds()) {
            rowMap.put(relationId,RelationModelFieldElementF7Helper.getMemberList(plugin,relationId));
        }
        relationModelParam.setRowMap(rowMap);


        LinkedHashMap<Long,RelationModelParam.SelectedItem> pageMap = new LinkedHashMap<>(modelParamVo.getPageIds().size());
        for (Long relationId : modelParamVo.getPageIds()) {
            pageMap.put(relationId,RelationModelFieldElementF7Helper.getMemberList(plugin,relationId));
        }
        relationModelParam.setPageMap(pageMap);

        LinkedHashMap<Long,RelationModelParam.SelectedItem> hideMap = new LinkedHashMap<>(modelParamVo.getHideIds().size());
        for (Long relationId : modelParamVo.getHideIds()) {
            hideMap.put(relationId,RelationModelFieldElementF7Helper.getMemberList(plugin,relationId));
        }
        relationModelParam.setHideMap(hideMap);

        // The value ids come from the live control, not from the cached layout. The area type and
        // index are normalised by the enum before returning.
        relationModelParam.setValList(FormHelper.getFormControlValueLongList(plugin.getValue(RELATIONVAL)));
        relationModelParam.setValIsInCol(modelParamVo.isValIsInCol());
        relationModelParam.setValAreaType(FmoneyAreaTypeEnum.getIndexByParam(modelParamVo.getValAreaType(), relationModelParam.isValIsInCol()));
        relationModelParam.setValIndex(FmoneyAreaTypeEnum.getRealValIndex(modelParamVo.getValIndex(),relationModelParam));

        return relationModelParam;
    }

    /**
     * Stored as JSON. null removes the entry, so getHeadAreaDto then returns null.
     */
    protected static void setHeadAreaDto(EMRAdanalyticParamsPlugin plugin,HeadAreaDto areaDto) {
        if (areaDto == null) {
            plugin.getPageCache().remove(HEADAREA);
            return;
        }
        plugin.getPageCache().put(HEADAREA,JSONUtils.toJson(areaDto));
    }
    public static HeadAreaDto getHeadAreaDto(EMRAdanalyticParamsPlugin plugin) {
        String data = plugin.getPageCache().get(HEADAREA);
        if (StringUtils.isEmpty(data)) return null;
        return (HeadAreaDto) JSONUtils.parse(data,HeadAreaDto.class);

    }

    /**
     * 记录批量操作的勾选元素，用于切换行列之后，需要将勾选交换
     * @param moveMap
     */
    protected static void setBatchMoveInfo(EMRAdanalyticParamsPlugin plugin,Map<String, List<String>> moveMap) {
        if (moveMap == null) {
            plugin.getPageCache().remove(BATCHMOVE);
        } else {
            plugin.getPageCache().put(BATCHMOVE,plugin.toByteSerialized(moveMap));
        }
    }

    public static Map<String, List<String>> getBatchMoveInfo(EMRAdanalyticParamsPlugin plugin){
        String data = plugin.getPageCache().get(BATCHMOVE);
        // A missing entry yields a new empty map, so callers can put into it without a null check.
        if (StringUtils.isEmpty(data)) return new HashMap<>(1);
        return (Map) plugin.deSerializedBytes(data);
    }

    public static void receiveMessage(EMRAdanalyticParamsPlugin plugin,IContext context) {
        // Only the hidePage operation is handled, matched case-insensitively. It collapses the
        // extra fields.
        if ("hidePage".equalsIgnoreCase(context.getOpKey())) {
            showHide(plugin,false);
        }
    }


    /**
     * With showKDBizException set, a missing head area or an invalid model id throws. Otherwise it
     * returns 0 when no head area is cached, or the stored id unchecked.
     */
    public static long getModelId(EMRAdanalyticParamsPlugin plugin,boolean showKDBizException) {
        HeadAreaDto areaDto = getHeadAreaDto(plugin);
        if (showKDBizException && (areaDto == null || !LongUtil.isvalidLong(areaDto.getModelId()))) {
            throw new KDBizException(ResManager.loadKDString("请先选择“体系”。","RelationModelFieldAreaHelper_1","epm-emr-formplugin"));
        }
        return areaDto == null ? 0L : areaDto.getModelId();
    }

    public static RelationModelParamVo convertRelationModelParam2Vo(RelationModelParam param) {
        RelationModelParamVo modelParamVo = new RelationModelParamVo();
        if (param != null) {
            // Hidden fields are appended after the page fields and the hide list starts empty.
            // Example: page {4} and hidden {9} give pageIds [4, 9] and hideIds [].
            List<Long> pageList = TypeUtils.setToList(param.getPageMap().keySet());
            pageList.addAll(TypeUtils.setToList(param.getHideMap().keySet()));

            modelParamVo = new RelationModelParamVo(TypeUtils.setToList(param.getRowMap().keySet())
                    , TypeUtils.setToList(param.getColMap().keySet())
                    , pageList
                    , new ArrayList<>(1)
                    , param.getValList()
                    , param.isValIsInCol()
                    , param.getValAreaType()
                    , param.getValIndex()
                    ,param.getFiltersResult());
        }
        // A null parameter yields the vo from the no-argument constructor.
        return modelParamVo;
    }

    public static int getAreaTypeIndex(String targetAreaSign) {
        // Signs other than the three panels give -1. A null sign throws NullPointerException from
        // the string switch.
        int areaType = -1;
        switch (targetAreaSign) {
            case "colpanel":
                areaType = FmoneyAreaTypeEnum.COLAREA.getIndex();
                break;
            case "rowpanel":
                areaType = FmoneyAreaTypeEnum.ROWAREA.getIndex();
                break;
            case "pagepanel":
                areaType = FmoneyAreaTypeEnum.PAGEAREA.getIndex();
                break;
        }
        return areaType;
    }


}
