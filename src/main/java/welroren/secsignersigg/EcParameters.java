package welroren.secsignersigg;
public class EcParameters {}
