/*
 * Empty interface whose registered default implementation is DefaultServiceContract.
 */
package welroren.secsignersigg;

public interface ServiceContract {
}
