/*
 * Gives GET access to the sign units held by the SignUnitManager of RequestContext.getInstance():
 * a list, the details of one unit, and two card actions chosen by a second path segment. Every
 * branch checks a permission first, and the database connection is used only for those checks; the
 * data comes from the sign unit objects themselves. The card actions report failures inside the
 * returned map instead of throwing. createHtml renders the result that doGet stored, choosing the
 * template with the same REST-defaults test. The POST and DELETE handlers have empty bodies, and
 * allowedMethods returns getOnlyMethods.
 */
package welroren.secsignersigg;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CardReaderResource extends RestRequest {

	@SuppressWarnings("unchecked")
	@Override
	protected void doGet(final RequestContext reqContext, final Connection dbConn) throws SecResultException {
		// Accepted forms are /{id} for details and /{id}/unblock or /{id}/changepin for card
		// actions; any other form returns the list. A non-numeric id makes Integer.parseInt throw
		// NumberFormatException, which is not caught here.
		if (isUsingRestDefaults()) {
			if (getPathParamCount() == 1) {
				result = getCardReaderDetails(Integer.parseInt(getPathParam(0)), reqContext, dbConn);
			} else if (getPathParamCount() == 2) {
				if ("unblock".equalsIgnoreCase(getPathParam(1))) {
					if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CardReader.unblockSignUnit", reqContext, dbConn)) {
						throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to unblock a cardreader.",
								HttpURLConnection.HTTP_FORBIDDEN);
					}
					result = unblockSignUnit(Integer.parseInt(getPathParam(0)));
				} else if ("changepin".equalsIgnoreCase(getPathParam(1))) {
					if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CardReader.changePin", reqContext, dbConn)) {
						throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to change the pin of a cardreader.",
								HttpURLConnection.HTTP_FORBIDDEN);
					}
					result = changePin(Integer.parseInt(getPathParam(0)));
				} else {
					// An unknown action word is answered with an internal error.
					throw internalError("Rest Parameter not implemented");
				}
			}
		} else {
			result = getCardReaderList(reqContext, dbConn);
		}
	}

	/**
	 * unblock the Card in a given signunit
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> unblockSignUnit(final int id) {
		// The permission is checked by doGet before this runs. A missing unit, a missing card or a
		// card exception each put an "error" entry in the map, and success puts "unblocked".
		Map<String, Object> map = new HashMap<>();
		SignUnitManager configManager = RequestContext.getInstance().getSignUnitManager();
		final SignUnit signUnit = configManager.findSignUnitById(id);
		if (signUnit != null) {
			AbstractCard card = signUnit.getCard();
			if (card == null) {
				map.put("error", "no card in sign unit");
				return map;
			}
			try {
				card.resetPin();
				map.put("unblocked", "success");
			} catch (CardStatusException | SecSignerException e) {
				Logger.logError("Could not unblock sign unit: " + e.getMessage());
				e.printStackTrace();
				map.put("error", e.getMessage());
			}
		} else {
			map.put("error", "sign unit not found");
		}

		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> changePin(final int id) {
		Map<String, Object> map = new HashMap<>();
		SignUnitManager configManager = RequestContext.getInstance().getSignUnitManager();
		final SignUnit signUnit = configManager.findSignUnitById(id);
		if (signUnit != null) {
			AbstractCard card = signUnit.getCard();
			if (card == null) {
				map.put("error", "no card in sign unit");
				return map;
			}
			try {
				// Changing the PIN is done by calling initialize on the card; success puts
				// "pinchanged".
				card.initialize();
				map.put("pinchanged", "success");
			} catch (CardStatusException | SecSignerException e) {
				Logger.logError("Could not change pin for sign unit: " + e.getMessage());
				e.printStackTrace();
				map.put("error", e.getMessage());
			}
		} else {
			map.put("error", "sign unit not found");
		}

		return map;
	}

	private static Map<String, Object> toMap(SignUnit signUnit) {

		// If the signing certificate cannot be read the error is logged and "certname" and
		// "certdetails" are left out, while the other entries are still filled.
		Map<String, Object> cardreaderMap = new HashMap<>();

		cardreaderMap.put("id", signUnit.getSignUnitId());
		cardreaderMap.put("name", signUnit.getReaderDescription());
		X509Cert certificate;
		try {
			certificate = signUnit.getSigningCert();
			cardreaderMap.put("certname", certificate.getSubject().getCommonName());
			cardreaderMap.put("certdetails", certificate);
		} catch (SignerException ex) {
			Logger.logError("Could not read the signing certificate: " + ex.getMessage());
		}
		Logger.logInfo("PIN verified: " + signUnit.isPinVerified());
		cardreaderMap.put("pinverified", signUnit.isPinVerified());
		Logger.logInfo("Sign unit is ready to sign: " + signUnit.isSignReady());
		cardreaderMap.put("readystate", signUnit.isSignReady());

		AbstractCard card = signUnit.getCard();
		if (null != card) {
			// "transportpin" is set only for cards that implement LockableCardChannel. If either
			// card probe throws, the exception is logged and that key is left out.
			if (card instanceof LockableCardChannel) {
				try {
					Logger.logInfo("Transport PIN is still set: " + ((LockableCardChannel) card).isSignaturePinLocked());
					cardreaderMap.put("transportpin", ((LockableCardChannel) card).isSignaturePinLocked());
				} catch (Exception e) {
					Logger.logInfo("Could not determine whether the signature PIN is blocked: " + e.getMessage());
				}
			}
			try {
				Logger.logInfo("signature PIN is blocked: " + card.supportsTemporaryPin());
				// "signaturepin" holds the result of supportsTemporaryPin.
				cardreaderMap.put("signaturepin", card.supportsTemporaryPin());
			} catch (Exception e) {
				Logger.logInfo("Could not determine whether the signature PIN is blocked: " + e.getMessage());

			}

		}

		return cardreaderMap;
	}

	/**
	 * get List of all valid Cardreaders.
	 *
	 * @param reqContext the request context
	 * @param dbConn the connection to the database
	 * @throws SecResultException if an error happened
	 */
	@SuppressWarnings("unchecked")
	private final Map<String, Object> getCardReaderList(final RequestContext reqContext, final Connection dbConn)
			throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderList", reqContext, dbConn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get list of cardreader.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}

		Map<String, Object> cardreaderMap = new HashMap<>();

		final SignUnitManager configManager = RequestContext.getInstance().getSignUnitManager();
		final SignUnit[] signUnits = configManager.getSignUnits();
		if (null != signUnits) {
			for (SignUnit signUnit : signUnits) {
				// filter for soft key
				if (signUnit.getCard() instanceof SoftKeyReader) {
					continue;
				}
				Map<String, Object> map = toMap(signUnit);
				cardreaderMap.put(String.valueOf(signUnit.getSignUnitId()), map);
			}
		}
		return cardreaderMap;
	}

	/**
	 * get details of one cardreader
	 *
	 * @param cardreaderId the id of the card reader
	 * @param reqContext the request context
	 * @param dbConn the connection to the database
	 * @throws SecResultException if an error happened
	 */
	private final Map<String, Object> getCardReaderDetails(int cardreaderId, final RequestContext reqContext, final Connection dbConn)
			throws SecResultException {
		if (!permissionChecker.hasPermission("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails", reqContext, dbConn)) {
			throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to get details of a cardreader.",
					HttpURLConnection.HTTP_FORBIDDEN);
		}
		final SignUnitManager configManager = RequestContext.getInstance().getSignUnitManager();
		final SignUnit signUnit = configManager.findSignUnitById(cardreaderId);
		// An unknown id gives 404.
		if (signUnit == null) {
			throw new SecResultException("Cardreader not found", HttpURLConnection.HTTP_NOT_FOUND);
		}
		return toMap(signUnit);

	}

	@Override
	public StringBuilder createHtml() {
		if (isUsingRestDefaults()) {
			// default: single entry view / update page	
			return detailsTemplate();
		} else {
			// not default: plain list view
			return listTemplate();
		}
	}

	@Override
	protected Set<Integer> allowedMethods() {
		return getOnlyMethods;
	}

	private final StringBuilder listTemplate() {
		Map<String, Object> tmpMap = new HashMap<>();
		// The list rows come from the values in result; tmpMap is empty, so the final replacement
		// call supplies no keys.
		StringBuilder page = renderList((List<Map<String, Object>>) (List<?>) new ArrayList<>(result.values()), "cardreader", true);
		return StringUtil.replaceKeysEscaped(page, tmpMap);
	}

	private final StringBuilder detailsTemplate() {
		StringBuilder page = getPatternText("pattern/pattern_cardreader_details.html");
		StringUtil.replaceKeysEscaped(page, buildReplacements(result));
		return page;
	}

	@Override
	protected void doDelete(final RequestContext reqContext, final Connection dbConn) {
	}

	@Override
	protected void doPost(final RequestContext reqContext, final Connection dbConn) {
	}
}
