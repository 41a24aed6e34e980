package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.Map;

/**
 * Provides signature-related data of users and steps as maps for the client.
 */
public interface SignatureInfoService {

    /**
     * Loads the procure patterns of the groups the given user belongs to.
     * @return Map of the patterns, keyed by pattern ID.
     */
    Map<String, Object> getUserGroupPatterns(Long userId)
        throws SecSignerException, SecResultException, SQLException;

    /**
     * Loads the settings for the given ID; if requested, they are returned together
     * with further settings in one map.
     */
    Map<String, Object> getStepInfo(Long signerId, Long portfolioId, boolean setExcludeUnrelated, boolean setIncludeAnnotations);

    /**
     * Loads ID profile and newest signature image of the given user.
     */
    Map<String, Object> getSignatureProfile(Long userId)
        throws SecSignerException, SecResultException, SQLException;

    /**
     * Loads all signature images of the given user.
     */
    Map<String, Object> getSigImgList(Long externalSessionUserId)
        throws SecSignerException, SQLException;
}
