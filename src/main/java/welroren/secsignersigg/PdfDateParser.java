package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A helper class for using PDF timestamps.
 *
 */
public class PdfDateParser
{
    /**
     * Parses a PDF timestamp into a date. The input string may lack properties.
     *
     * @param dateString the PDF time stamp string
     * @return the parsed date or null if the string is not parsed
     */
    public static Date parseDate(String dateString)
    {
        if (StringUtil.isNullOrEmpty(dateString))
        {
            Logger.logWarning("PDF date is null or empty and cannot be parsed.");
            return null;
        }
        String toParse = dateString;
        // The prefix is removed only when the string starts with 'D' or has ':' second, so an
        // input like "X:..." also loses its first two characters.
        if (!(dateString.charAt(0) == 'D' || dateString.charAt(1) == ':'))
        {
            Logger.logWarning("PDF date has an invalid format \"" + dateString + "\" and may not be accepted.");
        }
        else
        {
            dateString = dateString.substring(2);
        }

        int len = dateString.length();
        String format = "yyyyMMddHHmmss";

        // An offset written as +hh'mm' is turned into +hhmm for the Z pattern; a string shorter
        // than four characters throws here.
        if (dateString.charAt(len - 1) == '\'' && dateString.charAt(len - 4) == '\'')
        {
            dateString = dateString.substring(0, len - 4) + dateString.substring(len - 3, len - 1);
            format = "yyyyMMddHHmmssZ";
        }
        else if (dateString.indexOf('\'') == len - 3)
        {
            // An offset written as +hh'mm without the trailing apostrophe is turned into +hhmm.
            dateString = dateString.substring(0, len - 3) + dateString.substring(len - 2);
            format = "yyyyMMddHHmmssZ";
        }
        else if (len > 3 && (dateString.charAt(len - 3) == '+' || dateString.charAt(len - 3) == '-'))
        {
            // An offset written as +hh alone gets zero minutes.
            dateString = dateString + "00";
            format = "yyyyMMddHHmmssZ";
        }
        else if (dateString.charAt(len - 1) == 'Z')
        {
            // A trailing Z is removed and the time is read as GMT. A string without an offset is
            // read in GMT too.
            dateString = dateString.substring(0, len - 1);
        }

        // Missing trailing fields are allowed, so the pattern is cut to the digits present.
        int dateLen = format.endsWith("Z") ? dateString.length() - 5 : dateString.length();
        if (dateLen > 0 && dateLen < 14)
        {
            format = format.substring(0, dateLen) + format.substring(14);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        try
        {
            return dateFormat.parse(dateString);
        }
        catch (Exception ex)
        {
            Logger.logError("PDF date could not be parsed: \"" + toParse + "\"");
            return null;
        }
    }

    /**
     * Converts a date to a PDF timestamp.
     *
     * @param date the date to convert
     * @return the PDF timestamp
     */
    public static PdfString toPdfDate(Date date)
    {
        return new PdfString(DateUtils.formatPdfDate(date));
    }
}
