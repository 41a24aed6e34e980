package welroren.secsignersigg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.BlkSgnPStepSigner;
import welroren.workflow.bo.BulkSignProcess;
import welroren.workflow.bo.WflPfBSSgnDocSgn;
import welroren.workflow.bo.WflPfDocSigAnnot;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.Workflow;
import welroren.workflow.bo.WorkflowConf;

/**
 * {@code BulkSignAction} verarbeitet Massensignaturvorgänge (Bulk Signing).
 * Jeder Unterzeichner erhält dabei eine eigene Kopie der hochgeladenen
 * Dokumente.
 * <p>
 * Wichtige Funktionen umfassen:
 * <ul>
 * <li>Berechtigungsprüfung für Mehrfachsignaturvorgänge.</li>
 * <li>Prüfung, ob die Workflow-Konfiguration die benötigte Schrittaktion
 * erlaubt.</li>
 * <li>CSV-Import und -Validierung zur Vorbereitung von Unterzeichnerlisten.</li>
 * <li>Dokumentenkloning für jeden Unterzeichner mit zugewiesenen
 * Signaturpositionen.</li>
 * <li>Speichern des Massensignaturprozesses und seiner Zuordnungen in der
 * Datenbank.</li>
 * </ul>
 *
 * <p>
 * Fehler wie ungültige CSV-Daten, fehlende Berechtigungen oder
 * Datenbankzugriffsfehler werden als {@link SecResultException} mit einem
 * HTTP-Statuscode gemeldet.
 * </p>
 */
public class BulkSignAction extends WorkflowPortfolioBase {

	/** Maximale Zeichenlänge für E-Mail-Adressen. */
	private static final int		MAX_EMAIL_LENGTH			= 254;

	/** Maximale Zeichenlänge für Vor- und Nachnamen. */
	private static final int		MAX_NAME_LENGTH				= 50;

	/** Maximale Zeichenlänge für SecSign-IDs. */
	private static final int		MAX_SECSIGNID_LENGTH		= 50;

	/** Maximale Zeichenlänge für benutzerdefinierte Bezeichner. */
	private static final int		MAX_UNIQUE_IDENTIFIER_CHARS	= 50;

	/** Spaltenname für benutzerdefinierte Bezeichner im CSV-Format. */
	private static final String		COL_UNIQUE_IDENTIFIER		= "ID";

	/** CSV-Spaltenname für den Vornamen eines Benutzers. */
	private static final String		COL_FIRST_NAME				= "Vorname";

	/** CSV-Spaltenname für den Nachnamen eines Benutzers. */
	private static final String		COL_LAST_NAME				= "Nachname";

	/** Spaltenname für SecSign-IDs im CSV-Format. */
	private static final String		COL_SECSIGNID				= "SecSignId";

	/** Standardspaltenname für E-Mail-Adressen im CSV-Format. */
	private static final String		COL_EMAIL					= "E-Mail";

