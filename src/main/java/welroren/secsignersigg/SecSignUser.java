package welroren.secsignersigg;

public class SecSignUser {
}
