/*
 * Drives the toolbar of the analytics query form and builds the payload that the query and save
 * steps use. Item clicks become operation messages sent through SpreadAreaHelper, covering level
 * expand and collapse, member display style, link data and export, or they become amount-unit
 * changes. The chosen display style and amount unit live in the plugin's page cache under
 * "tool_DisplayStyle" and "tool_AmountUnit", so later getters read back what the last click
 * stored. The payload joins head-area data with field-area data picked by the kind of business
 * model: multi-model data for a DIM right area, relation-model data for a FIELD one. query
 * validates that payload before sending it, while getSaveDto assembles it without checks and logs
 * any failure.
 */
package kd.epm.emr.formplugin.adanalytics.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.AdanalyticsHelper;
import kd.epm.emr.business.adanalytics.AdanalyticsMultiHelper;
import kd.epm.emr.business.adanalytics.AdanalyticsRelationHelper;
import kd.epm.emr.business.adanalytics.base.RightAreaTypeEnum;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.emr.business.adanalytics.dto.RightAreaDto;
import kd.epm.emr.business.adanalytics.dto.oper.DataunitOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.DisplayOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.ExpandOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.ExportOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.LinkdataOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.QueryOperInfo;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.adanalytics.EmrAdanalyticsQueryPlugin;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class ToolAreaHelper {

    /**
     * Written to only when filter conversion fails in checkAndGetSaveDto or when getSaveDto
     * catches an exception.
     */
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ToolAreaHelper.class);

    /**
     * Key of the toolbar whose item clicks registerListener subscribes to and itemClick
     * dispatches.
     */
    protected static final String TOOLBARAP = "toolbarap";

    protected static final String BTN_PACKANDUNFOLD = "btn_packandunfold";
    protected static final String BTN_PACKUP = "btn_packup";
    protected static final String BTN_UNFOLDDESCE = "btn_unfolddesce";
    protected static final String BTN_UNFOLDTO1 = "btn_unfoldto1";
    protected static final String BTN_UNFOLDTO2 = "btn_unfoldto2";
    protected static final String BTN_UNFOLDTO3 = "btn_unfoldto3";

    protected static final String BTN_NAME = "btn_name";
    protected static final String BTN_NUMBER = "btn_number";
    protected static final String BTN_NUMNAME = "btn_numname";

    protected static final String BTN_LINKDATA = "btn_linkdata";

    /**
     * Public because dataUnit rewrites this control's text to the name of the current amount unit.
     */
    public static final String BTN_DATAUNIT = "btn_dataunit";
    protected static final String BTN_UNIT0 = "btn_unit0";
    protected static final String BTN_UNIT3 = "btn_unit3";
    protected static final String BTN_UNIT4 = "btn_unit4";
    protected static final String BTN_UNIT6 = "btn_unit6";
    protected static final String BTN_UNIT8 = "btn_unit8";

    protected static final String BTN_EXPORT = "btn_export";

    public static final String HIDEPAGE = "hidePage";

    /**
     * Must run before itemClick can receive any toolbar events.
     */
    public static void registerListener(EmrAdanalyticsQueryPlugin plugin) {

        plugin.addItemClickListeners(TOOLBARAP);
    }

    public static void itemClick(EmrAdanalyticsQueryPlugin plugin, ItemClickEvent evt) {

        HeadAreaHelper.getModelId(plugin, true);

        String opkey = evt.getItemKey();
        // Keys with no case here, such as BTN_PACKANDUNFOLD or BTN_DATAUNIT, fall through and do
        // nothing.
        switch (opkey) {
        case BTN_PACKUP:
            // The boolean tells collapse from unfold, and the number is the target level: 1 to 3
            // for the unfold-to buttons, 0 for collapse and for unfold descendants.
            SpreadAreaHelper.sendMessage(plugin, new ExpandOperInfo(false, 0), true);
            break;
        case BTN_UNFOLDDESCE:
            SpreadAreaHelper.sendMessage(plugin, new ExpandOperInfo(true, 0), true);
            break;
        case BTN_UNFOLDTO1:
            SpreadAreaHelper.sendMessage(plugin, new ExpandOperInfo(true, 1), true);
            break;
        case BTN_UNFOLDTO2:
            SpreadAreaHelper.sendMessage(plugin, new ExpandOperInfo(true, 2), true);
            break;
        case BTN_UNFOLDTO3:
            SpreadAreaHelper.sendMessage(plugin, new ExpandOperInfo(true, 3), true);
            break;
        case BTN_NUMBER:
            // Each display button both tells the spread and stores the style, so getDisplayStyle
            // returns the last choice.
            SpreadAreaHelper.sendMessage(plugin, new DisplayOperInfo(FloatMemberDisplayEnum.NUMBER.getNumber()), true);
            setDisplayStyle(plugin, FloatMemberDisplayEnum.NUMBER.getNumber());
            break;
        case BTN_NAME:
            SpreadAreaHelper.sendMessage(plugin, new DisplayOperInfo(FloatMemberDisplayEnum.NAME.getNumber()), true);
            setDisplayStyle(plugin, FloatMemberDisplayEnum.NAME.getNumber());
            break;
        case BTN_NUMNAME:
            SpreadAreaHelper.sendMessage(plugin, new DisplayOperInfo(FloatMemberDisplayEnum.NUMBERANDNAME.getNumber()),
                    true);
            setDisplayStyle(plugin, FloatMemberDisplayEnum.NUMBERANDNAME.getNumber());
            break;

        case BTN_LINKDATA:
            SpreadAreaHelper.sendMessage(plugin, new LinkdataOperInfo(), true);
            break;
        case BTN_UNIT0:
            // Unit buttons pass true so the spread is rescaled too, but only if a query has
            // already run there.
            dataUnit(plugin, AmountUnitEnum.YUAN.getCode(), true);
            break;
        case BTN_UNIT3:
            dataUnit(plugin, AmountUnitEnum.THOUSAND.getCode(), true);
            break;
        case BTN_UNIT4:
            dataUnit(plugin, AmountUnitEnum.TEN_THOUSAND.getCode(), true);
            break;
        case BTN_UNIT6:
            dataUnit(plugin, AmountUnitEnum.MILLION.getCode(), true);
            break;
        case BTN_UNIT8:
            dataUnit(plugin, AmountUnitEnum.A_HUNDRED_MILLION.getCode(), true);
            break;

        case BTN_EXPORT:
            SpreadAreaHelper.sendMessage(plugin, new ExportOperInfo(), true);
            break;
        }

    }

    /**
     * An empty style removes the key rather than storing "", so getDisplayStyle falls back to
     * NUMBERANDNAME.
     */
    public static void setDisplayStyle(EmrAdanalyticsQueryPlugin plugin, String displayStyle) {
        if (StringUtils.isEmpty(displayStyle)) {
            plugin.getPageCache().remove("tool_DisplayStyle");
        } else {
            plugin.getPageCache().put("tool_DisplayStyle", displayStyle);
        }

    }

    /**
     * Both a missing entry and a stored value that matches no enum number give NUMBERANDNAME.
     */
    public static FloatMemberDisplayEnum getDisplayStyle(EmrAdanalyticsQueryPlugin plugin) {
        String data = plugin.getPageCache().get("tool_DisplayStyle");
        if (StringUtils.isEmpty(data)) {
            return FloatMemberDisplayEnum.NUMBERANDNAME;
        }
        return FloatMemberDisplayEnum.getEnumByNumber(data, FloatMemberDisplayEnum.NUMBERANDNAME);
    }

    /**
     * Stored as decimal text; getAmountUnit parses it back with TypeUtils.convertValueToInt.
     */
    private static void setAmountUnit(EmrAdanalyticsQueryPlugin plugin, int amountUnit) {

        plugin.getPageCache().put("tool_AmountUnit", String.valueOf(amountUnit));
    }

    /**
     * Falls back to YUAN when nothing is cached or the cached code matches no unit.
     */
    public static AmountUnitEnum getAmountUnit(EmrAdanalyticsQueryPlugin plugin) {
        String data = plugin.getPageCache().get("tool_AmountUnit");
        if (StringUtils.isEmpty(data)) {
            return AmountUnitEnum.YUAN;
        }
        return AmountUnitEnum.getAmountUnitEnum(TypeUtils.convertValueToInt(data), AmountUnitEnum.YUAN);
    }

    /**
     * An unknown amountUnitVal is turned into YUAN first, so the cache and the button label always
     * hold a valid unit code and its name. With refrehSpread false, only the cache and the label
     * change.
     */
    public static void dataUnit(EmrAdanalyticsQueryPlugin plugin, int amountUnitVal, boolean refrehSpread) {
        AmountUnitEnum amountUnit = AmountUnitEnum.getAmountUnitEnum(amountUnitVal, AmountUnitEnum.YUAN);
        if (refrehSpread) {
            // When no query has run yet, no message is sent, but the unit is still cached for
            // later reads.
            boolean hasQuery = SpreadAreaHelper.getCurrentHasQuery(plugin, false);
            if (hasQuery) {
                SpreadAreaHelper.sendMessage(plugin, new DataunitOperInfo(amountUnit.getCode()), true);
            }
        }
        // The cache is written whether or not the spread was told, so getAmountUnit reflects the
        // new choice either way.
        setAmountUnit(plugin, amountUnit.getCode());

        Map<String, Object> language = new HashMap<>();
        Map<String, Object> parm = new HashMap<>();
        // The label is keyed by the current language tag with "-" replaced by "_", for example
        // "zh-CN" becomes "zh_CN". Only that language's text is set, through the "text" entry of
        // the control metadata.
        language.put(Lang.get().getLangTag().replace("-", "_"), amountUnit.getName());
        parm.put("text", language);
        plugin.getView().updateControlMetadata(BTN_DATAUNIT, parm);
    }

    public static void refresh(EmrAdanalyticsQueryPlugin plugin, RightAreaDto rightAreaDto) {

        // The link-data button shows only when the right area has type DIM, compared ignoring
        // case. A null dto or any other type hides it.
        boolean isShowLinkData = false;
        if (rightAreaDto != null && RightAreaTypeEnum.DIM.getType().equalsIgnoreCase(rightAreaDto.getType())) {

            isShowLinkData = true;
        }

        plugin.getView().setVisible(isShowLinkData, BTN_LINKDATA);
    }

    /**
     * Throws KDBizException with a localized message when head data is null, and
     * AdanalyticsHelper.checkHead may reject it further. If the business model is neither of the
     * two kinds checked, the returned right area has no type or model parameter set.
     */
    protected static AdanalyticsSavaDto checkAndGetSaveDto(EmrAdanalyticsQueryPlugin plugin) {

        HeadAreaDto headAreaDto = HeadAreaHelper.getData(plugin);
        if (headAreaDto == null) {
            throw new KDBizException(ResManager.loadKDString("查询参数不能为空。",
                    "EmrAdanalyticsQueryPlugin_5", "epm-emr-formplugin"));
        }
        AdanalyticsHelper.checkHead(headAreaDto);

        RightAreaDto rightAreaDto = new RightAreaDto();

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(headAreaDto.getModelId())
                .getBizModelById(headAreaDto.getBizModelId());

        // In the multi-model case the field data is replaced by the checked copy from
        // checkMuiltModelParam, and the area is marked DIM.
        if (bizModelBean.isMultiAndNotExtModel()) {
            MuiltModelParam muiltModelParam = FieldAreaHelper.getMultiData(plugin);
            MuiltModelParam newMuiltModelParam = AdanalyticsMultiHelper.checkMuiltModelParam(headAreaDto,
                    muiltModelParam);
            rightAreaDto.setType(RightAreaTypeEnum.DIM.getType());
            rightAreaDto.setMuiltModelParam(newMuiltModelParam);
        } else if (bizModelBean.isRelationModelOrExtMultiModel()) {
            RelationModelParam relationModelParam = FieldAreaHelper.getRelationData(plugin);
            // A failed filter conversion is logged and clears the QFilter instead of ending the
            // query, so checkModelParam still runs. A null result from getQFilter leaves any
            // QFilter already on the filters result unchanged.
            try {

                QFilter qFilter = FilterGridHelper.getQFilter(headAreaDto.getModelId(), headAreaDto.getBizModelId(),
                        relationModelParam.getFiltersResult().getCondition());
                if (qFilter != null) {
                    relationModelParam.getFiltersResult().setQFilter(qFilter);
                }
            } catch (Exception ex) {
                log.error("FilterGridHelper.getQFilter fail", ex);
                relationModelParam.getFiltersResult().setQFilter(null);
            }
            RelationModelParam newRelationModelParam = AdanalyticsRelationHelper.checkModelParam(headAreaDto,
                    relationModelParam);
            // Relation and extended multi models are marked FIELD, so refresh hides link data for
            // them.
            rightAreaDto.setType(RightAreaTypeEnum.FIELD.getType());
            rightAreaDto.setRelationModelParam(newRelationModelParam);
        }

        AdanalyticsSavaDto savaDto = new AdanalyticsSavaDto();
        savaDto.setHeadAreaDto(headAreaDto);
        savaDto.setRightAreaDto(rightAreaDto);
        return savaDto;
    }

    /**
     * Assembles the same head and right-area pair as checkAndGetSaveDto, but skips validation and
     * filter conversion. Any exception, including one raised by null head data, is logged and
     * yields an empty AdanalyticsSavaDto, so callers must handle a missing head or right area.
     */
    public static AdanalyticsSavaDto getSaveDto(EmrAdanalyticsQueryPlugin plugin) {
        try {

            HeadAreaDto headAreaDto = HeadAreaHelper.getData(plugin);
            RightAreaDto rightAreaDto = new RightAreaDto();

            BizModelBean bizModelBean = EpbsModelCacheHelper.get(headAreaDto.getModelId())
                    .getBizModelById(headAreaDto.getBizModelId());
            if (bizModelBean.isMultiAndNotExtModel()) {
                MuiltModelParam muiltModelParam = FieldAreaHelper.getMultiData(plugin);
                rightAreaDto.setType(RightAreaTypeEnum.DIM.getType());
                rightAreaDto.setMuiltModelParam(muiltModelParam);
            } else if (bizModelBean.isRelationModelOrExtMultiModel()) {
                RelationModelParam relationModelParam = FieldAreaHelper.getRelationData(plugin);

                rightAreaDto.setType(RightAreaTypeEnum.FIELD.getType());
                rightAreaDto.setRelationModelParam(relationModelParam);
            }
            AdanalyticsSavaDto savaDto = new AdanalyticsSavaDto();
            savaDto.setHeadAreaDto(headAreaDto);
            savaDto.setRightAreaDto(rightAreaDto);

            return savaDto;
        } catch (Exception ex) {
            log.error("emr  getSaveDto fail", ex);
            return new AdanalyticsSavaDto();
        }

    }

    /**
     * Validation errors from checkAndGetSaveDto become a tip notification and no query message is
     * sent. Any other exception is rethrown to the caller.
     */
    public static void query(EmrAdanalyticsQueryPlugin plugin) {
        try {
            AdanalyticsSavaDto adanalyticsSavaDto = checkAndGetSaveDto(plugin);
            SpreadAreaHelper.sendMessage(plugin, new QueryOperInfo(adanalyticsSavaDto), false);
        } catch (KDBizException kdBizException) {
            plugin.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            throw ex;
        }
    }

}
