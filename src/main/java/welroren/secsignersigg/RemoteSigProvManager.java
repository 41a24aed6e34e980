package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.RemoteSigProv;

/**
 * Business logic for remote signature providers.
 *
 */
public class RemoteSigProvManager extends BaseDao<RemoteSigProv> {

  /**
   * Usable here means digital seals only: the seal flag must be exactly true and the other three
   * flags must not be true.
   */
  public static boolean isUsable(RemoteSigProv remoteSigProv) {
    if (remoteSigProv == null) {
      return false;
    }
    return  SoapUtils.isExactlyTrue(remoteSigProv.getDigSealSigAllowed()) &&
            SoapUtils.isNotTrue(remoteSigProv.getSimpleSigAllowed()) &&
            SoapUtils.isNotTrue(remoteSigProv.getAdvancedSigAllowed()) &&
            SoapUtils.isNotTrue(remoteSigProv.getQualSigAllowed());
  }

  /**
   * Returns a new list that only contains the entries of the passed in list that allow the given signature type.
   *
   * @param list the list to filter
   * @param signatureType the signature type
   * @return null if the passed in list is null, otherwise a new list containing only matching entries.
   */
  public static List<RemoteSigProv> filterByType(List<RemoteSigProv> list, int signatureType) {
    if(list == null) {
      return list;
    }
    return list.stream().filter(provider -> hasSignatureType(provider, signatureType)).collect(Collectors.toList());
  }

  public static boolean containsType(List<RemoteSigProv> list, int signatureType) {
    if(list == null) {
      return false;
    }
    for(RemoteSigProv prov : list) {
      if(hasSignatureType(prov, signatureType)) {
        return true;
      }
    }
    return false;
  }

  /**
   * For safety sake this returns false if provider is null
   *
   * @param signatureType the signature type
   */
  public static boolean hasSignatureType(RemoteSigProv provider, int signatureType) {
    if(provider == null) {
      return false;
    }
    // Signature type codes 8, 9, 17 and 18 map to advanced, qualified, seal and simple signatures;
    // these same four codes are used in setSignatureType and getEnabledTypes.
    switch (signatureType) {
      case 8: {
        // A null flag for the requested type is treated as not allowed.
        return SoapUtils.isExactlyTrue(provider.getAdvancedSigAllowed());
      }
      case 9: {
        return SoapUtils.isExactlyTrue(provider.getQualSigAllowed());
      }
      case 17: {
        return SoapUtils.isExactlyTrue(provider.getDigSealSigAllowed());
      }
      case 18: {
        return SoapUtils.isExactlyTrue(provider.getSimpleSigAllowed());
      }
    }
    return false;
  }

  /**
   * The user id, context and connection are not used; the answer depends only on the provider's
   * four flags.
   */
  public static boolean hasAnyEnabledType(RemoteSigProv prov, Long userIdId, RequestContext context, Connection con) {
    if (prov == null) {
      return false;
    }

    if(SoapUtils.isExactlyTrue(prov.getSimpleSigAllowed())) {
      return true;
    }

    if(SoapUtils.isExactlyTrue(prov.getAdvancedSigAllowed())) {
      return true;
    }

    if(SoapUtils.isExactlyTrue(prov.getQualSigAllowed())) {
      return true;
    }

    if(SoapUtils.isExactlyTrue(prov.getDigSealSigAllowed())) {
      return true;
    }

    return false;
  }

  public static Set<Integer> getEnabledTypes(RemoteSigProv prov) {
    if (prov == null) {
      return Collections.emptySet();
    }

    Set<Integer> result = new HashSet<>();
    // isExactlyTrue treats a null flag as disabled, so this method, like hasSignatureType, does
    // not unbox null.
    if(SoapUtils.isExactlyTrue(prov.getSimpleSigAllowed())) {
      result.add(18);
    }
    if(SoapUtils.isExactlyTrue(prov.getAdvancedSigAllowed())) {
      result.add(8);
    }
    if(SoapUtils.isExactlyTrue(prov.getQualSigAllowed())) {
      result.add(9);
    }
    if(SoapUtils.isExactlyTrue(prov.getDigSealSigAllowed())) {
      result.add(17);
    }
    return result;
  }


