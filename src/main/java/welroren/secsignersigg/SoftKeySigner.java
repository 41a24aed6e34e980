package welroren.secsignersigg;

public class SoftKeySigner extends TlsAuthenticatorAdapter {
    
    /**
     * Create a new instance using the TLS client authentication key file
     * configured in the settings.
     *
     * @param context Provides the settings for the file names.
     * @param config Provides the key file and its password.
     * @throws SecSignerException
     */
    public SoftKeySigner(RequestContext context, ServerConfig config) throws SecSignerException {
        super(new SoftCertKeyStore(new ConfigCallbacks(context.getSettings()), 
                config.getTlsAuthClientPrivKeyFile(), null, config.getTlsAuthClientPrivKeyPassword()));
    }
  
    public static class ConfigCallbacks implements SoftKeyReader.FileNameProvider {
        private ServerConfig config;
      
        /**
         * The constructor is private, so only code inside SoftKeySigner can create these
         * callbacks.
         */
        private ConfigCallbacks(ServerConfig config) {
          this.config = config;
        }
      
        @Override
        public String getKeyFileName(int keyStoreID) {
            // Only key store 0 is supported; every other id gets null.
            return keyStoreID == 0 ? ServerConfig.tlsAuthClientCertKey() : null;
        }
      
        @Override
        public String getCertFileName(int keyStoreID) {
          return keyStoreID == 0 ? config.getTlsAuthClientCertFile() : null;
        }
    }
}
