/*
 * Builds map-shaped signature data for users and portfolios: procure patterns reached through a
 * user's directory groups, annotation settings, the ID profile with the newest signature image,
 * and the full list of signature images. The session supplies the org ID, the injected connection
 * carries every database query, and BlFactory supplies the DAOs and image service.
 * getSignatureProfile reuses getSigImgMap so the profile only carries the newest image.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.bo.SigAnnotation;
import welroren.bo.SigImg;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflProcureGrps;
import welroren.workflow.bo.WflProcurePttrn;

@ServiceComponent
public class SignatureInfoProvider implements SignatureInfoService {
    @InjectDependency
    private Connection connection;

    @InjectDependency
    private ServerSession context;

	@InjectDependency
    private WorkflowConfProvider confProvider;

	@InjectDependency
	private SecSignIdProvider idService;

	@InjectDependency
	private IdProfileService profileService;

	@Override
    public Map<String, Object> getUserGroupPatterns(final Long userId)
        throws SecSignerException, SecResultException, SQLException {
        // A null user returns this empty mutable map without querying directory services.
        final Map<String, Object> result = new HashMap<>();
        if(userId == null) {
            return result;
        }
		// Group IDs are collected across the directory service types enabled on this manager for
		// the session org.
		final List<Long> groupIds = DirectoryServiceManager.create(this.context, this.context.getOrgId())
			.enableServicesOfType(DirectoryServiceType.LDAP, 14)
			.enableServiceType(DirectoryServiceType.AZUREAD)
			.enableServiceType(DirectoryServiceType.SECSIGNIDSERVER)
			.getGroupIdsForUser(userId, connection, false);
        // Without groups the pattern query is skipped and an empty map is returned.
        if(groupIds.isEmpty()) {
            return result;
        }
        final WflProcureGrps procureGrps = new WflProcureGrps();
        procureGrps.setProcurePttrnId(1L);
        final WflProcureGrps userProcureGrps = new WflProcureGrps();
        userProcureGrps.setName("WflProcureGrps");
        try {
            // The group IDs become an example condition on genericUserGroupId; a BoException is
            // rethrown as SecResultException.
            userProcureGrps.addCondition(
                "genericUserGroupId",
                12,
                groupIds);
        } catch(final BoException e) {
            throw new SecResultException(
                "Cannot set genericUserGroupId attribute in WflProcureGrps for QBEPattern IN", e);
        }
        userProcureGrps.remove(procureGrps);
        final WflProcurePttrn procurePttrn = new WflProcurePttrn();
        // The pattern example is limited to the session org, and its wflProcurePttrnId condition
        // takes the group example as value, so patterns are matched through the group condition.
        procurePttrn.setOrgId(this.context.getOrgId());
        procurePttrn.setCode("procurePttrnIndex ASC");
        procurePttrn.setName("WflProcurePttrn");
        try {
            procurePttrn.addCondition(
                    "wflProcurePttrnId",
                    12,
                    userProcureGrps);
        } catch(final BoException e){
            throw new SecResultException(
                    "Cannot set wflProcurePttrnId attribute in WflProcurePttrn for QBEPattern IN", e);
        }
		final ProcurePatternDao procurePatternDao = BlFactory.getInstance(ProcurePatternDao.class);
		final List<WflProcurePttrn> patterns = procurePatternDao.findByExample(procurePttrn, this.connection);
		// Each pattern is stored under its ID as a string, with its fields converted by
		// getBoAsMap.
		for(final WflProcurePttrn pattern : patterns) {
			result.put(pattern.getId().toString(), BaseDao.getBoAsMap(pattern));
        }
        return result;
    }

	@Override
	public Map<String, Object> getStepInfo(Long signerId, Long portfolioId, boolean setExcludeUnrelated, boolean setIncludeAnnotations) {
		// The exclude flag is passed straight through; when annotations are not requested, these
		// settings are returned unwrapped.
		Map<String, Object> signatureInfo = this.confProvider.getSettingsForAnnotation(
				portfolioId.intValue(), setExcludeUnrelated);
		if(!setIncludeAnnotations) {
			return signatureInfo;
		}
		// Otherwise the result wraps two maps: the settings under the portfolio ID string and
		// annotation 6 under the key "24", for example keys "7" and "24" for portfolio 7.
		final SigAnnotation applicantInfo = this.confProvider.getAnnotation(6);
		Map<String, Object> valueInfo = BaseDao.toMap(applicantInfo, false, false);
		Map<String, Object> result = new HashMap<>();
		result.put(String.valueOf(portfolioId), signatureInfo);
		result.put(String.valueOf(24), valueInfo);
		return result;
	}

	@Override
	public Map<String, Object> getSignatureProfile(Long userId)
		throws SecSignerException, SecResultException, SQLException
	{
		// The ID profile is found through the user's SecSignID; the result holds it under
		// "idprofile" and at most one image under "sigimglist".
		final SecSignID secSignId = this.idService.findByUserId(userId);
		final IdProfile idProfile = this.profileService.getIdProfileBySecSignId(secSignId);
		final Map<String, Object> result = new HashMap<>();
		result.put("idprofile", IdProfileDao.toMap(idProfile));
		final Map<String, Object> latestSigImgMap = getSigImgMap(userId);
		result.put("sigimglist", latestSigImgMap);
		return result;
	}

	@Override
	public Map<String, Object> getSigImgList(final Long userId)
		throws SecSignerException, SQLException {
		final SigImgService sigImgService = BlFactory.getInstance(SigImgService.class);
		final List<SigImg> allSigImgs = sigImgService.getSignatureImagesByUser(userId, this.connection);
		// Every image of the user is returned, keyed by ID.
		return BaseDao.toMapById(allSigImgs, SigImgService::toMap);
	}

	public Map<String, Object> getSigImgMap(final Long userId)
		throws SecSignerException, SQLException {
		final SigImgService sigImgService = BlFactory.getInstance(SigImgService.class);
		final SigImg latestSigImg = sigImgService.getNewestByUser(userId, this.connection);
		// Returns an immutable map: empty when the user has no image, otherwise a single entry
		// keyed by the newest image's ID string.
		if(latestSigImg == null) {
			return Collections.emptyMap();
		}
		final Map<String, Object> latestSigImgMap = SigImgService.toMap(latestSigImg);
		return Collections.singletonMap(latestSigImg.getId().toString(), latestSigImgMap);
	}
}
