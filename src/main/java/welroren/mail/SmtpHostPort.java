/*
 * Adds SMTP settings to a host and port pair: an optional login name and password, an implicit TLS
 * flag, and nullable STARTTLS and plain-text-only flags. The two constructors mirror the parent's.
 * One takes host and port separately, and the other splits a "host:port" string with a fallback
 * port. equals extends the parent's host and port check with the login and TLS settings. toString
 * reports only whether a password is set.
 */
package welroren.mail;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.http.TCPHostPort;

public class SmtpHostPort extends TCPHostPort {
    private String authUserName;

    private String authPassword;

    private boolean tls;

    private Boolean startTlsToBeUsed;

    private Boolean sendPlainTextOnly;

    public SmtpHostPort(@NotNull String hostName, int port,
            @Nullable String authUserName, @Nullable String authPassword, boolean tlsToBeUsed, @Nullable Boolean startTlsToBeUsed, @Nullable Boolean sendPlainTextOnly) {
        // A null hostName makes the parent constructor throw NullPointerException.
        super(hostName, port);
        this.authUserName = authUserName;
        this.authPassword = authPassword;
        this.tls = tlsToBeUsed;
        this.startTlsToBeUsed = startTlsToBeUsed;
        this.sendPlainTextOnly = sendPlainTextOnly;
    }

    // the trailing long parameter only distinguishes this parsing constructor from the one above
    public SmtpHostPort(@NotNull String hostNamePossiblyIncludingPort, int defaultPort,
            @Nullable String authUserName, @Nullable String authPassword, boolean tlsToBeUsed, @Nullable Boolean startTlsToBeUsed, @Nullable Boolean sendPlainTextOnly, long ignoredDuplicateDummy) {
        // Parsing follows the parent: "smtp:465" gives port 465, and a string without a port
        // suffix gets defaultPort.
        super(hostNamePossiblyIncludingPort, defaultPort, false);
        this.authUserName = authUserName;
        this.authPassword = authPassword;
        this.tls = tlsToBeUsed;
        this.startTlsToBeUsed = startTlsToBeUsed;
        this.sendPlainTextOnly = sendPlainTextOnly;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public boolean isTls() {
        return tls;
    }

    public Boolean isStartTlsToBeUsed() {
        return startTlsToBeUsed;
    }

    public Boolean isSendPlainTextOnly() {
        return sendPlainTextOnly;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof SmtpHostPort)) {
            return false;
        }
        final SmtpHostPort objCast = (SmtpHostPort) obj;
        // Host and port are compared first through the parent. The login name and password use
        // null-tolerant Objects.equals.
        if(! super.equals(objCast)) {
            return false;
        }
        if(! Objects.equals(objCast.authUserName, authUserName)) {
            return false;
        }
        if(! Objects.equals(objCast.authPassword, authPassword)) {
            return false;
        }
        if(objCast.tls != tls) {
            return false;
        }
        if(objCast.startTlsToBeUsed != startTlsToBeUsed) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints for example "smtp:25(user:pwd set, TLS=false, STARTTLS=null)", and the password
        // text itself never appears.
        return super.toString() +
                "(" + authUserName + ":" + (null == authPassword ? "pwd null" : "pwd set") +
                ", TLS=" + tls + ", STARTTLS="+startTlsToBeUsed+")";
    }
}
