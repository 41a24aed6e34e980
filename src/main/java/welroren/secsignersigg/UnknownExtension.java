package welroren.secsignersigg;
public class UnknownExtension {}
