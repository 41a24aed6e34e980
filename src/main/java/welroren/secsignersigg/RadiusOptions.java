package welroren.secsignersigg;

import welroren.common.GeneralOptions;

/**
 * Command line options of a log-in proxy and their default values.
 */
public class RadiusOptions extends GeneralOptions {
	// Inherit the default command line options.

	protected RadiusOptions() 
	{
	}
}
