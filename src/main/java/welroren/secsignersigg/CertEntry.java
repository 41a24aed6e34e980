package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class represents a certificate Entry with code, text and
 * a priority and color scheme
 */
public class CertEntry
{
    /**
     * -1 marks an entry created from literal text rather than a message code.
     */
    private int code = -1;

    // The sub code. If greater than 0, its message text is
    // returned by resolveSubText() instead of the plain text.
    private int subCode = -1;

    // the name of certificate _or_ a literal text
    private String literalText;

    // a formatted date/time or a descriptive text
    private String text;

    // a common prefix prepended to looked-up messages
    private String prefix;

    private boolean warningFlag; // forces isWarn()
    private boolean errorFlag; // forces isWarn() and isAdvisory()

    // the priority
    private int priority;

    // the scale
    private float scale;

    // protocol layout: heading row, bold text, font size (0 keeps the default) and indent level
    private boolean heading;
    private boolean bold;
    private float fontSize;
    private int indent;


    // the standard colors
    private String backgroundColor;
    private String textColor;

    // External color override
    private String backgroundColorOverride;
    private String textColorOverride;


    // from text
    public CertEntry(String certName, String description)
    {
        this.literalText = certName;
        this.text = description;
    }

    public CertEntry(String certName, Date date)
    {
        this.literalText = certName;
        // The date is formatted once with the default locale at construction time.
        this.text = DateFormat.getDateTimeInstance().format(date);
    }

    // from code and text
    public CertEntry(int code, String description)
    {
        this.code = code;
        this.text = description;
    }

    public CertEntry(int codeEng)
    {
        // The cast selects the (int, String) constructor, so text stays null.
        this(codeEng, (String) null);
    }

    public CertEntry(int code, int subCode)
    {
        this.code = code;
        this.subCode = subCode;
    }

    public CertEntry(int code, Date date)
    {
        this.code = code;
        this.text = DateFormat.getDateTimeInstance().format(date);
    }

    // lookupText
    private final String lookupText(String isoCode, int code)
    {
        // Message ids are offset by 60000000. For example, code 14 looks up message 60000014.
        String errString =
                CertificateMessages.getMessageForLanguage(isoCode, 60000000 + code);

        if (null == errString) {
            return "undefined";
        }
        // The prefix is applied only to found messages and never to "undefined".
        return null == prefix ? errString : prefix + errString;
    }

    // resolveText
    // returns the explicitly set literal certName if set.
    // Otherwise returns the text of the certificate by code
    public String resolveText(String isoCode)
    {
        if (literalText != null) {
            return literalText;
        }
        return lookupText(isoCode, code);
    }

    // resolveSubText
    // returns the explicitly set text if a literal certName is given,
    // otherwise resolves the sub code
    public String resolveSubText(String isoCode)
    {
        // A literal entry without a description yields an empty sub text instead of null.
        if (literalText != null && null == text) {
            return "";
        }
        // subCode takes precedence over text whenever it is positive.
        return subCode > 0 ? lookupText(isoCode, subCode) : text;
    }

    // get text
    // returns the internal text (name or datetime)
    public String getText()
    {
        return text;
    }

    // get code
    public int getCode()
    {
        return code;
    }

    // is code 14
    public boolean isCode14() {
        return code == 14;
    }

    public boolean isWarn() {
        // Codes 2000 to 3999 count as warnings, and either flag forces the result true.
        return (warningFlag || errorFlag || (code >= 2000 && code < 4000));
    }

    // makes isWarn() return true regardless of the code
    public void setWarningFlag(boolean warningFlag) {
        this.warningFlag = warningFlag;
    }

    public boolean isAdvisory()
    {
        // Only the 3000 to 3999 range or the error flag makes an entry advisory. The warning flag
        // does not.
        return (errorFlag || (code >= 3000 && code < 4000));
    }

    public void setErrorFlag(boolean errorFlag) {
        this.errorFlag = errorFlag;
    }

    // get priority
    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    // get scale
    public float getScale()
    {
        return scale;
    }

    public void setScale(float scale)
    {
        this.scale = scale;
    }

    public boolean isHeading()
    {
        return heading;
    }

    public void setHeading(boolean heading)
    {
        this.heading = heading;
    }

    public boolean isBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public float getFontSize()
    {
        return fontSize;
    }

    public void setFontSize(float fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setIndent(int indent)
    {
        this.indent = indent;
    }

    // setBothColors
    public void setBothColors(String color)
    {
        setBackgroundColor(color);
        setTextColor(color);
    }
    
    // getBackgroundColor
    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    // getTextColor
    public String getTextColor()
    {
        return textColor;
    }

    public void setTextColor(String textColor)
    {
        this.textColor = textColor;
    }

    // setColorOverrides
    public void setColorOverrides(String color)
    {
        setBackgroundColorOverride(color);
        setTextColorOverride(color);
    }

    // setBackgroundColorOverride
    // sets a background color that overrides the color scheme
    public void setBackgroundColorOverride(String backgroundColorOverride) {
        this.backgroundColorOverride = backgroundColorOverride;
    }

    // getBackgroundColorOverride
    public String getBackgroundColorOverride() {
        return backgroundColorOverride;
    }

    // setTextColorOverride
    public void setTextColorOverride(String textColorOverride) {
        this.textColorOverride = textColorOverride;
    }

    // computeBackgroundColor
    public String computeBackgroundColor()
    {
        // A set override always wins over the code-based scheme.
        if (backgroundColorOverride != null)
            return backgroundColorOverride;

        String result = "ffffff";

        // Literal entries and codes below 1000 keep white. Codes 7000 and above also stay white.
        if (literalText != null)
        {
        }
        else if (code < 1000)
        {
        }
        else if (code < 2000)
        {
            result = "eaefff";
        }
        else if (code < 3000)
        {
            result = "bec7ff";
        }
        else if (code < 4000)
        {
            result = "bec7ff";
        }
        else if (code < 5000)
        {
            result = "c8fdcd";
        }
        else if (code < 6000)
        {
            result = "dce455";
        }
        else if (code < 7000)
        {
            result = "ffafaf";
        }
        
        return result;
    }

    // computeTextColor
    public String computeTextColor()
    {
        if (textColorOverride != null)
            return textColorOverride;

        String result = "ffffff";

        // Every code below 5000, including negative ones, gets "eaefff" unless the entry is
        // literal.
        if (literalText != null)
        {
        }
        else if (code < 5000)
        {
            result = "eaefff";
        }
        else if (code < 6000)
        {
            result = "dce455";
        }
        else if (code < 7000)
        {
            result = "ffafaf";
        }

        return result;
    }

    // toString
    public String toString()
    {
        return code + "(" + literalText + ": " + text + ")";
    }
}
