package kd.epm.emr.formplugin.template;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.dimension.IDimension;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.style.AreasStyle;
import kd.epm.emr.common.spread.command.style.CellStyleInfo;
import kd.epm.emr.common.spread.command.style.SyncSpreadOption;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.util.DataAndJsonTranslator;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.emr.formplugin.template.helper.RowColSpreadCellUpdater;
import kd.epm.epbs.common.model.IBaseEntry;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T> implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage,
        ITemplateDynamicPage, ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {

    private Boolean isExpressionDisplay = null;

    /**
     * 显示数据区域设置
     *
     * @param isFix            是否固定数据区
     */
    protected void showAreaSetting(String spreadJson, IDataAreaSetting multiAreaSetting, boolean isFix) {

        if (multiAreaSetting != null) {
            String areaRange = multiAreaSetting.getAreaRange();
            boolean listMode = multiAreaSetting.isRelationListMode();
            // 数据范围
            setActiveDataArea(areaRange);
            // set model and dataarea
            // 设置业务模型，获取业务模型合并关联集合
            setCurrentBizModel(getTemplateMemberService().getBizModelId(multiAreaSetting.getBizModelNum()));
            // 新建/编辑 （新的数据区域设置 列表视图） 固定数据区
            this.switchView(listMode ? "VIEW_EDITAREA_REL" : "VIEW_EDITAREA");

            // The data area list shows only for a fixed area, the first grid field only for a
            // non-fixed one.
            this.getView().setVisible(isFix, new String[]{"dataareas"});
            this.getView().setVisible(!isFix, new String[]{"firstgrid"});
            // 行列维度分组
            initRowColDimsPanel(multiAreaSetting);
            if (isFix && StringUtils.isNotEmpty(spreadJson)) {
                JSONObject jsonObject = DataAndJsonTranslator.fromSpreadJson(spreadJson);
                JSONObject selectedSheet = DataAndJsonTranslator.getSelectedSheet(jsonObject);
                if (selectedSheet != null) {
                    Integer rowCount = selectedSheet.getInteger("rowCount");
                    // Missing counts fall back to the translator's default sheet size.
                    rowCount = rowCount == null ? DataAndJsonTranslator.DEFAULT_ROWCOUNT : rowCount;
                    Integer columnCount = selectedSheet.getInteger("columnCount");
                    columnCount = columnCount == null ? DataAndJsonTranslator.DEFAULT_COLUMNCOUNT : columnCount;

                    Integer leftCellIndex = selectedSheet.getInteger("leftCellIndex");
                    Integer topCellIndex = selectedSheet.getInteger("topCellIndex");

                    // The row spread has as many rows as the sheet and one column per row header.
                    // The column spread has one row per column header (always 2 in list mode) and
                    // as many columns as the sheet. Example: a 200x30 sheet with 3 row headers and
                    // 2 column headers gives a 200x3 row spread and a 2x30 column spread.
                    CellArea rowSpreadArea = new CellArea(0, 0, rowCount, multiAreaSetting.getRowHeaders().size());
                    CellArea colSpreadArea = new CellArea(0, 0,
                            listMode ? 2 : multiAreaSetting.getColHeaders().size(), columnCount);
                    cacheRowColSpreadArea(rowSpreadArea, colSpreadArea);
                    // rebuild empty spreads
                    getRowSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(rowSpreadArea.getRc(),
                            rowSpreadArea.getCc(), 0,
                            topCellIndex == null ? 0 : topCellIndex));
                    getColSpreadContainer().rebuildSpread(DataAndJsonTranslator.getEmptySpreadJson(colSpreadArea.getRc(),
                            colSpreadArea.getCc(), leftCellIndex == null ? 0 : leftCellIndex, 0));
                    initRowHeightsAndColWidths(selectedSheet);
                    TemplateProcessHelper.defaultRowColSpreads(getRowSpreadContainer());
                    TemplateProcessHelper.defaultRowColSpreads(getColSpreadContainer());
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getRowSpreadKey());
                    invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
                    invoker.setWorksheetOptions("colHeaderAutoText", "blank");
                    invoker = new SpreadEasyInvoker(getClientViewProxy(), getColSpreadKey());
                    invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
                    invoker.setWorksheetOptions("rowHeaderAutoText", "blank");
                    // 标记特殊单元格
                    MarkSpecialCellHelper.markSpecialCells(new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey()),
                            multiAreaSetting, true);
                    // Must run after cacheRowColSpreadArea, because setCellF7Style reads the
                    // cached row and column areas to lock the spreads. It must also run after
                    // rebuildSpread, since it styles and fills the new empty spreads.
                    refreshRowColSpreads(multiAreaSetting);
                }
            } else {
                // Without a fixed area or spread JSON, only the area start is shown and the row
                // and column spreads are left untouched.
                getModel().setValue("firstgrid", multiAreaSetting.getAreaRangeStart());
            }

            getSpreadContainer().closeToolbar();
            getSpreadContainer().setSelections(new CellArea(areaRange), true);
            // The flag makes the spread JSON request with the "showAreaSetting" callback happen
            // once. It is removed right after.
            if ("true".equals(getPageCache().get("switchArea"))) {
                getSpreadContainer().getSpreadJson("showAreaSetting");
                getPageCache().remove("switchArea");
            }
        }

    }

    private void syncSpreads(boolean sync) {
        this.getSpreadContainer().syncSpreads(Lists.newArrayList(this.getRowSpreadKey()),
                SyncSpreadOption.getOptions(true, false, true, false, true), sync);
        this.getSpreadContainer().syncSpreads(Lists.newArrayList(this.getColSpreadKey()),
                SyncSpreadOption.getOptions(false, true, false, true, true), sync);
    }

    /**
     * 缓存行列spread区域
     */
    protected void cacheRowColSpreadArea(CellArea rowSpreadArea, CellArea colSpreadArea) {
        // A null area is stored as null. getRowColSpreadArea then returns null for it, as it does
        // for an empty or absent entry.
        getPageCache().put("rowSpreadArea", rowSpreadArea == null ? null : toByteSerialized(rowSpreadArea));
        getPageCache().put("colSpreadArea", colSpreadArea == null ? null : toByteSerialized(colSpreadArea));
    }

    /**
     * Index 0 holds the row spread area and index 1 the column spread area; either may be null.
     */
    protected CellArea[] getRowColSpreadArea() {
        CellArea[] cellAreas = new CellArea[2];
        String strRow = getPageCache().get("rowSpreadArea");
        String strCol = getPageCache().get("colSpreadArea");
        cellAreas[0] = StringUtils.isNotEmpty(strRow) ?
                (CellArea) deSerializedBytes(strRow) : null;
        cellAreas[1] = StringUtils.isNotEmpty(strCol) ?
                (CellArea) deSerializedBytes(strCol) : null;
        return cellAreas;
    }

    private void initRowHeightsAndColWidths(JSONObject selectedSheet) {
        if(selectedSheet == null) {
            return;
        }
        JSONObject sheetDefaults = selectedSheet.getJSONObject("defaults");
        JSONArray sheetRows = selectedSheet.getJSONArray("rows");
        JSONArray sheetCols = selectedSheet.getJSONArray("columns");
        if (sheetDefaults != null) {
            // fastjson getIntValue gives 0 when the key is absent. Defaults go to both spreads,
            // while row heights go only to the row spread and column widths only to the column
            // spread.
            int rowHeight = sheetDefaults.getIntValue("rowHeight");
            int colWidth = sheetDefaults.getIntValue("colWidth");
            getRowSpreadContainer().setSheetDefaults(rowHeight, colWidth, 0);
            getColSpreadContainer().setSheetDefaults(rowHeight, colWidth, 0);
        }
        if (sheetRows != null) {
            Map<Integer, List<Integer>> rowHeights = new HashMap<>(16);
            for(int i=0;i<sheetRows.size();i++) {
                // Non-object entries in the sparse rows array are skipped but still use an index,
                // so i stays equal to the sheet row index. Rows are grouped by height so each
                // distinct size takes one call. Example: sizes 20, 30, 20 at rows 0, 1, 2 give
                // setRowsHeight([0,2],20) and setRowsHeight([1],30).
                if(sheetRows.get(i) instanceof JSONObject) {
                    Integer size = ((JSONObject)sheetRows.get(i)).getInteger("size");
                    if(size != null) {
                        List<Integer> indexes = rowHeights.computeIfAbsent(size, f->new ArrayList<>());
                        indexes.add(i);
                    }
                }
            }
            rowHeights.forEach((k,v)->{
                getRowSpreadContainer().setRowsHeight(v,k);
            });
        }
        if (sheetCols != null) {
            Map<Integer, List<Integer>> colWidths = new HashMap<>(16);
            for(int i=0;i<sheetCols.size();i++) {
                if(sheetCols.get(i) instanceof JSONObject) {
                    Integer size = ((JSONObject)sheetCols.get(i)).getInteger("size");
                    if(size != null) {
                        List<Integer> indexes = colWidths.computeIfAbsent(size, f->new ArrayList<>());
                        indexes.add(i);
                    }
                }
            }
            colWidths.forEach((k,v)->{
                getColSpreadContainer().setColumnsWidth(v,k);
            });
        }
    }



    protected void initRowColDimsPanel(IDataAreaSetting multiAreaSetting) {
        // 绑定缓存
        initAreaDimProperty(multiAreaSetting);
        // 绑定行列条件
        initDimsPanel(true);
    }

    protected void initAreaDimProperty(IDataAreaSetting ae) {
        String area = getAreaCacheKey();
        if (ae == null) {
            return;
        }
        List<Map<String, String>> selectPropertyItems = Lists.newArrayList();
        // Column headers go in before row headers, so the cached list keeps that order. A null
        // setting leaves the cache untouched.
        initDimPropertyCache("coldimpanel", ae.getColHeaders(), selectPropertyItems);
        initDimPropertyCache("rowdimpanel", ae.getRowHeaders(), selectPropertyItems);
        getPageCache().put(area, SerializationUtils.toJsonString(selectPropertyItems));
    }

    protected void initDimPropertyCache(String panelSign,
                                        List<IHeaderInfo> rowColHeaders,
                                        List<Map<String, String>> selectPropertyItems) {
        // Only "Property" headers are cached. A header whose property cannot be found is skipped
        // silently.
        rowColHeaders.stream().filter(e -> "Property".equals(e.getType()))
                .forEach(e -> {
                    String propertyNumber = e.getNumber();
                    EmrPropertyEntry property = getPropertyEntry(
                            e.getRefDimension(), propertyNumber, e.getRefField());

                    if (property != null) {
                        Map<String, String> map = buildDimPropertyItemMap(panelSign, property);
                        selectPropertyItems.add(map);
                        // 缓存
                        getDynamicPageHelper().putDimProperty(map.get("sign"), map);
                    }
                });
    }

    protected Map<String, String> buildDimPropertyItemMap(String panelSign, EmrPropertyEntry p) {
        String propertySign = DimPropertyHelper.getPropertySign(p);
        Map<String, String> map = new HashMap<>(10);
        map.put("id", String.valueOf(p.getId()));
        map.put("name", p.getName());
        map.put("number", p.getNumber());
        map.put("dseq", String.valueOf(p.getDseq()));
        // With a reference field, the dimension id and name come from the relation field map.
        // Otherwise they come from the dimension with that number. If the lookup finds nothing,
        // dimid and dimname are left out.
        if (StringUtils.isNotEmpty(p.getRefField())) {
            map.put("dimnum", p.getRefField());
            map.put("key", DimPropertyHelper.getPropKey(p));
            BizModelFieldBean fb = getRelaFieldMap().get(p.getRefField());
            if (fb != null) {
                map.put("dimid", fb.getId() + "");
                map.put("dimname", fb.getNameString());
            }
        } else {
            map.put("dimnum", p.getRefDimNumber());
            map.put("key", DimPropertyHelper.getPropKey(p));
            IDimension d = getDimByNumber(p.getRefDimNumber());
            if (d != null) {
                map.put("dimid", d.getId() + "");
                map.put("dimname", d.getName());
            }
        }
        // The sign is the key under which the item is cached in the dynamic page helper.
        map.put("sign", propertySign);
        // 用于单元格更新
        map.put("panel", panelSign);
        return map;
    }

    protected void clearDimsPanelCache() {
        this.getDynamicPageHelper().cleanAllPoint();
        getPageCache().remove(getAreaCacheKey());
        getPageCache().remove("row");
        getPageCache().remove("col");
        getPageCache().remove("view");
    }




    /**
     * 刷新行列spread显示值
     */
    protected void refreshRowColSpreads(IDataAreaSetting multiAreaSetting) {
        setCellF7Style(multiAreaSetting);
        // Filling comes after setCellF7Style because the two-argument setCellF7Style clears the
        // header cell values. Filling first would wipe them.
        fillRowColSpreads(multiAreaSetting);
    }

    protected void fillRowColSpreads(IDataAreaSetting multiAreaSetting) {
        if (multiAreaSetting != null) {
            refreshHeaderDisplays(multiAreaSetting);
            RowColSpreadCellUpdater.getInstance(multiAreaSetting, getRowSpreadContainer(), getColSpreadContainer()).doUpdate();
        }
    }


    /**
     * 刷新行列标题名称
     */
    protected void refreshHeaderDisplays(IDataAreaSetting dataAreaSetting) {
        DataAreaHeaderRefresh.getInstance(getModelId(), dataAreaSetting, false,
                isExpressionDisplay(), true).refreshHeaderDisplays();
    }


    protected void setCellF7Style(IDataAreaSetting multiAreaSetting) {
        if (multiAreaSetting != null) {
            CellArea dataCellArea = new CellArea(multiAreaSetting.getAreaRange());
            CellArea[] rowColSpreadArea = getRowColSpreadArea();
            // List mode: the whole column spread is locked first, then only the header cells in
            // row 1 are unlocked. The unlock must come after the lock or the lock would cover them
            // again.
            if (multiAreaSetting.isRelationListMode()) {
                boolean isQuery = DataAreaUsageEnum.QUERY == multiAreaSetting.getUsage();
                //Lock列表视图模式的行
                getColSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[1]));
                // Header k maps to column c+k of the data area. Dimension headers always get a
                // cell. In query usage every non-property header does too. Example: the area
                // starts at column 2 with headers [dimension, property, metric] in query usage;
                // the cells are (1,2) and (1,4).
                int colIndex = dataCellArea.getC();
                List<CellArea> floatCellAreas = new LinkedList<>();
                for (IHeaderInfo hi :
                        multiAreaSetting.getColHeaders()) {
                    //设置列表词头单元格样式
                    if (hi.isDimension() || (isQuery && !hi.isProperty())) {
                        floatCellAreas.add(new CellArea(1, colIndex, 1, 1));
                    }
                    colIndex++;
                }
                getColSpreadContainer().setFListCellArea(floatCellAreas, false, false);
                //Unlock列表视图模式下词头的单元格
                getColSpreadContainer().unlockCells(floatCellAreas);
            } else {

                // Row header cells cover the data area's rows and the first rowHeaders.size()
                // columns. Column header cells cover the first colHeaders.size() rows and the data
                // area's columns. Each spread is locked whole, then these cells are unlocked
                // again.
                CellArea rowF7CellArea = new CellArea(dataCellArea.getR(), 0,
                        dataCellArea.getRc(), multiAreaSetting.getRowHeaders().size());
                CellArea colF7CellArea = new CellArea(0, dataCellArea.getC(),
                        multiAreaSetting.getColHeaders().size(), dataCellArea.getCc());
                // 设置行列区F7
                setCellF7Style(getRowSpreadContainer(), rowF7CellArea);
                setCellF7Style(getColSpreadContainer(), colF7CellArea);
                // 绘制浮动区域
                this.reDrawFloatArea(true, true);
                this.reDrawFloatArea(false, true);

                //Lock行列spread
                getRowSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[0]));
                //Unlock行的词头单元格
                getRowSpreadContainer().unlockCells(Collections.singletonList(rowF7CellArea));

                //Lock列spread
                getColSpreadContainer().lockCells(Collections.singletonList(rowColSpreadArea[1]));

                //Unlock列的词头单元格
                getColSpreadContainer().unlockCells(Collections.singletonList(colF7CellArea));
            }
        }
    }

    protected void setCellF7Style(
            ISpreadContainer spreadContainer,
            CellArea cellArea, boolean clearData) {
        // A null container or area makes this a no-op.
        if (spreadContainer != null && cellArea != null) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(Collections.singletonList(cellArea));
            // 设置单元格为F7样式 绿色
            areasStyle.setStyle(new CellStyleInfo().ofBkc("#66CDAA"));
            // 设置单元格样式
            spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
            // 记录单元格F7，不设置
            spreadContainer.setFListCellArea(cellArea.split(), true, false);
            if (clearData) {
                // 清空单元格值
                spreadContainer.updateCellValue2(cellArea.splitToCells());
            }
        }
    }

    protected void setCellF7Style(
            ISpreadContainer spreadContainer,
            CellArea cellArea) {
        // This overload always clears the cell values after styling.
        setCellF7Style(spreadContainer, cellArea, true);
    }


    /**
     * 从行列分组面板获取数据区设置. 仅从界面获取, 没做合法性检查
     */
    protected IDataAreaSetting buildFromRowColDimsPanel() {
        // Returns null when there is no current area setting.
        IDataAreaSetting old = getMultiAreaSetting();
        if (old == null) {
            return null;
        }

        // Keeping the old area range id lets replaceAreaRange swap the new setting in place of the
        // old one.
        IDataAreaSetting areaSetting = new DataAreaSetting(old.getAreaRangeId());
        areaSetting.setAreaRange(getActiveDataArea());
        areaSetting.setBizModelNum(old.getBizModelNum());
        areaSetting.setUsage(old.getUsage());
        areaSetting.setBizModelId(old.getBizModelId());
        areaSetting.getPagemembentry().addAll(old.getPagemembentry());
        // Viewpoints are copied only for relation areas. Row/column mode then adds the panel's
        // viewpoints on top.
        if (old.isRelation()) {
            //copy old data
            areaSetting.getAreaViewpointmembentry().addAll(old.getAreaViewpointmembentry());
        }

        List<String> rowDims = new ArrayList<>(16);
        List<String> colDims = new ArrayList<>(16);

        List<IHeaderInfo> rowHeaders = new ArrayList<>(16);
        List<IHeaderInfo> colHeaders = new ArrayList<>(16);

        if (old.isRelationListMode()) {
            buildFromPanel4ListMode(colDims, colHeaders, areaSetting, old);
        } else {
            buildFromPanel4RowColMode(rowDims, rowHeaders, colDims, colHeaders, areaSetting, old);
        }

        // 生成新浮动区域集合
        reGenerateFloatArea(old, areaSetting);
        // The sheet manager is replaced and re-cached after the float areas are regenerated, so
        // the cache holds the final setting.
        getSheetManager().replaceAreaRange(old, areaSetting);
        cacheSheetManager();
        return areaSetting;
    }

    private void buildFromPanel4RowColMode(List<String> rowDims, List<IHeaderInfo> rowHeaders,
                                           List<String> colDims, List<IHeaderInfo> colHeaders,
                                           IDataAreaSetting areaSetting, IDataAreaSetting old) {
        // Any null argument returns without changing the setting.
        if (areaSetting == null || rowDims == null || rowHeaders == null
                || colDims == null || colHeaders == null) {
            return;
        }
        areaSetting.getAreaViewpointmembentry().addAll(getAreaViewPoints());

        addDimsAndHeaders(rowDims, rowHeaders, true);
        addDimsAndHeaders(colDims, colHeaders, false);

        // 关系数据集
        if (old.getRelationAreaInfo() != null) {
            RelationAreaInfo ri = old.getRelationAreaInfo();
            // The RelationAreaInfo returned by old is updated and then attached to the new
            // setting. The metric-in-row flag is true if any row header is of type "Metric".
            ri.setMetricInRow(rowHeaders.stream()
                    .anyMatch(e -> "Metric".equals(e.getType())));
            if (!areaSetting.isRelationListMode()) {
                ri.setRows(rowDims);
                ri.setCols(colDims);
            }

            areaSetting.setRelationAreaInfo(ri);
        } else {
            areaSetting.setRowdims(rowDims);
            areaSetting.setColdims(colDims);
        }
        areaSetting.setRowHeaders(rowHeaders);
        areaSetting.setColHeaders(colHeaders);

        // copy浮动设置
        TemplateProcessHelper.copyFloatSetting(areaSetting, old);
        // 维度是否删除项目固定值成员
        TemplateProcessHelper.copyFixMemberSetting(areaSetting, old, this.isClearFloatMemberSetting());
    }

    private void buildFromPanel4ListMode(List<String> colDims, List<IHeaderInfo> colHeaders,
                                         IDataAreaSetting areaSetting, IDataAreaSetting old) {
        if (areaSetting == null || colDims == null || colHeaders == null) {
            return;
        }
        //rowDims 行是来自关系里面的固定维度，不能删除
        addDimsAndHeaders(colDims, colHeaders, false);
        areaSetting.setColdims(colDims);
        areaSetting.setColHeaders(colHeaders);

        CellArea ca = new CellArea(areaSetting.getAreaRange());

        // The area is widened so each column header has a column; it is never narrowed. Example: a
        // 2-column area with 4 headers becomes 4 columns wide.
        if (ca.getCc() < colHeaders.size()) {
            ca.setCc((colHeaders.size()));
            areaSetting.setAreaRange(ca.toString());
        }

        RelationAreaInfo ri = null;
        if (old != null && (ri = old.getRelationAreaInfo()) != null) {
            //不要设置\清除Rows，Rows是固定维度，不能删除
            ri.setCols(colDims);
            //清除不在colDims的里面的维度，比如Entity
            ri.getFieldScopes().entrySet().removeIf(e -> !colDims.contains(e.getKey()));
        }
        setAreaViewpointmembentry(areaSetting, old);
        if (old != null) {
            areaSetting.getFloatInfos(true).addAll(old.getFloatInfos(true));
        }
        //删除维度视点
        areaSetting.getAreaViewpointmembentry().removeIf(e -> colDims.contains(e.getNumber()));

        // Non-filter page dimensions that are now columns must leave the page. First, no other
        // area may reference them through GETPOVDIM, otherwise a KDBizException names the
        // dimension. After that check, the page entries drop non-filter dimensions that became
        // columns and filter dimensions that are no longer columns.
        Set<String> willRemovedFromPage = old == null ? new HashSet<>(16) :
                old.getPagemembentry().stream()
                        .filter(e -> !e.isFilterDim()
                                && colDims.contains(e.getNumber()))
                        .map(IBaseEntry::getNumber)
                        .filter(StringUtils::isNotEmpty)
                        .collect(Collectors.toSet());
        if (!willRemovedFromPage.isEmpty()) {
            // Reached only when old is non-null, because the set is empty otherwise. The current
            // area is excluded by comparing area range strings.
            List<IDataAreaSetting> remainingAreas = getSheetManager().getAreaRanges().stream()
                    .filter(as -> !as.getAreaRange().equals(old.getAreaRange()))
                    .collect(Collectors.toList());

            String refDim = TemplateProcessHelper.checkPageDimGetPovDimRef(getSheetManager(),
                    willRemovedFromPage, remainingAreas);
            if (refDim != null) {
                throw new KDBizException(ResManager.loadKDString("页面维\"%s\"已存在GETPOVDIM公式引用，请删除引用后再执行字段设置操作。",
                        "AbstractTemplateProcessPlugin_GetPovDimRef2", "epm-emr-formplugin",
                        new Object[]{refDim}));
            }

        }
        //删除页面维,列表分析模式下，字段就是行和列（关系维在关系里单独保存）
        areaSetting.getPagemembentry()
                .removeIf(e -> (!e.isFilterDim()
                        && colDims.contains(e.getNumber()))
                        || (e.isFilterDim() && !colDims.contains(e.getNumber()))
                );
        // ri is null when old has no relation info, which leaves the new setting without one.
        areaSetting.setRelationAreaInfo(ri);
        areaSetting.refresh();
    }
}
