/*
 * Locates and checks the native card reader libraries for the running system, then lists the
 * readers they expose. loadDriver takes the driver directory a subclass supplies and picks the
 * PKCS#11, SecCtApi and PC/SC file names for the operating system and bitness. It stores them in a
 * ReaderOptionsProvider and can then verify the expected files by checksum, restoring missing or
 * mismatched ones from bundled bytes when a subclass provides them. loadDriver must run before the
 * two listing methods.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import welroren.common.GeneralOptions;

public abstract class SmartCardUnitFactory {

    /**
     * Null until loadDriver runs; getReaderNames and getPcscReaderNames dereference it.
     */
    protected ReaderOptionsProvider cardReaderDriver;
    private SignUnitCallback settings;

    public static void setDriverEnabled(boolean flag) {
        driverEnabled = flag;
    }

    public static boolean isDriverEnabled() {
        return driverEnabled;
    }
    /**
     * Static, so one flag is shared by every factory. It starts false and is only read and written
     * through the two static accessors above.
     */
    private static boolean driverEnabled;

    protected SmartCardUnitFactory(SignUnitCallback settings) {
        this.settings = settings;
        Logger.debug("Creating smart card unit factory.");
    }

    protected void loadDriver(boolean verifyBadPractice) throws SignerException {

        String secctapiPath, secpcscPath, secpkcs11Path;

        // The subclass must return a non-null directory. A missing trailing separator is added, so
        // "/opt/drv" becomes "/opt/drv/" on Linux.
        String path = this.getDriverDirectory();
        if (!path.endsWith(File.separator))
            path = path + File.separator;

        secctapiPath = path;    // SecCtApi
        secpkcs11Path = path;   // PKCS#11
        secpcscPath = path;     // PC/SC

        String osName = System.getProperty("os.name");
        // When the JVM does not report its data model, the 32-bit file names are chosen.
        String dataModel = System.getProperty("sun.arch.data.model");
        boolean is64bit = false;
        if (null != dataModel)
            is64bit = dataModel.equals("64");

        if ("Linux".equals(osName)) {
            // No PKCS#11 library is set on Linux or Mac OS X, so the provider gets a null PKCS#11
            // path there.
            secpkcs11Path = null;
            secctapiPath += is64bit
                ? "libsecCtApiLux86_64.so"
                : "libsecCtApiLux86.so";
            secpcscPath += is64bit
                ? "libsecpcsc64.so"
                : "libsecpcsc.so";
        } else if ("Mac OS X".equals(osName)) {
            secpkcs11Path = null;
            secctapiPath += "libsecCtApiMacOSX.jnilib";
            secpcscPath += "libsecPcscMacOSX.jnilib";
        } else {     // fall back to Windows
            secpkcs11Path += is64bit
                ? "secpkcs11_64.dll" : "secpkcs11.dll";
            secctapiPath += is64bit
                ? "secctapi64.dll" : "secctapi.dll";
            secpcscPath += is64bit
                ? "secpcsclib64.dll" : "secpcsclib.dll";
        }


        cardReaderDriver = new ReaderOptionsProvider(secpkcs11Path, secctapiPath, secpcscPath);

        // The check runs after the provider is stored, so cardReaderDriver is already set when the
        // SignerException with code 608 is thrown.
        if (verifyBadPractice)
            if (!this.checkDriverFiles())
                throw new SignerException(608, true, "Missing card reader driver file or bad driver checksum.");
    }

    protected SignUnitCallback getSettings() {
        return settings;
    }

    protected abstract String getDriverDirectory();

    protected abstract byte[] getDriverData();

    protected abstract void setDriverDirectory(String path) ;



    protected abstract GeneralOptions getOptions();




    /**
     * Checks that all card reader driver files for the current operating system
     * exist and have a correct checksum. Returns false on any error.
     */
    public boolean checkDriverFiles() {
        try {
            boolean result;

            // A null os.name makes this String switch throw, and the catch turns that into false.
            switch (System.getProperty("os.name")) {
              case "Linux":
                // Both the 32-bit and the 64-bit files must pass, whatever the JVM's bitness. The
                // && chain stops at the first failing file, so later files are neither checked nor
                // restored.
                return this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecCtApiLux86.so") &&
                       this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecCtApiLux86_64.so") &&
                       this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecpcsc.so") &&
                       this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecpcsc64.so");

              case "Mac OS X":
                return this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecCtApiMacOSX.jnilib") &&
                       this.verifyDriverFile(getDriverDirectory() + File.separator + "libsecPcscMacOSX.jnilib");

              default:
                result = this.verifyDriverFile(getDriverDirectory() + File.separator + "secctapi.dll") &&
                         this.verifyDriverFile(getDriverDirectory() + File.separator + "secctapi64.dll") &&
                         this.verifyDriverFile(getDriverDirectory() + File.separator + "secpkcs11.dll") &&
                         this.verifyDriverFile(getDriverDirectory() + File.separator + "secpkcs11_64.dll") &&
                         this.verifyDriverFile(getDriverDirectory() + File.separator + "secpcsclib.dll") &&
                         this.verifyDriverFile(getDriverDirectory() + File.separator + "secpcsclib64.dll");
                break;
            }
            return result;
        } catch (Exception ex) {
            Logger.exception(ex);
            return false;
        }
    }

    /**
     * Returns true only on a checksum match. A missing file is first written from the bundled
     * bytes and those bytes are checked. An existing file is read from disk and, on mismatch,
     * deleted and replaced by the bundled copy if that copy matches.
     */
    private final boolean verifyDriverFile(String file) {
        boolean result = false;
        InputStream in = null;

        File can = new File(file);

        // a missing file is restored from the bundled driver, if available
        if (!can.exists()) {
            byte[] bytes = this.readDriverFromJar(EnvPathUtils.getFileName(file));
            if (null == bytes) {
                Logger.error("Card reader driver file " + file + " is missing.");
                return false;
            }
            in = new ByteArrayInputStream(bytes);

            try {
                Logger.debug("Will write driver from jar file to file '" + file + "'.");
                FileUtils.writeFile(file, bytes);
            } catch (Exception dex) {
                Logger.error("Cannot copy driver to '" + file + "':" + dex.getMessage());
                Logger.exception(dex);
                return false;
            }
        }

        try {
            if (null == in) {
                in = new FileInputStream(can);
            }

            result = SmartCardManager.matchesDriverChecksum(in, file);
            in.close();

            if (!result) {
                Logger.error("Wrong checksum for '" + file + "'. Will delete the file.");

                // The file is deleted before the bundled copy is tried. If no bundled copy exists
                // or it also mismatches, the file stays gone and the result is false.
                can.delete();

                byte[] bytes = this.readDriverFromJar(EnvPathUtils.getFileName(file));
                if (null != bytes) {
                    InputStream input = new ByteArrayInputStream(bytes);

                    // The result now reflects the bundled bytes, so a matching bundled copy turns
                    // a failed check into true.
                    result = SmartCardManager.matchesDriverChecksum(input, file);
                    input.close();

                    if (result) {
                        FileUtils.writeFile(file, bytes);

                        try {
                            Logger.debug("Correct checksum for driver from jar file. Will write driver from jar file to file '" + file + "'.");
                            FileUtils.writeFile(file, bytes);
                        } catch (Exception wex) {
                            Logger.error("Cannot copy driver to '" + file + "':" + wex.getMessage());
                            Logger.exception(wex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error("Cannot compute checksum for " + file + " :" + ex);
            result = false;
        }

        return result;
    }

    public String[] getReaderNames() throws SecSignerException {
        return PcscCard.listReaders(cardReaderDriver.getPcscPath());
    }

    /**
     * Lists token labels through Pkcs11Reader using the PKCS#11 path, which loadDriver sets to
     * null on Linux and Mac OS X.
     */
    public String[] getPcscReaderNames() throws SecSignerException {
        return Pkcs11Reader.listTokenLabels(cardReaderDriver.getPkcs11Path());
    }

    /**
     * Returning null means a missing or mismatched driver file cannot be restored, so verification
     * fails for it unless a subclass overrides this.
     */
    protected byte[] readDriverFromJar(String file) {
        // no bundled driver unless overridden
        return null;
    }
}
