/*
 * Answers the key property name and the certificate file name of the over-signature time stamp
 * server for certificate row 0 only.
 */
package welroren.secsignersigg;

import welroren.common.GeneralOptions;

/**
 * Provides the names of the time stamp server certificate settings for row 0.
 */
public class TimestampCertProvider implements SoftKeyReader.FileNameProvider {
    private GeneralOptions options;

    public TimestampCertProvider(GeneralOptions options) {
        this.options = options;
    }
    
    @Override
    public String getKeyFileName(int certRow) {
        // Every other row gives null. The key name is a static property name, while the
        // certificate file name is read from the options instance.
        if(0 == certRow) return GeneralOptions.getOversigTimestampServerCertFilePropName();
        else return null;
    }

    @Override
    public String getCertFileName(int certRow) {
        if(0 == certRow) return this.options.getOversigTimeStampServerCertFilename();
        else return null;
    }
}
