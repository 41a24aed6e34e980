/*
 * Exception for errors reported by the remote signing service, carrying an error code that is
 * either passed in or read from the message text. getErrorCode, splitMessageParts and the fallback
 * paths read super.getMessage, so they never recurse into the overridden getMessage. getMessage
 * decorates the raw text with a looked-up description or fixed advice, while translateMessage
 * picks a localized text from the static MESSAGES table and otherwise falls back to getMessage.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class SignMeException extends Exception {
    private static final long serialVersionUID = 20220121001L;
    
    /**
     * Language code to a map from error code to text; filled once in the static block with English
     * and German entries for a single code, and this class adds nothing afterwards.
     */
    private static HashMap<String, HashMap<String, String>> MESSAGES = new HashMap<String, HashMap<String, String>>();
    
    static {
        HashMap<String, String> enMessages = new HashMap<String, String>();
        HashMap<String, String> deMessages = new HashMap<String, String>();
        MESSAGES.put("en", enMessages);
        MESSAGES.put("de", deMessages);

        enMessages.put("E001.000.04/040004", "Invalid value");
        deMessages.put("E001.000.04/040004", "Ung\u00fcltiger Wert");
    }
    /**
     * Null means getErrorCode derives the code from the message text on each call.
     */
    private String errorCode;

    public SignMeException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }
    
    public String translateMessage(String languageCode) {
        String errorCode = getErrorCode();
        String[] parts = this.splitMessageParts();
        String msg = null;
        
        // An unknown language or an unknown code logs a warning and falls through to getMessage,
        // so the caller gets the decorated message instead of a translation.
        if(MESSAGES.get(languageCode) != null) {
            msg = MESSAGES.get(languageCode).get(errorCode);
            // Append details in brackets.
            if(msg != null) {
                // Only for this code, the second slash-separated part of the message is appended
                // as detail; a message without a second part appends nothing.
                if(parts != null && parts.length > 1 && "E001.000.04/040004".equals(errorCode)) {
                    msg = msg + " (" + parts[1] + ")";
                }
                return msg;
            } else {
                Logger.logWarning("Could not find a SignMe error message for errorcode '" + errorCode+"' and language '" + languageCode+"'.");
            }
        } else {
            Logger.logWarning("Could not find a SignMe error message for language '" + languageCode+"'.");
        }
        
        return this.getMessage();
    }

    /**
     * Check if we have a known error code and use lookUpMessage to get the associated localized message.
     * 
     * Otherwise, return the exception message. 
     */
    @Override
    public String getMessage() {
        try {
            String msg = super.getMessage();
            
            // Lookup a localized error message for the given error code.
            String errorCode = this.getErrorCode();
            // A lookup result that differs from the code counts as a known description; for
            // example code C with text T and message M gives 'T (C: M)'.
            String errMsg = ErrorMessages.lookUpMessage(errorCode);
            
            if(!errMsg.equals(errorCode)) {
                return errMsg + " (" + errorCode + ": " + msg + ")";
            }
            
            // Generate a reason for known errorcodes.
            switch (errorCode) {
                case "E002.001.30/08101e":
                    msg = msg + " You should have been sent an email of the SignMe Portal. "
                            + "Please check your mail account and follow the instructions in the mail "
                            + "to login at SignMe Portal and complete the registration.";
                    break;

                case "E002.004.09/084009":
                    msg = msg + " Please sign in at the SignMe Portal and check the signature certificates. Probably you need to create them first.";
                    break;
                    
                case "E001.000.01/040001":
                case "E001.000.04/040004":
                    break;

                default:
            }
            
            return "SignMe Portal: " + msg;

        } catch(Exception ex) {
            // Any failure while decorating falls back to the undecorated message.
            Logger.logException(ex);
            return super.getMessage();
        }
    }

    public String getErrorCode() {
        if(null != errorCode) {
            return errorCode;
        }
        
        String message = super.getMessage();
        if(message == null) {
            return null;
        }
        
        String[] parts = StringUtil.splitOnChar(message, '/');
        // Example: a message 'p0/p1/c0/c1' splits into four parts and gives 'c0/c1'; any other
        // number of parts returns the whole message as the code.
        if(parts != null && parts.length == 4) {
            // The last two parts of the message form the error code.
            return parts[2] + '/' + parts[3];
        }
        
        return message;
    }

    private final String[] splitMessageParts() {
        return StringUtil.splitOnChar(super.getMessage(), '/');
    }
}
