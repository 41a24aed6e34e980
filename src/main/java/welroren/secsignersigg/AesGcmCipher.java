package welroren.secsignersigg;
public class AesGcmCipher {}
