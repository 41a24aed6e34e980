package welroren.secsignersigg;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders the keys of a map by the values of their rows in the given columns: each key's value in
 * the map is a row (a map), compared column by column. Comparable values compare naturally, others
 * by their text; {@code null} comes first.
 */
public class ValueComparator implements Comparator<String> {

	private final Map<String, Object> map;
	private final String[] columns;

	public ValueComparator(Map<String, Object> map, String[] columns) {
		this.map = map;
		this.columns = columns;
	}

	/**
	 * When all columns tie, the keys decide, so two different keys never compare equal and a
	 * sorted set or map keeps both.
	 */
	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(String key1, String key2) {
		for (String column : columns) {
			Object v1 = valueOf(key1, column);
			Object v2 = valueOf(key2, column);
			int c;
			if (v1 == null || v2 == null) {
				c = v1 == v2 ? 0 : (v1 == null ? -1 : 1);
			}
			else if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
				c = ((Comparable) v1).compareTo(v2);
			}
			else {
				c = v1.toString().compareTo(v2.toString());
			}
			if (c != 0) {
				return c;
			}
		}
		return key1.compareTo(key2);
	}

	private Object valueOf(String key, String column) {
		Object row = map.get(key);
		// A row that is not a map is itself the value of every column. A missing key gives null,
		// which sorts first.
		return row instanceof Map ? ((Map<?, ?>) row).get(column) : row;
	}
}
