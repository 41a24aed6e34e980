package welroren.secsignersigg;
public class EcPrivateKey {}
