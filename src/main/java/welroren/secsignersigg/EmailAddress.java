/*
 * Holds a mail address with an optional display name, parsed from or formatted as "Name
 * <address>". Equality and hashing use only the address, with case ignored. formatNameAndAddress
 * can MIME-encode the display name through MimeCodec for use in headers.
 */
package welroren.secsignersigg;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class EmailAddress {

    private String displayName;
    private String address;

    public EmailAddress(String displayName, String address) {
        this.displayName = displayName;
        this.address = address;
    }

    public EmailAddress(@NotNull String nameAndAddress) {
        Objects.requireNonNull(nameAndAddress, "Parameter is null in ImapNameAndAddress constructor.");
        int addressStart = nameAndAddress.indexOf('<');
        boolean hasDisplayName = 0 <= addressStart;
        if (hasDisplayName) {
            this.displayName = nameAndAddress.substring(0, addressStart).trim();
            addressStart++;
            this.address = nameAndAddress.substring(addressStart);
            int addressEnd = this.address.indexOf('>');
            if (0 <= addressEnd) {
                this.address = this.address.substring(0, addressEnd);
            }
        } else {
            this.address = nameAndAddress;
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * Equality compares only the address, ignoring case and ignoring the display name. An object
     * with a null address never equals anything, including itself. hashCode is overridden to
     * match.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EmailAddress)) {
            return false;
        }
        String otherAddress = ((EmailAddress) o).getAddress();
        if (address != null) {
            return address.equalsIgnoreCase(otherAddress);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        if (address == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < address.length(); ) {
            int cp = address.codePointAt(i);
            // Folding each code point through upper case and then lower case makes addresses that
            // differ only in letter case hash alike, in line with equalsIgnoreCase in equals.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        return h;
    }

    public static String formatNameAndAddress(String displayName, String address, boolean encodeText, String charset) {
        if (displayName != null) {
            String displayText = displayName;
            if (encodeText) {
                displayText = MimeCodec.encodeHeader(displayName, charset);
                // An encoded result of unchanged length is treated as plain text. A comma in it
                // would read as an address separator, so the name is wrapped in quotes unless it
                // already starts with one.
                if ((displayName.length() == displayText.length())
                    && (displayName.indexOf(',') >= 0)
                    && !displayName.startsWith("\"")) {
                    displayText = new StringBuilder()
                        .append("\"")
                        .append(displayName)
                        .append("\"")
                        .toString();
                }
            }
            return new StringBuilder()
                .append(displayText)
                .append(" <")
                .append(address)
                .append(">")
                .toString();
        } else {
            // Without a display name, only the bare address is returned, without angle brackets.
            return address;
        }
    }

    public String format(String charset) {
        return formatWith(true, charset);
    }

    @Override
    public String toString() {
        // Formats without encoding, so the display name appears exactly as given.
        return formatWith(false, null);
    }

    private final String formatWith(boolean encodeText, String charset) {
        return formatNameAndAddress(this.displayName, this.address, encodeText, charset);
    }

}
