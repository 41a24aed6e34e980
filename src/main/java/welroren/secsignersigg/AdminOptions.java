package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.SwingConstants;

import welroren.secpki.api.SecPkiApiOptions;

/**
 * Optionen fuer SecCardAdmin mit Standardwerten.
 */
public class AdminOptions extends SecPkiApiOptions {
    /**
     * Liefert kein Konfigurationsverzeichnis.
     */
    @Override
    public String getConfigDir() {
        // A null return means no configuration directory is used.
        return null;
    }

    /**
     * Liefert kein Log-Verzeichnis.
     */
    @Override
    public String getLogDir() {
        return null;
    }

    /**
     * Liefert den Standarddateinamen des Authentisierungszertifikats.
     */
    public String getUtilCertFileName() {
        return getProperties().getProperty(
                "welroren.seccardadmin.defaultUtilCertFileName",
                "AuthenticationCert.der");
    }

    /**
     * Liefert den Standarddateinamen des Signaturzertifikats.
     */
    public String getSigCertFileName() {
        return getProperties().getProperty(
                "welroren.seccardadmin.defaultSigCertFileName",
                "SignatureCert.der");
    }

    /**
     * Liefert den Standarddateinamen des Verschluesselungszertifikats.
     */
    public String getDecryptCertFileName() {
        return getProperties().getProperty(
                "welroren.seccardadmin.defaultDecryptCertFileName",
                "EncryptionCert.der");
    }

    /**
     * Liefert die obere Hoehe der Linie im Auswahldialog.
     */
    public int getSelectLineTopHeight() {
        return getProperties().getPropertyInt("welroren.select.linetopheight",
                29);
    }

    /**
     * Liefert die Farbe fuer die Linie im Auswahldialog.
     */
    public Color getSelectLineColor() {
        // Despite the variable name, the default is dark blue (0, 51, 102).
        Color black = new Color(0, 51, 102);
        return getProperties().getPropertyColor("welroren.select.linecolor",
                black);
    }

    /**
     * Liefert die Farbe fuer die Linie im Dialog.
     */
    public Color getDialogLineColor() {
        Color black = new Color(0, 51, 102);
        return getProperties().getPropertyColor("welroren.dialog.linecolor",
                black);
    }

    /**
     * Liefert die Ausrichtung der Linie im Dialog.
     */
    public int getDialogLineAlign() {
        return getProperties().getPropertyInt("welroren.dialog.linealign",
                SwingConstants.CENTER);
    }

    /**
     * Liefert true, wenn das manuelle Suchen nach Karten erlaubt ist.
     */
    public boolean isManualSearchEnabled() {
        // Only a value equal to "on", ignoring case, enables this; any other value disables it,
        // and a missing property counts as "on".
        return getProperties().getProperty("welroren.seccardadmin.manualsearch", "on")
                .equalsIgnoreCase("on");
    }

    /**
     * Liefert true, wenn die Anzeige der weiteren Funktionen erlaubt ist.
     */
    public boolean isUtilityFunctionsEnabled() {
        return getProperties().getProperty("welroren.seccardadmin.utilityfunctions", "on")
                .equalsIgnoreCase("on");
    }
}
