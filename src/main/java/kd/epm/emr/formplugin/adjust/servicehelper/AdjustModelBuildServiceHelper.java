/*
 * Builds and rebuilds the adjustment entry spreadsheet. It decides which dimensions become common
 * header values and which become their own columns, then rewrites header row 0. The rows are then
 * refilled in one of two ways: from AdjustSpreadRow cells read off the sheet, or from stored
 * entries laid out as a tree of main and linked entries. Column positions come from an
 * AreaPositionManger created on the sheet manager after the header is written. Dimension metadata
 * is read from EpbsModelCacheHelper using the model and business model ids of the adjustment.
 */
package kd.epm.emr.formplugin.adjust.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AdjustRunningTimePageLayout;
import kd.epm.emr.business.adjust.model.AdjustSpreadRow;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;

public class AdjustModelBuildServiceHelper {

    public static List<IDynamicRow> createAdjustedEntryList(ISheetManager sheetManager
            , AdjustManualModel headModel) {
        List<IDynamicRow> entryList = new ArrayList<>(16);
        AreaPositionManger newPositionManger = new AreaPositionManger(sheetManager);
        // Maps each common dimension's id to its form field name, from convertFormName of the
        // dimension number. Collectors.toMap throws if two dimensions produce the same name or if
        // a value is null.
        Map<String,Object> commonDimMap = headModel.getRunningTimePageLayout().getCommonDimMemMap().entrySet()
                .stream() .collect(Collectors.toMap(k -> AdjustDDLServiceHelper.convertFormName(EpbsModelCacheHelper.get(headModel.getModelId()).getBizModelById(headModel.getBizModelId())
                        .getBizModelDim(k.getKey()).getNumber()), Map.Entry::getValue));

        // Creates one AdjustSpreadRow per effective row index, sharing the current sheet, the
        // common values and the column map.
        for (int rowIndex : newPositionManger.getEffectiveRowList()) {
            entryList.add(new AdjustSpreadRow(rowIndex,sheetManager.getSheet(),commonDimMap,newPositionManger.getColmunMap()));
        }
        return entryList;
    }


    /**调整单模板中，会展开公共维和异常维度,因此需要根据Running页面区域中的维度值进行收敛
     * @param sheetManager
     * @param headModel
     * @param entryList
     * @param designerPageLayout
     * @param showSameColmun
     */
    public static void rebuildAdjustSpreadModel(ISheetManager sheetManager, AdjustManualModel headModel,
                                                List<IDynamicRow> entryList,AdjustRunningTimePageLayout designerPageLayout,
                                                boolean showSameColmun) {

        AdjustRunningTimePageLayout runningTimePageLayout = headModel.getRunningTimePageLayout();
        // Copies the running layout's values into the designer layout for every dimension the
        // designer layout marks as common.
        clonePageLayout(runningTimePageLayout,designerPageLayout);
        // The set is copied, so removing the main dimensions of the common dimension types does
        // not change the designer layout's own set.
        Set<Long> commonDimMemSet = removeUnAccessibleMoveDownColumns(headModel.getModelId(), headModel.getBizModelId(), new HashSet<>(designerPageLayout.getCommonDimMemSet()));
        // When showSameColmun is true, every remaining dimension becomes a spread column.
        // Otherwise moveUpDesignerPageLayout decides per dimension from the row values.
        if (showSameColmun) {
            commonDimMemSet.forEach(designerPageLayout::addSpreadDim);
        } else {
            moveUpDesignerPageLayout(headModel, commonDimMemSet, designerPageLayout,entryList);
        }
        // The layout has to be set before buildAdjustSpreadHead, because batchSetDimMutiColumnHead
        // reads the spread dimensions from the running layout.
        headModel.setRunningTimePageLayout(designerPageLayout);
        // Rows read off the sheet are copied cell by cell into a fresh Sheet. Any other rows are
        // entry data written into the cleared existing sheet.
        if(CollectionUtils.isNotEmpty(entryList) && entryList.get(0) instanceof AdjustSpreadRow) {
            sheetManager.setSheet(new Sheet());
            buildAdjustSpreadHead(sheetManager, headModel);
            rebuildAdjustSpreadMangerEntries(sheetManager,headModel,entryList);
        } else {
            sheetManager.getSheet().clear();
            buildAdjustSpreadHead(sheetManager, headModel);
            // Created only after the new header is written, so it is built against the rebuilt
            // sheet.
            AreaPositionManger areaPositionManger = new AreaPositionManger(sheetManager);
            iteratorAdjustEntries(entryList,
                    (row,entryRow) -> writeEntryData(areaPositionManger,sheetManager , headModel, row, entryRow));
        }
    }

