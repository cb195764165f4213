/*
 * Shows one check report for reading and editing its note, using the report id passed in the "id"
 * custom parameter. On open, loadPage fills the display fields from the report and its rule
 * setting and puts both objects in ThreadCache. The save buttons call saveNote, which stores the
 * merged note inside a transaction, writes an operation log and then reloads the page. Quit checks
 * the note field's changed flag and, if it is set, asks through the "quitOrSave" confirm callback
 * whether to save first. loadPage and every successful save clear that flag, so the prompt reacts
 * only to user edits.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.EventObject;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkCheckReportListHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkResultMapFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.FormulaAnalyseUtil;
import kd.epm.emr.business.rules.articulationcheck.NumberQuantileValueUtil;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class ArticulationCheckNotePlugin extends AbstractBaseFormPlugin {
    Log log = LogFactory.getLog(ArticulationCheckNotePlugin.class);

    public static final String bar_save = "bar_save";
    public static final String bar_quit = "bar_quit";
    public static final String bar_saveAndClear = "bar_saveandclear";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is cast to Long and unboxed, so the form must be opened with an
        // "id" parameter.
        long reportid = (Long)this.getFormCustomParam("id");
        try {
            loadPage(reportid);
        } catch (KDBizException ex) {
            this.getView().showMessage(ex.getMessage());
        }
    }

    protected void loadPage(long reportId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(reportId,"emr_artcheckrpt");
        if(obj == null){
            // 若为 null 说明执行报告已经被删除，抛出异常，提示重新刷新列表
            throw new KDBizException(ResManager.loadKDString("报告已经被删除，请刷新列表后重试。","ArticulationCheckNotePlugin_1",
                    "epm-emr-formplugin",new Object[]{}));
        }
        this.getModel().setValue("chkresulttype",obj.getString("resulttype"));
        this.getModel().setValue("number",obj.getString("artcheck.number"));
        this.getModel().setValue("name",obj.getString("artcheck.name"));
        // The rule setting is loaded by the report's artcheck id so the stored left and right
        // formula templates and the compare type can be shown as one readable formula for this
        // model.
        DynamicObject setobj = BusinessDataServiceHelper.loadSingle(obj.getString("artcheck.id"),"emr_artcheck");
        String chineseFormula = ChkCheckReportListHelper.getChineseFormula(setobj.getString("lformulatemp"),
                setobj.getString("rformulatemp"),
                setobj.getString("comparetype"),
                getModelId());
        this.getModel().setValue("formula",chineseFormula);
        // A side is taken from the parsed result map when the map has it. When the map has no
        // "left" or "right" entry, the stored raw result is rebuilt against the full formula by
        // addBracket.
        Map<String, String> resultmap = FormulaAnalyseUtil.packFormulaResult(obj.getString("resultmap"));
        if (resultmap.get("left") == null) {
            String leftF = obj.getString("fulllformula");
            this.getModel().setValue("leftresult",addBracket(obj.getString("leftresult"),leftF));
        } else {
            this.getModel().setValue("leftresult",resultmap.get("left"));

        }
        if (resultmap.get("right") == null) {
            String rightF = obj.getString("fullrformula");
            this.getModel().setValue("rightresult",addBracket(obj.getString("rightresult"),rightF));
        } else {
            this.getModel().setValue("rightresult",resultmap.get("right"));

        }
        this.getModel().setValue("result", NumberQuantileValueUtil.change2QuantileValue(obj.getString("calcresultexpr")));
        // The tolerance uses the no-trailing-zero variant of the formatter, while the difference
        // above uses the plain one.
        this.getModel().setValue("allowamount",NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("artcheck.allowamount")));
        this.getModel().setValue("note",obj.getString("note"));
        // The setValue calls above mark the note as changed, so the flag is reset here; without
        // this, quitting would ask to save an untouched note.
        this.getControl("note").getModel().setDataChanged(false);
        ThreadCache.put("chkreport",obj);
        ThreadCache.put("chkset",setobj);
    }

    /**
     * Returns the result unchanged when the formula is empty or is text. Otherwise it takes the
     * abstract formula from ChkResultMapFormulaModel and replaces every occurrence of each key
     * with that key's formatted value. Negative values are wrapped in parentheses, so a key with
     * value -5 reads as "A+(…)" rather than "A+-…". It returns null when the model gives no
     * abstract formula.
     */
    private String addBracket(String result, String formula) {
        if (StringUtils.isEmpty(formula) || ArticulationCheckServiceHelper.isText(formula)) {
            return result;
        }
        ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
        mapFormulaModel.init();
        String abstractF = mapFormulaModel.getAbstractFormula();
        if (abstractF == null) {
            return abstractF;
        }

        for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
            String key = entry.getKey();
            StringBuilder formulaExpressinSb = new StringBuilder();
            String value = mapFormulaModel.get(key);
            if (NumberUtil.isNegativeNumber(value)) {
                formulaExpressinSb.append("(");
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
                formulaExpressinSb.append(")");
            } else {
                formulaExpressinSb.append(NumberQuantileValueUtil.change2QuantileValue(value));
            }
            abstractF = abstractF.replace(key, formulaExpressinSb);
        }
        return abstractF;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case bar_save:
                saveNote((Long)this.getFormCustomParam("id"),false);
                break;
            case bar_saveAndClear:
                saveNote((Long)this.getFormCustomParam("id"),true);
                break;
            case bar_quit:
                // The changed flag is set only by user edits, because loadPage and saveNote reset
                // it; unchanged notes close at once.
                if (this.getControl("note").getModel().getDataChanged()) {
                    this.getView().showConfirm(ResManager.loadKDString("当前批注已改变，是否需要保存？","ArticulationCheckNotePlugin_2",
                            "epm-emr-formplugin",new Object[]{}),
                            MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("quitOrSave"));
                    // Return without closing; confirmCallBack closes the view after the user
                    // answers.
                    return;
                }
                this.getView().close();
                break;
        }

    }

    /**
     * isOverwrite is false for bar_save and for the quit prompt, and true for bar_saveandclear.
     * The report is loaded fresh rather than from cache before it is modified and saved.
     */
    private void saveNote(long id,boolean isOverwrite) {
        String note = this.getModel().getValue("note").toString();
        String newNote = this.getModel().getValue("newnote").toString();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id,"emr_artcheckrpt");
        // For a force-passed report in overwrite mode, an empty note field stops the save with a
        // tip, and nothing is written.
        if (ChkResultTypeEnum.FORCEPASS.getIndex() == obj.getInt("resulttype") && StringUtils.isEmpty(note) && isOverwrite) {
            this.getView().showTipNotification(ResManager.loadKDString("强制通过的报告，批注不能为空。","ArticulationCheckNotePlugin_3",
                    "epm-emr-formplugin",new Object[]{}));
            return;
        }
        note = ChkCheckReportListHelper.appendNote(note, newNote, isOverwrite);
        obj.set("note", note);
        obj.getString("fulllformula");
        obj.getString("fullrformula");
        // Any Throwable from the save marks the transaction for rollback, is logged and is
        // rethrown as KDBizException. The log, reload and success message after the block then
        // never run.
        try (TXHandle tx = TX.required()) {
            try {
                saveLinkReport(obj);

                dealChkStatus(obj);
            } catch (Throwable e) {
                tx.markRollback();
                log.error("save chkformulasetting note error :",e);
                throw new KDBizException(e.getMessage());
            }
        }
        writeLog(OperationTypeEnum.SAVE
        , new MultiLangEnumBridge("%1$s %2$s 修改批注","ArticulationCheckNotePlugin_4",
                        "epm-emr-formplugin",new Object[]{obj.getString("artcheck.number"), obj.getString("artcheck.name")}));
        // Reloading refreshes the displayed fields and the ThreadCache entries from the saved
        // report.
        this.loadPage(id);
        // newnote is cleared only after loadPage, which does not touch it, so the next save starts
        // from an empty addition.
        this.getModel().setValue("newnote", "");
        this.getControl("note").getModel().setDataChanged(false);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","ArticulationCheckNotePlugin_5",
                "epm-emr-formplugin",new Object[]{}));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("quitOrSave".equals(evt.getCallBackId())) {
            // Yes saves in append mode before closing, and No closes without saving. If saveNote
            // throws, close is not reached and the view stays open.
            if (MessageBoxResult.Yes == evt.getResult()) {
                saveNote((Long)this.getFormCustomParam("id"),false);
            }
            this.getView().close();
        }
    }

    private void saveLinkReport(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    private void dealChkStatus(DynamicObject obj) {
        CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(obj.getString("artcheck.chkeffecttype"));
        if (CHKCheckEffectEnum.NoteAndReport == ce) {
        }
    }
}
