package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.pintan.bo.PinTanAdmin;
import welroren.pintan.bo.ReqWritePinTanAdmin;
import welroren.pintan.bo.ResWritePinTanAdmin;

/**
 * Reads the PIN/TAN policies (PinTanAdmin) of an organisation, one per policy type.
 */
public class PinTanAdminDao extends BaseDao<PinTanAdmin> {

	public PinTanAdminDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected PinTanAdmin createBo() {
		return new PinTanAdmin();
	}

	/**
	 * Returns the policy of the given type of the organisation, or the default policy if the
	 * organisation has none stored.
	 */
	public PinTanAdmin getPolicy(Connection con, int policyType, Long orgId) throws SQLException {
		PinTanAdmin pattern = new PinTanAdmin();
		// The pattern has only the policy type and the organisation set.
		pattern.setPolicyTypeId(Long.valueOf(policyType));
		pattern.setOrgId(orgId);
		List<PinTanAdmin> policies = findByExample(pattern, con);
		if (policies.isEmpty()) {
			Logger.logTrace("No PIN policy of type " + policyType + " for organisation " + orgId + ", using the default.");
			// The default policy is returned without being stored.
			return createDefaultPolicy(policyType, orgId);
		}
		// When several policies are stored for the type, the first one read is used.
		return policies.get(0);
	}

	/**
	 * Creates the policy that applies when an organisation has stored none of the type: account
	 * names and PINs of 0 to 4096 characters, no lock limit, all characters allowed.
	 */
	public static PinTanAdmin createDefaultPolicy(int policyType, Long orgId) {
		PinTanAdmin policy = new PinTanAdmin();
		policy.setPolicyTypeId(Long.valueOf(policyType));
		policy.setOrgId(orgId);
		policy.setAccountMinLength(Integer.valueOf(0));
		// 4096 is the upper length bound that stands for no practical limit; the lower bound 0
		// allows empty values.
		policy.setAccountMaxLength(Integer.valueOf(4096));
		policy.setMinPinLength(Integer.valueOf(0));
		policy.setMaxPinLength(Integer.valueOf(4096));
		policy.setAllowDigits(Boolean.TRUE);
		policy.setAllowLowerCase(Boolean.TRUE);
		policy.setAllowUpperCase(Boolean.TRUE);
		policy.setAllowSpecialChars(Boolean.TRUE);
		return policy;
	}

	/**
	 * Stores the policy of the request: it replaces the organisation's stored policy of its type, or
	 * is added when there is none.
	 */
	public ResWritePinTanAdmin writePolicy(Connection con, ReqWritePinTanAdmin request) throws SecSignerException, SQLException, BoException {
		PinTanAdmin policy = request.getPinTanAdmin();
		PinTanAdmin pattern = new PinTanAdmin();
		pattern.setPolicyTypeId(policy.getPolicyTypeId());
		pattern.setOrgId(policy.getOrgId());
		List<PinTanAdmin> stored = findByExample(pattern, con);
		if (stored.isEmpty()) {
			// Nothing is stored for this type and organisation yet, so the policy is added.
			insert(policy, con);
		} else {
			// Takes over the stored ID so that the update replaces that row instead of adding a
			// second one.
			policy.setId(stored.get(0).getId());
			update(policy, con);
		}
		// Always reports code 0; a failure comes back as an exception instead.
		return new ResWritePinTanAdmin(0, "OK");
	}
}
