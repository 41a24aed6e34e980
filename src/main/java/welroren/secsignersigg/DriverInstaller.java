package welroren.secsignersigg;

/**
 * Marks the owner of the sign units that installs the card reader drivers they need.
 */
public interface DriverInstaller {
}
