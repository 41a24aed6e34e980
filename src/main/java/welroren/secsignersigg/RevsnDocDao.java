package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfDocAccess;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflRevsnDoc;

/**
 * Data access for workflow revision documents: protocols, invalidation notes and the documents of
 * a portfolio, each told apart by its type code.
 */
public class RevsnDocDao extends BaseDao<WorkflRevsnDoc>
{

	public RevsnDocDao( RequestContext serviceContext, DaoConfig daoConfig )
	{
		super( serviceContext, daoConfig );
	}

	@Override
	protected WorkflRevsnDoc createBo()
	{
		return new WorkflRevsnDoc();
	}

	/**
	 * Get the documents for the given portfolio from the database
	 * @throws ServiceException
	 * @throws SQLException
	 */
	@NotNull
	public List<? extends WorkflRevsnDoc> getRevisionDocs( Long id, boolean refresh, boolean populate, Connection con ) throws ServiceException,
			SQLException
	{
		// A null portfolio ID fails here with a NullPointerException, before any query is built.
		Objects.requireNonNull( id, "Cannot get entries from WorkflRevsnDoc. Portfolio ID is null." );

		WorkflRevsnDoc revsnDoc =  new WorkflRevsnDoc();
		// The portfolio ID goes into the date-created field of the query example, which is the
		// same field insertProtocol and storeInvalidationNote fill from the portfolio ID.
		revsnDoc.setDateCreated( id );
		revsnDoc.setVersion( 10 );
		// The code field of the example carries the sort order, so the list comes back ordered by
		// workflowDocIndex.
		revsnDoc.setCode( "workflowDocIndex ASC" );

		// When refresh is set, a DatabaseTransaction connection is destroyed before the query and
		// the query keeps all fields of the example.
		if ( refresh )
		{
			if ( con instanceof DatabaseTransaction )
			{
				( (DatabaseTransaction) con ).destroy();
			}
		}
		else
		{
			// Without refresh, the fields that newDefaultDoc sets are taken out of the example
			// before the query runs.
			revsnDoc.remove( newDefaultDoc() );
		}

		List<WorkflRevsnDoc> workflDocList = findByExample( revsnDoc, con );
		// Document access entries and, when refresh is set, content are filled in on the same
		// objects that are returned.
		populateDocuments( workflDocList, refresh, populate, con );
		return workflDocList;
	}

	/**
	 * Does nothing when populate is false or the list is empty. Documents without a document ID
	 * still get their content read, but no access entries.
	 */
	private final void populateDocuments( List<WorkflRevsnDoc> workflDocList, boolean refresh, boolean populate, Connection con ) throws ServiceException, SQLException
	{
		if ( populate && !workflDocList.isEmpty() )
		{
			final Map<Long, WorkflRevsnDoc> workflDocs = new HashMap<>();
			for ( WorkflRevsnDoc workflRevsnDoc : workflDocList )
			{
				if ( workflRevsnDoc.getDocumentId() != null )
				{
					// Keyed by document ID, so if two documents share an ID only the last one
					// keeps a map entry and gets the access entries.
					workflDocs.put( workflRevsnDoc.getDocumentId(), workflRevsnDoc );
				}
				if ( refresh )
				{
					try
					{
						// Integer.MAX_VALUE as prefix length asks for the whole document and
						// signature rather than a leading part.
						int prefixLength = Integer.MAX_VALUE;
						workflRevsnDoc.setDocument( WorkflDocumentDao.readDocumentDataPrefix( workflRevsnDoc, prefixLength ) );
						workflRevsnDoc.setSignature( WorkflDocumentDao.readSignatureDataPrefix( workflRevsnDoc, prefixLength ) );
					}
					catch ( Exception e )
					{
						Logger.logException( e );
						// Any read failure ends the whole call, so no partly filled list is
						// returned.
						throw new ServiceException( "Could not read the workflow revision document or signature with ID " + workflRevsnDoc.getId() + ": " + e.getMessage() );
					}
				}
			}
			if ( !workflDocs.isEmpty() )
			{
				final WorkflPfDocAccessDao workflPfDocAccessDao = new WorkflPfDocAccessDao( context, session );
				WorkflPfDocAccess workflPfDocAccessQBE = new WorkflPfDocAccess();
				try
				{
					// One IN query over all collected document IDs instead of one query per
					// document.
					workflPfDocAccessQBE.addCondition( "workflDocumentId", 12, workflDocs.keySet() );
				}
				catch ( DatabaseException e )
				{
					throw new ServiceException( "Cannot set QBE IN pattern for workflow portfolio document access " + "pattern: " + e.getMessage(), e );
				}
				Collection<WorkflPfDocAccess> findByExample = workflPfDocAccessDao.findByExample( workflPfDocAccessQBE, con );
				for ( WorkflPfDocAccess workflPfDocAccess : findByExample )
				{
					// Each access entry is matched to its document by document ID. An entry whose
					// document ID is missing from the map would give a NullPointerException here.
					workflDocs.get( workflPfDocAccess.getWorkflDocumentId() ).addDocAccess( workflPfDocAccess );
				}
			}
		}
	}

