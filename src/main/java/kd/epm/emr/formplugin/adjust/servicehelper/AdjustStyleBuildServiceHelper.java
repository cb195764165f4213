/*
 * Builds spreadsheet JSON strings in a versioned sheets layout and sends border-style commands to
 * a spread control on the client. buildEmptyJson only sets a row and column count on one fixed
 * sheet, while toTableJSon walks an ISheet's table into nested sheets, data and dataTable objects
 * keyed by row and column index strings. setSpreadBorder wraps one range and one thin,
 * single-color border into the feature map that SpreadClientInvoker sends. The methods are static
 * and share no state.
 */
package kd.epm.emr.formplugin.adjust.servicehelper;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;

public class AdjustStyleBuildServiceHelper {

    /**
     * 创建有行号列号的空白表
     * @param maxrow 总行数
     * @param maxcol 总列数
     */

    public static String buildEmptyJson(int maxrow, int maxcol) {
        // The counts are inserted as quoted strings, not numbers: buildEmptyJson(10, 5) gives
        // rowCount "10" and columnCount "5" under the sheet key "sheet1".
        String s="{\"version\":\"10.0.1\",\"sheets\":{\"sheet1\":{\"name\":\"sheet1\",\"rowCount\":\"" + maxrow
                + "\",\"columnCount\":\"" + maxcol + "\"}}}";

        return s;
    }
    
    public static String toTableJSon(ISheet sheet) {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", "10.0.1");
        
        JSONObject sheetsObject = (JSONObject) jsonObject.computeIfAbsent("sheets", k -> new JSONObject());
        // The sheet name is both the key under sheets and the name property; on these new objects
        // computeIfAbsent just creates and attaches each level.
        JSONObject sheetObject = (JSONObject)sheetsObject.computeIfAbsent(sheet.getSheetName(), m -> new JSONObject());        
        
        sheetObject.put("name", sheet.getSheetName());
        // The grid is padded past the sheet's extent: a sheet with 30 rows and 8 columns gives
        // rowCount 230 and columnCount 14.
        sheetObject.put("rowCount", sheet.getMaxRowCount()+200);
        sheetObject.put("columnCount", sheet.getMaxColumnCount()+6);
        

        JSONObject dataObject = (JSONObject) sheetObject.computeIfAbsent("data", k -> new JSONObject());
        JSONObject dataTableObject = (JSONObject)dataObject.computeIfAbsent("dataTable", n -> new JSONObject());
        // Both indexes start at -1 and are raised before use, so they are zero-based and count
        // null rows and skipped cells too, which keeps every written value at its real position.
        int r = -1;
        int c = -1;
        for (List<Cell> row : sheet.getTable()) {
            r++;
            c = -1;
            // The row object is created before the null check, so a null row still shows up as an
            // empty entry under its index.
            JSONObject rowJSONObject = (JSONObject) dataTableObject.computeIfAbsent(Integer.toString(r), n -> new JSONObject());
            if (row == null) {
                continue;
            }
            for (Cell cell : row) {
                c++;
                // Null cells and null values are skipped after c has advanced. For a row [null,
                // X], X is written under column "1".
                if (cell == null || cell.getValue()==null) {
                    continue;                    
                }
                JSONObject colJSONObject = (JSONObject)rowJSONObject.computeIfAbsent(Integer.toString(c), n -> new JSONObject());
                colJSONObject.put("value", cell.getValue());
            }
            
        }
        
        
        return jsonObject.toJSONString();

    }
	
	/**
	 * The four integers go unchanged into a single range under the R, C, RC and CC keys, and that
	 * range gets a thin border in the given color.
	 */
	public static void setSpreadBorder(IClientViewProxy viewProxy,String spreadKey, int r, int c, int rc, int cc,String color) {
    	Map<String, Object> range = new HashMap<>(16);
        range.put(SpreadProperties.SetCellStyleMethod.R.k(),r);
        range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
        range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
        range.put(SpreadProperties.SetCellStyleMethod.CC.k(),cc);

        List<Map<String,Object>> ranges = new ArrayList<>(10);
        ranges.add(range);


        Map<String,Object> style = new HashMap<>(16);
        List borderColor = new ArrayList<>(10);
        //边框颜色
        borderColor.add(color);
        List borderStyle = new ArrayList<>(10);
        //边框线型
        borderStyle.add("thin");
        // Border color and border style are each one-element lists.
        HashMap hash =new HashMap(16);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERCOLOR.k(), borderColor);
        hash.put(SpreadProperties.SetCellStyleMethod.BORDERSTYLE.k(),borderStyle);

        style.put(SpreadProperties.SetCellStyleMethod.BORDER.k(), hash);


        Map<String,Object> featureMap = new HashMap<>(16);
        featureMap.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), ranges);
        featureMap.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);

        // One feature map, wrapped in a list, is sent in a single client call.
        SpreadClientInvoker.invokeSetCellStyleMethod(viewProxy, spreadKey, Lists.newArrayList(featureMap));
	
	
	}
	
	

}
