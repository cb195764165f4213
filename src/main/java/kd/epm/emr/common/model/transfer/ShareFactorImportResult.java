/*
 * Collects the outcome of a share factor import: callers add one detail per factor to the success
 * or the fail list, and the counts and the all-success and all-fail checks are read from those
 * lists afterwards.
 */
package kd.epm.emr.common.model.transfer;

import java.util.ArrayList;
import java.util.List;

/** Outcome of importing share factors: the factors imported and those that were not, with why. */
public class ShareFactorImportResult {
    private final List<ShareFactorImportDetail> successDetails = new ArrayList<>();
    private final List<ShareFactorImportDetail> failDetails = new ArrayList<>();

    public void addSuccess(String number, String name) {
        // A success carries a null reason; only failures have one.
        successDetails.add(new ShareFactorImportDetail(number, name, null));
    }

    public void addFail(String number, String name, String reason) {
        failDetails.add(new ShareFactorImportDetail(number, name, reason));
    }

    public List<ShareFactorImportDetail> getSuccessDetails() {
        // The live list is returned, so changes to it change the counts too.
        return successDetails;
    }

    public List<ShareFactorImportDetail> getFailDetails() {
        return failDetails;
    }

    public int getSuccessCount() {
        return successDetails.size();
    }

    public int getFailCount() {
        return failDetails.size();
    }

    public boolean isAllSuccess() {
        // Also true when nothing was imported at all, since the fail list is then empty.
        return failDetails.isEmpty();
    }

    public boolean isAllFail() {
        // Needs at least one failure, so an empty import is all-success and not all-fail; with 0
        // successes and 3 failures it is true.
        return successDetails.isEmpty() && !failDetails.isEmpty();
    }

    /** One imported (or refused) factor. */
    public static class ShareFactorImportDetail {
        private final String number;
        private final String name;
        private final String reason;

        public ShareFactorImportDetail(String number, String name, String reason) {
            this.number = number;
            this.name = name;
            this.reason = reason;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public String getReason() {
            return reason;
        }
    }
}
