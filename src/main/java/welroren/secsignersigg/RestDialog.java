package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.ca.certmanage.bo.CertProfile;
import welroren.ca.certmanage.bo.CrtProfExtKeyUsg;
import welroren.ca.certmanage.bo.RegAuthPinLetter;

/**
 * A REST resource that works as a dialog: each HTTP method fills the settings that the dialog
 * shows, and the settings are the answer of the request.
 */
public abstract class RestDialog extends RestRequest {

	/** The HTTP methods of a dialog: GET, POST and DELETE. */
	protected static final Set<Integer> ALL_OPERATIONS = methodsGetPostDelete;

	/** The values of the dialog, as its handlers set them. */
	protected Map<String, Object> settings;

	protected abstract void handleGet( RequestContext ctx, Connection conn )
			throws SQLException, SecSignerException, SecResultException;

	protected abstract void handlePost( RequestContext ctx, Connection conn )
			throws SQLException, SecSignerException, SecResultException;

	/**
	 * Unlike GET and POST, a delete handler cannot throw SQLException or SecSignerException, so it
	 * must handle them itself.
	 */
	protected abstract void handleDelete( RequestContext ctx, Connection conn ) throws SecResultException;

	/** Returns the page of the dialog. */
	public abstract StringBuilder buildHtml();

	/** Returns the HTTP method codes the dialog handles. */
	protected abstract Set<Integer> getSupportedOperations();

	@Override
	protected void doGet( RequestContext ctx, Connection conn ) throws SQLException, SecSignerException, SecResultException {
		// The handler runs first so its settings exist before they become the result. If it
		// throws, answerSettings is never reached.
		handleGet( ctx, conn );
		answerSettings();
	}

	@Override
	protected void doPost( RequestContext ctx, Connection conn ) throws SQLException, SecSignerException, SecResultException {
		handlePost( ctx, conn );
		answerSettings();
	}

	@Override
	protected void doDelete( RequestContext ctx, Connection conn ) throws SecResultException {
		handleDelete( ctx, conn );
		answerSettings();
	}

	/** The settings that a handler set are the result of the request. */
	private void answerSettings() {
		// A null map leaves the result as it was, so a handler that sets nothing does not clear an
		// answer already given.
		if (settings != null) {
			result = settings;
		}
	}

	@Override
	public StringBuilder createHtml() {
		return buildHtml();
	}

	@Override
	protected Set<Integer> allowedMethods() {
		// Subclasses decide the allowed methods here, for example by returning ALL_OPERATIONS.
		return getSupportedOperations();
	}

	protected boolean hasPathParameters() {
		// True for one or more path parameters, false for none.
		return getPathParamCount() > 0;
	}

	protected int getPathParameterCount() {
		return getPathParamCount();
	}

	protected String getPathParameter( int paramNr ) {
		return getPathParam( paramNr );
	}

	protected Long getLongPathParameter( int paramNr ) {
		return getPathParamLong( paramNr );
	}

	protected Long[] getLongPathParameters( int paramNr ) {
		return getPathParamLongs( paramNr );
	}

	protected Long getLongParameter( String... names ) {
		return getParamLong( names );
	}

	/** Returns whether the first of the parameters found is true. */
	protected boolean getFlagParameter( String... names ) {
		// A missing or null parameter counts as false.
		return Boolean.TRUE.equals( getParamBoolean( names ) );
	}

	protected RestException createUnsupportedRequestException() {
		// The exception is only returned, so the caller has to throw it.
		return wrongParameterCount();
	}

	protected Long getOrganisationId() {
		return getSessionOrgId();
	}

	protected String getRestMethodName() {
		return getResourcePath( getClass() );
	}

	protected StringBuilder loadPattern( String patternName ) {
		return getPatternText( patternName );
	}

	protected StringBuilder renderSettings( Map<String, Object> map, String patternName, boolean clearText ) {
		return renderMapListView( map, patternName, clearText );
	}

	protected Map<String, String> createReplacements( Map<String, Object> map ) {
		return toReplaceValues( map );
	}

	protected Map<String, Object> certProfileToMap( CertProfile certProfile, List<CrtProfExtKeyUsg> extKeyUsages ) {
		return toMap( certProfile, extKeyUsages );
	}

	protected static Map<String, Object> pinLetterToMap( RegAuthPinLetter pinLetter ) {
		return toMap( pinLetter );
	}

	protected static Map<String, Object> businessObjectToMap( BusinessObject bo ) {
		return toMap( bo );
	}
}
