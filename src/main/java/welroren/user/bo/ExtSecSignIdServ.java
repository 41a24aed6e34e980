/*
 * Holds a host name and a port number as a pair. defAttributes lists exactly these two fields, and
 * the setters store any value, including null or a number outside the port range.
 */
package welroren.user.bo;

import welroren.secsignersigg.BusinessObject;

public class ExtSecSignIdServ extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "hostName",
        "port",
    };

    protected String hostName;
    protected Long port;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Long getPort() {
        return port;
    }

    public void setPort(Long port) {
        this.port = port;
    }
}
