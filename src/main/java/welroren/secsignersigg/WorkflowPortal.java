/*
 * Declares a subclass of RemoteSignatureAccountResource that adds no members, so it behaves
 * exactly as its parent.
 */
package welroren.secsignersigg;

public class WorkflowPortal extends RemoteSignatureAccountResource {
}