  /**
   * Creates a new business logic object for remote signature providers.
   * @param context The used context.
   * @param session The used session.
   */
  public RemoteSigProvManager(RequestContext context, DaoConfig session) {
    super(context, session);
  }

  @Override
  protected RemoteSigProv createBo() {
    return new RemoteSigProv();
  }


  /**
   * Counts active providers of the given organisation. Unknown type codes throw from setSignatureType.
   */
  public long countByType(int signatureType, Long orgId, Connection con) throws SQLException, SecSignerException {
    RemoteSigProv pattern = new RemoteSigProv();
    pattern.setOrgId(orgId);
    pattern.setActive(Boolean.TRUE);
    setSignatureType(pattern, signatureType);
    return countBo(pattern, con);
  }

  /**
   * Returns a remote signature provider by its ID.
   *
   * @param id        The ID of the provider.
   * @param onlyActiv If <var>onlyActive</var> is true, then only active providers matching the ID are returned.
   * @param con       The used connection.
   * @return The found provider.
   * @throws SQLException       If an error occurs while accessing the data base.
   * @throws SecSignerException If an error occurs while accessing remote signature providers or
   *                            if no or more than one remote signature provider matches the ID.
   */
  public RemoteSigProv getProvider(Long id, boolean onlyActiv, Long orgId, Connection con) throws SQLException, SecSignerException {
    // A null value for onlyForSealing leaves the seal flag out of the query.
    return getByIdFiltered(id, onlyActiv, null, orgId, con);
  }


  /**
   * Returns a remote signature provider by its ID. optionally only for sealing
   *
   * @param id The ID of the provider.
   * @param onlyActiv If <var>onlyActive</var> is true, then only active providers matching the ID are returned.
   * @param onlyForSealing If <var>onlyForSealing</var> is true, then only providers for creating seals are returned. If null then this cirterion is not used.
   * @param con       The used connection.
   * @return The found provider.
   * @throws SQLException       If an error occurs while accessing the data base.
   * @throws SecSignerException If an error occurs while accessing remote signature providers or
   *                            if no or more than one remote signature provider matches the ID.
   */
  public RemoteSigProv getByIdFiltered(Long id, boolean onlyActiv, Boolean onlyForSealing, Long orgId, Connection con) throws SQLException, SecSignerException {
    if (id == null) {
      throw new SecSignerException("Cannot get remote signature provider. Remote signature provider ID is null.");
    }

    RemoteSigProv example = new RemoteSigProv();
    example.setId(id);
    example.setOrgId(orgId);
    if (onlyActiv) {
      example.setActive(Boolean.TRUE);
    }
    if(onlyForSealing != null) {
      example.setDigSealSigAllowed(onlyForSealing);
    }

    List<RemoteSigProv> providerList = findByExample(example, con);

    if (providerList.isEmpty()) {
      throw new SecSignerException("Could not find a" + (onlyActiv ? "n active" : "") +  " remote signature provider " + (Boolean.TRUE.equals(onlyForSealing) ? "for sealing" : "") + " with id '" + id + "'.");
    }

    // More than one match for a single id is reported as an error rather than returning the first.
    if (providerList.size() > 1) {
      throw new SecSignerException("Found " + providerList.size() + " remote signature provider with same id '" + id + "'.");
    }

    return providerList.get(0);
  }


  public RemoteSigProv getByIdForOrg(Long id, Long orgIdToUse, Connection con) throws SQLException, SecSignerException {
    RemoteSigProv result = getById(id, con);

    // A provider from another organisation is reported as not found, so its existence is not
    // revealed. A missing provider is returned as null.
    if(result != null && !result.getOrgId().equals(orgIdToUse)) {
      throw new SecSignerException("Could not find a remote signature provider with id '" + id + "'.");
    }
    return result;
  }

  public RemoteSigProv getByIdWithDetails(Long id, Long orgIdToUse, Connection con) throws SQLException, SecSignerException {
    RemoteSigProv result = getByIdForOrg(id, orgIdToUse, con);


    if (result != null && result.getSignUnitId() != null) {
      SoftSignUnitDao softSignUnitDao = new SoftSignUnitDao(context, session);
      result.setSoftSignUnit(
          softSignUnitDao.getById(result.getSignUnitId(), con)
      );
    }
    return result;
  }

