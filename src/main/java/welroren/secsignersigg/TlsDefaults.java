/*
 * Declares nothing of its own; everything comes from FieldMetadata.
 */
package welroren.secsignersigg;

public class TlsDefaults extends FieldMetadata {
}
