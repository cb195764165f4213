/*
 * Edits how share factors handle two special cases, negative values and all-zero values, as a
 * small dialog that hands its values back. On open, the parameters "negative" and "allZero" fill
 * the two fields, and an empty parameter falls back to the enum codes ORIGINAL and NOTEXECUTE. A
 * click returns both current field values to the parent, under the same two keys it read them
 * from, and then closes the dialog.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.epm.emr.business.enums.ShareFactorAllZeroValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorNegativeValueHandleMethodEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.StringUtils;

public class ShareRuleSpecialFactorValHandleMethodPlugin extends AbstractEmrBaseListPlugin {
    private static final String NEGATIVEVAL = "negativeval";
    private static final String ALLZEROVAL = "allzeroval";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 负值系数处理方式
        String negativeVal = (String) getFormCustomParam("negative");
        // StringUtils.isEmpty covers both a missing parameter and an empty string, and either one
        // gets the default code.
        if (StringUtils.isEmpty(negativeVal)) {
            negativeVal = ShareFactorNegativeValueHandleMethodEnum.ORIGINAL.getCode();
        }
        this.getModel().setValue(NEGATIVEVAL, negativeVal);

        // 全零系数处理方式
        String allZeroVal = (String) getFormCustomParam("allZero");
        if (StringUtils.isEmpty(allZeroVal)) {
            allZeroVal = ShareFactorAllZeroValueHandleMethodEnum.NOTEXECUTE.getCode();
        }
        this.getModel().setValue(ALLZEROVAL, allZeroVal);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source control key is not checked here. Every click event that reaches this method
        // returns the data and closes the dialog, not only clicks on btnok.
        Map<String, String> returnData = new HashMap<>(2);
        returnData.put("negative", (String) this.getModel().getValue(NEGATIVEVAL));
        returnData.put("allZero", (String) this.getModel().getValue(ALLZEROVAL));
        this.getView().returnDataToParent(returnData);
        this.getView().close();

    }
}
