// Stand-in for the maker's base-service module (kd.epm.epbs.common): runs registered upgrades once per app.
package kd.epm.epbs.common;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class UpgradeServiceHelper {

    /** Upgrades by key; each gets the app id it runs for. */
    private static final Map<String, Consumer<String>> UPGRADES = new ConcurrentHashMap<>();
    /** What ran, per app: the keys already done. */
    private static final Map<String, Set<String>> DONE = new ConcurrentHashMap<>();

    public static void batchExcuteUpgradeByAppHome(String appId, List<String> keys) {
        if (keys == null) {
            return;
        }
        Set<String> done = DONE.computeIfAbsent(String.valueOf(appId), k -> new HashSet<>());
        for (String key : keys) {
            Consumer<String> upgrade = UPGRADES.get(key);
            if (upgrade == null) {
                continue;
            }
            synchronized (done) {
                if (!done.add(key)) {
                    continue;
                }
            }
            upgrade.accept(appId);
        }
    }
}
