package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A field to enter a date (day.month.year); the arrow buttons step the part of the date under
 * the cursor.
 */
public class DatePicker extends JSpinner {

	public DatePicker() {
		super(new SpinnerDateModel());
		// The pattern fixes the order day, month, year; text typed in another order makes getDate
		// throw.
		setEditor(new JSpinner.DateEditor(this, "dd.MM.yyyy"));
	}

	public void setDate(Date date) {
		// The spinner model accepts only a Date, so null is refused with an
		// IllegalArgumentException.
		setValue(date);
	}

	/**
	 * Takes over the typed text first, so a date typed without leaving the field counts.
	 *
	 * @throws ParseException if the typed text is no date
	 */
	public Date getDate() throws ParseException {
		commitEdit();
		return (Date) getValue();
	}
}
