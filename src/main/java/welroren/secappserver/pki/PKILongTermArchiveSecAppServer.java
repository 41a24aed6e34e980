package welroren.secappserver.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import welroren.secpki.bo.SigDocOverHash;
import welroren.secpki.bo.SigDocOverSig;
import welroren.secpki.bo.SignedDocHash;
import welroren.secsignersigg.AbstractRequestHandler;
import welroren.secsignersigg.BinaryBlocksResponse;
import welroren.secsignersigg.CountResponse3;
import welroren.secsignersigg.DimensionsResponse;
import welroren.secsignersigg.EvidenceRecord;
import welroren.secsignersigg.HashTreeArchiver;
import welroren.secsignersigg.HashesToBeOversignedRequest;
import welroren.secsignersigg.ImportHashTreesRequest;
import welroren.secsignersigg.InsertOversignaturesRequest;
import welroren.secsignersigg.LongValue;
import welroren.secsignersigg.OverSignaturesRequest;
import welroren.secsignersigg.RequestContext;
import welroren.secsignersigg.RunSummaryResponse;
import welroren.secsignersigg.SecAppServerThread;
import welroren.secsignersigg.SecSignatureListRequest;
import welroren.secsignersigg.SecSignatureService;
import welroren.secsignersigg.SessionListResponse;
import welroren.secsignersigg.SigDocOverHashDao;
import welroren.secsignersigg.SigDocOverResponse;
import welroren.secsignersigg.SigDocOverSigDao;
import welroren.secsignersigg.SignedDocHashIdAssigner;

/**
 * Executes the requests of the SecPKI API on the long-term hash archive: the signature hashes
 * (SignedDocHash), the hash tree over them (SigDocOverHash) and the archive time stamps over its
 * root hashes and over older archive time stamps (SigDocOverSig).
 */
public class PKILongTermArchiveSecAppServer extends AbstractRequestHandler
{
  public PKILongTermArchiveSecAppServer ( RequestContext configuration , SecAppServerThread session , final Socket client )
  {  super ( configuration , session , client );  }

  /**
   * Returns the evidence records for a signature, document or time stamp hash of the
   * requester's organisation.
   */
  public void reqGetOverSignatures () throws Exception
  {
    Connection con = getConnection();
    sendResponse(new HashTreeArchiver(context, session).getOverSignaturesForDocument((OverSignaturesRequest) getRequest(), session.getSessionOrgId(), con), con);
  }

  /**
   * Counts the rows of the archive: signature hashes (all, without over hash), over hashes, root
   * hashes without archive time stamp, archive time stamps not yet renewed, and the dates of the
   * oldest time stamp not yet renewed and of the newest time stamp.
   */
  public void reqGetOverSignatureStatus () throws Exception
  {
    Connection con = getConnection();
    String hashes = new SignedDocHashIdAssigner(context, session).getQualifiedTableName(new SignedDocHash());
    String overHashes = new SigDocOverHashDao(context, session).getTableName();
    String overSigs = new SigDocOverSigDao(context, session).getQualifiedTableName(new SigDocOverSig());
    // Rows whose ID equals SigDocOverHash.defaultValue are never counted as over hashes. A
    // signature hash whose DmsDocId is null or equal to it counts as having no over hash.
    long seed = SigDocOverHash.defaultValue;
    RunSummaryResponse response = new RunSummaryResponse();
    // The RunSummaryResponse fields carry these counts in this order, not what their names say.
    // totalBytes holds all signature hashes, totalRecords those without over hash, elapsedTime the
    // over hashes, minValue the unstamped root hashes and maxValue the time stamps not yet
    // renewed.
    response.setTotalBytes(((Number) query(con, "SELECT count(*) FROM " + hashes)).longValue());
    response.setTotalRecords(((Number) query(con, "SELECT count(*) FROM " + hashes + " WHERE DmsDocId IS NULL OR DmsDocId = ?", seed)).longValue());
    response.setElapsedTime(((Number) query(con, "SELECT count(*) FROM " + overHashes + " WHERE SigDocOverHashId <> ?", seed)).longValue());
    // A root hash is an over hash without a parent, other than the default row, that no archive
    // time stamp refers to.
    response.setMinValue(((Number) query(con, "SELECT count(*) FROM " + overHashes + " h WHERE h.SigDocOverHashId <> ? AND h.ParentOverHashID IS NULL"
        + " AND NOT EXISTS (SELECT 1 FROM " + overSigs + " s WHERE s.SigDocOverHashID = h.SigDocOverHashId)", seed)).longValue());
    // A time stamp counts as not yet renewed while no later time stamp is recorded in its
    // OverOverSigID.
    response.setMaxValue(((Number) query(con, "SELECT count(*) FROM " + overSigs + " WHERE OverOverSigID IS NULL")).longValue());
    // min and max over no rows give one row with null, so startedAt and finishedAt are null on an
    // empty table.
    response.setStartedAt((Date) query(con, "SELECT min(DateCreated) FROM " + overSigs + " WHERE OverOverSigID IS NULL"));
    response.setFinishedAt((Date) query(con, "SELECT max(DateCreated) FROM " + overSigs));
    sendResponse(response, con);
  }

