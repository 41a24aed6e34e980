package welroren.secsignersigg;

import java.sql.Connection;

/**
 * A sign request that only holds the data to sign and a database connection.
 */
public class DatabaseDocument extends SignableDocument {

  /**
   * Construct an object containing the data to sign and an open database connection.
   *
   * @param dataToSign
   *  the data to sign
   * @param conn
   *  an open database connection
   */
  public DatabaseDocument(byte dataToSign[], Connection conn) {
    // Only the data and the connection are set; every other request field passes null.
    super(dataToSign, null, null, null, null, null, null, null, null, null, conn);
  }
}
