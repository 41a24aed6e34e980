/*
 * Reads and writes DocHashSig records through the generic PortalBL base. createBo supplies empty
 * instances, findByDocumentId searches with an example object that carries only the document id,
 * and saveDocHashSig wraps the inherited save so that any failure reaches the caller as a
 * StorageException.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.mobile.portal.bo.DocHashSig;

public class DocHashSigDao extends PortalBL<DocHashSig> {
  
  public DocHashSigDao(final RequestContext requestContext,
                      final DaoConfig appServerThread) {
    super(requestContext, appServerThread);
  }
  
    
  /**
   * @pre None.
   * @post A new empty Bo of the appropriate type is returned.
   * @return A new empty business object.
   */  
  protected DocHashSig createBo() {
    return new DocHashSig();
  } 
  
  /**
   * Returns the single matching record. It returns null when nothing matches, and also when the
   * query fails with an SQLException, which is logged rather than passed on. It throws BoException
   * when two or more records share the id.
   */
  public DocHashSig findByDocumentId(final long sdeDocumentId, final Connection connection) throws BoException {
    DocHashSig instanceToMatch;
    List<DocHashSig> resultList;
    
    instanceToMatch = new DocHashSig();
    instanceToMatch.setSdeDocumentId(Long.valueOf(sdeDocumentId));
    
    try {
      resultList = findByExample(instanceToMatch, connection);
      if (resultList.isEmpty()) {
        return null;
      }
      if (resultList.size() != 1) {
        throw new BoException("More than one DocHashSig entry found for a single document id.");
      }
      return resultList.get(0);
    } catch (SQLException sqlExc) {
      Logger.logExceptionWithMessage(sqlExc, "Cannot get DocHashEntry for document with id '" + sdeDocumentId + "'.");
    }
    return null;
  }

  /**
   * Every exception from save, checked or runtime, is logged with its cause and then replaced by a
   * StorageException that carries only a fixed message.
   */
  public void saveDocHashSig(final DocHashSig docHashSig, final Connection sqlConnection) throws StorageException {
    try {
      save(docHashSig, sqlConnection);
    } catch (Exception exc) {
      Logger.logExceptionWithMessage(exc, "Cannot save DocHashSig entry in database.");
      throw new StorageException("Cannot save DocHashSig entry in database.");
    }
  }

 
}
