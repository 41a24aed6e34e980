/*
 * A transfer object with no fields of its own, serializable through TransferObject.
 */
package welroren.secsignersigg;

public class EmptyTo extends TransferObject {

    private static final long serialVersionUID = 202402132001L;

}
