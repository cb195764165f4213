/*
 * Base for checks that read an adjustment head and its sheet. validate stores the pair, calls
 * dealValidate, and returns the messages gathered through addErrorMessage. The model and sheet
 * getters are valid only from inside dealValidate onward.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adjust.validator.IAdjustValidator;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.epbs.common.util.Pair;

/**
 * A check of the adjustment head and its sheet before the action itemKey; errors go both to the
 * page's information collector (by sheet row, -1 for none) and to the executor.
 */
public abstract class AbstractSpreadValidator<M> implements IAdjustValidator<Pair<M, ISheetManager>> {
    private final AdjustInformationCollector collector;
    private M headModel;
    private ISheetManager spreadManger;
    /**
     * Cleared at the start of each validate, so an instance can be reused without old messages
     * carrying over.
     */
    private final List<String> errors = new ArrayList<>();

    public AbstractSpreadValidator(AdjustInformationCollector collector, String itemKey) {
        this.collector = collector;
    }

    @Override
    public List<String> validate(Pair<M, ISheetManager> data) {
        errors.clear();
        headModel = data.p1;
        spreadManger = data.p2;
        dealValidate();
        // A copy is returned, so the caller's list stays intact after the next validate clears
        // this one.
        return new ArrayList<>(errors);
    }

    protected abstract void dealValidate();

    protected void addErrorMessage(int row, String msg) {
        collector.collectErrorMsg(row, msg);
        // The message text numbers rows from one while the collector gets the raw row: sheet row 4
        // is shown as "5: msg", and row -1 adds no prefix.
        errors.add(row < 0 ? msg : (row + 1) + ": " + msg);
    }

    public M getModel() {
        return headModel;
    }

    public ISheetManager getSpreadManger() {
        return spreadManger;
    }
}
