/*
 * Holds a host name and TCP port pair, built from separate values or by splitting a "host:port"
 * string, and neither part changes after construction. equals compares both parts, hashCode is
 * computed once and cached, and toString gives the "host:port" form.
 */
package welroren.http;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class TCPHostPort {
    private final String hostName;

    private final int port;

    /**
     * Zero stands for "not yet computed", so the first hashCode call fills this and later calls
     * reuse it.
     */
    private int cachedHash;

    public TCPHostPort(String hostName, int port) {
        this.hostName = hostName;
        this.port = port;
        // A null hostname makes the constructor throw NullPointerException with this message.
        Objects.requireNonNull(hostName, "Cannot construct a TCPHostPort with null hostname.");
    }

    public TCPHostPort(String hostNamePossiblyIncludingPort, int defaultPort, boolean parseOnly) {
        // a ":port" suffix is searched after a closing bracket, so bracketed IPv6 addresses are not split
        final int colonPos = hostNamePossiblyIncludingPort.indexOf(':', hostNamePossiblyIncludingPort.indexOf(']'));
        // Only a colon past index 0 splits the string. "smtp:587" splits at index 4 into "smtp"
        // and 587. "[::1]:8080" splits after the bracket. "[::1]" or ":25" stays whole as host
        // name with defaultPort.
        if(colonPos > 0) {
            hostName = hostNamePossiblyIncludingPort.substring(0, colonPos);
            // A non-numeric suffix makes Integer.parseInt throw NumberFormatException.
            port = Integer.parseInt(hostNamePossiblyIncludingPort.substring(colonPos + 1));
        } else {
            hostName = hostNamePossiblyIncludingPort;
            port = defaultPort;
        }
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if(! (obj instanceof TCPHostPort)) {
            return false;
        }
        TCPHostPort objCast = (TCPHostPort) obj;
        if(! objCast.hostName.equals(hostName)) {
            return false;
        }
        if(objCast.port != port) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // XORs the UTF-8 bytes, then the port. For "ab" with port 1, 97^98 gives 3, and 3^1 gives
        // 2. Equal objects share host and port, so they get the same hash.
        if(0 == cachedHash) {
            for(final byte currentByte: hostName.getBytes(StandardCharsets.UTF_8)) {
                cachedHash ^= currentByte;
            }
            cachedHash ^= port;
        }
        return cachedHash;
    }

    @Override
    public String toString() {
        return hostName + ":" + port;
    }
}
