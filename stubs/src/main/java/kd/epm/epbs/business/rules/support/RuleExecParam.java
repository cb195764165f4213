// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support): parameters of a rule run.
package kd.epm.epbs.business.rules.support;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.epbs.common.util.Pair;

public class RuleExecParam implements Serializable {
    /** Dimension number -> (member id, member number) fixed for the run. */
    public static class RuleExecCommonParam implements Serializable {
        private final Map<String, Pair<Long, String>> params = new LinkedHashMap<>();

        public void addCommonParamPair(String dimNumber, Long memberId, String memberNumber) {
            params.put(dimNumber, Pair.onePair(memberId, memberNumber));
        }

        public Map<String, Pair<Long, String>> getParams() {
            return params;
        }
    }
}