  /**
   * Returns a list of remote signature providers by their signature type.
   * @param type The signature type to check for.
   * @param onlyActiv If <var>onlyActiv</var> is true, then only active providers are returned.
   * @param orgId The ID of the organisation.
   * @param con The used connection.
   * @return The list of found providers.
   * @throws SQLException If an error occurs while accessing the data base.
   * @throws SecSignerException If an error occurs while accessing remote signature providers.
   */
  public @NotNull List<RemoteSigProv> listByType(int type, boolean onlyActiv, Long orgId, Connection con) throws SQLException, SecSignerException {
    return listByTypes(null, type, onlyActiv, orgId, con);
  }

  public @NotNull List<RemoteSigProv> listByTypes(int[] typeIds, int type, boolean onlyActiv, Long orgId, Connection con) throws SecSignerException, SQLException {
    if (orgId == null) {
      throw new SecSignerException("Cannot get list of remote signature provider for signature type and provider type. Org ID is null.");
    }

    RemoteSigProv example = new RemoteSigProv();
    example.setOrgId(orgId);
    // A type of zero or less skips signature type filtering; listByTypeIds passes -1 to get this
    // behaviour.
    if(type > 0) {
      setSignatureType(example, type);
    }

    // One provider type becomes a plain equality match; several become an IN condition over the
    // set, with duplicates collapsed.
    if(typeIds != null && typeIds.length >= 1) {
      if(typeIds.length == 1) {
        example.setRemSigProvTypeId((long)typeIds[0]);
      } else {
        Set<Long> typeIdSet = new HashSet<>();
        for(int typeId : typeIds) {
          typeIdSet.add((long)typeId);
        }
        try {
          example.addCondition("remSigProvTypeId", 12, typeIdSet);
        } catch(BoException e) {
          throw new SecSignerException("Cannot set QBE pattern IN for remote signature provider types: " + e.getMessage(), e);
        }
      }
    }

    if (onlyActiv) {
      example.setActive(Boolean.TRUE);
    }

    // The code field carries the sort order, so the results are ordered by provider type id.
    example.setCode("remSigProvTypeId ASC");

    return findByExample(example, con);
  }

  private static void setSignatureType(RemoteSigProv example, int signatureType) throws SecSignerException {
    switch (signatureType) {
      case 8: {
        example.setAdvancedSigAllowed(Boolean.TRUE);
        break;
      }
      case 9: {
        example.setQualSigAllowed(Boolean.TRUE);
        break;
      }
      case 17: {
        example.setDigSealSigAllowed(Boolean.TRUE);
        break;
      }
      case 18: {
        example.setSimpleSigAllowed(Boolean.TRUE);
        break;
      }
      default:
        throw new SecSignerException("Cannot set signature type for remote signature provider as signature type '" + signatureType + "' is unknown. See types in WorkflActionTypeBL.");
    }
  }

  /**
   * Unlike listByTypes, an empty or null type array is rejected here instead of meaning "all
   * types".
   */
  public @NotNull List<RemoteSigProv> listByTypeIds(int[] typeIds, boolean active, Long orgId, Connection con) throws SQLException, SecSignerException {
    if(typeIds == null || typeIds.length < 1) {
      throw new SecSignerException("Cannot get remote signature provider by types. The type array is null or empty.");
    }

    return listByTypes(typeIds, -1, active, orgId, con);
  }

  public @NotNull List<RemoteSigProv> listByOrg(boolean active, Long orgId, Connection con) throws SQLException, SecSignerException {
    if(orgId == null) {
      throw new SecSignerException("Cannot get list of remote signature provider. Org ID is null.");
    }

    RemoteSigProv pattern = new RemoteSigProv();
    pattern.setCode("remSigProvTypeId ASC");
    pattern.setOrgId(orgId);
    if(active) {
      pattern.setActive(Boolean.TRUE);
    }

    return findByExample(pattern, con);
  }


}
