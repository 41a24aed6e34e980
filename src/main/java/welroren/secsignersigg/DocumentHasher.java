/*
 * Contract for computing a SHA-256 digest over a document template.
 */
package welroren.secsignersigg;

public interface DocumentHasher {
    Sha256Digest hashDocument(final DocumentTemplate document);
}
