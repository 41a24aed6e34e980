package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** ASN time object for UTCTime or GeneralizedTime.
 * Uses a {@link java.util.Date java.util.Date} for storing the whole date; {@link #getDate() getDate} returns it.
 * Seconds, fractions of a second (e.g. "20081030135920.352Z") and offsets (e.g. "20081030135920.352+0200") are
 * parsed.
 */
public class AsnTime extends Asn1Object implements Serializable
  {
    /** The date as GMT (NOT Calendar.getInstance().getTime()!). */
    private Date             date;
    /** true if it is a GeneralizedTime; false if it is UTC time. */
    private boolean          fourDigitYear;
    /** true iff an offset is stated and it is +; an offset "Z" is covered by offsetHours=offsetMinutes=0. */
    private boolean          positive;
    /** Offset in hours; 0 for "Z". */
    private int              offsetHours;
    /** Offset in minutes; 0 for "Z". */
    private int              offsetMinutes;
    /** True iff time contains seconds. */
    private boolean          hasSeconds;
    /** If not null, this is the fraction of a second. */
    private String           fraction;
    
    /** Returns a format for parsing UTC Time. */
    private static SimpleDateFormat utcFormat()
      {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
        // GMT keeps the parsed digits as the instant itself; the default zone would shift the
        // result by the local offset.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
      }
    
    /** Returns a format for parsing Generalized Time. */
    private static SimpleDateFormat generalizedFormat()
      {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf;
      }
    
    /** Main constructor, also used with AsnPrimitive-decoded contents. */
    protected AsnTime(byte[] content, boolean fourDigitYear) throws ParseException
      {
        setContent(content);
        this.fourDigitYear = fourDigitYear;
        hasSeconds = false;
        // An empty content leaves date null and skips all parsing; formatWith then appends "null".
        String sDate = new String(content, StandardCharsets.UTF_8);
        if (!sDate.isEmpty())
          try
            {
              Calendar cal = new GregorianCalendar();
              int prim; // Number of year digits
              // Calc Date value
              if (fourDigitYear)
                {
                  // Only the first 12 characters (yyyyMMddHHmm) go to the formatter; seconds,
                  // fraction and offset are read by hand below.
                  date = generalizedFormat().parse(sDate.substring(0, 12));
                  prim = 4;
                  cal.setTime(date);
                }
              else
                {
                  // Two-digit years: "yy" alone picks a century relative to the current date, so
                  // the year is corrected explicitly below.
                  date = utcFormat().parse(sDate.substring(0, 10));
                  prim = 2;
                  cal.setTime(date);
                  // Set year to a correct value, according to ASN specification
                  int year = cal.get(Calendar.YEAR) % 100;
                  // Years 00..49 map to 2000..2049 and 50..99 to 1950..1999, e.g. "49" gives 2049
                  // and "50" gives 1950.
                  if (year < 50)
                    year += 2000;
                  else
                    year += 1900;
                  cal.set(Calendar.YEAR, year);
                }
              // Calc Seconds etc...
              switch (sDate.charAt(prim + 8))
                {
                  case 'Z':
                    break;
                  case '-':
                  case '+':
                    // e.g. "0200404152+0200"
                    parseOffset(sDate.substring(prim + 8, 5 + (prim + 8)));
                    break;
                  default:
                    // Any other character is taken as the first of two seconds digits; a non-digit
                    // throws NumberFormatException, which the catch below does not turn into a
                    // ParseException.
                    cal.set(Calendar.SECOND, Integer.parseInt(sDate.substring(prim + 8, prim + 10)));
                    hasSeconds = true;
                    // Seconds with nothing after them (no Z, no offset) are accepted.
                    if (sDate.length() > prim + 10)
                      {
                        switch (sDate.charAt(prim + 10))
                          {
                            case 'Z':
                              break;
                            case '-':
                            case '+':
                              // e.g. "020040415213+0200"
                              parseOffset(sDate.substring(prim + 10, 5 + (prim + 10)));
                              break;
                            case '.':
                              // e.g. "020040415215.48+0200"
                              int fractedEnd = prim + 11;
                              // The fraction must be followed by Z or an offset; running off the
                              // end throws IndexOutOfBounds.
                              while (Character.isDigit(sDate.charAt(fractedEnd)))
                                ++ fractedEnd;
                              // The fraction is kept as a digit string, e.g. "48" for ".48", and
                              // is not applied to the milliseconds.
                              fraction = sDate.substring(prim + 11, fractedEnd);
                              switch (sDate.charAt(fractedEnd))
                                {
                                  case 'Z':
                                    break;
                                  case '-':
                                  case '+':
                                    parseOffset(sDate.substring(fractedEnd, 5 + (fractedEnd)));
                                    break;
                                  default:
                                    throw new ParseException("ASNTime after fraction " + sDate, 0);
                                }
                              break;
                            default:
                              throw new ParseException("Invalid ASNTime: " + sDate, 0);
                          }
                      }
                }
              // Rebuilt from cal so that the year correction and the seconds take effect; a stated
              // offset is then taken off to give GMT.
              date = new Date(cal.getTimeInMillis()
                  - (positive ? 1 : -1) * (offsetHours * 60L + offsetMinutes) * 60000L);
            }
          catch (IndexOutOfBoundsException e)
            {
              throw new ParseException("Invalid ASNTime '" + sDate + "': " + e.getMessage(), 0);
            }
      }
    
    /** Constructor for constructing a Time from a Date.
     * @param date   The date.
     * @param useGDate   True for GeneralizedTime, false for UTCTime (GeneralizedTime is used anyway for years
     *                   outside 1950..2049). */
    public AsnTime(java.util.Date date, boolean useGDate)
      { 
        // Look whether generalized Time must be used and encode
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // UTCTime can only hold 1950..2049, so years outside that range force GeneralizedTime. The
        // year is read in the default zone, but the encoding below uses GMT.
        fourDigitYear = useGDate || year < 1950 || year > 2049;
        this.date = date;
        offsetHours = 0;
        offsetMinutes = 0;
        // Always encodes seconds and "Z"; fraction stays null.
        hasSeconds = true;
        encodeValue();
        setContent(content);
      }
    
    /** Parses a 5 character offset "+0000" and stores it in this instance. */
    private final void parseOffset(String s)
      {
        offsetHours = Integer.parseInt(s.substring(1, 3));
        offsetMinutes = Integer.parseInt(s.substring(3, 5));
        // Only the sign is checked here; the caller has already picked a '+' or '-' character.
        positive = s.charAt(0) == '+';
      }
    
    /** Codes date and time into the content. */
    private final void encodeValue()
      {
        StringBuilder s = new StringBuilder();
        SimpleDateFormat sdf = fourDigitYear ? generalizedFormat() : utcFormat();
        s.append(sdf.format(date));
        // If seconds exists --> do the same with seconds
        if (hasSeconds)
          {
            // No time zone is set here, so the seconds come from the default zone; this only
            // matches GMT for zones offset by whole minutes.
            sdf = new SimpleDateFormat("ss");
            s.append(sdf.format(date));
            // If fraction exists --> append the fraction
            if (null != fraction)
              s.append('.' + fraction);
          }
        // If offset exists --> do the same with offset
        if (offsetHours != 0 || offsetMinutes != 0)
          {
            DecimalFormat decFor = new DecimalFormat("00");
            s.append(positive ? '+' : '-');
            s.append(decFor.format(offsetHours));
            s.append(decFor.format(offsetMinutes));
          }
        else
          s.append('Z');
        content = s.toString().getBytes(StandardCharsets.UTF_8);
      }
    
    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }
    
    @Override
    public long getEncodedLength()
      {
        try
          { ByteArrayOutputStream baosI = new ByteArrayOutputStream();
            long contentLength = getContentLength();
            // Tag 4 is used only to size the header; the header length depends on the content
            // length, not on the tag value, so it matches the tag 24 or 23 written in encodeTo.
            return  contentLength + DerParser.writeDerHeader(baosI, 4, false, false, contentLength);
          }
        catch(IOException exe)
          { throw new Error("IOException baosI: " + exe.getMessage()); }
      }
    
    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        // Tag 24 is GeneralizedTime and 23 is UTCTime.
        DerParser.writeDerHeader(os, fourDigitYear ? 24 : 23, false, false, getContentLength());
        os.write(content); 
      }
    
    //-- Conversion Methods--------------------------------------------------------------------------------------//
    /** Returns the date. */
    public Date getDate()
      { return date; }

    /** Returns the value in the following "local" format: "dd.MM.yyyy HH:mm:ss z"; e.g. "01.12.2080 11:00:00
     * GMT+01:00" (for content "20801201110000Z"). */
    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        // Neither format sets a zone, so the text is in the JVM default zone.
        return formatWith(indent, withType, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss z"));
      }
    
    /** Returns the value in the following "local" format: "dd.MM.yyyy"; e.g. "01.12.2080" (for content
     * "20801201110000Z"). */
    public String toDateText(String indent, boolean withType)
      {
        return formatWith(indent, withType, new SimpleDateFormat("dd.MM.yyyy"));
      }

    private final String formatWith(String indent, boolean withType, SimpleDateFormat sdf)
      {
        StringBuilder sb = new StringBuilder();
        if (withType)
          sb.append(indent);
        sb.append(date == null ? null : sdf.format(date));
        return sb.toString();
      }
    
  }
