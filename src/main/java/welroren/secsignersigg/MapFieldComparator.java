package welroren.secsignersigg;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

public class MapFieldComparator implements Comparator<String>
{
    private Map<String, Object> data;

    private String[] keyPath;

    /**
     * 
     * @param data
     *            the map whose entries are compared by their keys.
     * @param keyPath
     *            The key to be used to compare the map field maps. If the {@code keyPath} is more than one key, then the comparator uses the last
     *            as a comparator
     */
    public MapFieldComparator(Map<String, Object> data, String[] keyPath)
    {
        this.data = data;
        this.keyPath = keyPath;
    }

    @Override
    public int compare(String o1, String o2)
    {
        Object val1 = data.get(o1);
        Object val2 = data.get(o2);
        if (val1 instanceof Map && val2 instanceof Map)
        {
            Map<String, Object> data1 = (Map<String, Object>) val1;
            Map<String, Object> data2 = (Map<String, Object>) val2;
            // Index of the last key in the path, which names the compared field; earlier keys
            // select nested maps.
            int keyCount = keyPath.length - 1;
            if (keyCount > 0)
            {
                for (int iter = 0; iter < keyPath.length - 1; iter++)
                {
                    // A missing intermediate map makes data1 or data2 null, and its field
                    // value is then treated as null.
                    data1 = data1 == null ? null : (Map<String, Object>) data1.get(keyPath[iter]);
                    data2 = data2 == null ? null : (Map<String, Object>) data2.get(keyPath[iter]);
                }
            }
            val1 = data1 == null ? null : data1.get(keyPath[keyCount]);
            val2 = data2 == null ? null : data2.get(keyPath[keyCount]);
            if (val1 instanceof Date && val2 instanceof Date)
            {
                // Dates sort newest first; strings sort ascending ignoring case.
                return -1 * ((Date) val1).compareTo((Date) val2);
            }
            else if (val1 instanceof String && val2 instanceof String)
            {
                return ((String) val1).toLowerCase().compareTo(((String) val2).toLowerCase());
            }
            else if (val1 instanceof Comparable && val2 instanceof Comparable)
            {
                return ((Comparable<Object>) val1).compareTo(val2);
            }
        }

        // Null sorts before every value; values that are not comparable maps fall back to
        // comparing their case-folded string forms.
        if (val1 == null && val2 == null)
            return 0;
        else if (val1 == null)
            return -1;
        else if (val2 == null)
            return 1;
        return String.valueOf(val1).toLowerCase().compareTo(String.valueOf(val2).toLowerCase());
    }

}
