/*
 * Wraps one table row's bean object together with a locally stored checked flag, and orders rows
 * by the owning model's current sort column. compareTo reads both values through the getter
 * returned by getSortGetter, so the order changes whenever that column changes.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.math.BigInteger;

class RowEntry implements Comparable<RowEntry> {

    private Object value;
    private BeanTableModel owner;
    private boolean checked;

    public RowEntry(Object value, BeanTableModel owner) {
        this.value = value;
        this.owner = owner;
    }

    public Object getValue() {
        return value;
    }

    public void setChecked(boolean b) {
        checked = b;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public int compareTo(RowEntry other) {
        if (other == null) return 0;
        Method m = owner.getSortGetter();
        Object v1;
        try {
            v1 = m.invoke(value);
        } catch (Exception ex) {
            Logger.logException(ex);
            return 0;
        }
        Object v2;
        try {
            v2 = m.invoke(other.value);
        } catch (Exception ex) {
            Logger.logException(ex);
            return 0;
        }
        // Values that are not Comparable, including null, compare as equal, as do rows whose
        // getter fails.
        if (!(v1 instanceof Comparable)) {
            return 0;
        }
        if (!(v2 instanceof Comparable)) {
            return 0;
        }
        // Two strings that both parse as integers compare numerically, so "9" sorts before "10";
        // otherwise they compare case-insensitively.
        if (v1 instanceof String && v2 instanceof String) {
            String sv1 = (String) v1;
            String sv2 = (String) v2;
            try {
                BigInteger bi1 = new BigInteger(sv1);
                BigInteger bi2 = new BigInteger(sv2);
                return bi1.compareTo(bi2);
            } catch (Exception ex) {
                return sv1.compareToIgnoreCase(sv2);
            }
        }
        @SuppressWarnings("unchecked")
        Comparable c1 = (Comparable) v1;
        return c1.compareTo(v2);
    }
}
