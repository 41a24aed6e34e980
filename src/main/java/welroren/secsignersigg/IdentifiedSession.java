/*
 * Layout provider that also exposes a non-null identifier string.
 */
package welroren.secsignersigg;

import org.jetbrains.annotations.NotNull;

public interface IdentifiedSession extends LayoutProvider
{
	@NotNull String getIdentifier();
}
