package welroren.secsignersigg;

/**
 * This class contains email templates for different cases
 */
public class MailTemplates {

    /**
     * Mail sending a current root certificate stack to the administrator of
     * the SecPKI.
     */
    private static final String stackMailLines[] = {
            "Sehr geehrte SecPKI-Administratorin, ",
            "sehr geehrter SecPKI-Administrator,", "",
            "hier finden Sie einen aktuellen Zertifikatstapel:", "%s", "",
            "Bitte importieren Sie den Stapel im SecPKIAdmin-Client (Trustcenter-Verwaltung) und überprüfen Sie die dem Mandanten zugeodneten Trustcenter (Mandanten-Verwaltung).",
            "Details zum Import des Zertifikatstapels finden Sie im SecPKI_Handbuch im Abschnitt 12.2.1.", "",
            "Bitte senden Sie eine E-Mail an 'support@vendor.example',"
                    + " wenn Sie zusätzlich eine aktuelle SecSigner-Version benötigen.",
            "", "Ihr Beispielfirma-Support", "", "", "--", "",
            "Beispielfirma AG                          " + "phone: +49 00 000000-0",
            "Musterstr. 1                              fax:   +49 00 000000-100",
            "D - 00000 Musterstadt                     " + "mailto: support@vendor.example",
            "Germany                                   " + "http://www.vendor.example", "",
            "Handelsregister: HRB 00000                Amtsgericht Musterstadt",
            "Geschäftsführer: Max Mustermann           " + "UST-ID DE000000000" };

    /**
     * Newsletter mail.
     */
    private static final String newsletterMailLines[] = {
            "Sehr geehrte Damen und Herren, ", "", "hier finden Sie unseren aktuellen Newsletter:", "%s", "", "",
            "Ihr Beispielfirma-Support", "", "", "--", "", "Beispielfirma AG                          "
                    + "phone: +49 00 000000-0",
            "Musterstr. 1                              fax:   +49 00 000000-100",
            "D - 00000 Musterstadt                     " + "mailto: support@vendor.example",
            "Germany                                   " + "http://www.vendor.example", "",
            "Handelsregister: HRB 00000                Amtsgericht Musterstadt",
            "Geschäftsführer: Max Mustermann           " + "UST-ID DE000000000" };

}
