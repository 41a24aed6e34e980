package welroren.secsignersigg;

public class MimeMessage extends MimePart {

}