  /**
   * Returns the archive time stamps that are older than the given number of days and not yet
   * renewed, and the root hashes without an archive time stamp, each list only if asked for and
   * at most the given number of entries.
   */
  public void reqGetHashesToBeOversigned () throws Exception
  {
    Connection con = getConnection();
    HashesToBeOversignedRequest request = (HashesToBeOversignedRequest) getRequest();
    // The offset field carries the maximum number of entries per list. Zero or below means no
    // limit.
    int max = request.getOffset() > 0 ? request.getOffset() : Integer.MAX_VALUE;
    List<SigDocOverSig> allSigs = new SigDocOverSigDao(context, session).findByExample(new SigDocOverSig(), con);
    List<SigDocOverSig> sigs = new ArrayList<SigDocOverSig>();
    Set<Long> stamped = new HashSet<Long>();
    // The maxCount field carries the age in days. The long literal keeps the product from
    // overflowing int, e.g. 30 days gives 2,592,000,000 ms.
    Date before = new Date(System.currentTimeMillis() - request.getMaxCount() * 86400000L);
    for (SigDocOverSig sig : allSigs)
    {
      // Every time stamp's over hash is collected, whether or not details are asked for. Any root
      // hash with a time stamp, renewed or not, is then left out of the root list.
      stamped.add(sig.getSigDocOverHashId());
      // The withDetails flag selects the time stamp list. Only unrenewed stamps started at or
      // before the cutoff are kept, and a stamp without a start date is never listed.
      if (request.isWithDetails() && null == sig.getOverOverSigId() && null != sig.getStartDate() && !sig.getStartDate().after(before) && sigs.size() < max)
        sigs.add(sig);
    }
    List<SigDocOverHash> roots = new ArrayList<SigDocOverHash>();
    // The includeRevoked flag selects the list of root hashes still lacking a time stamp.
    if (request.isIncludeRevoked())
      for (SigDocOverHash hash : new SigDocOverHashDao(context, session).findByExample(new SigDocOverHash(), con))
        if (hash.getId().longValue() != SigDocOverHash.defaultValue && null == hash.getParentOverHashId()
            && !stamped.contains(hash.getId()) && roots.size() < max)
          roots.add(hash);
    SigDocOverResponse response = new SigDocOverResponse();
    response.setSigDocOverSigs(sigs);
    response.setSigDocOverHashes(roots);
    sendResponse(response, con);
  }

  /**
   * Stores archive time stamps: one over a root hash (document ID) or one that renews an older
   * archive time stamp (signer ID), which then refers to it. The answer counts both (width, height).
   */
  public void reqInsertOversignatures () throws Exception
  {
    Connection con = getConnection();
    SigDocOverSigDao dao = new SigDocOverSigDao(context, session);
    int rootHashes = 0, renewals = 0;
    for (InsertOversignaturesRequest.OversignatureEntry entry : ((InsertOversignaturesRequest) getRequest()).getOversignatures())
    {
      SigDocOverSig sig = new SigDocOverSig();
      sig.setOverSig(entry.signature);
      sig.setSigDocOverHashId(entry.documentId);
      // The start date is the server time of the insert, which reqGetHashesToBeOversigned later
      // compares against its cutoff.
      sig.setStartDate(new Date());
      // the admin client requests SHA-256 time stamps
      sig.setAlgorithmRef(EvidenceRecord.TAG_TWO);
      // The insert must come before the renewal below, which stores sig.getId() as the reference.
      dao.insert(sig, con);
      // An entry may carry both a document ID and a signer ID; it is then counted in both totals.
      if (null != entry.documentId)
        rootHashes++;
      if (null != entry.signerId)
      {
        // The example holding the ID selects the renewed time stamp; the other example carries the
        // new reference to it.
        SigDocOverSig renewed = new SigDocOverSig();
        renewed.setId(entry.signerId);
        SigDocOverSig reference = new SigDocOverSig();
        reference.setOverOverSigId(sig.getId());
        // This adds the number that updateWhere returns, so a signer ID matching no row adds
        // nothing.
        renewals += (int) dao.updateWhere(reference, renewed, con);
      }
    }
    // width holds time stamps over root hashes, height holds renewals.
    DimensionsResponse response = new DimensionsResponse();
    response.setWidth(rootHashes);
    response.setHeight(renewals);
    sendResponse(response, con);
  }

