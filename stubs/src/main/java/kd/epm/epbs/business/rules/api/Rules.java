// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.api): a rule ready to run, with its script segments.
package kd.epm.epbs.business.rules.api;

import java.util.ArrayList;
import java.util.List;

import kd.epm.epbs.business.rules.core.RuleSegment;
import kd.epm.epbs.business.rules.models.RuleBean;

public class Rules extends RuleBean {
    private final List<RuleSegment> segments = new ArrayList<>();

    public void register(RuleSegment segment) {
        segments.add(segment);
    }

    /** Drops the registered segments (to run only the ones registered next). */
    public void clear() {
        segments.clear();
    }

    public List<RuleSegment> getSegments() {
        return segments;
    }
}
