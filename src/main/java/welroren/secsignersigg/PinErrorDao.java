/*
 * Stores one row per failed PIN attempt: recordPinError stamps the current time, the PIN account
 * id and the caller-supplied value, then saves it through BaseDao. createBo supplies the empty
 * instance BaseDao works with.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.pintan.bo.PinError;

public class PinErrorDao extends BaseDao<PinError>
{

   public PinErrorDao(RequestContext context, DaoConfig session)
   {
      super(context,session);
   }

   @Override
   protected PinError createBo()
   {
      return new PinError();
   }


   public void recordPinError(Connection con,
                              Long id,
                              String aPin)  throws SQLException, SecSignerException, LengthLimitException
   {
      PinError pinError = new PinError();
      pinError.setDateUsed(new Date());
      pinError.setPinId(id);
      pinError.setPIN(aPin);
      saveBoFlagged(pinError, con, false);
   }// recordPinError
}// PinErrorDao
