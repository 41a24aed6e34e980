/*
 * Declares a single callback that resolves a string value for an org.
 */
package welroren.secsignersigg;

import java.sql.Connection;

public interface ValueResolver
{
  public String resolve(Long orgId, RequestContext ctx, Connection con) throws SecSignerException;
}
