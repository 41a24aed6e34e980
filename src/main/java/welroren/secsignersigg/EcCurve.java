package welroren.secsignersigg;
public class EcCurve {}
