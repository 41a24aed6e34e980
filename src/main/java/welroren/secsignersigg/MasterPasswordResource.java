/*
 * Takes a master password from a POST body, uses it to initialize password decryption, and reports
 * whether that worked in a "success" flag. GET and DELETE are refused, and there is no HTML view.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

public class MasterPasswordResource extends AbstractRestResource {
  @Override
  protected void doGet(RequestContext reqCtx, Connection conn) throws RestException {
    throw methodNotAllowed();
  }
  
  /**
   * Initializes the password decryption with the "masterPassword" of the request body
   * and puts a "success" flag into the result.
   */
  @Override
  protected void doPost(RequestContext reqCtx, Connection conn) throws RestException {
    if(this.isUsingRestDefaults()) {
      throw new RestException("Wrong number of parameter in URL for this request.", 400);
    }
    JsonObject requestObject = this.getRequest().getJsonBody();
    // A request without a JSON body returns without error and without a "success" entry.
    if(null != requestObject) {
      String masterPassword = requestObject.getString("masterPassword");
      if(null == masterPassword) {
        throw new RestException("Master password missing in the request.", 400);
      }
      Logger.logInfo("Initializing the password decryption using the master password entered at the dash board.");
      boolean success = true;
      try {
        // A CryptoException is not passed on. The request still completes and reports success as
        // false, so callers must check the flag.
        PasswordUtil.initialize(masterPassword);
      }
      catch(CryptoException ex) {
        // Only the exception message is logged, never the password value.
        Logger.logError("Could not use the master password entered at the dash board: " + ex.getMessage());
        Logger.logException(ex);
        success = false;
      }
      // Send the result including the flag
      result.put("success", Boolean.valueOf(success));
    }
  }

  @Override
  protected void doDelete(RequestContext reqCtx, Connection conn) throws RestException {
    throw methodNotAllowed();
  }
  
  @Override
  public StringBuilder createHtml() {
    Logger.logError("There is no MasterPassword HTML template to render.");
    return null;
  }

  @Override
  protected Set<Integer> allowedMethods() {
    return methodsPostPut;
  }
}
