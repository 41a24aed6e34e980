package welroren.secsignersigg;
public class AeadCipherBase {}
