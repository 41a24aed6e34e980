package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import welroren.secpki.bo.SignedDocHash;

/**
 * Assigns missing SignedDocHashIDs.
 */
public class SignedDocHashIdAssigner
  extends
    BaseDao<SignedDocHash>
{

  /**
   * Creates a new SignedDocHashIdAssigner object.
   * @param context The request context in which this object is used.
   * @param session The server session in case of server side usage.
   */
  public SignedDocHashIdAssigner(
    RequestContext context,
    DaoConfig session
  ) {
    super(
      context,
      session
    );
  }

  @Override
  protected SignedDocHash createBo() {
    return new SignedDocHash();
  }

  /**
   * Assigns missing SignedDocHashID values.
   * 
   * @param con Open connection.
   * 
   * @throws SQLException If an SQL related error occurs.
   * @throws SecSignerException If another error occurs.
   * @throws BoException If a business object error occurs.
   */
  public void assignMissingIds (
    Connection con
  ) throws SQLException, SecSignerException, BoException {
    
    SignedDocHash signedDocHashPattern = new SignedDocHash ();
    Long idx = this.maxColumn (
      new SignedDocHash (),
      "SignedDocHashID",
      con
    );
    Logger.logInfo ("Maximum ID in SignedDocHash is " + idx);
    
    // A null maximum means no ids exist yet, so numbering starts after zero.
    if (null == idx)
      idx = Long.valueOf (0L);
    
    // The next ID to assign.
    int freeId = idx.intValue () + 1;
    String orderAttribute = "dateCreated";
    Logger.logTrace (
      "Looking for SignedDocHash entries without ID."
    );

    signedDocHashPattern.setUpdateNullAttributes (
      new String [] {
        "SignedDocHashID"
      }
    );
    // Entries are numbered in creation order, oldest first.
    signedDocHashPattern.setCode (orderAttribute + " ASC");
    // The modified time field is set to 1000 on the query pattern, and this value goes into every
    // findAll.
    signedDocHashPattern.setModifiedTime (1000L);

    boolean allChanged = false;
    List signDocHashList = null;
    SignedDocHash foundHash = null;
    SignedDocHash selHashPattern = null;
    SignedDocHash nullHashPattern = null;

    // The loop repeats until the query returns nothing, so every batch must take its rows out of
    // the result; otherwise it never ends.
    while (! allChanged) {
      signDocHashList = this.findByExample (signedDocHashPattern, con);

      if (signDocHashList.isEmpty () == true) {
        allChanged = true;
        continue;
      }

      for (
        Iterator it = signDocHashList.iterator ();
        it.hasNext ();
      ) {
        foundHash = (SignedDocHash) it.next ();

        // Any row that already has an id aborts the run, before later rows get ids.
        if (null != foundHash.getId ())
          throw new SecSignerException (
            "Found SignedDocHash with ID " + foundHash.getId ()
            + " in the list of hashes which shall get an ID."
          );
        
        nullHashPattern = new SignedDocHash();
        nullHashPattern.setId (Long.valueOf (freeId));
        selHashPattern = new SignedDocHash();
        // Rows are matched by their signature hash, so two rows with the same hash would both
        // receive this id.
        selHashPattern.setSigHash (foundHash.getSigHash ());

        this.update (nullHashPattern, selHashPattern, con);
        ++ freeId;
      }

      this.clearCache ();
      Logger.logTrace (
        "Assigned IDs to " + signDocHashList.size () + " SignedDocHashes."
      );
      // Committing per batch keeps ids that were already assigned even if a later batch fails.
      con.commit ();
    }

    this.clearCache ();
    // After the run, the database sequence has to be started at the logged value so new rows do
    // not reuse assigned ids.
    Logger.logTrace (
      "Finished ID assignment to SignedDocHash. Next free ID and thus start value of data base sequence SignedDocHashID shall be "
      + freeId
    );
  }
}
