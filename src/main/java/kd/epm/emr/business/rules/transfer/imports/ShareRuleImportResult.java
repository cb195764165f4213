/*
 * Collects share rule import outcomes while importRows writes rows. addOne counts a new or
 * overwritten rule and keeps its number, while the caller adds skipped rules to the failure list
 * directly.
 */
package kd.epm.emr.business.rules.transfer.imports;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What a share rule import did: rules added and updated, and why the others failed. */
public class ShareRuleImportResult implements Serializable {
    private int addCount;
    private int updateCount;
    private final List<String> failedMessages = new ArrayList<>();
    private final List<String> successNumbers = new ArrayList<>();

    public int getAddCount() {
        return addCount;
    }

    public void addOne(String number, boolean isNew) {
        if (isNew) {
            addCount++;
        } else {
            updateCount++;
        }
        successNumbers.add(number);
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public List<String> getFailedMessages() {
        return failedMessages;
    }

    /** The numbers of the imported rules, comma separated. */
    public String getSuccessNumbers() {
        // Numbers keep their import order: R1 then R2 gives "R1,R2", and no imports gives an empty
        // string.
        return String.join(",", successNumbers);
    }

    public boolean hasFailure() {
        return !failedMessages.isEmpty();
    }
}
