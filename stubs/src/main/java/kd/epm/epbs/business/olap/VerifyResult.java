// Stand-in for the maker's base-service module (kd.epm.epbs.business.olap): problems found when data is checked before saving.
package kd.epm.epbs.business.olap;

import java.util.ArrayList;
import java.util.List;

public class VerifyResult {
    private final List<String> messages = new ArrayList<>();

    public void add(String message) {
        messages.add(message);
    }

    public boolean isEmpty() {
        return messages.isEmpty();
    }

    @Override
    public String toString() {
        return String.join("\n", messages);
    }
}
