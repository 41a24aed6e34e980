package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.workflow.bo.WorkflActionType;
import welroren.workflow.bo.WorkflowConf;

/**
 * DAO for action types, and the home of the fixed id tables that classify each signing action
 * type; the static sets and switches below must be kept in step when a new id is added.
 */
public class WorkflActionTypeDao extends BaseDao<WorkflActionType> {

	public WorkflActionTypeDao(RequestContext context, DaoConfig thread) {
		super(context, thread);
	}

	/**
	 * Action types for signing actions that do not count to the number of necessary signatures.
	 */
	public static final int[] nonSigningTypes = new int[] { 1, 19, 20, 26 };

	/**
	 * Action types for signing actions that do count to the number of necessary signatures.
	 */
	public static final int[] signingTypes = new int[] { 2, 3, 4, 5, 18, 8, 9, 17, 24, 21 };

	/**
	 * Action types for signing actions that are equivalent to "Advanced Signature" or "Qualified Signature".
	 */
	public static final int[] advancedAndAboveTypes = new int[] { 3, 4, 5, 8, 9, 17, 21 };

	/**
	 * Action types for signing actions that are equivalent to "Simple Signature" or "View and Check".
	 */
	public static final int[] simpleOrDisplayTypes = new int[] { 1, 19, 2, 18, 20, 24, 26 };

	/**
	 * Action types for advanced signing actions.
	 * 
	 * @see #advancedAndAboveTypes
	 * @see #isAdvancedType(int)
	 */
	public static final int[] advancedTypes = new int[] { 3, 8 };

	/**
	 * Action types for qualified signing actions.
	 * 
	 * @see #advancedAndAboveTypes
	 * @see #isQualifiedType(int)
	 */
	public static final int[] qualifiedTypes = new int[] { 4, 9 };

	/**
	 * Action types of remote signatures.
	 * 
	 * @see #isRemoteSignatureType(int)
	 */
	public static final int[] remoteSignatureTypes = new int[] { 18, 8, 9, 17 };

	/**
	 * Action types that mark the final status of a document.
	 */
	public static final int[] finalizingTypes = new int[] { 3, 4, 5 };

	/**
	 * Action types that externals are allowed to use at all, regardless of any further semantic checks
	 */
	public static final int[] workflowAllowedTypes = new int[] { 19, 20, 2, 3, 4, 5, 18, 8, 9, 17, 21, 24 };

	/**
	 * Keys are Long, unlike classNameByActionType which is keyed by Integer, so lookups must box
	 * with the matching type or they miss.
	 */
	private static final Map<Long, String> codeByActionType;

	static {
		Map<Long, String> map = new HashMap<Long, String>();
		map.put(1L, "89000000");
		map.put(2L, "89000001");
		map.put(3L, "89000002");
		map.put(4L, "89000003");
		map.put(5L, "89000004");
		map.put(18L, "89000015");
		map.put(8L, "89000005");
		map.put(9L, "89000006");
		map.put(17L, "89000014");
		map.put(19L, "89000016");
		map.put(20L, "89000017");
		map.put(22L, "89000019");
		map.put(21L, "89000018");
		map.put(24L, "89000021");
		map.put(25L, "89000024");
		// Type 26 maps to an empty code rather than being absent, so containsKey is true for it.
		map.put(26L, "");

		// Read-only view; getCodeByActionType hands this same map out, so callers cannot alter it.
		codeByActionType = Collections.unmodifiableMap(map);
	}

	public static Map<Long, String> getCodeByActionType() {
		return codeByActionType;
	}

	/**
	 * Returns the name of the class, which can be used to perform this signature type.
	 * 
	 * @param actionTypeId The id of the action type.
	 * @return The class name.
	 */
	public static String getClassName(int actionTypeId) {
		// Works although classNameByActionType is declared further down, because the static
		// initialisers have all run before any static method is called. Returns null for ids
		// without an entry, e.g. 20, 22, 23 and 26.
		return classNameByActionType.get(actionTypeId);
	}

