/*
 * Interface with no members; JpegDecoder implements it without gaining any methods.
 */
package welroren.secsignersigg;

public abstract interface ImageDecoder3
{
}
