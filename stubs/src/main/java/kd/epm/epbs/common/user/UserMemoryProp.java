// Stand-in for the maker's base-service module (kd.epm.epbs.common): what a page remembers for a user: its key and the fields it keeps.
package kd.epm.epbs.common.user;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserMemoryProp implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String key;
    private final List<Tree> trees;
    private List<String> f7Fields = new ArrayList<>();

    /** The two texts (a form or entity and an app) make the memory's key. */
    public UserMemoryProp(String first, String second, Tree... trees) {
        this.key = first + "|" + second;
        this.trees = new ArrayList<>(Arrays.asList(trees));
    }

    public String getKey() {
        return key;
    }

    public List<String> getF7Fields() {
        return f7Fields;
    }

    public void setF7Fields(List<String> f7Fields) {
        this.f7Fields = new ArrayList<>(f7Fields);
    }

    /** A remembered value: its key in the memory and the control that shows it. */
    public static class Tree implements Serializable {

        private static final long serialVersionUID = 1L;
        private final String key;
        private final String controlKey;

        public Tree(String key, String controlKey) {
            this.key = key;
            this.controlKey = controlKey;
        }

        public String getKey() {
            return key;
        }

        public String getControlKey() {
            return controlKey;
        }
    }
}
