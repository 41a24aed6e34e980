/*
 * Bean of listener settings (port, bind address, backlog, domain) and a list of string entries.
 * TransferObject.copyFromBo and fromMap fill it through the setters below, which they match by
 * property name.
 */
package welroren.secsignersigg;

import java.util.Collections;
import java.util.List;

/**
 * List settings. Defaults come from ServerConfig constants, and entries default to an
 * immutable empty list.
 */
public class ListSettingsTo extends TransferObject {

    private static final long serialVersionUID = -5729698923875006270L;

    private Integer port = ServerConfig.inboxPortDefault;
    /**
     * Has no default and starts null.
     */
    private String bindAddress;
    private Integer listenBacklog = ServerConfig.inboxListenBacklogDefault;
    private String inboxDomain = "";
    /**
     * Because the default is immutable, adding to getEntries() throws
     * UnsupportedOperationException until setEntries installs a modifiable list.
     */
    private List<String> entries = Collections.emptyList();

    public Integer getPort() {
        return port;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public String getInboxDomain() {
        return inboxDomain;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setBindAddress(final String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void setListenBacklog(final Integer listenBacklog) {
        this.listenBacklog = listenBacklog;
    }

    public void setInboxDomain(final String inboxDomain) {
        this.inboxDomain = inboxDomain;
    }

    public List<String> getEntries() {
        return entries;
    }

    /**
     * Stores the list by reference. Passing null replaces the empty default, after which
     * getEntries returns null.
     */
    public void setEntries(final List<String> entries) {
        this.entries = entries;
    }

}
