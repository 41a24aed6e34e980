package welroren.secsignersigg;

public class ConditionMatcher {
}
