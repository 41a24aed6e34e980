package welroren.secsignersigg;
public class DatedAlgorithm {}
