package welroren.secsignersigg;

/**
 * Session instance for all service handlers.
 */
public class ServiceSession extends AbstractRequestHandler{
	
}
