package welroren.secsignersigg;

/**
 * Base of the workflow document business objects (document, template and revision): a business
 * object that is also a {@link DocumentTemplate}. The parent is again such a document, so one
 * getParent serves both the business object and the document template view.
 */
public abstract class WorkflDocBase extends BusinessObject implements DocumentTemplate {
	/**
	 * Changing this value makes serialized objects written with the old value unreadable.
	 */
	private static final long serialVersionUID = 20240829001L;

	/**
	 * Subclasses must return a WorkflDocBase, so the chain of parents stays one of documents.
	 */
	@Override
	public abstract WorkflDocBase getParent();
}
