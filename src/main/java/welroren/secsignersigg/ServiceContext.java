package welroren.secsignersigg;

/**
 * The services and configuration of the running application server.
 */
public class ServiceContext
{
}