  /**
   * Lists the IDs of the signatures of the requester's organisation that match the given
   * signature ID (status), document type (limit), user (offset), creation dates and description.
   */
  public void reqGetSecSignatureList () throws Exception
  {
    Connection con = getConnection();
    SecSignatureListRequest request = (SecSignatureListRequest) getRequest();
    List<Object> values = new ArrayList<Object>();
    // The organisation ID is always the first parameter, matching the first placeholder in the
    // WHERE clause.
    values.add(session.getSessionOrgId());
    StringBuilder sql = new StringBuilder("SELECT SecSignatureId FROM ")
        .append(new SecSignatureService(context, session).getQualifiedTableName(new welroren.bo.SecSignature())).append(" WHERE OrgId = ?");
    // The request fields are reused: status carries the signature ID, limit the document type and
    // offset the user. Each condition and its value are appended together, so the placeholders and
    // values keep the same order.
    condition(sql, values, " AND SecSignatureId = ?", request.getStatus());
    condition(sql, values, " AND DocTypeId = ?", request.getLimit());
    condition(sql, values, " AND UserIdId = ?", request.getOffset());
    // Both date bounds are inclusive.
    condition(sql, values, " AND CAST(DateCreated AS TIMESTAMP) >= ?", null == request.getFromDate() ? null : new java.sql.Timestamp(request.getFromDate().getTime()));
    condition(sql, values, " AND CAST(DateCreated AS TIMESTAMP) <= ?", null == request.getToDate() ? null : new java.sql.Timestamp(request.getToDate().getTime()));
    // The search text is matched anywhere in the description. Any % or _ it contains also acts as
    // a LIKE wildcard.
    condition(sql, values, " AND Description LIKE ?", null == request.getSearch() ? null : "%" + request.getSearch() + "%");
    List<LongValue> ids = new ArrayList<LongValue>();
    // ORDER BY is appended only after every condition.
    try (PreparedStatement st = con.prepareStatement(sql.append(" ORDER BY SecSignatureId").toString()))
    {
      for (int i = 0; i < values.size(); i++)
        st.setObject(i + 1, values.get(i));
      try (ResultSet rs = st.executeQuery())
      {
        while (rs.next())
        {
          LongValue id = new LongValue();
          id.setValue(rs.getLong(1));
          ids.add(id);
        }
      }
    }
    SessionListResponse response = new SessionListResponse();
    response.setEntries(ids);
    sendResponse(response, con);
  }

  /**
   * Imports the evidence records in the files of the given directory of this server into the
   * hash tree archive of the requester's organisation; the count is the number of imported files.
   */
  public void reqImportHashTrees () throws Exception
  {
    Connection con = getConnection();
    // Only plain files are taken; subdirectories are skipped. listFiles returns null when the path
    // is not a readable directory, and an empty array for an empty directory, which answers a
    // count of 0.
    File[] files = new File(((ImportHashTreesRequest) getRequest()).getHashTreeData()).listFiles(File::isFile);
    if (null == files)
    {
      sendResponse(getRequest().getErrorResponse(105, "The import directory " + ((ImportHashTreesRequest) getRequest()).getHashTreeData() + " cannot be read."), con);
      return;
    }
    HashTreeArchiver archiver = new HashTreeArchiver(context, session);
    CountResponse3 response = new CountResponse3();
    // listFiles guarantees no order, so the import order of the files is not fixed.
    for (File file : files)
    {
      try (InputStream in = new FileInputStream(file))
      {
        // A failing import throws and ends the request without an answer count.
        archiver.importHashTree(new EvidenceRecord(in), con);
      }
      // A file is counted only after its import returned.
      response.setCount(response.getCount() + 1);
    }
    sendResponse(response, con);
  }

