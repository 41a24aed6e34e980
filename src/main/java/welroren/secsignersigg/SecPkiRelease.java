/*
 * Catalogue of releases, listed from newest version down. Each constant holds a display name, a
 * version string, a release date and an HTML changelog. The changelog is built once, when the enum
 * initialises, by chaining HtmlListBuilder calls. ReleaseNotice stores a constant's identifier,
 * version and date as notification parameters, while toMap exposes the display name, changelog and
 * date as a map. latest picks the constant that counts as current.
 */
package welroren.secsignersigg;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

public enum SecPkiRelease {
    /**
     * toString delegates to toHtml, so this changelog is built the same way as the entries using
     * toHtml.
     */
    SEC_PKI_14_2("NorthPKI 14.2", "14.2", LocalDate.of(2024, 12, 24),
            new HtmlListBuilder()
                    .addSection("Signature Portal:")
                    .addItem("Something")
                    .addSection("Dashboard:")
                    .addItem("Introduction of new Notification Center")
                    .addSubItem("Informs admins about important updates, alerts, and potential issues")
                    .addSubItem("Sends email reminders for specific notifications")
                    .addSubItem("Currently available only for admins of the first organization")
                    .toString()),
    /**
     * The CSV sub-item attaches to the Bulk-Sign item because addSubItem targets the last item of
     * the current section. The later sub-item likewise lands under the signer-pattern item.
     */
    SEC_PKI_14_1("NorthPKI 14.1", "14.1", LocalDate.of(2024, 11, 6),
            new HtmlListBuilder()
                    .addSection("Signature Portal:")
                    .addItem("New workflow action type Bulk-Sign to allow sending of one workflow to multiple signers")
                    .addSubItem("Signers can be added via CSV file.")
                    .addItem("Option to link seal certificates to generic user groups")
                    .addItem("Group templates that allow multiple groups to be addressed at once")
                    .addItem("A signer pattern can now define if the signer or the workflow starter should choose the alternative access protection and signature approval method.")
                    .addSubItem("You can also set that the chosen access protection method should also be set as the signature approval method.")
                    .addSection("E-mail signature (SMTP proxy):")
                    .addItem("New option to replace parts of the subject of e-mails to sign.")
                    .toHtml()),
    /**
     * This entry has three sections with one item each, so its HTML has three top-level list
     * entries.
     */
    SEC_PKI_13_17("NorthPKI 13.17", "13.17", LocalDate.of(2024, 9, 26),
            new HtmlListBuilder()
                    .addSection("Signature Portal:")
                    .addItem("Alternative Access Protections for Workflows: You can now set more than one access protection method in a signer pattern. The signer can then choose the method he wants to use.")
                    .addSection("Certificate and smartcard management:")
                    .addItem("Optionally, a Qualified Certificate Statement may be inserted into the generated certificates. In this case the Northwind identity service will mark the certificate as intended either for a person's signature, a legal entity's seal or web site authentication.")
                    .addSection("E-mail signature (SMTP proxy):")
                    .addItem("New option to replace parts of the subject of e-mails to sign.")
                    .toHtml()),
    /**
     * Each pair of sub-items nests under the item added just before it. The escaped character is a
     * Unicode escape inside the string literal.
     */
    SEC_PKI_13_16("NorthPKI 13.16", "13.16", LocalDate.of(2024, 8, 18),
            new HtmlListBuilder()
                    .addSection("Signature Portal:")
                    .addItem("Default Workflow Presets:")
                    .addSubItem("Default workflow presets to adjust the UI components on workflow start page can be edited and altered")
                    .addSubItem("New default workflow preset for the flow of starting a workflow adhoc")
                    .addItem("Setting to forbid same signer in a workflow can be adjusted for each workflow action in the workflow settings for allowed actions")
                    .addItem("New workflow configuration setting to allow similar names when using eID for access protection or signature approval (This is enabled by default)")
                    .addSubItem("If there are more than one firstname or lastname in the eID document the workflow starter can just enter one of them.")
                    .addSubItem("The workflow starter can also enter a name where for example \"ss\" is used instead of \"\u00df\" or where an acute or circumflex is missing.")
                    .addItem("Sending email to workflow starter/manager if the names of the eID document don't match the expected names")
                    .toHtml()),
    /**
     * This entry has a single section: three items and one sub-item under the custom-sender item.
     */
    SEC_PKI_13_15("NorthPKI 13.15", "13.15", LocalDate.of(2024, 7, 11),
            new HtmlListBuilder()
                    .addSection("Signature Portal:")
                    .addItem("Participants and form fields assigned to them are now colored the same, so that it is clear which participant has to fill which form fields.")
                    .addItem("Signer pattern can now add the same action multiple times with other sig approvals e.g. adv. sig with mail otp or sms otp")
                    .addItem("Added an input for a custom sender for every signature step notification and workflow closure email")
                    .addSubItem("This can be turned on and off in the workflow configuration as depending on the configuration of the email service used for the ID-Server, any changes to the sender can result in the email not being send at all")
                    .toHtml());

    /**
     * These fields are package-private and final, set only by the constructor.
     */
    final String name;
    final String version;
    final LocalDate releaseDate;
    final String changes;

    SecPkiRelease(String name, String version, LocalDate releaseDate, String changes) {
        this.name = name;
        this.version = version;
        this.releaseDate = releaseDate;
        this.changes = changes;
    }

    /**
     * Returns one fixed constant rather than deriving it from declaration order or dates. Changing
     * the latest release means editing this line.
     */
    public static SecPkiRelease latest() {
        return SEC_PKI_14_1;
    }

    public String getName() {
        return name;
    }

    public String getChanges() {
        return changes;
    }

    /**
     * Builds a new map on each call. "name" holds the display name rather than the constant's
     * identifier, and "release_date" uses LocalDate.toString, which is ISO year-month-day — the
     * same form ReleaseNotice stores.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("content", getChanges());
        map.put("name", getName());
        map.put("release_date", getReleaseDate().toString());
        return map;
    }

    public LocalDate getReleaseDate() {
        return releaseDate;
    }

    public String getVersion() {
        return version;
    }
}
