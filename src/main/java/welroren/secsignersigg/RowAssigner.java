package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for keeping track of text alignment.
 * PDF-Coordinates have their 0 origin bottom-left.
 */
public class RowAssigner {

	private Map<Integer, Row> rows;

	public RowAssigner() {
		rows = new HashMap<>();
	}

	/**
	 * Gives the bounds the key of a matching row, or a new one; keys start at 1 and are based on
	 * insertion order.
	 */
	public int assignRow(Rectangle2D bounds) {
		//in PDF, 0 is on the bottom
		double y1 = bounds.getY();
		double y2 = bounds.getY();
		y2 += bounds.getHeight();
		return findRow(y1, y2);
	}

	private final int findRow(double y1, double y2) {
		for(Map.Entry<Integer, Row> entry : rows.entrySet()) {
			Row row = entry.getValue();
			double h = row.bottom - row.top;
			//a third of the row height as tolerance
			double corr = h / 3;
			if(y1 >= row.top && y2 <= row.bottom) {
				//-> within row
				return entry.getKey();
			} else if(y1 < row.top && y2 > row.bottom) {
				//x -> update those range
				row.top = y1;
				row.bottom = y2;
				return entry.getKey();
			} else if(y1 + corr > row.top && y2 <= row.bottom) {
				row.top = y1;
				return entry.getKey();
			} else if(y1 >= row.top && y2 - corr < row.bottom) {
				row.bottom = y2;
				return entry.getKey();
			}
		}
		//build a new row
		int key = rows.size() + 1;
		rows.put(key, new Row(y1, y2));
		return key;
	}

	//
	// Row

	private class Row {

		private double top;
		private double bottom;

		private Row(double top, double bottom) {
			super();
			this.top = top;
			this.bottom = bottom;
		}

	}

}