	/**
	 * Get a WorkflRevsnDoc object from the database
	 * @param id           ID for the workflow revision document
	 * @param refresh      Flag for getting the document or not
	 * @param con          The connection to the database
	 * @return             Object with document or null, if none was found
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public WorkflRevsnDoc getRevisionDoc( Long id, boolean refresh, Connection con ) throws ServiceException, SQLException
	{
		// With refresh, a DatabaseTransaction connection is destroyed and the row is read through
		// getById.
		if ( refresh )
		{
			if ( con instanceof DatabaseTransaction )
			{
				( (DatabaseTransaction) con ).destroy();
			}
			return getById( id, con );
		}
		else
		{
			WorkflRevsnDoc revsnDoc =  new WorkflRevsnDoc();
			revsnDoc.setId( id );
			// Takes the newDefaultDoc fields out of the example, so the query is meant to match by
			// ID alone.
			revsnDoc.remove( newDefaultDoc() );
			List<WorkflRevsnDoc> docs = findByExample( revsnDoc, con );
			if ( docs.isEmpty() )
			{
				return null;
			}
			else if ( docs.size() > 1 )
			{
				// More than one row for one ID is treated as an error rather than picking one.
				throw new ServiceException( 115, "Found " + docs.size() + " instances of " + WorkflRevsnDoc.class.getSimpleName() + " in database for ID '" + id + "'. Must bve exactly 1." );
			}
			else
			{
				return docs.get( 0 );
			}
		}
	}

	/**
	 * Example whose set fields mark the columns to take out of a query example; remove() uses it
	 * in getRevisionDocs and getRevisionDoc.
	 */
	private static WorkflRevsnDoc newDefaultDoc()
	{
		WorkflRevsnDoc defaultDoc = new WorkflRevsnDoc();
		defaultDoc.setId( 1L );
		defaultDoc.setTimestamp( new Date() );
		defaultDoc.setWorkflPfStepId( 1L );
		defaultDoc.setWorkflowDocIndex( 1 );
		defaultDoc.setDateCreated( 1L );
		defaultDoc.setPortfolioId( "" );
		defaultDoc.setVersion( 5 );
		defaultDoc.setTransactionId( "" );
		defaultDoc.setToBeVerified( true );
		defaultDoc.setDocStoredFileName( "" );
		defaultDoc.setDocumentName( "" );
		defaultDoc.setExternEmailAddr( "" );
		defaultDoc.setDocumentSize( 0L );
		defaultDoc.setNote( "" );
		defaultDoc.setSignatureSize( 0L );
		return defaultDoc;
	}

	/**
	 * Find a revision document containing a notice about invalidation for the document with the given document ID.
	 * @param documentId                    ID of the document
	 * @param con                           The database connection
	 * @return                              Object containing the invalidation note or NULL, if no note was found.
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public WorkflRevsnDoc findInvalidationNote( @NotNull Long documentId, Connection con ) throws ServiceException, SQLException
	{
		Objects.requireNonNull( documentId, "Given document ID must not be null." );

		WorkflRevsnDoc revsnDocQBE =  new WorkflRevsnDoc();
		// Type code 7 marks invalidation notes; storeInvalidationNote writes with the same code.
		revsnDocQBE.setVersion( 7 );
		revsnDocQBE.setWorkflDocumentId( documentId );

		List<WorkflRevsnDoc> revsnDocs = findByExample( revsnDocQBE, con );
		if ( CollectionUtils.isEmpty( revsnDocs ) )
		{
			return null;
		}
		// At most one invalidation note per document is expected, and more than one fails the
		// call.
		if ( revsnDocs.size() > 1 )
		{
			throw new ServiceException( 115, "Found " + revsnDocs.size() + " invalidation notes for document with ID '" + documentId + "'. Only one expected." );
		}
		return revsnDocs.get( 0 );
	}

	/**
	 * Stores the complete protocol into database and assigns the complete protocol type.
	 */
	public void storeProtocol( WorkflPortfolio workflPortfolio, DocumentContent httpResponse, Connection con ) throws ServiceException, SQLException
	{
		// Type code 4 is the complete protocol, the same code that getCompleteProtocol and
		// hasCompleteProtocol look for. No step ID is set for it.
		insertProtocol( workflPortfolio, null, 4, httpResponse, con );
	}