	/**
	 * Returns true if the given action type id does not count to the number of necessary signatures.
	 * 
	 * @param actionTypeId The id of the action type.
	 * @return Is 'actionTypeId' a non-signing action type?
	 */
	public static boolean isNonSigningType(int actionTypeId) {
		for (int i : nonSigningTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the given action type id does count to the number of necessary signatures.
	 * 
	 * @param actionTypeId The id of the action type.
	 * @return Is 'actionTypeId' a signing action type?
	 */
	public static boolean isSigningType(int actionTypeId) {
		for (int i : signingTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the given action type id is equivalent to "Simple Signature" or "View and Check".
	 * 
	 * @param actionTypeId The id of the action type
	 * @return Is 'actionTypeId' a delegatable type?
	 * @see #simpleOrDisplayTypes
	 */
	public static boolean isDelegatableType(int actionTypeId) {
		for (int i : simpleOrDisplayTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether {@code actionTypeId} is a remote signature type.
	 * 
	 * @param actionTypeId The action type to check
	 * @return {@code true} if {@code actionTypeId} is a remote signature; {@code false} in any other case (given value unknown, not a signature at all, or a local signature).
	 * @see #remoteSignatureTypes
	 */
	public static boolean isRemoteSignatureType(int actionTypeId) {
		for (int i : remoteSignatureTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the given ID represents a digital seal.
	 * 
	 * @param actionTypeId See {@link WorkflActionType}.
	 * @return Is {@code actionTypeId} a digital seal?
	 */
	public static boolean isSealType(int actionTypeId) {
		// Both the local seal (5) and the remote seal (17) count.
		return actionTypeId == 5 || actionTypeId == 17;
	}

	/**
	 * Returns if the given signature type is a finalising type
	 * 
	 * @param actionTypeId The signature type
	 * @return if the given signature type is a finalising type
	 */
	public static boolean isFinalizingType(int actionTypeId) {
		for (int i : finalizingTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @return {@code true}, if the given actionTypeId is a qualified remote signature;
	 *         else {@code false}
	 */
	public static boolean isQualifiedRemoteSignature(int actionTypeId) {
		return actionTypeId == 9;
	}

	/**
	 * @return {@code true}, if the given actionTypeId is a qualified signature;
	 *         else {@code false}
	 */
	public static boolean isQualifiedSignature(int actionTypeId) {
		return actionTypeId == 4;
	}

	/**
	 * @return {@code true}, if the given actionTypeId is an advanced signature;
	 *         else {@code false}
	 */
	public static boolean isAdvancedSignature(int actionTypeId) {
		return actionTypeId == 3;
	}

	/**
	 * Returns true if the given action type id is equivalent to "Advanced Signature".
	 * 
	 * @param actionTypeId The id of the action type
	 * @return true if 'actionTypeId' is an advanced type
	 * @see #advancedTypes
	 */
	public static boolean isAdvancedType(int actionTypeId) {
		for (int i : advancedTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns true if the given action type id is equivalent to "Qualified Signature".
	 * 
	 * @param actionTypeId The id of the action type
	 * @return true if 'actionTypeId' is a qualified type
	 * @see #qualifiedTypes
	 */
	public static boolean isQualifiedType(int actionTypeId) {
		for (int i : qualifiedTypes) {
			if (i == actionTypeId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Any id outside finalizingTypes counts as non-finalizing, including unknown ids.
	 */
	public static boolean isNonFinalizingType(int actionTypeId) {
		return !isFinalizingType(actionTypeId);
	}

	/**
	 * Checks whether the signature type is enabled in the given {@code workflowConf}.
	 * 
	 * @param actionTypeId The type that should be checked for.
	 * @return
	 * 		{@code true}, if the signature type is enabled; else {@code false}.
	 * 		If {@code workflowConf} is {@code null},
	 * 		{@code true} is returned for any non-finalising
	 * 		and {@code false} for any finalising type.
	 * @throws SecSignerException
	 */
	public static boolean isEnabledInConfig(int actionTypeId, WorkflowConf workflowConf) throws SecSignerException {
		// With no configuration, every type except 3, 4 and 5 is treated as enabled, including
		// unknown ids.
		if (workflowConf == null) {
			return isNonFinalizingType(actionTypeId);
		}

		// Local advanced, qualified and seal types (3, 4, 5) are never enabled here; unlisted ids
		// fall to false.
		switch (actionTypeId) {
			case 1:
				// always allowed
				return true;

			case 2:
				return workflowConf.isExternalSimpleSigAllowed();

			case 3:
			case 4:
			case 5:
				return false;

			case 18:
				return workflowConf.isExternalRemoteSimpleSigAllowed();

			case 8:
				return workflowConf.isExternalRemoteAdvSigAllowed();

			case 9:
				return workflowConf.isExternalRemoteQualSigAllowed();

			case 17:
				return workflowConf.isExternalRemoteSealAllowed();

			case 20:
				return true;

			case 19:
				return false;

			case 24:
				return workflowConf.isExternalInitialsAllowed();
			case 26:
				return false;
			default:
				return false;
		}
	}

	/**
	 * Checks, if at least one PostalFinish value for a signer is allowed for a given action type and the external workflow configuration
	 * 
	 * @param actionTypeId The id of the action type for which should be checked if at least
	 *            "PostalFinish one allowed" is set
	 * @return {@code true}, if at least one value for the action type and the workflow configuration
	 *         is allowed; else {@code false}
	 * @throws SecSignerException
	 */
	public static boolean isPostalFinishAllowed(int actionTypeId, WorkflowConf workflowConf) throws SecSignerException {
		// Unlike isEnabledInConfig, a null configuration disables every type.
		if (workflowConf == null) {
			return false;
		}

		// Setting keys are looked up by literal name, so their spelling must match the stored keys
		// exactly.
		switch (actionTypeId) {
			case 1:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_viewcheck");

			case 2:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_simplesig");

			case 3:
			case 4:
			case 5:
				return false;

			case 18:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_remote_simplesig");

			case 8:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_remote_advsig");

			case 9:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_remote_qualsig");

			case 17:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_remote_seal");

			case 20:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_fillform");

			case 19:
				return false;

			case 24:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_initals");

			case 22:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_uploaddocuments");

			case 23:
				return workflowConf.getBooleanSetting("allowed_postalfinish_extuser_checkdocuments");

			default:
				return false;
		}
	}

	/**
	 * Never returns null; unknown ids produce a readable text that includes the id.
	 */
	public static String getActionTypeName(int actionTypeId) {
		switch (actionTypeId) {
			case 1:
				return "VIEW_AND_CHECK";

			case 2:
				return "SIMPLE_SIGNATURE";

			case 3:
				return "ADVANCED_SIGNATURE";

			case 4:
				return "QUALIFIED_SIGNATURE";

			case 5:
				return "QUALIFIED_SEAL";

			case 8:
				return "ADVANCED_REMOTE_SIGNATURE";

			case 9:
				return "QUALIFIED_REMOTE_SIGNATURE";

			case 17:
				return "QUALIFIED_REMOTE_SEAL";

			case 18:
				return "SIMPLE_REMOTE_SIGNATURE";

			case 20:
				return "FILL_FORM";

			case 19:
				return "TIMESTAMP";

			case 24:
				return "INITIALS";

			case 10000:
				return "SECSIGNER";

			case 21:
				return "GENERAL_SIGNATURE";

			case 25:
				return "BULK_SIGNATURE";

			case 26:
				return "ACKNOWLEDGEMENT";

			case 23:
				return "CHECK_DOCUMENT";

			case 22:
				return "UPLOAD_DOCUMENT";

			default:
				return "UNKNOWN ACTION TYPE (" + actionTypeId + ")";
		}
	}

	/**
	 * Parses the actionTypeId parameter. Throws an exception if the value is :
	 * - neither a long parsable value ;
	 * - nor a valid {@link WorkflActionType.Type} string value.
	 * 
	 * @param actionTypeIdStr The action type id or the name of an action type constant
	 * @return The action type id
	 * @throws SecSignerException
	 */
	public static Long parseActionTypeId(String actionTypeIdStr) throws SecSignerException {
		// A numeric string is returned as is, without checking that the id exists.
		try {
			return Long.valueOf(actionTypeIdStr);
		} catch (NumberFormatException e1) {
			try {
				// A null from fromName is turned into IllegalArgumentException so both failure
				// paths share one handler.
				final WorkflActionType.Type actionTypePseudoIdStr = WorkflActionType.Type.fromName(actionTypeIdStr);
				if (actionTypePseudoIdStr == null) {
					throw new IllegalArgumentException();
				}
				return actionTypePseudoIdStr.getId();
			} catch (IllegalArgumentException e2) {
				// The cause attached is the NumberFormatException from the first attempt, not the
				// name lookup error.
				throw new SecSignerException("Neither a valid action type id nor action type string constant: " + actionTypeIdStr, e1);
			}
		}
	}

	/**
	 * returns the signature level of a action type
	 * 
	 * @param actionType the action type
	 * @return signature level or 0 if the action type is not a signer related action type
	 */
	public static int getSignatureLevel(int actionType) {
		// Local and remote variants share a level, e.g. 3 and 8 both give 2. Levels 5 and 6 for
		// types 21 and 24 follow the switch, not signature strength.
		switch (actionType) {
			case 2:
			case 18:
				return 1;

			case 3:
			case 8:
				return 2;

			case 4:
			case 9:
				return 3;

			case 5:
			case 17:
				return 4;

			case 21:
				return 5;

			case 24:
				return 6;

			case 1:
			case 20:
			case 19:
			case 26:
			case 25:
			default:
				return 0;
		}
	}

	/**
	 * returns the signature classname for a signature action type
	 * 
	 * @param actionType the action type
	 * @return signature classname or null if the action type has none
	 */
	public static String getSignatureClassNameLocal(int actionType) {
		// Unlike classNameByActionType, this switch has no entries for 1, 19, 21, 24, 25 or 10000
		// and returns null for them.
		switch (actionType) {
			case 2:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature";

			case 3:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature";

			case 4:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature";
	
			case 5:
				return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature";
	
			case 18:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature";
	
			case 8:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature";
	
			case 9:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature";

			case 17:
				return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature";
		}

		return null;
	}

	/**
	 * Given an action type return the list of types that are equivalent
	 * 
	 * @param actionType The action type
	 * @return The list of equivalent types
	 */
	public static int[] getEquivalentActionTypes(int actionType) {
		// Pairs a local type with its remote counterpart; any other id yields a one-element array
		// holding only itself. A new array is built on each call.
		switch (actionType) {
			case 2:
			case 18:
				return new int[] { 2, 18 };
	
			case 3:
			case 8:
				return new int[] { 3, 8 };
	
			case 4:
			case 9:
				return new int[] { 4, 9 };

			case 5:
			case 17:
				return new int[] { 5, 17 };
	
			default:
				return new int[] { actionType };
		}
	}
	
	private static final Map<Integer, String> classNameByActionType;
	
	static {
		Map<Integer, String> map = new HashMap<Integer, String>();
		map.put(1, "welroren.secsignid.rest.signatureportal.v1.Signature.Verification");
		map.put(2, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
		map.put(3, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature");
		map.put(4, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature");
		map.put(5, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature");
		map.put(18, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature");
		map.put(8, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature");
		map.put(9, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature");
		map.put(17, "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature");
		map.put(21, "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature");
		map.put(19, "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
		map.put(10000, "welroren.secsignid.rest.signatureportal.v1.SecSigner.Signature");
		// Type 24 shares the simple local signature class with type 2.
		map.put(24, "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature");
		map.put(25, "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature");

		classNameByActionType = Collections.unmodifiableMap(map);
	}

	@Override
	protected WorkflActionType createBo() {
		return new WorkflActionType();
	}

	@Override
	public void insert(BusinessObject bo, Connection conn) throws SecSignerException, LengthLimitException, SQLException {
		// All DAOs here insert through insertEntry with false as the third argument.
		saveBoFlagged(bo, conn, false);
	}
}