	/**
	 * Behandelt Massensignatur-POST-Anfragen.
	 * {@inheritDoc}
	 */
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, SecSignerException, SecResultException {

		final String action = getPathParam(0);
		// The CSV import branch runs without the permission and workflow-config checks below.
		// Those apply only when a bulk signature is started.
		if (CsvAction.CSV_IMPORT.matchesIgnoreCase(action)) {
			importCsv();
		} else {
			// All three checks run before startBulkSignature, so a missing right or a disallowed
			// step action stops the request before any data is written.
			verifyCreateWorkflowRight(requestContext, connection);
			verifySignatureRight(requestContext, connection);
			verifyStepActionAllowed(requestContext, connection);
			startBulkSignature(requestContext, connection);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doGet(RequestContext context, Connection cnx) throws SecResultException {
		// Every GET is rejected; all work on this endpoint goes through POST.
		throw methodNotAllowed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetPostDelete;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringBuilder createHtml() {
		return null;
	}

	/**
	 * Prüft, ob die Workflow-Konfiguration die für die Massensignatur benötigte
	 * Schrittaktion erlaubt.
	 *
	 * @param requestContext
	 *            Der aktuelle {@link RequestContext}.
	 * @param connection
	 *            Datenbankverbindung.
	 * @throws SecSignerException
	 *             Bei Kommunikationsfehlern.
	 * @throws SecResultException
	 *             Wenn die Schrittaktion nicht erlaubt ist.
	 * @throws SQLException
	 *             Bei Datenbankfehlern.
	 */
	private final void verifyStepActionAllowed(final RequestContext requestContext, final Connection connection)
			throws SecSignerException, SQLException, SecResultException {
		final WorkflowConf		workflowSpace	= loadWorkflowConf(
				getSessionOrgId(),
				requestContext,
				connection);

		// The same value selects both the checked flag and the action type named in the message.
		// Status 493 is returned when the flag is not set.
		if (!workflowSpace.isFlagEnabledInOther(25)) {
			throw new SecResultException(
					"Cannot create workflow step. Workflow step action '"
							+ WorkflActionTypeDao.getActionTypeName(
									25)
							+ "' is not allowed by workflow config.",
					493);
		}
	}

	/**
	 * Prüft, ob der Benutzer das Datenzugriffsrecht für Massensignaturen besitzt,
	 * sofern diese Prüfung verlangt wird.
	 *
	 * @param requestContext
	 *            Der aktuelle {@link RequestContext}
	 * @param connection
	 *            Datenbankverbindung.
	 * @throws SecResultException
	 *             Wenn das Recht fehlt.
	 */
	private final void verifySignatureRight(final RequestContext requestContext, final Connection connection) throws SecResultException {
		final String signatureRight = "welroren.secsignid.rest.signatureportal.v1.Bulk.Signature";
		// The bulk right is enforced only when the permission checker asks for it. Otherwise
		// passing the create-workflow check is enough.
		if (permissionChecker.isBulkSignatureRightRequired() && !permissionChecker.hasPermission(signatureRight, requestContext, connection)) {
			throw createAccessDeniedException(signatureRight);
		}
	}

	/**
	 * Prüft, ob der Benutzer das Datenzugriffsrecht für die Anlage von Workflows
	 * besitzt.
	 *
	 * @param requestContext
	 *            Der aktuelle {@link RequestContext}
	 * @param connection
	 *            Datenbankverbindung.
	 * @throws SecResultException
	 *             Wenn das Recht fehlt.
	 */
	private final void verifyCreateWorkflowRight(final RequestContext requestContext, final Connection connection) throws SecResultException {
		final String createWorkflowRight = "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.createWorkflow";
		if (!permissionChecker.hasPermission(createWorkflowRight, requestContext, connection)) {
			throw createAccessDeniedException(createWorkflowRight);
		}
	}

	/**
	 * Erstellt eine standardisierte Ausnahme für eine Zugriffsverweigerung auf eine
	 * bestimmte Berechtigung.
	 * <p>
	 * Die generierte Ausnahme gibt die fehlende Berechtigung ohne das
	 * REST-Paketpräfix an und enthält den HTTP-Statuscode 403.
	 *
	 * @param permission
	 *            Die Berechtigung, um deren Zugriff es sich handelt.
	 * @return Eine {@link SecResultException} mit einer Fehlermeldung.
	 */
	private final SecResultException createAccessDeniedException(final String permission) {
		// Strips the first matching REST package prefix, so the message names the short right, for
		// example "Bulk.Signature" for the bulk right.
		final String	permRightShort	= StringUtil.removeAnyPrefix(permission,
				new String[] { "welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1." });
		final String	errMsg			= "User '" + permissionChecker.getUserName() + "' does not have the data access right '"
				+ permRightShort + '\'';
		return new SecResultException(errMsg, 403);
	}

	/**
	 * Initiiert einen Massenunterschriftsprozess.
	 * <p>
	 * Die Methode baut die Schritte aus den CSV-Werten auf, legt das Portfolio
	 * an, bereitet den Massensignaturprozess vor und startet den Workflow.
	 *
	 * @param requestContext
	 *            Der aktuelle {@link RequestContext}, der Details zur aktuellen
	 *            Operation bereitstellt.
	 * @param connection
	 *            Die {@link Connection} zur Datenbank, um notwendige Transaktionen
	 *            durchzuführen.
	 * @throws SecResultException
	 *             Wenn ein Fehler während der Ausführung auftritt.
	 */
	final void startBulkSignature(final RequestContext requestContext, final Connection connection) throws SecResultException {

		try {
			// Must run first. It turns the stored CSV values into the "steps" parameter and
			// rejects an empty E-Mail list before anything is written.
			buildSteps();
			final Long			departmentId	= getContextId(requestContext, connection);
			final Long			archivePresetId	= getPresetId(requestContext, connection);
			final Workflow		template		= findWorkflowFromArgument(requestContext, connection);
			final Long			templateId		= template != null ? template.getId() : null;
			final Long			portfolioId		= resolvePortfolioId(templateId, departmentId, archivePresetId, null, Boolean.TRUE,
					requestContext, connection);
			final CardRequest	cardRequest		= null;

			if (template == null) {
				createAdhocWorkflow(portfolioId, departmentId, archivePresetId, false, true, requestContext, connection);
			} else {
				final Long templateCfgId = templateId;
				createPortfolioFromTemplate(templateCfgId, portfolioId, departmentId, archivePresetId, cardRequest,
						requestContext, connection);
			}

			// Runs only once the portfolio exists, because it reads the portfolio's documents and
			// signers.
			prepareBulkSignProcess(requestContext, connection, portfolioId);
			startWorkflow(portfolioId, MapHelper.getMapList(getParams(), "forms"), null, requestContext, connection);
			// The CSV values are cleared only on success. After any failure they remain stored for
			// another attempt.
			permissionChecker.clearCsvValues();

		} catch (SQLException sqlErr) {
			// Fehler bei der Datenbankkommunikation protokollieren und behandeln
			String errMsg = "Database error occurred while starting the bulk signature process: " + sqlErr.getMessage();
			Logger.logExceptionWithMessage(sqlErr, errMsg);
			throw new SecResultException(errMsg, 500);
		} catch (BoException boErr) {
			// Geschäftsobjektfehler protokollieren
			String errMsg = "Business object error occurred while starting the bulk signature process: " + boErr.getMessage();
			Logger.logExceptionWithMessage(boErr, errMsg);
			throw new SecResultException(errMsg, 500);
		} catch (SecSignerException secErr) {
			// Kommunikationsfehler protokollieren
			String errMsg = "Communication error occurred while starting the bulk signature process: " + secErr.getMessage();
			Logger.logExceptionWithMessage(secErr, errMsg);
			throw new SecResultException(errMsg, 500);
		} catch (SecResultException e) {
			// A SecResultException keeps its status code and only gains a prefix. Every other
			// failure becomes status 500.
			String errMsg = "Security signing error occurred: " + e.getMessage();
			Logger.logExceptionWithMessage(e, errMsg);
			throw new SecResultException(errMsg, e.getCode());
		} catch (RuntimeException re) {
			String errMsg = "Unexpected error occurred while processing signers for bulk signing: " + re.getMessage();
			Logger.logExceptionWithMessage(re, errMsg);
			throw new SecResultException(errMsg, 500);
		} catch (CloneNotSupportedException cnse) {
			// WorkflowDocument Clonefehler protokollieren
			String errMsg = "Unexpected error occurred while cloning WorkflowDocument: " + cnse.getMessage();
			Logger.logExceptionWithMessage(cnse, errMsg);
			throw new SecResultException(errMsg, 500);
		}

	}

	// -----------------------------------------------------------------------------------------------------------------------.

	/**
	 * Legt einen neuen {@link BulkSignProcess} an, ordnet ihn dem Portfolio zu und
	 * speichert Dokumentkopien sowie Unterzeichnerzuordnungen.
	 *
	 * @throws SecResultException
	 *             Wenn keine Dokumente hochgeladen oder keine Unterzeichner
	 *             zugewiesen wurden.
	 */
	private final void prepareBulkSignProcess(final RequestContext requestContext, final Connection connection, final Long portfolioId)
			throws SecSignerException, SQLException, BoException, SecResultException, CloneNotSupportedException {

		final BulkSignProcess		bulkSignProcess	= createBulkSignProcess();
		final List<WorkflDocument>	documentList	= getWorkflowDocuments(portfolioId, requestContext, connection);
		// Both checks run before saveProcess, so an empty document or signer list leaves nothing
		// stored.
		if (CollectionUtils.isEmpty(documentList)) {
			throw new SecResultException(
					"No Workflow Documents have been uploaded",
					500);
		}
		final List<WflPfStepSigner> signerList = getSigners(portfolioId, requestContext, connection);
		if (CollectionUtils.isEmpty(signerList)) {
			throw new SecResultException(
					"No Step Signers are assigned to the portfolio",
					500);
		}
		// The process is saved before its id is passed to setPortfolioGroup and createStepSigner.
		saveProcess(bulkSignProcess, requestContext, connection);
		setPortfolioGroup(portfolioId, bulkSignProcess.getId(), requestContext, connection);
		saveDocumentsForSigners(requestContext, connection, documentList, signerList);
		saveStepSigners(requestContext, connection, signerList, bulkSignProcess);

	}

	/**
	 * Speichert für jeden Unterzeichner eine Zuordnung zum Massensignaturprozess.
	 *
	 * @param requestContext
	 *            Der aktuelle Anfragenkontext.
	 * @param connection
	 *            Die aktive Datenbankverbindung.
	 * @param signerList
	 *            Eine Liste von {@link WflPfStepSigner}-Objekten, die die
	 *            Unterzeichnerinformationen enthalten, die gespeichert werden müssen.
	 * @param process
	 *            Der {@link BulkSignProcess}-Kontext, in dem die Unterzeichner
	 *            zugewiesen werden.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws BoException
	 *             Wenn ein Geschäftsobjektfehler auftritt.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 */
	private final void saveStepSigners(final RequestContext requestContext, final Connection connection, final List<WflPfStepSigner> signerList,
			final BulkSignProcess process) throws BoException, SecSignerException, SQLException {
		for (final WflPfStepSigner signer : signerList) {

			final BlkSgnPStepSigner bulkSigner = createStepSigner(process, signer);
			saveStepSigner(connection, new BlkSgnPStepSignerDao(requestContext, getIdentityProvider()), bulkSigner);
		}
	}

	/**
	 * Orchestriert die Zuweisung von normal hochgeladenen Dokumenten zu
	 * Unterzeichnern innerhalb eines Signaturprozesses.
	 * <p>
	 * Für jedes Dokument wird pro Unterzeichner eine Kopie angelegt, sodass jeder
	 * Unterzeichner eine separate Kopie erhält. Das Originaldokument wird danach
	 * aktualisiert.
	 *
	 * @param requestContext
	 *            Der aktuelle Anfragenkontext.
	 * @param connection
	 *            Die aktive Datenbankverbindung.
	 * @param documentList
	 *            Eine Liste der hochgeladenen {@link WorkflDocument}-Objekte.
	 * @param signerList
	 *            Eine Liste der {@link WflPfStepSigner}-Objekte, die die
	 *            Unterzeichner darstellen.
	 * @throws BoException
	 *             Wenn ein Geschäftsobjektfehler auftritt.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 * @throws CloneNotSupportedException
	 *             Fehler beim Klonen eines Dokuments
	 *
	 */
	private final void saveDocumentsForSigners(final RequestContext requestContext, final Connection connection,
			final List<WorkflDocument> documentList, final List<WflPfStepSigner> signerList)
			throws BoException, SecSignerException, SQLException, SecResultException, CloneNotSupportedException {

		// One DAO instance serves both the copy and the annotation steps for every document.
		final WorkflowPfSignDocSignerDao workflowSignDocSignerDao = new WorkflowPfSignDocSignerDao(requestContext, getIdentityProvider());

		for (WorkflDocument document : documentList) {
			saveDocumentCopies(requestContext, connection, signerList, document, workflowSignDocSignerDao);

			// The original is deactivated once every signer has a copy. Each copy carries the
			// original's id as its parent id.
			document.setActive(Boolean.FALSE);

			updateDocument(document, requestContext, connection);

			// Must run after saveDocumentCopies for the same document. Before that, the filtered
			// rows in findDocSigner hold no entry at this document's index, and get throws.
			attachSignatureAnnotations(requestContext, connection, documentList, signerList, document, workflowSignDocSignerDao);
		}
	}

	/**
	 * Ordnet die Signaturanmerkungen eines Dokuments der Dokumentkopie des
	 * jeweiligen Unterzeichners zu.
	 *
	 * @param requestContext
	 *            Der aktuelle Anfragenkontext.
	 * @param connection
	 *            Die aktive Datenbankverbindung.
	 * @param documentList
	 *            Die Liste der {@link WorkflDocument}-Objekte.
	 * @param signerList
	 *            Die Liste der {@link WflPfStepSigner}-Objekte.
	 * @param document
	 *            Das aktuelle Dokument, das bearbeitet wird.
	 * @param workflowSignDocSignerDao
	 *            Das DAO für die Signierbeziehungen.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws LengthLimitException
	 *             Wenn ein Validierungsfehler auftritt.
	 */
	private final void attachSignatureAnnotations(final RequestContext requestContext, final Connection connection,
			final List<WorkflDocument> documentList, final List<WflPfStepSigner> signerList, final WorkflDocument document,
			final WorkflowPfSignDocSignerDao workflowSignDocSignerDao) throws SQLException, SecSignerException, LengthLimitException {

		final WorkflowPfDocSigAnnotDao workflowDocSigAnnotDao = new WorkflowPfDocSigAnnotDao(requestContext, getIdentityProvider());

		final List<WflPfDocSigAnnot> docSigAnnots = findSignatureAnnotations(connection, document, workflowDocSigAnnotDao);

		for (final WflPfDocSigAnnot docSignature : docSigAnnots) {
			// The first signer whose step matches the annotation's step is used. If none matches,
			// get(0) throws IndexOutOfBoundsException, which startBulkSignature reports with
			// status 500.
			final WflPfBSSgnDocSgn docSigner = findDocSigner(
					connection,
					workflowSignDocSignerDao,
					signerList.stream().filter(signer -> signer.getWorkflPfStepId().equals(docSignature.getWorkflPfStepId())).collect(Collectors.toList()).get(0),
					documentList.indexOf(document));

			// Repoints the annotation from the original document to this signer's copy of it.
			docSignature.setWorkflDocumentId(docSigner.getWorkflDocumentId());

			// Anmerkung auf die Dokumentkopie des Unterzeichners umhängen
			saveSignatureAnnot(connection, docSignature, workflowDocSigAnnotDao);
		}

	}

	/**
	 * Klont ein Dokument für jeden Unterzeichner und verknüpft die Kopie mit dem
	 * Schritt des Unterzeichners.
	 *
	 * @param requestContext
	 *            Der aktuelle Anfragenkontext.
	 * @param connection
	 *            Die aktive Datenbankverbindung.
	 * @param signerList
	 *            Die Liste der {@link WflPfStepSigner}-Objekte.
	 * @param document
	 *            Das zu duplizierende {@link WorkflDocument}-Objekt.
	 * @param dao
	 *            Das DAO für die Signierbeziehungen.
	 * @throws BoException
	 *             Wenn ein Geschäftsobjektfehler auftritt.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 * @throws SecResultException
	 *             Wenn beim Verarbeiten des Dokuments ein Fehler auftritt.
	 * @throws CloneNotSupportedException
	 *             Wenn das Klonen nicht unterstützt wird.
	 */
	private final void saveDocumentCopies(final RequestContext requestContext, final Connection connection, final List<WflPfStepSigner> signerList,
			final WorkflDocument document, final WorkflowPfSignDocSignerDao dao)
			throws BoException, SecSignerException, SQLException, SecResultException, CloneNotSupportedException {
		// Für jeden Unterzeichner klonen Sie das Dokument und weisen Sie es seiner
		// Signierposition zu.
		for (final WflPfStepSigner signer : signerList) {
			// Makes one copy per signer and document. Example: 2 documents and 3 signers give 6
			// copies and 6 doc-signer rows.
			final WorkflDocument docCopy = cloneDocument(document);
			insertDocument(docCopy, requestContext, connection);

			final WorkflPfStep		step			= getPortfolioStep(signer.getWorkflPfStepId(),
					requestContext,
					connection);
			// Runs after insertDocument because createDocSigner reads the copy's id.
			final WflPfBSSgnDocSgn	newDocSignature	= createDocSigner(step, docCopy);

			// Erstellen Sie neue WflPfBSSgnDocSgn, um zu berücksichtigen, dass jeder
			// Unterzeichner eine
			// andere Dokumentkopie signiert.
			saveDocSigner(connection, dao, newDocSignature);
		}

	}

	/**
	 * Importiert benutzerdefinierte CSV-Daten zur Verarbeitung von
	 * Massensignieraufgaben.
	 * <p>
	 * Je nach Pfadelement werden aktualisierte Benutzer übernommen, der bisherige
	 * Import zurückgesetzt oder die hochgeladenen CSV-Dateien eingelesen.
	 *
	 * @throws SecResultException
	 *             Wenn Validierung, Importieren oder Speichervorgänge für die CSV
	 *             fehlschlagen.
	 */
	final void importCsv() throws SecResultException {
		// "update" replaces the stored values with the edited users sent as JSON and returns them
		// to the client.
		if ("update".equalsIgnoreCase(getPathParam(1))) {
			importUpdatedUsers();
			result.put("bulkSignSignerCSVValuesMap", permissionChecker.getCsvValues());

		} else if ("resetCsvImport".equalsIgnoreCase(getPathParam(1))) {
			// A reset with nothing stored changes nothing.
			if (!MapHelper.isEmpty(permissionChecker.getCsvValues())) {
				permissionChecker.clearCsvValues();
			}
		} else {
			final HttpRequest httpRequest = getHttpRequest();
			// Returns status 422 when there is no csv_file part, before any parsing starts.
			if (!hasCsvFile(httpRequest)) {
				throw new SecResultException(
						"Cannot parse CSV Data. Missing parameter csv_file",
						422);
			}
			try {
				// On success the stored values, earlier imports included, are returned under
				// bulkSignSignerCSVValuesMap.
				importCsvFile(httpRequest);
				if (permissionChecker.getCsvValues() != null) {
					result.put("bulkSignSignerCSVValuesMap", permissionChecker.getCsvValues());
				}
			} catch (IOException ioEx) {
				// I/O and parse errors map to 422 and unexpected runtime errors to 500. Validation
				// errors keep their own status.
				String errMsg = "I/O error occurred while processing the CSV file: " + ioEx.getMessage();
				Logger.logExceptionWithMessage(ioEx, errMsg);
				throw new SecResultException(errMsg, 422);
			} catch (ParseException pEx) {
				String errMsg = "Error parsing the CSV data: " + pEx.getMessage();
				Logger.logExceptionWithMessage(pEx, errMsg);
				throw new SecResultException(errMsg, 422);
			} catch (RuntimeException re) {
				String errMsg = "Unexpected error while processing CSV data: " + re.getMessage();
				Logger.logExceptionWithMessage(re, errMsg);
				throw new SecResultException(errMsg, 500);
			} catch (SecResultException se) {
				String errMsg = "Error while importing CSV data: " + se.getMessage();
				Logger.logExceptionWithMessage(se, errMsg);
				throw new SecResultException(errMsg, se.getCode());
			}
		}
	}

	/**
	 * Überprüft, ob eine HTTP-Anfrage eine CSV-Datei enthält.
	 *
	 * @param httpRequest
	 *            {@link HttpRequest}-Objekt für die aktuelle Anfrage.
	 * @return {@code true}, wenn eine CSV-Datei vorhanden ist; sonst {@code false}.
	 */
	private static boolean hasCsvFile(HttpRequest httpRequest) {
		return httpRequest.getFile("csv_file") != null;
	}

	/**
	 * Importiert CSV-Daten aus der bereitgestellten HTTP-Anfrage und aktualisiert
	 * die Liste der Benutzer oder Feldwerte für den Signaturprozess.
	 * <p>
	 * Bei mehreren Dateien wird jede Datei einzeln geprüft und die Werte werden
	 * zusammengeführt. Bereits importierte Werte werden ergänzt und auf Duplikate
	 * geprüft.
	 *
	 * @throws ParseException
	 *             Wenn beim Parsen der CSV-Daten ein Fehler auftritt.
	 * @throws IOException
	 *             Wenn ein I/O-Fehler beim Lesen der Datei auftritt.
	 * @throws SecResultException
	 *             Wenn Validierungsprobleme mit den importierten Daten auftreten.
	 */
	private final void importCsvFile(final HttpRequest httpRequest) throws ParseException, IOException, SecResultException {
		final Map<String, Object> csvParseValues;
		if (hasMultipleCsvFiles(httpRequest)) {
			List<DocumentContent> mergedUserCsvFiles = httpRequest.getAllFiles();
			Map<String, Object>	csvValues	= new HashMap<>();

			for (DocumentContent docContent : mergedUserCsvFiles) {
				Map<String, Object> fileValues = parseCsvFile(docContent);

				// An empty file stops the whole request with status 400 and names that file.
				// Values merged from earlier files of this request are not stored.
				if (fileValues == null) {
					String errMsg = "Please upload a valid CSV-file. The uploaded CSV-File is Empty: " + docContent.getName();
					SecResultException sre = new SecResultException(errMsg, 400);
					Logger.logExceptionWithMessage(sre, errMsg);
					throw sre;
				}
				// Each file is normalized and checked on its own, so an error names the faulty
				// file. Missing ID columns are numbered per file. Example: two files of 2 and 3
				// rows without an ID column give IDs 1, 2 and 1, 2, 3.
				validateCsvFile(docContent, fileValues);
				mergeCsvValues(fileValues, csvValues);
			}
			// Earlier imports are folded in only after every file of this request is merged. The
			// duplicate check below then covers all of them together.
			if (!MapHelper.isEmpty(permissionChecker.getCsvValues())) {
				mergeCsvValues(permissionChecker.getCsvValues(), csvValues);
			}
			// Duplicates are only looked for in E-Mail and SecSignId. ID values get a length check
			// only, so repeated IDs pass.
			validateNoDuplicates(csvValues);

			permissionChecker.setCsvValues(csvValues);

		} else {
			csvParseValues = parseCsvFile(httpRequest.getFile("csv_file"));
			if (csvParseValues == null) {
				final String errMsg = "Please upload a valid CSV-file. The uploaded CSV-File is Empty";
				final SecResultException sre = new SecResultException(errMsg, 400);
				Logger.logExceptionWithMessage(sre, errMsg);
				throw sre;
			}
			try {
				// Fehlende Spalten ergänzen, danach Werte prüfen.
				fillMissingColumns(csvParseValues);
				validateFieldLengths(csvParseValues);

			} catch (SecResultException e) {
				// Validation errors are rewrapped with status 422, whatever code the inner
				// exception carried.
				final String fullMessage = ("Please upload a valid CSV-file. " + e.getMessage());
				Logger.logExceptionWithMessage(e, fullMessage);
				throw new SecResultException(fullMessage, 422);
			}

			// A single file was already checked against itself. A second duplicate check is needed
			// only once earlier imports are merged in.
			if (!MapHelper.isEmpty(permissionChecker.getCsvValues())) {
				mergeCsvValues(permissionChecker.getCsvValues(), csvParseValues);
				validateNoDuplicates(csvParseValues);
			}

			// Replaces the stored values. Any earlier values are already contained in
			// csvParseValues at this point.
			permissionChecker.setCsvValues(csvParseValues);

		}
	}

	/**
	 * Runs the full validateFieldLengths. Format and length errors are therefore reported too, all
	 * under the duplicate-values message with status 422.
	 */
	private static void validateNoDuplicates(Map<String, Object> csvValues) throws SecResultException {
		try {
			validateFieldLengths(csvValues);
		} catch (SecResultException sre) {
			final String errMsg = "The CSV-files contain duplicate values! Make sure, E-Mails and SecSignIds contains no duplicates across all uploaded CSV-Files: ";
			Logger.logExceptionWithMessage(sre, errMsg + sre.getMessage());
			throw new SecResultException(errMsg + sre.getMessage(), 422);
		}
	}

	/**
	 * Fügt die CSV-Werte aus {@code mergePsvValues} in {@code targetValues} ein. Es
	 * wird sichergestellt, dass vorhandene Werte für die jeweiligen Schlüssel nicht
	 * überschrieben, sondern erweitert werden.
	 */
	static void mergeCsvValues(final Map<String, Object> mergePsvValues, final Map<String, Object> targetValues) {
		// Appends rather than replaces. For every key of the source, the target array becomes the
		// source values joined with the values already under that key. Keys found only in the
		// target are left as they are, and the source map is not changed. Example: source E-Mail
		// [c] and target E-Mail [a, b] give three E-Mail entries.
		mergePsvValues.forEach((key, value) -> {
			final Object[]	psvValues		= toObjectArray(value);
			// The cast assumes the target stores an Object[] under every existing key.
			Object[]		traceCsvValues	= (Object[]) targetValues.get(key);
			if (traceCsvValues == null) {
				traceCsvValues = new Object[0];
			}
			targetValues.put(key, ArrayUtils.concat(psvValues, traceCsvValues));
		});
	}

	/**
	 * Überprüft, ob eine CSV-Datei gültige Daten enthält, einschließlich der
	 * korrekten Feldlängen, Duplikate und notwendigen Felder. Fehlende optionale
	 * Spalten werden vorher ergänzt.
	 *
	 * @param docContent
	 *            {@link DocumentContent}-Objekt, das geprüft werden soll.
	 * @param csvParseValues
	 *            Eine Map, die die CSV-Daten enthält.
	 * @throws SecResultException
	 *             Wenn Validierung fehlschlägt oder problematische Daten gefunden
	 *             werden.
	 */
	private static void validateCsvFile(final DocumentContent docContent, final Map<String, Object> csvParseValues) throws SecResultException {
		final String fullMessage;
		try {
			fillMissingColumns(csvParseValues);
			validateFieldLengths(csvParseValues);

		} catch (SecResultException se) {
			fullMessage = "Faulty CSV-File " + docContent.getName() + ':';
			Logger.logExceptionWithMessage(se, fullMessage + se.getMessage());
			throw new SecResultException(fullMessage + se.getMessage(), 422);
		}
	}

	/**
	 * Überprüft die Werte der bereitgestellten Daten anhand bestimmter
	 * Einschränkungen.
	 * <p>
	 * E-Mail-Adressen müssen gültig und eindeutig sein und dürfen höchstens 254
	 * Zeichen lang sein. SecSign-IDs müssen eindeutig sein. SecSign-IDs, Vornamen,
	 * Nachnamen und IDs dürfen höchstens 50 Zeichen lang sein.
	 *
	 * @param csvParseValues
	 *            Die geparsten CSV-Daten als Map.
	 * @throws SecResultException
	 *             Wenn Validierungsregeln verletzt werden.
	 */
	private static void validateFieldLengths(Map<String, Object> csvParseValues) throws SecResultException {

		// Expects all five standard column keys to be present, because toObjectArray dereferences
		// each value. The file import paths ensure this by calling fillMissingColumns first. A
		// column that toObjectArray cannot convert comes back null and is skipped.
		final Object[] emailAddresses		= toObjectArray(csvParseValues.get(COL_EMAIL));
		final Object[] secSignIds			= toObjectArray(csvParseValues.get(COL_SECSIGNID));
		final Object[] firstNames			= toObjectArray(csvParseValues.get(COL_FIRST_NAME));
		final Object[] lastNames			= toObjectArray(csvParseValues.get(COL_LAST_NAME));
		final Object[] uniqueIdentifiers	= toObjectArray(csvParseValues.get(COL_UNIQUE_IDENTIFIER));
		if (emailAddresses != null) {
			Set<String> signerEmails = new HashSet<>();
			for (Object obj : emailAddresses) {
				// Only String cells are checked. Non-String entries, such as the Integer IDs
				// generated by fillMissingColumns, pass unchecked. Empty strings are skipped as
				// well, so blank cells are never reported as duplicates.
				if (obj instanceof String) {
					String email = (String) obj;
					if (!email.isEmpty()) {

						// Checks run in this order: format, then duplicate, then length, and the
						// first failure is thrown. Duplicates are compared case-sensitively, so
						// two addresses that differ only in letter case both pass.
						if (!isValidEmail(email)) {

							throw new SecResultException("Invalid email format found in E-Mail column: " + email);
						}
						boolean isUnique = signerEmails.add(email);
						if (!isUnique) {
							throw new SecResultException("Duplicate value found in E-Mail column: " + email);

						}
						if (email.length() > MAX_EMAIL_LENGTH) {

							throw new SecResultException("Email exceeds maximum length of " + MAX_EMAIL_LENGTH + " characters: " + email);
						}
					}
				}
			}
		}
		if (secSignIds != null) {
			Set<String> secSignIdsSet = new HashSet<>();
			for (Object obj : secSignIds) {
				if (obj instanceof String) {
					String secSignId = (String) obj;
					if (!secSignId.isEmpty()) {
						boolean isUnique = secSignIdsSet.add(secSignId);
						if (!isUnique) {
							throw new SecResultException("Duplicate value found in SecSignId column: " + secSignId);
						}
						if (secSignId.length() > MAX_SECSIGNID_LENGTH) {
							throw new SecResultException("SecSignId exceeds maximum length of " + MAX_SECSIGNID_LENGTH + " characters: " + secSignId);
						}
					}
				}
			}
		}
		if (firstNames != null) {
			for (Object obj : firstNames) {
				if (obj instanceof String) {
					String firstName = (String) obj;
					if (!firstName.isEmpty()) {
						if (firstName.length() > MAX_NAME_LENGTH) {
							throw new SecResultException("Vorname exceeds maximum length of " + MAX_NAME_LENGTH + " characters: " + firstName);
						}
					}
				}
			}
		}
		if (lastNames != null) {
			for (Object obj : lastNames) {
				if (obj instanceof String) {
					String lastName = (String) obj;
					if (!lastName.isEmpty()) {
						if (lastName.length() > MAX_NAME_LENGTH) {
							throw new SecResultException("Nachname exceeds maximum length of " + MAX_NAME_LENGTH + " characters: " + lastName);
						}
					}
				}
			}
		}
		if (uniqueIdentifiers != null) {
			for (Object obj : uniqueIdentifiers) {
				if (obj instanceof String) {
					String uniqueIdentifier = (String) obj;
					if (!uniqueIdentifier.isEmpty()) {
						if (uniqueIdentifier.length() > MAX_UNIQUE_IDENTIFIER_CHARS) {
							throw new SecResultException(
									"ID exceeds maximum length of " + MAX_UNIQUE_IDENTIFIER_CHARS
											+ " characters: " + uniqueIdentifier);
						}
					}
				}
			}
		}
	}

	/**
	 * Konvertiert ein Objekt in ein Objektarray, falls es ein Array oder eine
	 * mit {@link Arrays#asList} erzeugte Liste ist.
	 *
	 * @param psvValue
	 *            Das zu konvertierende Objekt.
	 * @return Das konvertierte Objektarray oder {@code null}, wenn es nicht
	 *         konvertierbar ist.
	 */
	private static Object[] toObjectArray(final Object psvValue) {
		Object[] result;
		// Arrays.asList returns the private nested class java.util.Arrays$ArrayList, which can
		// only be matched by its name. Any other List, such as java.util.ArrayList, yields null,
		// as does every value that is neither that list nor an Object[]. A null argument throws
		// NullPointerException.
		if ("java.util.Arrays$ArrayList".equals(psvValue.getClass().getName())) {
			@SuppressWarnings("unchecked") final Collection<Object> data = (Collection<Object>) psvValue;
			result = data.toArray(new Object[0]);
		} else {
			if (psvValue instanceof Object[]) {
				result = (Object[]) psvValue;
			} else {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Validiert, ob ein bereitgestelltes String-Value eine korrekt formatierte
	 * E-Mail-Adresse darstellt.
	 *
	 * @param email
	 *            Der zu überprüfende String.
	 * @return {@code true}, wenn es sich um eine gültige E-Mail handelt, anders
	 *         {@code false}.
	 */
	private static boolean isValidEmail(final String email) {
		// Accepts non-empty text, an @, and a non-empty run without whitespace up to the end.
		// Because (.+) is greedy, the last @ splits the value. "a b@x" matches. "a@" and "@x" do
		// not match. "a@b c" fails because whitespace follows the @.
		final Pattern EMAIL_PATTERN = Pattern.compile("^(.+)@(\\S+)$");
		final Matcher emailMatcher;
		boolean matched;

		emailMatcher = EMAIL_PATTERN.matcher(email);
		matched = emailMatcher.matches();

		return matched;
	}

	/**
	 * Stellt sicher, dass alle erforderlichen Spalten vorhanden sind. Fehlende
	 * ID-Spalten werden fortlaufend nummeriert, andere fehlende Spalten mit leeren
	 * Werten aufgefüllt.
	 *
	 * @param map
	 *            Die CSV-Daten als Map.
	 * @throws SecResultException
	 *             Wenn die CSV keine E-Mail-Spalte enthält.
	 */
	private static void fillMissingColumns(Map<String, Object> map) throws SecResultException {
		// Without an E-Mail column this throws before anything is added, because every generated
		// column is sized by the E-Mail entries.
		Object[] emailList = normalizeColumnNames(map);

		// Fehlende Spalten erhalten so viele Einträge wie die E-Mail-Spalte.
		int size = emailList.length;

		// Optionale Spalten, die bei Fehlen ergänzt werden.
		String[] columns = new String[] {
			"ID",
			"SecSignId",
			"Vorname",
			"Nachname"
		};
		// Each missing column gets one entry per E-Mail entry. Example: 3 E-Mails and no other
		// columns give ID [1, 2, 3] as Integers and ["", "", ""] for SecSignId, Vorname and
		// Nachname. Columns that are present keep their own length, which can differ from the
		// E-Mail count.
		for (String column : columns) {
			if (!map.containsKey(column)) {
				Object[] values = new Object[size];
				if ("ID".equals(column)) {
					values = IntStream.range(0, size).mapToObj(i -> i + 1).toArray();
				} else {
					Arrays.fill(values, "");
				}
				map.put(column, values);
			}
		}
	}

	/**
	 * Schreibt die Spaltennamen in Kleinbuchstaben und ersetzt bekannte
	 * alternative Spaltennamen durch die Standardnamen.
	 *
	 * @param map
	 *            Die CSV-Daten mit Spaltennamen als Map-Schlüssel.
	 * @return Ein Array der E-Mail-Spaltendaten.
	 * @throws SecResultException
	 *             Wenn keine E-Mail-Spalte vorhanden ist.
	 */
	private static Object[] normalizeColumnNames(Map<String, Object> map) throws SecResultException {
		HashMap<String, Object> temp = new HashMap<>();
		// Lower-casing the keys makes header matching case-insensitive. It also turns the standard
		// names themselves, such as E-Mail and ID, into aliases found in the lists below. Headers
		// that differ only in case collapse into one key, and only one of them survives.
		map.forEach((key, value) ->
			temp.put(key.toLowerCase(), value));

		// The caller's map is changed in place. Callers read the normalized keys from that same
		// map afterwards.
		map.clear();
		map.putAll(temp);
		Object[] emailList = null;
		// alternative E-Mail Spaltennnamen
		String[] emailColumns = new String[] {
			"email",
			"e-mail",
			"mail",
			"email_address",
			"e-mail_address",
			"mail_address",
			"user_email",
			"user_mail",
			"contact_email",
			"primary_email",
			"e-mail-adresse",
			"emailadresse",
			"mail-adresse",
			"mailadresse",
			"kontaktmail",
			"kontakt-mail",
			"kontaktemail",
			"kontakt-email",
			"nutzeremail",
			"nutzermail",
			"nutzer-email",
			"nutzer-mail",
			"benutzeremail",
			"benutzermail",
			"benutzer-email",
			"benutzer-mail",
			"kontaktmailadresse",
			"emailadresse",
			"personal_email",
			"personal_mail",
			"work_email",
			"work_mail",
			"user_email_address",
			"contact_email_address",
			"mailaccount",
			"emailaccount",
			"mailbox",
			"user_email_id",
			"email_identifier",
			"email_id"
		};

		// Schritt 1 werden alle E-Mail Felder normalisiert.
		for (String column : emailColumns) {
			// The first alias in list order wins and the loop stops there. Any further matching
			// columns stay under their lower-case names and are not used as E-Mail data. The four
			// loops below follow the same rule.
			emailList = (Object[]) map.get(column);
			if (emailList != null) {
				map.remove(column);
				map.put(COL_EMAIL, emailList);
				break;
			}
		}
		// alternative Spaltennamen für ID-Felder
		String[] uniqueIdentifierColumns = new String[] {
			"id",
			"user_id",
			"user-id",
			"identifier",
			"unique_id",
			"unique-id",
			"uid",
			"benutzerid",
			"nutzerid",
			"benutzer_id",
			"benutzer-id",
			"nutzer_id",
			"nutzer-id",
			"identifikator",
			"identifizierungsnummer",
			"mitgliedsnummer",
			"kunden_id",
			"kundenid",
			"konto_id",
			"kontonummer",
			"anmeldenummer",
			"benutzerkennung",
			"referenz_id",
			"member_id",
			"client_id",
			"customer_id",
			"account_id",
			"registration_id",
			"token_id",
			"id_number",
			"serial_number",
			"id_code",
			"reference_number"
		};
		// Schritt 2 werden alle ID Felder normalisiert.
		for (String column : uniqueIdentifierColumns) {
			Object[] uniqueIdentifiers = (Object[]) map.get(column);
			if (uniqueIdentifiers != null) {
				map.remove(column);
				map.put(COL_UNIQUE_IDENTIFIER, uniqueIdentifiers);
				break;
			}
		}

		// alternativee SecSignId Spaltennamen für IDs
		String[] secSignColumns = new String[] {
			"secsignid",
			"secsign",
			"sec_sign_id",
			"sec-sign-id",
			"sec_sign",
			"sec-sign",
			"sec_id",
			"sec-id",
			"signatureportalid",
			"signaturportalid",
			"signature_portal_id",
			"signatur_portal_id",
			"signatureportal_id",
			"signaturportal_id",
			"signature-portal-id",
			"signatur-portal-id",
			"signatureportal-id",
			"signaturportal-id",
			"sec_sign_identifier"
		};
		// Schritt 3 SecSignId Normalisierung.
		for (String column : secSignColumns) {
			Object[] secSignIds = (Object[]) map.get(column);
			if (secSignIds != null) {
				map.remove(column);
				map.put(COL_SECSIGNID, secSignIds);
				break;
			}
		}
		// alternative Spalten für den Vornamen
		String[] firstNameColumns = new String[] {
			"vorname",
			"vor-name",
			"rufname",
			"erster_name",
			"erster-name",
			"vname",
			"namev",
			"vorn",
			"firstname",
			"first_name",
			"forename",
			"given_name",
			"f_name",
			"prename",
			"name_first",
			"fname",
			"firstnames",
			"givenname",
			"full_first_name",
			"full_name",
			"vorname_full",
			"name_vor",
			"name_vorname",
			"name_firstname",
			"firstname_full",
			"first-names",
			"f_names"
		};
		// Schritt 4 Vorname Normalisierung.
		for (String column : firstNameColumns) {
			Object[] firstNames = (Object[]) map.get(column);
			if (firstNames != null) {
				map.remove(column);
				map.put(COL_FIRST_NAME, firstNames);
				break;
			}
		}
		// Alternative Spalten für Nachname
		String[] lastNameColumns = new String[] {
			"nachname",
			"nach-name",
			"familienname",
			"zuname",
			"lname",
			"namen",
			"nachn",
			"lastname",
			"last_name",
			"surname",
			"family_name",
			"familyname",
			"l_name",
			"surname_name",
			"name_last",
			"lastnames",
			"final_name",
			"nachname_full",
			"nachnamen",
			"name_lastname",
			"last_name_full",
			"last-names",
			"l_names",
			"married_name",
			"maiden_name",
			"legal_name",
			"surname_full"
		};
		// Schritt 5 Nachname Normalisierung.
		for (String column : lastNameColumns) {
			Object[] lastNames = (Object[]) map.get(column);
			if (lastNames != null) {
				map.remove(column);
				map.put(COL_LAST_NAME, lastNames);
				break;
			}
		}
		// Thrown only after all other columns have been renamed, so the map is already normalized
		// when this error occurs.
		if (emailList == null) {
			throw new SecResultException("The CSV needs to contain an at least an E-Mail column");
		}
		return emailList;
	}

	/**
	 * Überprüft, ob mehrere CSV-Dateien in der Anfrage enthalten sind.
	 *
	 * @param httpRequest
	 *            {@link HttpRequest}-Objekt für die aktuelle Anfrage.
	 * @return {@code true}, wenn mehrere CSV-Dateien vorhanden sind; sonst
	 *         {@code false}.
	 */
	private static boolean hasMultipleCsvFiles(final HttpRequest httpRequest) {
		// True when the request holds more than one file. With a single file, the import reads it
		// from the csv_file parameter.
		return httpRequest.getAllFiles().size() > 1;
	}

	/**
	 * Importiert aktualisierte Benutzerinformationen zur Verwendung in einem
	 * Massensignierprozess.
	 * <p>
	 * Liest die Benutzer aus dem Anfrageparameter {@code UpdatedUsers} und
	 * validiert sie gemäß den festgelegten Feldregeln.
	 *
	 * @throws SecResultException
	 *             Wenn die bereitgestellten Benutzerdaten die Validierung nicht
	 *             bestehen.
	 */
	final void importUpdatedUsers() throws SecResultException {
		// The JSON replaces the stored values outright. It is neither merged with earlier imports
		// nor run through column normalization, so it must already use the standard column names
		// E-Mail, SecSignId, Vorname, Nachname and ID.
		final Map<String, Object> updatedUsers = JsonParser.parseSimpleMap(
				(String) getHttpRequest().getParameter("UpdatedUsers"));
		// Felddurchsetzungen prüfen
		validateFieldLengths(updatedUsers);

		// Wenn erfolgreich, nehmen Sie die Nutzer als die aktuelle CSV-Wertetabelle.
		permissionChecker.setCsvValues(updatedUsers);
	}

	/**
	 * Erstellt ein neues {@link BulkSignProcess}-Objekt.
	 *
	 * @return Ein neuer {@link BulkSignProcess}-Objekt.
	 */
	final BulkSignProcess createBulkSignProcess() {
		return new BulkSignProcess();
	}

	/**
	 * Erstellt ein neues {@link BlkSgnPStepSigner}-Objekt basierend auf dem
	 * gegebenen Prozess und Signer.
	 *
	 * @param bulkSignProcess
	 *            Der {@link BulkSignProcess} für die Zuweisung.
	 * @param signer
	 *            Der {@link WflPfStepSigner}, der hinzugefügt werden soll.
	 * @return Ein neuer {@link BlkSgnPStepSigner}-Objekt.
	 */
	final BlkSgnPStepSigner createStepSigner(BulkSignProcess bulkSignProcess, WflPfStepSigner signer) {
		BlkSgnPStepSigner blkSgnPStepSigner = new BlkSgnPStepSigner();
		blkSgnPStepSigner.setBulkSignProcessId(bulkSignProcess.getId());
		blkSgnPStepSigner.setWflPfStepSignerId(signer.getId());
		return blkSgnPStepSigner;
	}

	/**
	 * Klont das uebergebene Dokument und verweist im Klon auf das
	 * Originaldokument.
	 *
	 * @param document
	 *            Das {@link WorkflDocument} fuer die Verarbeitung.
	 * @return Klon des Uebergabeparameter {@link WorkflDocument}
	 * @throws CloneNotSupportedException
	 *             Die Klonierung von Objekten ist nicht unterstuetzt.
	 */
	final WorkflDocument cloneDocument(WorkflDocument document) throws CloneNotSupportedException {
		final WorkflDocument	aDocument	= (WorkflDocument) document.clone();
		// The copy keeps a link to its source through the parent id.
		aDocument.setParentDocumentId(document.getId());
		return aDocument;
	}

	/**
	 * Erstellt ein neues {@link WflPfBSSgnDocSgn}-Objekt basierend auf den
	 * gegebenen Informationen.
	 *
	 * @param step
	 *            Aktueller Schritt, der beschrieben wird.
	 * @param document
	 *            Das Dokument, das mit diesem Signaturschritt verknupft ist.
	 * @return Ein neues {@link WflPfBSSgnDocSgn}-Objekt.
	 */
	final WflPfBSSgnDocSgn createDocSigner(WorkflPfStep step, WorkflDocument document) {
		WflPfBSSgnDocSgn docSigner = new WflPfBSSgnDocSgn();
		// The step's id is stored as step-signer id. findDocSigner filters on this same value.
		docSigner.setWflPfStepSignerId(step.getId());
		docSigner.setWorkflDocumentId(document.getId());
		return docSigner;
	}

	/**
	 * Persistiert eine Signierbeziehung zwischen Dokument und Unterzeichnerschritt.
	 *
	 * @param connection
	 *            Aktive Datenbankverbindung.
	 * @param dao
	 *            DAO fuer {@code WflPfBSSgnDocSgn}.
	 * @param newDocSigner
	 *            Die Signier-Entitaet, die gespeichert werden soll.
	 * @throws BoException
	 *             Wenn ein Geschaeftsobjektfehler auftritt.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 */
	final void saveDocSigner(Connection connection, WorkflowPfSignDocSignerDao dao, WflPfBSSgnDocSgn newDocSigner)
			throws BoException, SecSignerException, SQLException {
		dao.insert(newDocSigner, connection);
	}

	/**
	 * Persistiert die Zuordnung eines Unterzeichnerschritts zum
	 * Massensignaturprozess.
	 *
	 * @param connection
	 *            Aktive Datenbankverbindung.
	 * @param aBlkSgnPStepSignerDao
	 *            Datenobjekt fuer {@code BlkSgnPStepSigner}.
	 * @param aBlkSgnPStepSigner
	 *            Instanz von {@code BlkSgnPStepSigner}.
	 * @throws BoException
	 *             Wenn ein Geschaeftsobjektfehler auftritt.
	 * @throws SecSignerException
	 *             Wenn ein Kommunikationsfehler auftritt.
	 * @throws SQLException
	 *             Wenn ein Datenbankfehler auftritt.
	 */
	final void saveStepSigner(Connection connection, BlkSgnPStepSignerDao aBlkSgnPStepSignerDao, BlkSgnPStepSigner aBlkSgnPStepSigner)
			throws BoException, SecSignerException, SQLException {
		aBlkSgnPStepSignerDao.insert(aBlkSgnPStepSigner, connection);
	}

	/**
	 * Aktualisiert eine Signaturanmerkung in der Datenbank.
	 *
	 * @param connection
	 *            Aktive Datenbankverbindung.
	 * @param docSignature
	 *            Signatur-Objekt, das persistiert werden muss.
	 * @param aWorkflowPfDocSigAnnotDao
	 *            Datenobjekt fuer {@code WflPfDocSigAnnot}.
	 * @throws SecSignerException
	 *             Kommunikationsfehler.
	 * @throws SQLException
	 *             Datenbankzugriffsfehler.
	 * @throws LengthLimitException
	 *             Fehler bei der Validierung von Datenwerten.
	 */
	final void saveSignatureAnnot(Connection connection, WflPfDocSigAnnot docSignature, WorkflowPfDocSigAnnotDao aWorkflowPfDocSigAnnotDao)
			throws SecSignerException, SQLException, LengthLimitException {
		aWorkflowPfDocSigAnnotDao.updateBoDefault(docSignature, connection);
	}

	/**
	 * Speichert das {@code BulkSignProcess-Objekt}.
	 *
	 * @param requestContext
	 *            Der aktuelle Anfrage-Kontext.
	 * @param connection
	 *            Die Verbindung zur Datenbank
	 * @param process
	 *            Der zu speichernde Prozess.
	 * @throws SQLException
	 *             Fehler in der Datenbankkommunikation
	 * @throws SecSignerException
	 *             Kommunikationsfehler
	 * @throws BoException
	 *             Fehler bei der aktuellen Entity
	 */
	final void saveProcess(BulkSignProcess process, RequestContext requestContext, Connection connection)
			throws SQLException, SecSignerException, BoException {
		BulkSignProcessDao	bulkSignProcessDao	= new BulkSignProcessDao(
				requestContext,
				null);

		bulkSignProcessDao.insert(process, connection);
	}

	/**
	 * Liefert die Signierbeziehung zum Schritt des Unterzeichners mit dem
	 * angegebenen Index.
	 *
	 * @param connection
	 *            Die Verbindung zur Datenbank
	 * @param dao
	 *            Der DAO fuer {@code WflPfBSSgnDocSgn}
	 * @param docSigner
	 *            Der Unterzeichner, dessen Schritt gesucht wird.
	 * @param currentDocumentIndex
	 *            Index des aktuellen Dokuments
	 * @return Die gefundene Signierbeziehung
	 * @throws SQLException
	 *             Fehler der Datenbankkommunikation
	 */
	final WflPfBSSgnDocSgn findDocSigner(Connection connection, WorkflowPfSignDocSignerDao dao, WflPfStepSigner docSigner, int currentDocumentIndex)
			throws SQLException {
		// Relies on the doc-signer rows coming back in insertion order, with one row per document
		// for each step. The rows are filtered to the signer's step, and the document's position
		// in the upload list picks one of them. Example: with documents 0 and 1, the rows for one
		// step are ordered copy of document 0, then copy of document 1, so index 1 selects the
		// copy of document 1. An index past the filtered rows throws IndexOutOfBoundsException.
		return dao.readAllBos(connection).stream()
				.filter(programSigner -> programSigner.getWflPfStepSignerId().equals(docSigner.getWorkflPfStepId()))
				.collect(Collectors.toList()).get(currentDocumentIndex);
	}

	/**
	 * Ruft die Signaturanmerkungen eines Dokuments ab.
	 *
	 * @param connection
	 *            Aktive Datenbankverbindung.
	 * @param document
	 *            Das Dokument, dessen Anmerkungen gesucht werden.
	 * @param dao
	 *            DAO fuer die Signaturannotationspersistenzebene.
	 * @return Eine Liste von {@link WflPfDocSigAnnot}-Objekten, die abgerufenen
	 *         Daten.
	 * @throws SQLException
	 *             Wenn ein Problem beim Abrufen aus der Datenbank dies anzeigt.
	 */
	final List<WflPfDocSigAnnot> findSignatureAnnotations(Connection connection, WorkflDocument document,
			WorkflowPfDocSigAnnotDao dao)
			throws SQLException {
		return dao.findByDocId(document.getId(), connection);

	}

	/**
	 * Lese die hochgeladene CSV-Datei und gib sie als Map der Spalten zurueck.
	 *
	 * @param content
	 *            Die Daten aus der aktuellen HTTP-Anfrage.
	 * @return Neue CSV-Map oder <code>null</code>, wenn die CSV-Datei leer ist.
	 * @throws ParseException
	 *             Wenn die Zellenwerte nicht gültig sind.
	 * @throws IOException
	 *             Wenn die CSV-Datei nicht gelesen werden konnte.
	 */
	@Nullable
	private static Map<String, Object> parseCsvFile(final DocumentContent content) throws ParseException, IOException {
		final CsvTable csvFile = CsvParser.parse(content.getContent());
		// Leere CSV-Datei
		if (csvFile.getRowCount() <= 0) {
			// A file with zero rows yields null, which callers report as an empty upload with
			// status 400.
			return null;
		}
		return csvFile.toColumnMap();
	}

	/**
	 * Erstellt aus den importierten CSV-Werten je E-Mail-Adresse einen Schritt
	 * mit einem Unterzeichner.
	 * <p>
	 * Die übrigen Schritteigenschaften werden aus dem Anfrageparameter
	 * {@code bulkSignAction} übernommen. Unterzeichner mit SecSign-ID werden als
	 * Benutzer, alle anderen als externe Unterzeichner angelegt.
	 *
	 * @throws SecResultException
	 *             Wenn keine oder zu wenige E-Mail-Adressen vorhanden sind.
	 */
	private final void buildSteps() throws SecResultException {

		// Uses the values kept by earlier importCsv calls, not data from this request.
		final Map<String, Object>			csvValues		= permissionChecker.getCsvValues();
		final Map<String, Object>			bulkSignAction	= (Map<String, Object>) getParams().get("bulkSignAction");
		final List<String>					uniqueIds		= CollectionUtils.castList(csvValues.get("E-Mail"),
				String.class);
		final List<String>					secSignIds		= CollectionUtils.castList(csvValues.get("SecSignId"),
				String.class);
		final List<String>					firstnames		= CollectionUtils.castList(csvValues.get("Vorname"),
				String.class);
		final List<String>					lastnames		= CollectionUtils.castList(csvValues.get("Nachname"),
				String.class);
		// Stellt sicher, dass die Liste der E-Mail-Adressen nicht kleiner ist als die
		// anderen Listen
		if (Stream.of(secSignIds, firstnames, lastnames).anyMatch(other -> uniqueIds.size() < other.size())) {
			throw new SecResultException(
					"The number of email entries must not be less than the number of SecSignId, Vorname, or Nachname entries.",
					500);
		}
		if (uniqueIds.isEmpty()) {
			throw new SecResultException(
					"No E-Mails have been provided. At least one E-Mail needs to be provided.",
					500);
		}
		// @formatter:off
		final List<Object> steps = new ArrayList<>();
		// Creates one step per E-Mail entry, each with exactly one signer. Shorter SecSignId,
		// Vorname or Nachname lists are padded with "" for the trailing rows. Longer ones were
		// rejected above, so every index stays in range.
		for (int i = 0; i < uniqueIds.size(); i++) {
			final String emailAddress 			= uniqueIds.get(i);
			final String secSignId				= i < secSignIds.size() ? secSignIds.get(i)	: "";
			final String userFirstName			= i < firstnames.size() 		? firstnames.get(i) : "";
			final String userLastName			= i < lastnames.size() ? lastnames.get(i) 	: "";
			// A non-empty SecSignId makes the signer a "user" identified by that id. Otherwise the
			// signer is "external" and identified by the E-Mail address. Example: E-Mails [a, b]
			// with SecSignIds [x] give a user named x and an external signer named b.
			final String signerTypeStr			 = secSignId != null && !secSignId.isEmpty() ? "user" 	: "external";
			final String orgUniqueIdentifier 	= secSignId != null && !secSignId.isEmpty() ? secSignId	: emailAddress;

			final Map<String, Object> signerMap = new HashMap<>();
			signerMap.put("firstname", userFirstName);
			signerMap.put("phonenumbertrailing", "");
			signerMap.put("name", orgUniqueIdentifier);
			signerMap.put("informsigneratend", null);
			signerMap.put("issubstitute", Boolean.FALSE);
			signerMap.put("informsignertosign", null);
			signerMap.put("modified", Boolean.TRUE);
			signerMap.put("emailaddress", emailAddress);
			signerMap.put("signer_type", signerTypeStr);
			signerMap.put("title", "");
			signerMap.put("phonenumbercountrycode", null);
			signerMap.put("lastname", userLastName);

			final List<Object> signerList = new ArrayList<>();
			signerList.add(signerMap);

			final Map<String, Object> step = new HashMap<>();
			// Every step copies the same settings from the bulkSignAction parameter, its "id"
			// included. Only the signer differs between steps. Without that parameter this throws
			// NullPointerException, which startBulkSignature reports with status 500.
			step.put("note",					bulkSignAction.get("note"));
			step.put("mailsender", 				bulkSignAction.get("mailsender"));
			step.put("auth", 					bulkSignAction.get("auth"));
			step.put("added", 					bulkSignAction.get("added"));
			step.put("docrestrictions", 		bulkSignAction.get("docrestrictions"));
			step.put("signerupdated", 			bulkSignAction.get("signerupdated"));
			step.put("signers", 				signerList);
			step.put("sigposbysigner", 			bulkSignAction.get("sigposbysigner"));
			step.put("uihelper", 				bulkSignAction.get("uihelper"));
			step.put("mailtext", 				bulkSignAction.get("mailtext"));
			step.put("sigpos", 					bulkSignAction.get("sigpos"));
			step.put("sigposbyworkfluser", 		bulkSignAction.get("sigposbyworkfluser"));
			step.put("action",					bulkSignAction.get("action"));
			step.put("actionalternatives",	 	bulkSignAction.get("actionalternatives"));
			step.put("modified",				bulkSignAction.get("modified"));
			step.put("mailsubject", 			bulkSignAction.get("mailsubject"));
			step.put("id", 						bulkSignAction.get("id"));
			step.put("forms", 					bulkSignAction.get("forms"));

			steps.add(step); // Fügt den aktuellen Schritt zur `steps`-Liste hinzu.
		}


		// The generated steps go into the request parameters before startBulkSignature creates the
		// portfolio.
		getParams().put("steps", steps);
	}
	// @formatter:on

	/**
	 * Spezifiziert unterstützte CSV-Dateiaktionen.
	 */
	private enum CsvAction {

		/** Importiert und validiert CSV-Daten. */
		CSV_IMPORT("CSVImport");

		/** Lesbare Beschreibung des Aktionsnamens im CSV-Format. */
		private final String label;

		/**
		 * Konstruktor
		 *
		 * @param label
		 *            Lesbare Beschreibung des Aktionsnamens im CSV-Format
		 */
		CsvAction(final String label) {
			this.label = label;
		}

		/**
		 * Vergleicht diesen Alias-Namen mit dem Namen im Argument ohne
		 * Kleinschreibungsunterscheidung.
		 *
		 * @param pathElement
		 *            Der zu vergleichende Name.
		 * @return <code>true</code> - Namen stimmen ueberein
		 */
		final boolean matchesIgnoreCase(final String pathElement) {
			// The match ignores case, so "csvimport" in the path also starts the import.
			return label.equalsIgnoreCase(pathElement);
		}
	}
}
