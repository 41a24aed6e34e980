package welroren.secsignersigg;

public class UserDataField {
}
