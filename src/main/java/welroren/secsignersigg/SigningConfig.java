/*
 * Declares four get/set pairs over configuration objects; every method declares SQLException and
 * SecSignerException, and each setter also declares BoException, so callers must handle all of
 * these.
 */
package welroren.secsignersigg;

import java.sql.SQLException;

public interface SigningConfig {

    	    /**
    	     * Only this getter also declares SecResultException.
    	     */
    	    SignConfigTo getSigningProfile()
    	           throws SecResultException, SecSignerException, SQLException;

    	     void setSigningProfile(SignConfigTo signConfig)
    	           throws BoException, SecSignerException, SQLException;

    	    SignatureFormatTo getTimestampSettings()
    	          throws SecSignerException, SQLException;

    	    void setTimestampSettings(SignatureFormatTo timeSettings)
    	          throws SecSignerException, SQLException, BoException;

    	    ListSettingsTo getRevocationSettings()
    	         throws SecSignerException,  SQLException;

    	     void setRevocationSettings(ListSettingsTo revSettings)
    	         throws SecSignerException, SQLException, BoException;

    	    /**
    	     * Pairs with setPolicy; both use the MailSettings type.
    	     */
    	    MailSettings getPolicy()
    	         throws SecSignerException, SQLException;

    	   void setPolicy(MailSettings mailSettings)
    	         throws SecSignerException, SQLException, BoException;


}
