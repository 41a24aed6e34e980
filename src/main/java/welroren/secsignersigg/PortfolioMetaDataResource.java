/*
 * Reads workflow portfolio metadata for the session's org as maps, choosing the query by the
 * number of path parameters. With none, it lists all metadata of the org; with two, it returns one
 * portfolio's entries; with three, it returns one entry of a portfolio by type name. Each branch
 * checks a right or portfolio access before the DAO query, and each entry is turned into a map by
 * getPortfolioMetaDataMap. POST and DELETE answer 501, and createHtml renders the stored result as
 * a detail page or as a list view.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfMetaData;

/**
 * This API allows getting the metadata for a workflow portfolio.
 *
 */
public class PortfolioMetaDataResource extends WorkflowServiceBase {

  // List of the HTTP methods implemented by this class
  @Override
  protected Set<Integer> allowedMethods() {
    return methodsGetPostDelete;
  }

  @Override
  protected void doGet(final RequestContext requestContext, final Connection connection) throws SQLException, SecSignerException, SecResultException {
    // Zero path params lists the whole org; with two, the portfolio id is read from the Portfolio
    // segment.
    if (getPathParamCount() == 0) {
      result = loadPortfolioMetaDataList(requestContext, connection);
    }
    else if (getPathParamCount() == 2) {
      result = loadPortfolioMetaDataByPortfolio(getPathParamLong("Portfolio"), requestContext, connection);
    }
    else if (getPathParamCount() == 3){    // Get metadata of the portfolio by type
      // The metadata type name comes from the third path segment.
      String type = getPathParam(2);
      // The type name in segment 2 narrows the result to a single metadata entry of that
      // portfolio.
      result = loadPortfolioMetaDataByType(getPathParamLong("Portfolio"), type, requestContext, connection);
    }
    else {
      throw wrongParameterCount();
    }
  }

  private final Map<String, Object> loadPortfolioMetaDataByType(final Long workflPortfolioId,
    final String metaDataType, final RequestContext requestContext, final Connection con) throws SecResultException, SQLException, SecSignerException {
    //1.load workflow portfolio and check access
    checkPortfolioAccess(getPortfolio(workflPortfolioId, requestContext, con), null,
      "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", false, true,
      requestContext, con);
    //2.load metadata by workflow portfolio, metadatatype
    WorkflPfMetaDataDao metaDataDao = new WorkflPfMetaDataDao(requestContext, getIdentityProvider());
    // The portfolio id, the type name and the session org id together select the entry; null means
    // no match.
    final WorkflPfMetaData metaData = metaDataDao.findMetaData(workflPortfolioId, metaDataType, getSessionOrgId(), con);
    if (metaData == null) {
      // When no entry exists, an empty map is returned.
      return new HashMap<>();
    }
    return getPortfolioMetaDataMap(metaData);
  }

  private final Map<String, Object> loadPortfolioMetaDataList(final RequestContext requestContext,
    final Connection con) throws SecResultException, SecSignerException, SQLException {
    // 1. check permission
    requireRight("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", requestContext, con);

    // 2. load list of metadata of the org
    final WorkflPfMetaDataDao metaDataDao = new WorkflPfMetaDataDao(requestContext, getIdentityProvider());

    final List<WorkflPfMetaData> list = metaDataDao.findAllByOrg(getSessionOrgId(), con);

    //3. build result map
    final Map<String, Object> resultMap = new HashMap<>();
    for (final WorkflPfMetaData metaData : list) {
      // Keys join the name and the portfolio id, as in Color-42, so entries with the same name
      // from different portfolios do not overwrite each other.
      resultMap.put(metaData.getName() + "-" + metaData.getWorkflPortfolioId(), getPortfolioMetaDataMap(metaData));
    }
    return resultMap;
  }

  private final Map<String, Object> loadPortfolioMetaDataByPortfolio(final Long portfolioId,
    final RequestContext requestContext, final Connection con) throws SecResultException, SecSignerException, SQLException {
    // 1. check permission
    checkPortfolioAccess(getPortfolio(portfolioId, requestContext, con), null,
      "welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", false, true,
      requestContext, con);

    final WorkflPfMetaDataDao metaDataDao = new WorkflPfMetaDataDao(requestContext, getIdentityProvider());

    final List<WorkflPfMetaData> list = metaDataDao.findByPortfolio(portfolioId, getSessionOrgId(), con);

    //3. build result map
    final Map<String, Object> resultMap = new HashMap<>();
    for (final WorkflPfMetaData metaData : list) {
      // Within one portfolio the key is the name alone; if two entries share a name, the later one
      // replaces the earlier in the HashMap.
      resultMap.put(metaData.getName(), getPortfolioMetaDataMap(metaData));
    }
    return resultMap;
  }

  @Override
  protected void doPost(final RequestContext rc, final Connection con) throws SecResultException {
    // 501 signals that no create operation exists for portfolio metadata.
    throw new SecResultException("Not implemented yet.", 501);
  }

  @Override
  protected void doDelete(final RequestContext rc, final Connection con) throws SecResultException {
    throw new SecResultException("Not implemented yet.", 501);
  }

  @Override
  public StringBuilder createHtml() {

    final StringBuilder sb = new StringBuilder();

    // One path param selects the detail pattern, whose keys are replaced from the result map; any
    // other count uses the generic list view.
    if (getPathParamCount() == 1) { // A single metadata entry was requested
      sb.append(getPatternText("pattern/pattern_workflow_portfolio_metadata_details.html"));
      final Map<String, String> detailMap = toReplaceValues(this.result);
      StringUtil.replaceKeysWithFlag(sb, detailMap, false);
    }
    else { // List of metadata was requested
      sb.append(PatternHtmlBuilder.renderMapListView(this, this.result, "workflow_portfolio_metadata", true));
    }
    return sb;
  }
}
