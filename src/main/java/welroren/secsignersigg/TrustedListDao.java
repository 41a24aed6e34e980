package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import welroren.secpki.bo.TrustedList;

/**
 * Business logic for cached eIDAS Trusted Lists, stored as TrustedList entries.
 */
public class TrustedListDao extends BaseDao<TrustedList> {

  public TrustedListDao(RequestContext requestContext, DaoConfig config) {
    super(requestContext, config);
  }

  @Override protected TrustedList createBo() {
    return new TrustedList();
  }

  /**
   * Delegates with false as the third argument, so both saveEntity variants behave the same for
   * this class.
   */
  @Override
  public void save(BusinessObject object, Connection connection)
      throws SQLException, SecSignerException, LengthLimitException {
    saveBoFlagged(object, connection, false);
  }

  /**
   * Save an eIDAS Trusted List in the database.
   * @param update True if the existing entry is updated, false if a new entry is added.
   * @param eidasTL The Trusted List to save.
   * @param tlTerritory The territory to store. If null on an update, only the hash is updated.
   * @param tlHash The hash of the Trusted List.
   * @param tlName The name that selects the entry to update.
   * @param tlURL The URL of the Trusted List.
   * @param connection The JDBC DB connection.
   * @throws SecSignerException If an update does not modify exactly one row.
   */
  public void saveTrustedList(boolean update, EuTrustedList eidasTL, String tlTerritory, byte[] tlHash, String tlName, String tlURL, Connection connection)
      throws SecSignerException, BoException, SQLException {
    if (update) {
      // The filter sets only the name, so the update hits every row with this name; the row count
      // check below catches zero or several matches.
      TrustedList whereTL = new TrustedList();
      whereTL.setTrustedListName(tlName);

      TrustedList valueBO = new TrustedList();
      valueBO.setTerritory(tlTerritory);
      valueBO.setTlHash(tlHash);
      valueBO.setTlURL(tlURL);
      valueBO.setSeqNum(eidasTL.getSequenceNumber());
      valueBO.setIssueDate(eidasTL.getListIssueDate());
      valueBO.setNextUpdate(eidasTL.getNextUpdate());
      valueBO.setImportDate(new Date());

      // Restricting the selected attributes keeps the other fields set above out of the update.
      if (null == tlTerritory) {
        // Without a territory only the hash is updated.
        String[] selectedAttributesToUpdate = { "tlHash" };
        valueBO.setSelectedAttributes(selectedAttributesToUpdate);
      }

      long nrOfModifiedTLs = this.update(valueBO, whereTL, connection);
      // Zero or several modified rows are both errors; callers get an exception, not a partial
      // success.
      if (1 != nrOfModifiedTLs) {
        throw new SecSignerException("The update of the cached eIDAS Trusted List from "
            + tlURL + " has updated " + nrOfModifiedTLs + " rows instead of 1.");
      }
    } else {
      TrustedList tlBO = new TrustedList();
      tlBO.setTlURL(tlURL);
      tlBO.setTerritory(tlTerritory);
      tlBO.setTlHash(tlHash);
      // On insert the name comes from the list's scheme territory, so later updates must pass that
      // same value as tlName to find the row.
      tlBO.setTrustedListName(eidasTL.getSchemeTerritory());
      tlBO.setSeqNum(eidasTL.getSequenceNumber());
      tlBO.setIssueDate(eidasTL.getListIssueDate());
      tlBO.setNextUpdate(eidasTL.getNextUpdate());
      tlBO.setImportDate(new Date());

      this.save(tlBO, connection);
    }
  }

}
