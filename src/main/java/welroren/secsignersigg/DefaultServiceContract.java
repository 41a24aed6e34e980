/*
 * Service-component implementation of ServiceContract with no members of its own.
 */
package welroren.secsignersigg;

@ServiceComponent
public class DefaultServiceContract implements ServiceContract {

}