  /**
   * Returns the root hashes that carry archive time stamps, for each the chains of its archive
   * time stamps (the first one and its renewals), and the numbers of over hashes and signature
   * hashes that it refers to directly.
   */
  public void getOverSigInfo () throws Exception
  {
    Connection con = getConnection();
    SigDocOverSigDao sigDao = new SigDocOverSigDao(context, session);
    SigDocOverHashDao hashDao = new SigDocOverHashDao(context, session);
    List<SigDocOverHash> roots = new ArrayList<SigDocOverHash>();
    List<byte[][][]> chains = new ArrayList<byte[][][]>();
    List<Integer[]> references = new ArrayList<Integer[]>();
    for (SigDocOverHash root : hashDao.findByExample(new SigDocOverHash(), con))
    {
      // The default row and every over hash with a parent are skipped, so only roots remain.
      if (root.getId().longValue() == SigDocOverHash.defaultValue || null != root.getParentOverHashId())
        continue;
      SigDocOverSig example = new SigDocOverSig();
      example.setSigDocOverHashId(root.getId());
      List<SigDocOverSig> first = sigDao.findByExample(example, con);
      // Roots without a time stamp are left out, which keeps the three lists below the same
      // length.
      if (first.isEmpty())
        continue;
      byte[][][] rootChains = new byte[first.size()][][];
      for (int j = 0; j < first.size(); j++)
      {
        List<byte[]> tokens = new ArrayList<byte[]>();
        // The chain ends at a time stamp without a renewal ID, or one whose renewal row is not
        // found.
        for (SigDocOverSig sig = first.get(j); null != sig; sig = renewalOf(sig, sigDao, con))
          tokens.add(sig.getOverSig());
        rootChains[j] = tokens.toArray(new byte[0][]);
      }
      SigDocOverHash children = new SigDocOverHash();
      children.setParentOverHashId(root.getId());
      SignedDocHash hashes = new SignedDocHash();
      // Signature hashes refer to their over hash through DmsDocId.
      hashes.setDmsDocId(root.getId());
      // The three lists are filled together, so index i of each describes the same root.
      roots.add(root);
      chains.add(rootChains);
      // Each pair holds the number of child over hashes, then the number of signature hashes.
      references.add(new Integer[] { hashDao.findByExample(children, con).size(),
          (int) new SignedDocHashIdAssigner(context, session).countBo(hashes, con) });
    }
    BinaryBlocksResponse response = new BinaryBlocksResponse();
    byte[][] rootHashes = new byte[roots.size()][];
    for (int i = 0; i < rootHashes.length; i++)
      rootHashes[i] = roots.get(i).getOverHash().getBytes();
    response.setChunks(rootHashes);
    response.setNestedBlocks(chains.toArray(new byte[0][][][]));
    response.setIndexTable(references.toArray(new Integer[0][]));
    sendResponse(response, con);
  }

  /**
   * Asks whether the hashes are in the hash tree: the request carries no hashes.
   */
  public void reqAreHashesInTree () throws Exception
  {
    refuseEmpty("hashes to look up");
  }

  /**
   * Saves hashes in the hash tree: the request carries no hashes.
   */
  public void reqSaveHashesInTree () throws Exception
  {
    refuseEmpty("hashes to save");
  }

  /**
   * Finds the signature of an archive hash: the request carries no hash.
   */
  public void reqFindSignatureForArchiveHash () throws Exception
  {
    refuseEmpty("archive hash");
  }

  /**
   * Verifies an evidence record: the request carries no evidence record.
   */
  public void reqVerifyEvidenceRecord () throws Exception
  {
    refuseEmpty("evidence record");
  }

  /** Answers a request whose class carries no data with its own error response. */
  private void refuseEmpty ( String what ) throws Exception
  {
    Connection con = getConnection();
    // The error is sent as a response, not thrown, and carries code 105.
    sendResponse(getRequest().getErrorResponse(105, "missing request data: the request carries no " + what), con);
  }

  /** The archive time stamp that renews the given one, or null. */
  private static SigDocOverSig renewalOf ( SigDocOverSig sig , SigDocOverSigDao dao , Connection con ) throws SQLException
  {
    if (null == sig.getOverOverSigId())
      return null;
    SigDocOverSig example = new SigDocOverSig();
    example.setId(sig.getOverOverSigId());
    // Only the first match is used.
    List<SigDocOverSig> found = dao.findByExample(example, con);
    return found.isEmpty() ? null : found.get(0);
  }

  /** Appends the condition and its value if the value is given. */
  private static void condition ( StringBuilder sql , List<Object> values , String condition , Object value )
  {
    if (null == value)
      return;
    sql.append(condition);
    values.add(value);
  }

  /** The first column of the first row of the query. */
  private static Object query ( Connection con , String sql , Object... values ) throws SQLException
  {
    try (PreparedStatement st = con.prepareStatement(sql))
    {
      // Parameters are bound in the order given, one per placeholder.
      for (int i = 0; i < values.length; i++)
        st.setObject(i + 1, values[i]);
      try (ResultSet rs = st.executeQuery())
      {
        // The queries passed here are aggregates, which always return exactly one row.
        rs.next();
        Object value = rs.getObject(1);
        // A Timestamp is turned into a plain Date so callers can cast the result to Date. Other
        // values, such as the driver's numeric type for count(*), are returned unchanged, hence
        // the Number casts.
        return value instanceof java.sql.Timestamp ? new Date(((java.sql.Timestamp) value).getTime()) : value;
      }
    }
  }
}
