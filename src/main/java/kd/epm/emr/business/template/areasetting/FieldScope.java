/*
 * Serializable holder for one field's condition in an area: an ordered list of ScopeEntry
 * conditions plus a sum flag, a sum title and an int sum type. Each ScopeEntry fixes its operator,
 * display text and or-flag at construction, and only its value can change afterwards.
 */
package kd.epm.emr.business.template.areasetting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The condition a field takes in an area: entries joined by and/or, shown one by one or summed under a title. */
public class FieldScope implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<ScopeEntry> scopes = new ArrayList<>();
    private boolean sum;
    private String sumTitle;
    private int sumType;

    public List<ScopeEntry> getScopes() { return scopes; }
    /**
     * Null becomes an empty list, so getScopes never returns null; the given list itself is
     * stored.
     */
    public void setScopes(List<ScopeEntry> scopes) { this.scopes = scopes == null ? new ArrayList<>() : scopes; }
    public boolean isSum() { return sum; }
    public void setSum(boolean sum) { this.sum = sum; }
    public String getSumTitle() { return sumTitle; }
    public void setSumTitle(String sumTitle) { this.sumTitle = sumTitle; }
    public int getSumType() { return sumType; }
    public void setSumType(int sumType) { this.sumType = sumType; }

    /** One condition: operator, value, the value as shown, and whether it joins the previous one with "or". */
    public static class ScopeEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        private String cp;
        private Object value;
        private String dispValue;
        private boolean or;

        /**
         * Operator, display text and or-flag are set only here; setValue can later replace only
         * the value.
         */
        public ScopeEntry(String cp, Object value, String dispValue, boolean or) {
            this.cp = cp;
            this.value = value;
            this.dispValue = dispValue;
            this.or = or;
        }

        public String getCp() { return cp; }
        public Object getValue() { return value; }
        public void setValue(Object value) { this.value = value; }
        public String getDispValue() { return dispValue; }
        public boolean isOr() { return or; }

        /** The value as shown: the display text, else the value itself. */
        public String ofDispValue() {
            // Example: dispValue "North" gives "North"; no display text and value 12 gives "12";
            // both null give an empty string.
            return dispValue != null ? dispValue : value == null ? "" : value.toString();
        }
    }
}
