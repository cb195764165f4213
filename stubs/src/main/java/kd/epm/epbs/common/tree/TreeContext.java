// Stand-in for the maker's base-service module (kd.epm.epbs.common): what a tree builder builds from, and the tree switches.
package kd.epm.epbs.common.tree;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

public abstract class TreeContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<TreePropEnum, Boolean> treeBooleanProps = new EnumMap<>(TreePropEnum.class);

    public void addTreeBooleanProp(boolean value, TreePropEnum... props) {
        for (TreePropEnum p : props) {
            treeBooleanProps.put(p, value);
        }
    }

    /** The switch as set, else the default given. */
    public boolean getTreeBooleanProp(TreePropEnum prop, boolean defaultValue) {
        return treeBooleanProps.getOrDefault(prop, defaultValue);
    }
}
