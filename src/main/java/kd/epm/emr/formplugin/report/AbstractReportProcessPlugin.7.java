package kd.epm.emr.formplugin.report;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.DomainProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.TemplateModelJSONUtil;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.service.ITemplateService;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.CondFilterDomain;
import kd.epm.emr.common.spread.domain.Domain;
import kd.epm.emr.common.spread.domain.view.FilterView;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.model.bizmodel.MemberDataType;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin implements BeforeF7SelectListener,
        MainPage, ISheetModelSupplier, DynamicPage, EpbsBaseFunction, ISupportPageCacheProxy, IReportConstant,
        AppendReportTab, UploadListener, AttachmentMarkListener, HyperLinkClickListener, CellClickListener,
        IPluginProviderService, IConsumerService, IUserMemoryPlugin, HideShowSpreadRowCols {

	private LinkedHashMap<String, String> recordDimMap;

	protected ISheetManager reloadFloatDataResult(ISheetManager sheetManager) {
		// A null sheet manager is returned unchanged, with no float values reset.
		if (sheetManager != null) {
			getRefreshService(false).resetAutoFloatVal(sheetManager, getPageCache());
		}
		return sheetManager;
	}

    /**
     * Save entry point. It stops without locking when permission fails or isYuan is false.
     * Otherwise the page lock is taken before the spread values are pulled, and the client is
     * asked to call back invokeSaveEvent, whose finally block (endSave) hides the loading mask and
     * releases the lock.
     */
    public void syncDataAndSave() {
        if (!hasPerm(false, true, true)) {
            return;
        }
        SpreadEasyInvoker easyInvoker = getEasyInvoker(true);
        if (getUnitConversionService(easyInvoker).isYuan(getPageCache(), true)) {
            EmrDLockUtil.lockOpenReportWhenSave(getView().getPageId());
            new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).getRangeValuesFromSpread(getSheetManager());
        } else {
            return;
        }
        getEasyInvoker(true).invokeCallBack("invokeSaveEvent", false);
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractReportProcessPlugin_3", "epm-emr-formplugin", new Object[0])));
    }

    public void rangeValues(String data) {
        long startTime = System.currentTimeMillis();
        String msg = SpreadDataModelUtil.rangeValuesSync(getModelId(), getReportContext(), data, getSheetManager());
        // A diffCellValues request also runs the sync, but it only shows the message and never
        // caches the sheet manager. The flag is removed first so the next call is an ordinary
        // sync.
        if ("true".equals(getPageCache().get("diffCellValues"))) {
            getPageCache().remove("diffCellValues");
            SpreadDataModelUtil.showMsgForm(getView(), msg);
            return;
        }
        logUseTime(startTime, "rangeValues");
		// The sheet manager is re-cached only when the sync reports changed cells.
		if (StringUtils.isNotEmpty(msg)) {
            cacheSheetManager();
            if (log.isInfoEnabled()) {
                log.info("rangeValues updated cells:" + msg);
            }
        }
    }

    /**
     * Sets the flag that makes the next rangeValues call a diff display rather than a save sync.
     */
    public void diffCellValues() {
        getPageCache().put("diffCellValues", "true");
        new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()).getRangeValuesFromSpread(getSheetManager());
    }

	protected abstract MemberDataType getCellDataType(Map<String, String> areaRangeId, String sign);

	public ISheet getEffectiveSheet() {
		return getSheetManager().getSheet();
	}

    /**
     * Reached from the client callback, so permission and unit checks run again. Any throwable
     * writes a failed save log and is rethrown as a user message. endSave always runs.
     */
    public void invokeSaveEvent() {
        try {
            if (validateBeforeActionSave()) {
                saveOlapData(false);
                cacheSheetManager();
                invokeSaveSpreadJsonEvent();
            }
        } catch (Throwable e) {
            writeLog(new OperationTypeInfo("btn_save", OperationTypeEnum.SAVE.getName()), false);
            throwException(ResManager.loadKDString("报表保存出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_27", "epm-emr-formplugin", new Object[0]),
                "invokeSaveEvent:", e);
        } finally {
            endSave();
        }

	}


    public void invokeSaveSpreadJsonEvent() {
        // With no report scheme (id 0) no report record is written, although the OLAP data was
        // already saved.
        if (getReportSchemeId() == 0) {
            return;
        }
        getEasyInvoker(true).invokeCallBack("actionSaveSpreadJson", true);
    }

    public void actionSaveSpreadJson(String spreadJson) {
		boolean isSuccess = false;
		try {
			saveReportRecord(spreadJson, null);

			afterSaveReportData();

			afterSwitchTabChangeValue();// 保存基于Tab的数据
			isSuccess = true;
		} catch (Throwable t) {
			throwException(ResManager.loadKDString("报表保存出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_27", "epm-emr-formplugin", new Object[0]), "actionSaveSpreadJson:", t);
        } finally {
			// The success notice appears only when the record save, the post-save refresh and the
			// tab data save all completed.
			if (isSuccess) {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。","AbstractReportProcessPlugin_4", "epm-emr-formplugin", new Object[0]));
			}
        }
    }

    public void saveReportRecord(String spreadJson, DynamicObject record) {
		// A null record is looked up by the current record dimensions. If none exists, an empty
		// one is created and the report list is flagged for refresh.
		if (record == null) {
            record = queryReportRecord(null, null);
		}
		if (record == null) {
            record = ReportRecordHandler.createEmptyReportRecord(getReportContext(), getCurReportRecordDimMems());
            setRefreshListFlag();
        } else {
			// An existing record is reloaded by id before its status is set to WEAVING, so the
			// saved status does not come from a stale copy.
			record = BusinessDataServiceHelper.loadSingle(record.getLong("id"), "emr_reportentity"); // 确保状态正确
			record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		}
        fillBigFieldForRecord(spreadJson, record);

        ReportRecordHandler.saveDynamicObject(record);

        setModified(false);
        // The report id is read after saving so that a newly created record passes on its id.
        getReportContext().setReportId(record.getLong("id"));

        updateReportListInfo(record.getLong("id"), ReportStatusEnum.WEAVING);
		ReportThreadCache.removeReportRecordCache();
        setReportStatusBar(null);
        getCurrentTabModel().setSpreadJson(spreadJson, getSheetManager());
        cacheSheetManager(getSheetManager());
        cacheCurrentTabModel();
    }

    public long getUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }

    public Lang getLang() {
        return RequestContext.get().getLang();
    }

    /**
     * When FloatLogicHelper says no spread JSON is needed, json and data are both null, and the
     * sheet manager and its filter view are left untouched.
     */
    private void fillBigFieldForRecord(String spreadJson, DynamicObject record) {
        boolean needSaveSpreadJson = FloatLogicHelper.isNeedSaveSpreadJson(getSheetManager(), getPageCache());
		FilterView filterView = getSheetManager().getFilterView();
		Map<String, FilterView> areaFilterViewMap = new HashMap<>(16);
		Map<String, List<IViewPointDimensionEntry>> viewMap = new HashMap<>(16);
		Map<String, List<IPageDimensionEntry>> pageMap = new HashMap<>(16);
        String json;
        String data;
		// The live filter view is detached and the domains are collected out of the sheet manager
		// before serializing, so the stored data leaves them out. Both are put back after the
		// record is filled.
		if (needSaveSpreadJson) {
			getSheetManager().setFilterView(null);
			DomainProvider.collectDomainFromSheetManager(getSheetManager(), areaFilterViewMap, viewMap, pageMap, true);
            json = spreadJson;
			data = TemplateModelJSONUtil.toJsonSheetManager(getSheetManager());
        } else {
            json = null;
            data = null;
        }
		ReportRecordHandler.fillBigFieldForRecord(getTemplateModel().getTemplateBaseInfo().getNameString(), json, data, record);
		if (needSaveSpreadJson) {
			getSheetManager().setFilterView(filterView);
			DomainProvider.fillDomainFromSheetManager(getSheetManager(), areaFilterViewMap, viewMap, pageMap);
		}
	}

    public DynamicObject queryReportRecord(Map<String, ReportRecordDimMember> map, String select) {
        // A null or empty map falls back to the current record dimension members. Without a report
        // scheme, null is returned and nothing is queried.
        if (MapUtils.isEmpty(map))
			map = getCurReportRecordDimMems();
        if (getReportSchemeId() == 0)
            return null;
		return ReportRecordHandler.queryReportRecord(getReportContext(), map, select);
    }

    public LinkedHashMap<String, String> getRecordDimFromRptScheme() {
        // An empty or null result is queried again on every call. Only a non-empty map is kept.
        if (MapUtils.isEmpty(recordDimMap)) {
			recordDimMap = ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId());
        }
        return recordDimMap;
    }

	public void setRefreshListFlag() {
		cacheTrueOrFalseFlag("refresh_list", true);
	}

    public long getReportSchemeId() {
		// 0 means the form was opened without an rptscheme parameter.
		Object o = getFormCustomParam("rptscheme");
        if (o != null)
			return LongUtil.toLong(o);
        return 0;
    }

	protected void afterSaveReportData() {
		refreshReport();
		// The queued work of the report multi-thread service runs here, before cells are marked
		// unchanged and the save is logged as successful.
		getReportMultiThreadService().execute4Wait();
        SpreadMemberHelper.updateCellsNotChange(getSheetManager());

		setModified(false);
		cacheSheetManager();
		cacheCurrentTabModel();
		writeLog(new OperationTypeInfo("btn_save", OperationTypeEnum.SAVE.getName()), true);
	}


    protected boolean validateBeforeActionSave() {
        if (!hasPerm(false, true, true)) {
            return false;
        }
        SpreadEasyInvoker easyInvoker = getEasyInvoker(true);
        return getUnitConversionService(easyInvoker).isYuan(getPageCache(), true);
    }

	/**
	 * Counterpart of the lock taken in syncDataAndSave.
	 */
	protected void endSave() {
		getView().hideLoading();
		EmrDLockUtil.unLockOpenReportWhenSave(getView().getPageId());
	}

	@Override
	public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        String sign = "";
        String otherKey = "";
        boolean isShow = false;
        // Each show/hide pair sets one panel (sign) visible or hidden, hides the clicked button
        // and shows its opposite. For example, hidearea hides dataareaflex, hides itself and shows
        // showarea.
        switch (key) {
            case "show_more":
            case "show_less":
                cacheTrueOrFalseFlag("has_display_more", "show_more".equals(key) ? true : false);
                dealFieldPanelapLogic();
                break;

            case "refresh_currentpage":
				itemClickFresh();
                break;

            case "hidearea":
            case "showarea":
				sign = "dataareaflex";
                isShow = "showarea".equals(key);
                otherKey = isShow ? "hidearea" : "showarea";
                break;
            case "hideview":
            case "showview":
				sign = "viewdim";
                isShow = "showview".equals(key);
                otherKey = isShow ? "hideview" : "showview";
                break;
            case "hidepage":
            case "showpage":
				sign = "pagedim";
                isShow = "showpage".equals(key);
                otherKey = isShow ? "hidepage" : "showpage";
                break;
            case "hidefilterdim":
            case "showfilterdim":
				sign = "filterdim";
                isShow = "showfilterdim".equals(key);
                otherKey = isShow ? "hidefilterdim" : "showfilterdim";
                break;
            case "hidecellmsg":
            case "showcellmsg":
				sign = "cellmsg";
                isShow = "showcellmsg".equals(key);
                otherKey = isShow ? "hidecellmsg" : "showcellmsg";
                break;
            case "hideformula":
            case "showformula":
				sign = "formulamsg";
                isShow = "showformula".equals(key);
                otherKey = isShow ? "hideformula" : "showformula";
                break;
            case "hidein":
            case "showin":
				sign = "indicatorname";
                isShow = "showin".equals(key);
                otherKey = isShow ? "hidein" : "showin";
                break;
            case "hideds":
            case "showds":
				sign = "datasource";
                isShow = "showds".equals(key);
                otherKey = isShow ? "hideds" : "showds";
                break;
            case "labapplyfilter":
            case "labcancelfilter":
                // With unsaved changes, the filter is not applied now. A save confirmation is
                // shown instead, with the clicked key as its callback id.
                if (isNeedCloseConfirm()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？",
                            "AbstractReportProcessPlugin_7", "epm-emr-formplugin", new Object[0]), key);
                    return;
                }
                applyCondFilter("labapplyfilter".equals(key));
                break;
            case "condvaluedisp":
                clickCondValueDisp();

                break;
            default:
                break;
        }
        if (StringUtils.isNotEmpty(sign)) {
            setVisible(isShow, new String[]{sign});
            setVisible(!isShow,false, new String[]{key});
            setVisible(isShow, true, new String[]{otherKey});
        }
    }

    /**
     * Nothing happens without an active data area. Applying validates the condition rows first;
     * cancelling skips validation and installs an empty CondFilterDomain. The area is refreshed
     * before the condition setting is cached.
     */
    private void applyCondFilter(boolean isApply) {
        IDataAreaSetting activeDataAreaSetting = getActiveDataAreaSetting();
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity_filtercond");
        if (activeDataAreaSetting == null || (isApply && !verifyFilterCond(entryEntity))) {
            return;
        }
        if (isApply) {
            setFilterCond(entryEntity, activeDataAreaSetting);
        } else {
            clearFilterCond(activeDataAreaSetting);
        }
        refreshSingleDataArea(activeDataAreaSetting, null);
        cacheFilterCondSetting();
    }

    private boolean verifyFilterCond(DynamicObjectCollection entryEntity) {
        String msg = CondFilterHelper.verifyFilterCond(entryEntity);
		if (StringUtils.isNotEmpty(msg)) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    private void setFilterCond(DynamicObjectCollection entryEntity, IDataAreaSetting activeDataAreaSetting) {
		activeDataAreaSetting.getFilterView().setCondFilterDomain(CondFilterHelper.toCondFilterDomain(getModelId(), entryEntity));
    }

    private void clearFilterCond(IDataAreaSetting activeDataAreaSetting) {
		activeDataAreaSetting.getFilterView().setCondFilterDomain(new CondFilterDomain());
    }

    protected String getDimNumBySign(String sign) {
        // Returns null when no area dimension info is cached for the sign.
        return getReportAreaDimInfo(sign) == null ? null : getReportAreaDimInfo(sign).getDimNum();
    }

    public abstract List<String> getDimsForFlexPanelAp();

	private void addFieldScopeDisplay(Area commArea, Area moreArea, IDataAreaSetting dsa, int dimSize) {
		// Only relation data areas that have viewpoint entries add field-scope elements. Entries
		// without a field scope or without a matching relation field are skipped.
		if (dsa == null || !dsa.isRelation() || !CollectionUtils.isNotEmpty(dsa.getAreaViewpointmembentry())) {
			return;
		}

		BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(dsa.getBizModelNum());
		Map<String, ReportAreaDimInfo> reportAreaDimInfoMap = new HashMap<>(16);
		for (IViewPointDimensionEntry entry : dsa.getAreaViewpointmembentry()) {
			if (entry.getFieldScope() == null) {
				continue;
			}

			BizModelFieldBean fb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, entry.getNumber());
			if (fb == null) {
				continue;
			}

			String name = fb.getNameString();
			ReportAreaDimInfo areaDimInfo = new ReportAreaDimInfo(null, fb.getNumber(), name, null, false, false);
			areaDimInfo.setFieldScope(entry.getFieldScope());

			Element element = new TextEditElement(name, areaDimInfo.getSign(), fb.getNumber());
			// Field-scope elements are always read-only.
			element.setLock("new,edit,view");

			setCustomStyle(element, name);

			// the first four elements go to the common area, the rest to the "more" area
			if (dimSize++ >= 4 && moreArea != null) {
				moreArea.addElement(element);
			} else {
				commArea.addElement(element);
			}

			reportAreaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
		}

		cacheReportAreaDimInfo(reportAreaDimInfoMap, false);
	}

    protected void addDimF7Display(Area commArea, Area moreArea, boolean isLock, Domain domain, List<String> dims, boolean isFilterDim, boolean isCommonPage) {
        if (domain == null || domain.isEmpty())
            return;

        Map<String, ReportAreaDimInfo> reportAreaDimInfoMap = new HashMap<>(16);
        for (IDimension d : domain.getDimensions()) {
            // A dimension without a number ends the whole method. Later dimensions are not added,
            // and nothing is cached for the earlier ones.
            if (StringUtils.isEmpty(d.getNumber()))
                return;

			ReportAreaDimInfo areaDimInfo = new ReportAreaDimInfo(d.getNumber(), d.getFieldNum(), d.getFieldName(),
					d.getUqCode(), isFilterDim, isCommonPage, d.getBizModelNum(), d.getRelatedAreas());
            String sign = areaDimInfo.getSign();
            String name = d.getFieldName() != null ? d.getFieldName() : d.getName();
            BaseEditElement element = new BaseEditElement(name, sign, d.getUqCode());
			// Always locked when isLock is set. Otherwise, on the common page with a report
			// scheme, the main dimension is locked.
			if (isLock || (getReportSchemeId() != 0 && d.getNumber().equals(getMainDimNum()) && isCommonPage)) {
                element.setLock("new,edit,view");
            }

            if (!d.getMembers().isEmpty()) {
                // The first member of the dimension is the displayed default.
                IDimMember member = (IDimMember)d.getMembers().get(0);
                ReportRecordDimMember dimMember = ReportRecordDimMember.loadReportRecordDimMember(
                        EpbsThreadCache.findMemberBeanByNum(getModelId(), d.getNumber(), member.getViewNumber(), member.getNumber()), getModelId());

				// A thread-cached dimension-to-member-number map overrides that default when the
				// member exists in the same view. The id, number, name and parent number are then
				// replaced.
				Map<String, String> numMaps = (Map) ThreadCache.get("numtomems");
				if (numMaps != null && numMaps.containsKey(d.getNumber())) {
					MemberBean memberBean = EpbsMemberCacheHelper.get(getModelId(), d.getNumber())
							.getMember(dimMember.getViewNumber(), numMaps.get(d.getNumber()));
					if (Objects.nonNull(memberBean)) {
						dimMember.setId(memberBean.getId());
						dimMember.setNumber(memberBean.getNumber());
						dimMember.setName(memberBean.getName().getLocaleValue());
						if (memberBean.getParent() != null) {
							dimMember.setParentNum(memberBean.getParent().getNumber());
						}
					}
				}

                areaDimInfo.setDimMember(dimMember);
            }

			// Tips about affected areas are shown only outside the common page.
			setCustomStyle(element, name, isCommonPage ? null : getPageTipsContent(d));
			// Relation fields are matched against dims by field number, other dimensions by
			// dimension number.
			if (dims.contains(d.isRelationField() ? d.getFieldNum() : d.getNumber()) || moreArea == null) {
				commArea.addElement(element);
            } else {
                moreArea.addElement(element);
            }
            reportAreaDimInfoMap.put(areaDimInfo.getSign(), areaDimInfo);
        }

        cacheReportAreaDimInfo(reportAreaDimInfoMap, false);
    }

    private String getPageTipsContent(IDimension d) {
		// The tip is given only when several business models are in use and the dimension has
		// related areas. The related area keys are mapped to range text and collected into a set,
		// so duplicate ranges show once.
		return multiBizModel() && CollectionUtils.isNotEmpty(d.getRelatedAreas()) ?
				ResManager.loadKDString("影响区域：%s", "AbstractReportProcessPlugin_31", "epm-emr-formplugin",
						new Object[]{d.getRelatedAreas().stream().map(e -> getAreaRangeMap(false).get(e)).collect(Collectors.toSet())})
				: null;
    }

    private Map<String, String> areaRangeMap = null;
    private Map<String, ReportRecordDimMember> reportRecordDimMemberMap;
    protected ITemplateService templateService;

    private Map<String, String> getAreaRangeMap(boolean idAsKey) {
        if (areaRangeMap == null) {
            areaRangeMap = new HashMap<>(16);
			// Built once on first use and then reused for the life of this plugin instance,
			// whatever idAsKey later calls pass.
			getSheetManager().getAreaRanges().forEach(e -> areaRangeMap.put(
					idAsKey ? e.getAreaRangeId() : e.getOriginalAreaRange(), e.getAreaRange()));
        }
        return areaRangeMap;
    }


	private void setCustomStyle(Element element, String name) {
		setCustomStyle(element, name, null);
	}

}
