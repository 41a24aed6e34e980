package welroren.secsignersigg;

public class CallbackUrls {
    
    private final String successUrl;
    private final String cancelUrl;
    private final String failUrl;
    
    /**
     * Create a CallbackUrls where all three urls have the same value.
     */
    public static CallbackUrls forUrl(String url) {
        return new CallbackUrls(url);
    }
    
    /**
     * Create a CallbackUrls where the three urls differ.
     * 
     * The cancelURL and failURL append an additional query paramter.
     */
    public static CallbackUrls forConfig(String urlPropName) {
        // Success goes to the plain url; fail and cancel carry their own query marker so the
        // target can tell them apart.
        return new CallbackUrls(urlPropName, 
            Url.appendQuery(urlPropName, "FailSigProcess"), 
            Url.appendQuery(urlPropName, "CancelSigProcess"));
    }

    /**
     * Create a CallbackUrls where all three urls have the same value.
     * 
     * @param url
     */
    private CallbackUrls(String url) {
        this(url, url, url);
    }

    /**
     * Create a CallbackUrls where the three urls differ.
     */
    public CallbackUrls(String successUrl, String failUrl, String cancelUrl) {
        super();
        this.successUrl = successUrl;
        this.cancelUrl = cancelUrl;
        this.failUrl = failUrl;
    }

    public String getSuccessUrl() {
        return successUrl;
    }

    public String getCancelUrl() {
        return cancelUrl;
    }

    public String getFailUrl() {
        return failUrl;
    }

}
