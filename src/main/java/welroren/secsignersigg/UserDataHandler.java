/*
 * Updates profile data of a registered user via POST. After a data-process permission check (401),
 * it reads name, surname, mobile number, IBAN and a signed TAN. It then looks up the SecSign ID by
 * the lowercased email (404 if unknown) and has IdProfileDao update the profile matching that user
 * id with a new profile object. Any failure during the update is logged and reported as a 500.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;

public class UserDataHandler extends RestRequest {

	@Override
	protected Set<Integer> allowedMethods() {
		return methodsPost;
	}

	@Override
	protected void doGet(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doPost(RequestContext requestContext, Connection conn) throws SecResultException {


		if (!session.hasDataProcess("welroren.secsignid.rest.boss.v1.UserData", requestContext, conn)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to call REST request /rest/boss/v1/" + getRequestName(), 401);
		}

		String email = getFirstParamValue(new String[]{"email"});
		String firstname = getFirstParamValue(new String[]{"name"});
		String lastname = getFirstParamValue(new String[]{"surname"});
		String phoneNumber = getFirstParamValue(new String[]{"mobilenumber"});
		String iban = getFirstParamValue(new String[]{"iban"});
		String identificationsignature = getFirstParamValue(new String[]{"signedtan"});

		SecSignID secSignId;
		// The lookup uses the lowercased email, while the error message shows the value as sent.
		secSignId = getSecSignId(email.toLowerCase(), false, requestContext, conn);
		if (secSignId == null) {
			throw new SecResultException("Email " + email + " is not registered", 404);
		}

		try {
			Logger.logTrace("Setting user data for " + email);
			IdProfileDao idProfileDao = new IdProfileDao(requestContext, getIdentityProvider());

			// The reference profile carries only the user id and serves as the match criterion for
			// the update.
			IdProfile idProfileReference = new IdProfile();
			idProfileReference.setUserIdId(secSignId.getUserIdId());


			IdProfile idProfileNew = new IdProfile();
			idProfileNew.setFirstName(firstname);
			idProfileNew.setLastName(lastname);
			idProfileNew.setMobilPhoneNr(phoneNumber);
			idProfileNew.setIban(iban);
			// Any non-empty signedtan sets the verified flag; an empty or absent one leaves it
			// unset on the new profile.
			if (identificationsignature != null && !identificationsignature.isEmpty()) {
				idProfileNew.setIdentityVerified(true);
			}

			idProfileDao.update(idProfileNew, idProfileReference, conn);
		} catch (Exception e) {
			Logger.logException(e);
			throw new SecResultException("Can't set user data", 500);
		}

	}

	@Override
	protected void doDelete(RequestContext requestContext, Connection conn) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	public StringBuilder createHtml() {
		return null;
	}
}
