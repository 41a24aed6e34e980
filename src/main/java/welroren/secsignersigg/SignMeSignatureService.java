/*
 * Signature-process operations built on SignMeRemoteSigner, reusing its cached sessions and always
 * constructed without a verification type. Each method gets the shared session, forwards to one
 * SignMeApiSession call and releases it in a finally block. Authorization runs in two steps:
 * authorizeSignature returns bytes that the caller then passes to completeAuthorization.
 * buildSafeName is a standalone helper that turns arbitrary text into a name of at most 80
 * characters that ends in an underscore and the extension.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

/**
 * SignMeRemoteSigner does most of the work.
 * 
 * Logging in and other api calls are implemented in SignMeApiSession.
 */
public class SignMeSignatureService extends SignMeRemoteSigner{
    
    /**
     * Create an instance from a remote signature provider.
     */
    public static SignMeSignatureService fromProvider(RemoteSigProv sigProvider) 
        throws SecSignerException {
        // Maps provider fields onto constructor arguments: the API URL becomes the environment,
        // the partner account and role become username and key alias, and the HTTP basic-auth pair
        // becomes client id and secret.
        return new SignMeSignatureService(
            sigProvider.getSignmeApiUrl(), sigProvider.getOrgId(), 
            sigProvider.getPartnerAccount(),
            sigProvider.getPartnerAccountPwd(), 
            sigProvider.getPartnerRole(),
            sigProvider.getHttpBasicAuthUser(),
            sigProvider.getHttpBasicAuthPwd());
    }
  
    public SignMeSignatureService(String environment, Long orgId, String username, String password,                
            String keyAlias, String clientId, String clientSecret)
            throws SecSignerException {
        // The verification type is null, so only the inherited verification start methods would
        // later set it to FT_E_ID.
        super(environment, orgId, username, password, keyAlias, clientId, clientSecret, null);
    }
    
    public SignatureProcessResponse getSignatureState(String refNum, 
            boolean includeAuthenticationAppInfo, boolean includeCertInfo, boolean includeContent)
        throws SecResultException, SignMeException {
        Logger.logTrace("Checking the sign-me signature process state.");
        try {
            SignMeApiSession session = getSession();
            return session.getSignatureProcess(refNum, includeAuthenticationAppInfo, includeCertInfo, includeContent);
        } finally {
            releaseSession();
        }
    }  
    
    public void confirmSignature(String refNum) throws SignMeException, SecResultException {
        try {
            SignMeApiSession session = getSession();
            session.cancelSignatureProcess(refNum);
        } finally {
            releaseSession();
        }
    }
    
    public SignatureProcessResponse createSignatureProcess(String loginName, String reference, List<SignatureDocument> documents,
                CallbackUrls callbacks)
            throws SecResultException, SignMeException {
        // documents.size() runs before any session is obtained, so a null list fails with a
        // NullPointerException before any login.
        Logger.logVerbose("Creating a sign-me process for " + documents.size() + " hashes.");
        try {
            SignMeApiSession session = getSession();
            // Addressed by login name; createSignerSignatureProcess passes a signer identity id in
            // the second slot instead.
            return session.createSignatureProcess(loginName, null, reference, documents, callbacks);
        } finally {
            releaseSession();
        }
    }
    
    public SignatureProcessResponse createSignerSignatureProcess(String signerIdentityId, String reference,
            List<SignatureDocument> documents, CallbackUrls callbacks)
        throws SecResultException, SignMeException
    {
        try {
            SignMeApiSession session = getSession();
            return session.createSignatureProcess(null, signerIdentityId, reference, documents, callbacks);
        } finally {
            releaseSession();
        }
    }

    /**
     * Step 1/2.
     * 
     * Authorizes the sign-me process with the key alias.
     * 
     * @return the authorization response
     */
    public synchronized byte[] authorizeSignature(String loginName, String refNum)
            throws SecResultException, SignMeException {
        
        // Both authorization steps are synchronized on the instance, so they never run at the same
        // time on one object; the bytes returned here are the input to completeAuthorization.
        Logger.logTrace("Authorizing the sign-me process.");
        
        try {
            SignMeApiSession session = getSession();
            // Uses the key alias fixed at construction, not a per-call value.
            return session.authorizeProcess(loginName, this.keyAlias, refNum);
        } finally {
            releaseSession();
        }
    }
    
    /**
     * Step 2/2.
     * 
     * Completes the authorization of the sign-me process.
     * 
     * @param authResponse
     * @throws SecResultException
     * @throws SignMeException
     */
    public synchronized void completeAuthorization(byte[] authResponse) 
            throws SecResultException, SignMeException {
        
        Logger.logTrace("Authorizing the sign-me process, step 2.");
        
        try {
            SignMeApiSession session = getSession();
            session.authorizeProcessStep2(authResponse);
        } finally {
            releaseSession();
        }
    }
    
    /**
     * Create a meaningful, safe file name with a max length of 80 chars.
     * 
     * This function replaces all unwanted characters by an underscore.
     *  
     * @param srcName
     * @param ext
     * @return the safe name
     */
    public static final String buildSafeName(String srcName, String ext) {
        // Leave room for another underscore.
        final int MAX_LEN = 80 - ext.length() -1;

        // Example: srcName 'My File (v2)' with ext 'pdf' gives MAX_LEN 76 and sanitized text
        // 'my_file__v2_', so the result is 'my_file__v2__pdf'; a returned name never exceeds 80
        // characters.
        String name = sanitize(srcName, MAX_LEN);

        // The extension is joined with an underscore, not a dot.
        return name + "_" + ext;
    }
    
    private static String sanitize(String name, int maxLen) {
        // Truncation happens before mapping, and mapping writes one output character per input
        // character, so the output length equals len.
        int len = Math.min(maxLen, name.length());
        StringBuilder sb = new StringBuilder(len);

        for (int i = 0; i < len; i++) {
            char c = name.charAt(i);
            // Letters and digits of any script pass through lowercased; the five listed
            // punctuation characters are kept, and every other character, including spaces and
            // slashes, becomes an underscore.
            if (Character.isLetterOrDigit(c)) {
                // Lower case name to avoid case problems.
                sb.append(Character.toLowerCase(c));
            } else {
                switch(c) {
                case '+':
                case '&':
                case '-':
                case '.':
                case '_':
                    sb.append(c);
                    break;
                default:
                    sb.append('_');
                }
            }
        }
        
        return sb.toString();
    }
}
