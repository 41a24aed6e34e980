/*
 * Result-code message that sets its type code to 66 and adds no fields.
 */
package welroren.secsignersigg;

public class ServerStatusMessage extends ResultCodeResponse {
    public ServerStatusMessage(int resultCode) {
        super(resultCode);
        this.setTypeCode(66);
    }
}
