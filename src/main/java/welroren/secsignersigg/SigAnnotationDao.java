/*
 * Loads, selects and builds signature annotation configurations for an organisation.
 * findOrCreateAnnotation resolves one annotation in three steps: the requested type in the given
 * workflow context, then type 0, then a freshly built default from createDefaultAnnotation. The
 * type lookups and getDefaultMap all go through findDefaultMap, which runs a query by example and
 * reduces the rows to one annotation per type ID, preferring a row bound to the requested workflow
 * context over a general one. Every lookup pattern sets initialFontStyle to true, the same value
 * the built default carries.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.bo.SigAnnotation;
import welroren.pdf.PDFAnnotationDataItem;
import welroren.workflow.bo.WorkflowContext;

public class SigAnnotationDao extends BaseDao<SigAnnotation>
{

  /**
   * Get the dimensions set in a SigAnnotation.
   *
   * @param sigAnnotConfig SigAnnotation containing the dimensions
   * @return FloatSize representing the dimensions
   */
  public static FloatSize getDimensions(SigAnnotation sigAnnotConfig)
  {
    // A missing width or height falls back to 220 by 70, the same size createDefaultAnnotation
    // sets; for example, width 300 with no height gives 300 by 70.
    java.util.Objects.requireNonNull(sigAnnotConfig, "Cannot get dimension set in signature annotation config. SigAnnotConfig is null.");
    return new FloatSize((sigAnnotConfig.getWidth() == null ? 220 : sigAnnotConfig.getWidth()),
            (sigAnnotConfig.getHeight() == null ? 70 : sigAnnotConfig.getHeight()));

  }

  @NotNull
  public static SigAnnotation findOrCreateAnnotation(int typeId, WorkflowContext wfContext, Long orgId, RequestContext serviceContext, Connection conn)
  {
    Objects.requireNonNull(orgId, "Cannot get the signature annotation item. OrgId is null.");
    //if no signature annotation exists, a new SigAnnotation instance with default settings is created 
    SigAnnotationDao sigAnnotDao = new SigAnnotationDao(serviceContext, null);
    SigAnnotation sigAnnot = null;
    try
    {
      sigAnnot = sigAnnotDao.findForTypeInContext(typeId, wfContext, orgId, conn);
    } catch (ServiceException | SQLException ex)
    {
      Logger.logExceptionWithMessage(ex, "Cannot get signature annotation for type " + typeId);
    }
    if (sigAnnot == null)
    {
      try
      {
        // Type 0 is tried next, without a workflow context.
        sigAnnot = sigAnnotDao.findForType(0, orgId, conn);
      } catch (ServiceException | SQLException ex)
      {
        Logger.logExceptionWithMessage(ex, "Cannot get signature annotation for type 0");
      }
    }
    if (sigAnnot == null)
    {
      // Reached when both lookups found nothing or failed, so the returned annotation is never
      // null.
      sigAnnot = createDefaultAnnotation(orgId, serviceContext, conn);
    }
    return sigAnnot;
  }

  /**
   * Creates a new signature annotation with default cofniguration data.
   *
   * @param orgId                         org ID for that the annotation is created
   * @param serviceContext
   * @param conn
   */
  public static SigAnnotation createDefaultAnnotation(Long orgId, RequestContext serviceContext, Connection conn)
  {
    // The object is only built in memory; nothing here stores it. Most values below are fixed
    // defaults; only orgId and the signer icon image depend on the inputs.
    SigAnnotation sigAnnot = new SigAnnotation();
    sigAnnot.setOrgId(orgId);
    sigAnnot.setInitialFontStyle(true);
    sigAnnot.setAllowUserSigImg(false);
    sigAnnot.setShowUserSigImg(true);
    sigAnnot.setUserSigImgAsBackgr(false);
    sigAnnot.setUseBigUserSigImg(false);
    sigAnnot.setUserSigImgLayout(1);
    sigAnnot.setUserSigImgIdx(0);
    sigAnnot.setInvisibleSig(false);
    sigAnnot.setShowSignedPhrase(true);
    sigAnnot.setShowName(true);
    sigAnnot.setSigAnnotCntctInfo(1);

    sigAnnot.setShowLabels(true);
    sigAnnot.setShowDate(true);
    sigAnnot.setShowTime(true);
    sigAnnot.setShowLocation(true);
    sigAnnot.setShowReason(true);
    sigAnnot.setShowDescription(true);

    sigAnnot.setUserChangeTextInfo(false);
    sigAnnot.setUserChangeAllInfo(false);
    sigAnnot.setAllowWfOptions(false);
    sigAnnot.setBackgroundColor(CssColors.toHex(PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR));
    sigAnnot.setTransparentBg(false);
    sigAnnot.setFrameThickness(1);
    sigAnnot.setFrameColor(CssColors.toHex(PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR));
    sigAnnot.setBackgroundImg((byte[]) null);
    sigAnnot.setBgImgLayout(1);

    //get servers logo from config file; if no such logo is available, get the service logo of the org
    byte[] serverLogo = null;
    {
      ServerConfig srvConf = serviceContext.getSettings();

      // The configured logo file is tried first; a read failure is logged and leaves serverLogo
      // null, so the fallback below runs.
      String logoName = srvConf.getFileSignaturePdfLogo(-1);
      if (logoName != null)
      {
        try
        {
          serverLogo = FileUtil.readFileBytes(logoName);
        } catch (Exception ex)
        {
          Logger.logExceptionWithMessage(ex, "Cannot read read pdf signature signers logo from file '" + logoName + "' to be used as signers icon in a pdf signature.");
        }
      }
      if (null == serverLogo)
      {

        // The org theme comes from RequestContext.getInstance(), not from the serviceContext
        // parameter. If this step also fails, serverLogo stays null and the signer icon image is
        // set to null.
        OrgTheme orgTheme = RequestContext.getInstance().getOrgTheme(orgId);
        try
        {
          serverLogo = orgTheme.getServiceLogoData(conn);
        } catch (Exception ex)
        {
          Logger.logExceptionWithMessage(ex, "Cannot load servers service nor app logo to be used as signers icon in a pdf signature.");
        }
      }
    }

    sigAnnot.setSignerIconImg(serverLogo);
    sigAnnot.setUseBigSignerIcon(false);
    sigAnnot.setSignerIconLayout(2);
    sigAnnot.setSignerIconIdx(1);
    sigAnnot.setShowSignerIcon(true);
    sigAnnot.setUserChangeDim(true);
    sigAnnot.setScaleAnnotElems(true);
    sigAnnot.setAdjustWidth(false);
    sigAnnot.setAdjustHeight(false);
    sigAnnot.setShowTextOverlay(true);
    sigAnnot.setAllowSigUpload(true);
    sigAnnot.setAllowSigDraw(true);
    sigAnnot.setAllowSigText(true);
    sigAnnot.setLoadSigFromProfile(true);
    sigAnnot.setFontSize(10);
    sigAnnot.setInitialFontSize(20);
    sigAnnot.setDefaultForType(false);

    sigAnnot.setFontColor(CssColors.toHex(PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_FONTCOLOR));
    sigAnnot.setWidth(220);
    sigAnnot.setHeight(70);
    sigAnnot.setPadding(0);
    sigAnnot.setPaddingLeft(0);
    sigAnnot.setPaddingTop(0);
    sigAnnot.setPaddingRight(0);
    sigAnnot.setPaddingBottom(0);

    return sigAnnot;
  }

  public SigAnnotationDao(RequestContext serviceContext, DaoConfig daoConfig)
  {
    super(serviceContext, daoConfig);
  }


  @Override
  protected SigAnnotation createBo()
  {
    return new SigAnnotation();
  }


  public SigAnnotation findById(Long sigAnnotId, java.sql.Connection conn) throws ServiceException, SQLException
  {
    SigAnnotation sigAnnotCondition = createBo();
    sigAnnotCondition.setId(sigAnnotId);

    List<SigAnnotation> sigAnnot = findByExample(sigAnnotCondition, conn);

    // Zero matches are an error, as well as duplicates; for an unknown ID the message reads "Found
    // 0 entries".
    if (sigAnnot.size() != 1)
    {
      throw new ServiceException("Found " + sigAnnot.size() + " entries for sigAnnotation with ID " + sigAnnotId + ". Only one expected.");
    }

    return sigAnnot.get(0);
  }

  public SigAnnotation findForType(int sigAnnotTypeId, Long orgId, java.sql.Connection conn) throws ServiceException, SQLException
  {
    return findForTypeInContext(sigAnnotTypeId, null, orgId, conn);
  }

  public SigAnnotation findForTypeInContext(int sigAnnotTypeId, WorkflowContext wfContext, Long orgId, java.sql.Connection conn) throws ServiceException, SQLException
  {
    if (orgId == null)
    {
      throw new ServiceException("Cannot get signature annotation for type " + sigAnnotTypeId + ". OrgId is null.");
    }

    SigAnnotation qbeSigAnnot = new SigAnnotation();
    qbeSigAnnot.setInitialFontStyle(Boolean.TRUE);
    qbeSigAnnot.setOrgId(orgId);
    qbeSigAnnot.setSigAnnotTypeId(Integer.valueOf(sigAnnotTypeId));
    Map<Integer, SigAnnotation> defaultMap = findDefaultMap(qbeSigAnnot, wfContext, conn);
    // Returns null when no row of that type matched, which findOrCreateAnnotation treats as a
    // miss.
    return defaultMap.get(sigAnnotTypeId);
  }

  private final Map<Integer, SigAnnotation> findDefaultMap(SigAnnotation qbeSigAnnot, WorkflowContext wfContext, java.sql.Connection conn) throws SQLException, ServiceException
  {
    if (qbeSigAnnot == null)
    {
      throw new ServiceException("Cannot get signature annotation default map. SigAnnotation pattern is null.");
    }
    if (qbeSigAnnot.getOrgId() == null)
    {
      throw new ServiceException("Cannot get signature annotation default map. OrgId in SigAnnotation pattern is null.");
    }
    Map<Integer, SigAnnotation> defaultMap = new HashMap<>();
    // Rows are taken in the order findByExample returns them, and that order decides which general
    // row is kept for a type.
    List<SigAnnotation> resultList = findByExample(qbeSigAnnot, conn);
    if (resultList.isEmpty())
    {
      return defaultMap;
    }

    //Each signature annotation is mapped to its type in the default map. Per type, the first signature annotation found without WfContext
    //is used as default, unless an annotation with the specified wfContext exists:
    //the context specific annotation replaces the general one
    for (SigAnnotation item : resultList)
    {
      // Example with workflow context ID 5 and rows A (type 3, no context), B (type 3, no
      // context), C (type 3, context 5): A is kept over B, then C replaces it, giving {3: C}; with
      // context 7 the result is {3: A}. If C came before A, putIfAbsent would keep C, so the
      // context row wins in either order; among several matching context rows the last one wins.
      if (item.getWorkflowContextId() == null)
      {
        defaultMap.putIfAbsent(item.getSigAnnotTypeId(), item);//put item as default, but not if there is already a default
      }
      else if (SoapUtils.equalsNonNull(item.getWorkflowContextId(), BaseDao.idOf(wfContext)))
      {
        defaultMap.put(item.getSigAnnotTypeId(), item);//put item as default (original default is replaced)
      }
    }
    return defaultMap;
  }

  /**
   * Returns a defaultMap of SigAnnotations for different sig annotation types. The key for the map is the sig annotation type ID.
   *
   * @param orgId
   * @param wfContext
   * @param conn connection
   * @return a defaultMap of SigAnnotations
   * @throws ServiceException
   * @throws SQLException
   */
  public Map<Integer, SigAnnotation> getDefaultMap(Long orgId, WorkflowContext wfContext, java.sql.Connection conn) throws ServiceException, SQLException
  {
    if (orgId == null)
    {
      throw new ServiceException("Cannot get signature annotation default map. OrgId is null.");
    }
    // With no type ID set, the pattern covers all types of the organisation, so the map can hold
    // one entry per type.
    SigAnnotation qbeSigAnnot = new SigAnnotation();
    qbeSigAnnot.setOrgId(orgId);
    qbeSigAnnot.setInitialFontStyle(Boolean.TRUE);
    return findDefaultMap(qbeSigAnnot, wfContext, conn);
  }

  public long deleteForWorkflowContext(Long wfContextId, java.sql.Connection conn) throws ServiceException, SQLException
  {
    if (wfContextId == null)
    {
      throw new ServiceException("Cannot delete signature annotations for context. WorkflowContextId is null.");
    }
    SigAnnotation sigAnnot = new SigAnnotation();
    sigAnnot.setWorkflowContextId(wfContextId);
    // Returns the count that insertBo reports for a pattern carrying only the workflow context ID.
    return insertBo(sigAnnot, conn);
  }

}