    private static void clonePageLayout(AdjustRunningTimePageLayout runningTimePageLayout, AdjustRunningTimePageLayout designerPageLayout) {
        new HashSet<>(designerPageLayout.getCommonDimMemSet())
                .forEach(dimId-> designerPageLayout.setCommonDim(dimId,runningTimePageLayout.getCommonDimMemVal(dimId)));
    }

    private static void rebuildAdjustSpreadMangerEntries(ISheetManager sheetManager, AdjustManualModel headModel
            , List<IDynamicRow> entryList) {
        // For each row and column, a column without a dimension copies the row's cell. A dimension
        // column uses the row's own cell if one exists. Otherwise it looks up the member from the
        // row's base data id and writes it, and leaves the cell unset when no member is found.
        AreaPositionManger newPositionManger = new AreaPositionManger(sheetManager);
        for (IDynamicRow row:entryList) {
            AdjustSpreadRow spreadRow = (AdjustSpreadRow)row;
            for (Colmun colmun:newPositionManger.getColmunList()) {
                if (IDUtils.isNull(colmun.getDimId())) {
                    sheetManager.getSheet().setCell(spreadRow.getRow(),colmun.getCol(),spreadRow.getCell(colmun.getColKey()));
                } else {
                    Cell cell = spreadRow.getCell(colmun.getColKey());
                    if (cell == null) {
                        IBizModelDim dimensionBean = EpbsModelCacheHelper.get(headModel.getModelId()).getBizModelById(headModel.getBizModelId()).getBizModelDim(colmun.getDimId());
                        long baseDataId = spreadRow.getBaseDataId(AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber()));

                        DimMemberNode memberBean = AdjustCommonServiceHelper.convertDimMemberNode(dimensionBean.getDimType(),
                                EpbsThreadCache.findMemberBeanById(headModel.getModelId(), dimensionBean.getNumber(), baseDataId));
                        if (memberBean != null) {
                            setDimCellValue(sheetManager.getSheet(), spreadRow.getRow(), colmun.getCol(), memberBean);
                        }
                    } else {
                        sheetManager.getSheet().setCell(spreadRow.getRow(), colmun.getCol(), cell);
                    }

                }

            }
        }
    }

    /**过滤掉会不出现以及已经收起来的维度
     * @param modelId
     */
    private static Set<Long> removeUnAccessibleMoveDownColumns(long modelId, long bizModelId, Set<Long> toMoveDownSet) {
        // Removes the main dimension of each type in commonDimTypeSet from the given set, mutating
        // that set and returning it.
        AdjustCatalogHelper.commonDimTypeSet.forEach(dimTypeEnum -> {
            DimensionBean dimensionBean = AdjustMainDimProvider.getMainDimByDimType(modelId,bizModelId, dimTypeEnum);
            if (dimensionBean != null) {
                toMoveDownSet.remove(dimensionBean.getId());
            }
        });
        return toMoveDownSet;
    }

    /**如果行数据均为同一条维度值,则收为公共维,否则显示独立展示列
     * @param headModel
     * @param commonDimMemSet
     * @param designerPageLayout
     * @param entryList
     */
    private static void moveUpDesignerPageLayout(AdjustManualModel headModel, Set<Long> commonDimMemSet
            , AdjustRunningTimePageLayout designerPageLayout,List<IDynamicRow> entryList) {


        // A dimension becomes common when every row carries the same base data id for it, and a
        // spread column otherwise. For example, rows with ids 5, 5 and 5 make it common with value
        // 5, while 5, 5 and 7 make it a spread column.
        commonDimMemSet.forEach(dimId-> {
            if (CollectionUtils.isEmpty(entryList)) {
                if (!designerPageLayout.getCommonDimMemSet().contains(dimId)) {
                    designerPageLayout.setCommonDim(dimId,null);
                }
            } else {
                String fieldKey = AdjustDDLServiceHelper.convertFormName(EpbsModelCacheHelper.get(headModel.getModelId())
                        .getBizModelById(headModel.getBizModelId()).getBizModelDim(dimId).getNumber());
                if (entryList.stream().map(row -> row.getBaseDataId(fieldKey)).distinct().count() == 1) {
                    designerPageLayout.setCommonDim(dimId,entryList.get(0).getBaseDataId(fieldKey));
                } else {
                    designerPageLayout.addSpreadDim(dimId);
                }
            }
        });
    }

    /**
     * Writes the header titles into row 0. Group number, sequence and description go in columns 0
     * to 2, followed by dimension columns for multi-dimension, non-extended models, then debit,
     * credit, amount and remark. For example, with two visible dimensions, debit lands in column 5
     * and remark in column 8.
     */
    public static void buildAdjustSpreadHead(ISheetManager sheetManager, AdjustManualModel adjust ) {
        int startCol = 0;
        setColumnHeadCell(sheetManager, startCol++, "groupnum", ResManager.loadKDString("分组号", "AdjustModelBuildServiceHelper_1", "epm-emr-formplugin"), null);
        setColumnHeadCell(sheetManager, startCol++, "dseq", ResManager.loadKDString("序号", "AdjustModelBuildServiceHelper_2", "epm-emr-formplugin"), null);
        setColumnHeadCell(sheetManager, startCol++, "description", ResManager.loadKDString("摘要", "AdjustModelBuildServiceHelper_3", "epm-emr-formplugin"), null);

        BizModelBean bizModelBean = EpbsModelCacheHelper.get(adjust.getModelId()).getBizModelById(adjust.getBizModelId());

        if (bizModelBean.isMultiAndNotExtModel()) {
            startCol = batchSetDimMutiColumnHead(sheetManager, adjust, startCol);
        }
        setColumnHeadCell(sheetManager, startCol++, "debit", ResManager.loadKDString("借方", "AdjustModelBuildServiceHelper_4", "epm-emr-formplugin"), null);
        setColumnHeadCell(sheetManager, startCol++, "credit", ResManager.loadKDString("贷方", "AdjustModelBuildServiceHelper_5", "epm-emr-formplugin"), null);
        setColumnHeadCell(sheetManager, startCol++, "summoney", ResManager.loadKDString("金额", "AdjustModelBuildServiceHelper_6", "epm-emr-formplugin"), null);
        setColumnHeadCell(sheetManager, startCol++, "remark", ResManager.loadKDString("备注", "AdjustModelBuildServiceHelper_7", "epm-emr-formplugin"), null);
    }

    private static int batchSetDimMutiColumnHead(ISheetManager sheetManager, AdjustManualModel adjust, int startCol) {
        // The LinkedHashSet keeps the entity dimension first and drops duplicates. Every dimension
        // is recorded as a spread dimension, but only types outside the default hidden set get a
        // column and advance startCol. The method returns the next free column.
        Set<Long> dimIdSet = new LinkedHashSet<>(16);
        dimIdSet.add(adjust.getEntityDimId());
        dimIdSet.addAll(adjust.getRunningTimePageLayout().getSpreadDimMemSet());
        for (Long spreadDimId:dimIdSet) {
            adjust.getRunningTimePageLayout().addSpreadDim(spreadDimId);
            IBizModelDim dimensionBean = EpbsModelCacheHelper.get(adjust.getModelId()).getBizModelById(adjust.getBizModelId()).getBizModelDim(spreadDimId);
            if (!DimTypeEnum.getAdjustDefaultHideDimType().contains(dimensionBean.getDimType())) {
                setColumnHeadCell(sheetManager, startCol++, AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber()), dimensionBean.getNameString(), spreadDimId);
            }
        }
        return startCol;
    }



    /**单值维度的设置
     * @param sheetManager
     * @param adjust
     * @param startCol
     * @return
     */
    private static int batchSetDimRelaColumnHead(ISheetManager sheetManager, AdjustManualModel adjust, int startCol) {
        return startCol;
    }

    /**
     * 设置列头标题
     */
    public static void setColumnHeadCell(ISheetManager sheetManager, int col, String entitysign, String headName, Long dimId) {
        // Row 0 holds the header. The cell keeps its title and field name, plus a memId only for a
        // valid dimension id. Otherwise any earlier memId is removed, so a reused cell does not
        // keep a dimension it no longer shows.
        Cell headCell = sheetManager.getSheet().getCell(0, col);
        headCell.setValue(headName);
        headCell.setUserObject("entitysign", entitysign);
        if (LongUtil.isvalidLong(dimId)) {
            headCell.setUserObject("memId", dimId);
        } else {
            headCell.getUserObject().remove("memId");
        }
    }

    public static void  iteratorAdjustEntries(List<IDynamicRow> entryList, BiConsumer<Integer,IDynamicRow> entryConsumer) {
        // Entries are grouped by their mainentry id; those with 0 are top-level entries. The
        // entries are then written depth first from row 1, each linked entry directly after its
        // parent. For example, main A with id 10, its links B and C, then main D land in rows 1,
        // 2, 3 and 4. An entry whose mainentry is neither 0 nor the id of a visited entry is never
        // reached.
        Map<Long,List<IDynamicRow>> prfix2linkEntrys = entryList.stream().collect(Collectors.groupingBy(p -> p.getLong("mainentry")));
        int startRow = 1;
        for (IDynamicRow mainEntry:prfix2linkEntrys.getOrDefault(0L, Collections.emptyList())) {
            startRow = iteratorAdjustEntry(startRow,mainEntry,prfix2linkEntrys,entryConsumer);
        }
    }

    private static int  iteratorAdjustEntry(int r,IDynamicRow mainEntry,Map<Long,List<IDynamicRow>> prfix2linkEntrys, BiConsumer<Integer,IDynamicRow> entryConsumer) {
        // The row counter advances only when a consumer exists. The returned value is the next
        // free row after this entry and all its linked descendants.
        if (entryConsumer != null) {
            entryConsumer.accept(r++,mainEntry);
        }
        List<IDynamicRow> prfix2linkEntryList = prfix2linkEntrys.get(mainEntry.getLong("id"));
        if (prfix2linkEntryList != null) {
            for (IDynamicRow linkEntry:prfix2linkEntryList) {
                r = iteratorAdjustEntry(r,linkEntry,prfix2linkEntrys,entryConsumer);
            }
        }
        return r;
    }


    private static void writeEntryData(AreaPositionManger manger,ISheetManager sheetManager, AdjustManualModel adjust, int r, IDynamicRow entry) {

        EpbsModelCache modelCache = EpbsModelCacheHelper.get(adjust.getModelId());
        for (Colmun colmun : manger.getColmunList()) {
            // Amount columns show zero amounts as blank cells.
            if ("debit".equals(colmun.getColKey()) || "credit".equals(colmun.getColKey()) ||
                    "summoney".equals(colmun.getColKey())) {
                Cell cell = sheetManager.getSheet().getCell(r,colmun.getCol());
                BigDecimal value = entry.getBigDecimal(colmun.getColKey());
                cell.setValue(AdjustCommonUtil.isZeroBigDecimal(value) ? null : value);
            } else if (IDUtils.isNull(colmun.getDimId())) {
                Cell cell = sheetManager.getSheet().getCell(r,colmun.getCol());
                cell.setValue(entry.get(colmun.getColKey()));
                // The group number cell stores the entry's id, link flag and link source as user
                // objects.
                if ("groupnum".equals(colmun.getColKey())) {
                    cell.setUserObject("id", entry.getLong("id"));
                    cell.setUserObject("islink", entry.getBoolean("islink"));
                    cell.setUserObject("linksource", entry.getLong("linksource"));
                }
            } else {
                DimensionBean dimensionBean = modelCache.getDimensionById(colmun.getDimId());
                // Resolves the dimension member from the entry field named after the dimension. A
                // member that is not found clears the cell through setDimCellValue.
                DimMemberNode memberBean = AdjustCommonServiceHelper.convertDimMemberNode(dimensionBean.getDimType().getDimTypeEnum(), EpbsThreadCache.findMemberBeanById(
                        adjust.getModelId(), dimensionBean.getNumber(),
                        entry.getLong(AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber()))));

                setDimCellValue(sheetManager.getSheet(), r,colmun.getCol(),memberBean);
            }
        }
    }

    public static Object setDimCellValue(ISheet sheet, int row, int col, DimMemberNode memberBean) {
        // With no member, an existing cell is emptied and all its user objects are cleared, and no
        // cell is created. With a member, the cell is created if needed, given the member's text
        // and memId, and its value is returned.
        Cell cell = sheet.getCellNotAdd(row,col);
        if (memberBean == null) {
            if (cell != null) {
                cell.setValue(null);
                cell.getUserObject().clear();
            }
            return null;
        }
        if (cell == null) {
            cell = sheet.getCell(row,col);
        }
        cell.setValue(memberBean.toString());
        cell.setUserObject("memId", memberBean.getId());
        return cell.getValue();
    }
    
    public static QFBuilder buildQFilterByAdjustModel(AdjustManualModel adjust, boolean isIncludeLinkage) {
        QFBuilder qf = new QFBuilder();
        // Filters on the adjustment id, and adds islink = "0" when linked entries are to be
        // excluded.
        qf.add("adjust","=", adjust.getId());
        if (!isIncludeLinkage) {
            qf.add("islink","=", "0");
        }
        return qf;
    }
}
