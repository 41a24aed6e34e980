package welroren.secsignersigg;

/**
 * Marks a component that shows a document.
 */
public interface ViewerComponent {
}
