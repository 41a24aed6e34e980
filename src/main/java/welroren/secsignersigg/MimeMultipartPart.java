package welroren.secsignersigg;

public class MimeMultipartPart extends MimeMultipart {

}
