/*
 * Audited log settings for one server id: a maximum log level, a JDBC debug level and an active
 * flag. The inherited description is what toString prints.
 */
package welroren.log.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class SecPKILogLevel extends AuditedBusinessObject {
    private static final long serialVersionUID = 100007L;

    protected Long secPKIServerId;
    
    public void setSecPKIServerId(Long secPKIServerId) {
        this.secPKIServerId = secPKIServerId;
    }
    
    protected Integer maxLogLevel;

    public Integer getMaxLogLevel() {
        return maxLogLevel;
    }

    public void setMaxLogLevel(Integer log) {
        maxLogLevel = log;
    }
    
    protected Integer jdbcDebugLevel;

    public Integer getJdbcDebugLevel() {
        return jdbcDebugLevel;
    }

    public void setJdbcDebugLevel(Integer jdbc) {
        jdbcDebugLevel = jdbc;
    }
    
    /**
     * Exposed as getActive and setActive, matching the "active" attribute name.
     */
    protected Boolean active9;
    
    public Boolean getActive() {
        return active9;
    }
    
    public void setActive(Boolean b) {
    	active9 = b;
    }
    
    /**
     * "description" and "dateChanged" have no field or accessor in this class.
     */
    private static final String[] attributeNames = {"description","secPKIServerID","maxLogLevel","jdbcDebugLevel","active", "dateChanged"};
    
    @Override
    public String[] defAttributes() {
        return SecPKILogLevel.attributeNames;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public Long getSecPKIServerId() {
        return secPKIServerId;
    }
}
