package welroren.secsignersigg;

public class CreationReason {
}
