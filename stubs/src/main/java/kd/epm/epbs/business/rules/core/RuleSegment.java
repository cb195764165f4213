// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.core): a script segment of a rule to run.
package kd.epm.epbs.business.rules.core;

import java.io.Serializable;

public class RuleSegment implements Serializable {
    private final String name;
    private final String script;
    private final Long belongId;
    private final int sequence;

    public RuleSegment(String name, String script, Long belongId, int sequence) {
        this.name = name;
        this.script = script;
        this.belongId = belongId;
        this.sequence = sequence;
    }

    public String getName() {
        return name;
    }

    public String getScript() {
        return script;
    }

    public Long getBelongId() {
        return belongId;
    }

    public int getSequence() {
        return sequence;
    }
}
