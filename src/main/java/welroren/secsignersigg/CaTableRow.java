package welroren.secsignersigg;

/**
 * Holds the display values of one CA table row. The CRL date is stored as already formatted text.
 */
public class CaTableRow
{
    private Long caId;
    private String caName;
    private String subject;
    private String crlDate;
    
    public void setCaId(Long value)
    {
        caId = value;
    }
    
    public void setCaName(String value)
    {
        caName = value;
    }
    
    public void setSubject(String value)
    {
        subject = value;
    }
    
    public void setCrlDate(String value)
    {
        crlDate = value;
    }

    // The CA table of the CA survey page shows a row through these getters (its columns name them).

    public String getCaName()
    {
        return caName;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getCrlDate()
    {
        return crlDate;
    }
}
