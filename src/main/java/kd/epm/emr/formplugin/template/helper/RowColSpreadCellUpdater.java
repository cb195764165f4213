/*
 * Writes the data area's current row and column header names into two spread containers, one for
 * row headers and one for column headers. doUpdate derives the start cell from the area range,
 * lays out row header names and their objects for the row container and sends them in one batch.
 * It then builds the column container's cells in either list or cross-tab layout and sends those.
 * Null header objects produce no cell, leaving that spread cell untouched.
 */
package kd.epm.emr.formplugin.template.helper;

import java.util.LinkedList;
import java.util.List;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.epbs.common.util.ICell;

public class RowColSpreadCellUpdater {

	private IDataAreaSetting multiAreaSetting;
	private ISpreadContainer rowSpreadContainer, colSpreadContainer;

	private RowColSpreadCellUpdater(IDataAreaSetting multiAreaSetting, ISpreadContainer rowSpreadContainer,
			ISpreadContainer colSpreadContainer) {
		this.multiAreaSetting = multiAreaSetting;
		this.rowSpreadContainer = rowSpreadContainer;
		this.colSpreadContainer = colSpreadContainer;
	}

	public static RowColSpreadCellUpdater getInstance(IDataAreaSetting multiAreaSetting,
			ISpreadContainer rowSpreadContainer, ISpreadContainer colSpreadContainer) {
		return new RowColSpreadCellUpdater(multiAreaSetting, rowSpreadContainer, colSpreadContainer);
	}

	/**
	 * 更新前端显示
	 */
	public void doUpdate() {
		// The start row and column of the area range anchor every computed cell position below.
		CellArea cellArea = new CellArea(multiAreaSetting.getAreaRange());
		// 起始行
		int rowStart = cellArea.getR();

		// 起始列
		int colStart = cellArea.getC();

		List<IHeaderInfo> rowHeaders = multiAreaSetting.getRowHeaders();
		List<IHeaderInfo> colHeaders = multiAreaSetting.getColHeaders();

		// 分别针对行/列Spread容器进行处理
		List<ICell> cells = new LinkedList<>();

		// 行Spread偏移一位，给维度/字段名称留出位置
		for (int i = 0; i < rowHeaders.size(); i++) {
			// Row header i occupies column i: its name sits one row above the start row and object
			// j at rowStart + j, so with rowStart 3 the third object of header 0 lands at (5, 0).
			IHeaderInfo headerInfo = rowHeaders.get(i);
			cells.add(new OneCell(rowStart - 1, i, headerInfo.getName()));

			List<IHeaderObject> headerObjects = headerInfo.getHeaderObjects();
			if (headerObjects == null || headerObjects.isEmpty()) {// 无行表头设置
				continue;
			} else {
				for (int j = 0; j < headerObjects.size(); j++) {

					IHeaderObject headerObject = headerObjects.get(j);
					if (headerObject == null) {
						continue;
					} else {
						cells.add(new OneCell(rowStart + j, i, headerObject.getName()));
					}
				}
			}
		}
		if (!cells.isEmpty()) {
			// The shared list is cleared after sending so the column pass starts empty.
			rowSpreadContainer.updateCellValue2(cells);
			cells.clear();
		}

		// 列Spread偏移一位，给维度/字段名称留出位置
		if (multiAreaSetting.isRelationListMode()) {// 清单模式
			for (int i = 0; i < colHeaders.size(); i++) {
				IHeaderInfo headerInfo = colHeaders.get(i);
				cells.add(new OneCell(0, colStart + i, headerInfo.getName()));

				// List mode shows names in row 0 and only header object index 1 in row 1. A list
				// with fewer than two entries leaves row 1 unset.
				List<IHeaderObject> headerObjects = headerInfo.getHeaderObjects();
				IHeaderObject ho = headerObjects == null || headerObjects.size() < 2 ? null : headerObjects.get(1);
				if (ho != null) {
					cells.add(new OneCell(1, colStart + i, ho.getName()));
				}
			}
		} else {
			for (int i = 0; i < colHeaders.size(); i++) {
				IHeaderInfo headerInfo = colHeaders.get(i);
				// Outside list mode the axes swap: column header i occupies row i, with its name
				// one column left of the start column and object j at colStart + j.
				cells.add(new OneCell(i, colStart - 1, headerInfo.getName()));

				List<IHeaderObject> headerObjects = headerInfo.getHeaderObjects();
				if (headerObjects == null || headerObjects.isEmpty()) {// 无列表头设置
					continue;
				} else {
					for (int j = 0; j < headerObjects.size(); j++) {

						IHeaderObject headerObject = headerObjects.get(j);
						if (headerObject == null) {
							continue;
						} else {
							cells.add(new OneCell(i, colStart + j, headerObject.getName()));
						}
					}
				}
			}
		}

		if (!cells.isEmpty()) {
			colSpreadContainer.updateCellValue2(cells);
		}
	}

}
