package welroren.secsignersigg;
public class EcKeyPair {}
