package welroren.secsignersigg;

public class ProfileStatus {
}