	/**
	 * The HTTP response name is written both as the external email address and as the document
	 * name. The portfolio ID goes into the date-created field and the transaction ID into the
	 * portfolio ID field.
	 */
	private final void insertProtocol( WorkflPortfolio workflPortfolio, Long workflPortfolioStepId, int workflProtocolType, DocumentContent httpResponse, Connection con ) throws ServiceException, SQLException
	{
		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		workflRevsnDoc.setTimestamp( new Date() );
		workflRevsnDoc.setDocument( httpResponse.getContent() );
		workflRevsnDoc.setDocumentSize( httpResponse.getLength() );
		workflRevsnDoc.setExternEmailAddr( httpResponse.getName() );
		workflRevsnDoc.setDocumentName( httpResponse.getName() );
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );
		workflRevsnDoc.setVersion( workflProtocolType );
		// Protocols are stored with toBeVerified set to false.
		workflRevsnDoc.setToBeVerified( false );

		workflRevsnDoc.setWorkflPfStepId( workflPortfolioStepId );
		try
		{
			save( workflRevsnDoc, con );
		}
		catch ( DatabaseException e )
		{
			throw new ServiceException( "Cannot store workflow protocol for workflow portfolio with ID '"
					+ workflPortfolio.getId() + "' in revision table.", e );
		}
		catch ( BoException | SecSignerException e )
		{
			throw new ServiceException( "Cannot store workflow protocol for workflow portfolio with ID '"
					+ workflPortfolio.getId() + "' in revision table.", e );
		}
	}

	/**
	 * Store an invalidation note in database.
	 * @throws RestException
	 */
	public void storeInvalidationNote( @NotNull DocumentContent invalidationNote, @NotNull WorkflPfStep workflPfStep, @NotNull WorkflDocument workflowDocument, @NotNull WorkflPortfolio workflPortfolio, @NotNull Date invalidatedAt, @NotNull Long sessionUserId, Connection con ) throws RestException
	{
		// All arguments are checked first, so nothing is written when one of them is null.
		Objects.requireNonNull( invalidationNote, "Given invalidation note must not be null." );
		Objects.requireNonNull( workflPfStep, "Given step must not be null." );
		Objects.requireNonNull( workflowDocument, "Given Workflow Document must not be null." );
		Objects.requireNonNull( workflPortfolio, "Given portfolio must not be null." );
		Objects.requireNonNull( invalidatedAt, "Given invalidation time must not be null." );
		Objects.requireNonNull( sessionUserId, "Given session user ID must not be null." );

		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		workflRevsnDoc.setWorkflDocumentId( workflowDocument.getId() ); // same Id as workflowDocument
		workflRevsnDoc.setWorkflPfStepId( workflPfStep.getId() ); //same Id as workflPfStep
		workflRevsnDoc.setModifierId( sessionUserId );
		workflRevsnDoc.setTimestamp( invalidatedAt ); // at this date
		workflRevsnDoc.setVersion( 7 );
		workflRevsnDoc.setDocument( invalidationNote.getContent() );
		workflRevsnDoc.setDocumentSize( invalidationNote.getLength() );
		workflRevsnDoc.setExternEmailAddr( invalidationNote.getName() );
		workflRevsnDoc.setDocumentName( invalidationNote.getName() );
		// Same field mapping as insertProtocol, so queries keyed by portfolio find these notes
		// too.
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );

		try
		{
			save( workflRevsnDoc, con );
		}
		catch ( DatabaseException | SQLException e )
		{
			throw new RestException( "Cannot store invalidation note in database.", e );
		}
		catch ( BoException | SecSignerException e )
		{
			throw new RestException( "Cannot store invalidation note in database.", e );
		}
	}

	public DocumentContent getExternalSignerProtocol( WorkflPortfolio workflPortfolio, WflPfStepSigner workflPfStepSigner, Connection con ) throws ServiceException, SQLException
	{
		Objects.requireNonNull( workflPortfolio, "Cannot get external signer workflow protocol. " + WorkflPortfolio.class.getSimpleName() + " is null." );
		Objects.requireNonNull( workflPfStepSigner, "Cannot get external signer workflow protocol. " + WflPfStepSigner.class.getSimpleName() + " is null." );

		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		// Type code 5 is the external signer protocol. The step ID narrows it to the signer's
		// step.
		workflRevsnDoc.setVersion( 5 );
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setWorkflPfStepId( workflPfStepSigner.getWorkflPfStepId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );

		// The label is built only when it is logged or put into an error message.
		return readProtocol( workflRevsnDoc, con, () -> "workflow portfolio protocol for external signer '" + workflPfStepSigner.getEmailAddress() + "' in revision doc table" + " for portfolio with ID '" + workflPortfolio.getId() + "'" + " and transaction ID '" + workflPortfolio.getTransactionId() + "'" );
	}

	/**
	 * Get the complete protocol for the portfolio with the given transaction ID or null if there was no complete protocol.
	 * @param workflPortfolio                       workflow portfolio containing the transaction ID
	 * @param con                                   database connection
	 * @return                                      HTTP response with protocol of portfolio or null
	 * @throws ServiceException
	 * @throws SQLException
	 */
	public DocumentContent getCompleteProtocol( WorkflPortfolio workflPortfolio, Connection con ) throws ServiceException, SQLException
	{
		Objects.requireNonNull( workflPortfolio, "Cannot get complete workflow protocol. " + WorkflPortfolio.class.getSimpleName() + " is null." );

		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		workflRevsnDoc.setVersion( 4 );
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );

		return readProtocol( workflRevsnDoc, con, () -> "complete " + "workflow portfolio protocol in revision doc table" + " for portfolio with ID '" + workflPortfolio.getId() + "'" + " and transaction ID '" + workflPortfolio.getTransactionId() + "'" );
	}

	/**
	 * Returns null when no row matches. With several matches, a warning is logged and the first
	 * row is used.
	 */
	private final DocumentContent readProtocol( WorkflRevsnDoc workflRevsnDoc, Connection con, Supplier<String> label ) throws ServiceException, SQLException
	{
		List<WorkflRevsnDoc> docs = findByExample( workflRevsnDoc, con );
		if ( CollectionUtils.isEmpty( docs ) )
		{
			return null;
		}

		if ( docs.size() > 1 )
		{
			Logger.logWarning( "Found more than 1 " + label.get() );
		}

		WorkflRevsnDoc doc = docs.get( 0 );

		byte[] fileData;
		try
		{
			// Signature data is tried first and served under the row's label.
			fileData = WorkflDocumentDao.readSignatureData( doc );
		}
		catch ( Exception e )
		{
			throw new ServiceException( "Could not read the " + label.get() + ": " + e.getMessage(), e );
		}
		String name = doc.getLabel();
		// fall back to the document data if there is no signature data
		if ( fileData == null )
		{
			// Falls back to the document data, which is served under the document name instead.
			try
			{
				fileData = WorkflDocumentDao.readDocumentData( doc );
				name = doc.getDocumentName();
			}
			catch ( Exception e )
			{
				throw new ServiceException( "Could not read the " + label.get() + ": " + e.getMessage(), e );
			}
		}
		if ( fileData != null )
		{
			Logger.logInfo( "Found a " + label.get() + "." );
			return new DocumentContent( fileData, name );
		}
		else
		{
			// A row with neither signature nor document data is reported as no protocol.
			Logger.logWarning( "Found no " + label.get() + "." );
			return null;
		}
	}

	/**
	 * Check if there is a complete workflow protocol for the given portfolio with the given transaction ID.
	 * Throws NullPointerException, if the given portfolio is null.
	 * @param workflPortfolio                       workflow portfolio containing the transaction ID
	 * @param con                                   database connection
	 * @return                                      true, if there is a complete protocol, false otherwise
	 * @throws SQLException
	 */
	public boolean hasCompleteProtocol( WorkflPortfolio workflPortfolio, Connection con ) throws SQLException
	{
		Objects.requireNonNull( workflPortfolio, "Cannot check whether complete workflow protocol exists. " + WorkflPortfolio.class.getSimpleName() + " is null." );

		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		workflRevsnDoc.setVersion( 4 );
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );
		// Counts instead of loading rows, so no document data is read.
		return countBo( workflRevsnDoc, con ) > 0;
	}

	/**
	 * Check if there is a external signer workflow protocol for the given portfolio with the given transaction ID.
	 * Throws NullPointerException, if the given portfolio is null.
	 * @param workflPortfolio                       workflow portfolio containing the transaction ID
	 * @param con                                   database connection
	 * @return                                      true, if there is a external signer protocol, false otherwise
	 * @throws SQLException
	 */
	public boolean hasExternalSignerProtocol( WorkflPortfolio workflPortfolio, Connection con ) throws SQLException
	{
		// The same query fields as getExternalSignerProtocol but without a step, so a protocol of
		// any signer's step counts.
		Objects.requireNonNull( workflPortfolio, "Cannot check whether complete workflow protocol exists. " + WorkflPortfolio.class.getSimpleName() + " is null." );

		WorkflRevsnDoc workflRevsnDoc =  new WorkflRevsnDoc();
		workflRevsnDoc.setVersion( 5 );
		workflRevsnDoc.setDateCreated( workflPortfolio.getId() );
		workflRevsnDoc.setPortfolioId( workflPortfolio.getTransactionId() );
		return countBo( workflRevsnDoc, con ) > 0;
	}
}
