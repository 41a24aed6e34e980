package welroren.secsignersigg;

public class SessionUser {
}
