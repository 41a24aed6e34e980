package welroren.secsignersigg;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.user.bo.UserId;

/**
 * Base of the REST resources.
 */
public abstract class AbstractRestResource extends RestRequest
{

	/**
	 * Returns the attributes of a business object as texts, as one entry of a result.
	 */
	protected static Map<String, String> toResultMap( BusinessObject bo ) {
		Map<String, String> map = new LinkedHashMap<>();
		// A null value stays null instead of becoming the text "null". The LinkedHashMap keeps
		// toMap's order.
		toMap( bo ).forEach( ( key, value ) -> map.put( key, value == null ? null : String.valueOf( value ) ) );
		return map;
	}

	/**
	 * Returns the user entry of the SecSign ID with that name in the organisation of this request.
	 */
	protected UserId resolveUserEntry( String secsignId, RequestContext ctx, Connection conn )
			throws SecResultException {
		return getUserId( getSecSignId( secsignId, ctx, conn ).getUserIdId(), false, ctx, conn );
	}

	/**
	 * Returns the posted values by name: the text parameters of the request and the text values of its JSON body.
	 */
	protected Map<String, String> getPostedData() {
		Map<String, String> data = new LinkedHashMap<>();
		HttpRequest request = getRequest();
		for (String name : request.getParameterNames()) {
			Object value = request.getParameter( name );
			// A parameter whose value is not a String is left out.
			if (value instanceof String) {
				data.put( name, (String) value );
			}
		}
		// JSON values are put after the parameters, so a JSON key replaces a parameter of the same
		// name.
		for (String key : request.getJsonKeys()) {
			data.put( key, request.getJsonBody().getString( key ) );
		}
		return data;
	}
}
