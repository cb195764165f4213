/*
 * Shows a pick list of formulas and hands the chosen one back to the calling view.
 * afterCreateNewData parses the formulas custom parameter into function expressions and writes one
 * text row per expression into the formulalist grid. Pressing OK and double-clicking a row both go
 * through openLinkQuery, which returns the row index and formula text to the parent and closes the
 * dialog. Cancel closes it without returning data.
 */
package kd.epm.emr.formplugin.intergration.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.formula.express.FormulaAnalyze;
import kd.epm.epbs.common.formula.expr.FunctionExpr;

public class RptFormulaListPlugin extends AbstractEmrBaseFormPlugin{

    private static final String KEY_FORMULALIST="formulalist";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    private static final String FORMULA = "formula";

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(new String[]{KEY_BTNOK,KEY_BTNCANCEL});
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        entryGrid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowDoubleClick(RowClickEvent rowClickEvent) {
                rowDoubleClick(rowClickEvent);
            }
        });
    }

    public void afterCreateNewData(EventObject e)
    {
        String formulas=(String)this.getView().getFormShowParameter().getCustomParam("formulas");
        List<FunctionExpr> lstFormula= FormulaAnalyze.analyticFun(formulas);
        IDataModel dataModel=this.getModel();
        int rowCount=lstFormula.size();
        // Rows are created in one batch before the loop, so every index from 0 to rowCount-1
        // exists when setValue writes to it. With three parsed expressions, rows 0, 1 and 2 are
        // created and then filled in order.
        this.getModel().batchCreateNewEntryRow(KEY_FORMULALIST,rowCount);
        for(int i=0;i<rowCount;i++)
        {
            dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST,i);
            StringBuffer stringBuffer=new StringBuffer();
            // Each expression renders its own text into the buffer, and that text, not the parsed
            // object, is what the grid keeps.
            lstFormula.get(i).output(stringBuffer,null);
            dataModel.setValue(FORMULA,stringBuffer.toString(),i);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control= (Control) evt.getSource();
        if(control.getKey().equals(KEY_BTNOK))
        {
            EntryGrid entryGrid=this.getControl(KEY_FORMULALIST);
            int[] rowSelect= entryGrid.getSelectRows();
            // With no selection a tip is shown and the dialog stays open; otherwise only the first
            // entry of the selection array is returned.
            if(rowSelect.length<=0)
            {
                this.getView().showTipNotification(ResManager.loadKDString("请选择公式","RptFormulaListPlugin_1","epm-emr-formplugin",new Object[0]));
                return ;
            }
            this.openLinkQuery(rowSelect[0]);

        }
        else if(control.getKey().equals(KEY_BTNCANCEL))
        {
            this.getView().close();
        }
    }

    private void rowDoubleClick(RowClickEvent evt)
    {
        this.openLinkQuery(evt.getRow());
    }

    private void openLinkQuery(int rowSelect)
    {
        EntryGrid entryGrid=this.getControl(KEY_FORMULALIST);
        IDataModel dataModel=entryGrid.getModel();
        String formulaStr=dataModel.getValue(FORMULA,rowSelect).toString();

        Map<String,Object> result=new HashMap<String,Object>();
        // The parent view gets a map with two keys: rowSelect holds the grid index and formula
        // holds the displayed text.
        result.put("rowSelect",rowSelect);
        result.put("formula",formulaStr);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
