/*
 * Holds a date as year, month and day numbers and renders it as day.month.year.
 */
package welroren.secsignersigg;

import java.text.DecimalFormat;

public class DottedDate
{
  
  /** The year */
  private int year;
  
  /** The month (1..12) */
  private int month;
  
  /** The day of month (1..31) */
  private int day;
  
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    // Day and month get at least two digits and the year four, so day 7, month 3, year 999 gives
    // 07.03.0999.
    DecimalFormat twoDigits = new DecimalFormat("00");
    result.append(twoDigits.format(day) + ".");
    result.append(twoDigits.format(month) + ".");
    DecimalFormat fourDigits = new DecimalFormat("0000");
    result.append(fourDigits.format(year));
    return result.toString();
  }
  
}
