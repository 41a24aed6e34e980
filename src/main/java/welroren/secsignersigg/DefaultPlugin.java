/*
 * Default PluginContract implementation, registered as a service component, with no members.
 */
package welroren.secsignersigg;

@ServiceComponent
public class DefaultPlugin implements PluginContract {
}
