package welroren.secsignersigg;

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
		setEditor(new JSpinner.DateEditor(this, "dd.MM.yyyy"));
	}

	public void setDate(Date date) {
		setValue(date);
	}

	public Date getDate() {
		return (Date) getValue();
	}
}
