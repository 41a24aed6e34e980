/*
 * Reads access-token rows through the generic base DAO and shapes them into maps for display.
 * listAllTokens and getTokensForUser both pass their query results to toTokenMap, which joins each
 * token with its SecSignID user name and PIN account name. getTokenDetails does the same join for
 * one token and also adds the raw token and its decoded claims. findExpiredTokens and
 * findBySubClaim return business objects rather than maps. Every method runs on the caller's
 * Connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;

public class AccessTokenDao extends BaseDao<AccessToken> {
	public AccessTokenDao(RequestContext context, DaoConfig session) {
		super(context, session);
	}

	@Override
	protected AccessToken createBo() {
		return new AccessToken();
	}

	public Map<String,Object> listAllTokens(Connection con) throws SQLException,SecSignerException {
		List<AccessToken> tokens = readAllBos(con);
		return toTokenMap(con,tokens);
	}

	public Map<String,Object> getTokensForUser(Long id, Connection con) throws SQLException,SecSignerException {
		AccessToken search = new AccessToken();
		search.setSecSignIdId(id);
		List<AccessToken> tokens = findByExample(search,con);
		return toTokenMap(con,tokens);
	}

	public List<AccessToken> findExpiredTokens(Connection con) throws AttributeNotFoundException,DisallowedAttributeException,BoException,SQLException {
		AccessToken tokens = new AccessToken();
		// The condition compares validUntil with the current time using condition code 8 of
		// addCondition.
		tokens.addCondition("validUntil",8,new Date());
		return findByExample(tokens,con);
	}

	/**
	 * Returns an empty map, not null, when no token has this id; otherwise two further lookups run
	 * on the same connection.
	 */
	public Map<String,Object> getTokenDetails(Long id,Connection con) throws SQLException,SecSignerException,ParseException {
		AccessToken accessToken = getById(id,con);
		Map<String,Object> tokenDetails = new HashMap<>();
		if (accessToken != null) {
			SecSignID secSignID = new SecSignIdBL(context, session).getById(accessToken.getSecSignIdId(), con);
			PinAccountService pasBl = new PinAccountService(context,session);
			Pin pin = pasBl.getById(accessToken.getPinId(),con);
			tokenDetails.put("id",accessToken.getId());
			tokenDetails.put("dateCreated",accessToken.getStartDate());
			tokenDetails.put("secSignId",secSignID.getUserName());
			tokenDetails.put("validUntil",accessToken.getValidUntil());
			tokenDetails.put("pinId",accessToken.getPinId());
			tokenDetails.put("pinAccount",pin.getExtAccountName());
			tokenDetails.put("subClaim",accessToken.getSubClaim());
			// new String(byte[]) decodes with the platform default charset, and the same string is
			// parsed by JwtParser so the payload entry shows the token's claims as text.
			tokenDetails.put("token",new String(accessToken.getToken()));
			JwtParser idToken = new JwtParser(new String(accessToken.getToken()));
			tokenDetails.put("payload",idToken.getClaimsString());
		}
		return tokenDetails;
	}

	/**
	 * Returns a token only when exactly one row matches both the sub claim and the SecSignID id;
	 * zero matches and several matches both give null, so callers cannot tell them apart.
	 */
	public AccessToken findBySubClaim(Long secSignID, String subClaim, Connection con) throws SQLException{
		AccessToken search = new AccessToken();
		search.setSubClaim(subClaim);
		search.setSecSignIdId(secSignID);
		List<AccessToken> tokens = findByExample(search,con);
		if (tokens.size() == 1) {
			return tokens.get(0);
		}

		return null;
	}
	/**
	 * Builds a map keyed by the token id as a string, each value a smaller map without subClaim,
	 * token or payload. Each token costs two further lookups, its SecSignID and its PIN, so n
	 * tokens run 2n extra queries. A null list gives an empty map.
	 */
	private Map<String,Object> toTokenMap(Connection con, List<AccessToken> tokens) throws SQLException,SecSignerException {
		Map<String,Object> allTokens = new HashMap<>();
		if (tokens != null) {
			for (AccessToken token:tokens) {
				SecSignID secSignID = new SecSignIdBL(context, session).getById(token.getSecSignIdId(), con);
				PinAccountService pasBl = new PinAccountService(context, session);
				Pin pin = pasBl.getById(token.getPinId(), con);
				Map<String, Object> tokenDetails = new HashMap<>();
				tokenDetails.put("id", token.getId());
				tokenDetails.put("dateCreated", token.getStartDate());
				tokenDetails.put("secSignId", secSignID.getUserName());
				tokenDetails.put("validUntil", token.getValidUntil());
				tokenDetails.put("pinId", token.getPinId());
				tokenDetails.put("pinAccount", pin.getExtAccountName());

				allTokens.put(token.getId().toString(), tokenDetails);
			}
		}
		 return allTokens;
	}

}
