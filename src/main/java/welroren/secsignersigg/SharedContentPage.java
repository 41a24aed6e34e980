/*
 * Fills the shared-content template for a shared link. Without a link session it uses the
 * URL-encoded secret from the request and lists no documents. With one it uses the link id, the
 * access key and the shared access, and builds a script-style list of the given documents and
 * folders with their notes. The list and the display flags then go into the template in one
 * replacement.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.Note;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SharedAccess;

public class SharedContentPage extends PortalPageBase
{
	// -------------------------------------------------------------------------
	// class field.
	private boolean display;
	private List<BusinessObject> documents;
	
	// -------------------------------------------------------------------------
	// constructors.
	
	public SharedContentPage(PortalRequestHandler2 handler, List<BusinessObject> documents,
                             boolean display, Connection connection)
	{
		super(handler, "portal_sharedcontent.html", connection);
		this.documents = documents;
		this.display = display;
	}
	
	// -------------------------------------------------------------------------
	// implemented methods.
	
	@Override
	protected void fillPlaceholders(StringBuilder out)
	{
		final ServerSession session = getSession();
		// This local display comes from the request's messages and shadows the field; the field
		// sets only display_once.
		final boolean display = request.hasMessages();
		final boolean display_secsignid = session != null && session.getUserIdentity() != null;
		final boolean display_once = this.display;
				
		// Base placeholders are filled before the keys below.
		super.fillPlaceholders(out);
		
		final ExtLinkPortalSession extSession = (ExtLinkPortalSession) getSession();
		
		SharedAccess access = null;
		
		String secret = "";
		String accessKey = "";
		final StringBuilder tplBuilder = new StringBuilder();
		
		// Without a link session the secret comes straight from the request, is URL-encoded and no
		// documents are listed.
		if(extSession == null)
		{
			secret = getRequestContext().getStringParameter("secret");
			if(secret != null) secret = StringUtil.urlEncodeUtf8(secret);
		}
		else {
			// The link id stands in for the secret and is URL-encoded.
			secret = extSession.getLinkId();
			if(secret != null) secret = StringUtil.urlEncodeUtf8(secret);
			accessKey = extSession.getAccessKey();
			access = extSession.getSharedAccess();
			
			// No documents, or an empty list, leave sharedaccessdata empty.
			if(documents != null && !documents.isEmpty())
			{
				for(final Iterator<BusinessObject> it = documents.iterator(); it .hasNext(); )
				{
					final BusinessObject obj = it.next();
					Note[] notes = null;

					// Each entry opens its own brace. An object that is neither a document nor a
					// folder yields a brace pair with no fields.
					tplBuilder.append("\t{\n\t\t");

					if(obj instanceof SdeDocument)
					{
						final SdeDocument doc = (SdeDocument) obj;
						final long id = doc.getId();
						final long folderId = doc.getFolderId();
						// The document link adds the access key, the document id and resource type
						// 201 to the session's shared-access info.
						final String docUrl = extSession.getSharedAccessInfo()+"&"+
							"encr"+"="+accessKey+"&"+
							"resourceid"+"="+id+"&"+
							"resourcetype"+"="+201;
						final String name = doc.getName();
						final long length = doc.getContentLength();

						// Names are escaped with escapeXmlNonAscii before they go into the quoted
						// value.
						tplBuilder.append("name:\""+StringUtil.escapeXmlNonAscii(name)+"\",\n\t\t");
						tplBuilder.append("id:\""+id+"\",\n\t\t");
						tplBuilder.append("folderid:\""+folderId+"\",\n\t\t");
						tplBuilder.append("type:\""+201+"\",\n\t\t");
						tplBuilder.append("size:\""+length+"\",\n\t\t");
						tplBuilder.append("link:\""+docUrl+"\"");
						notes = doc.getNotes();	
					}
					else if(obj instanceof Folder)
					{
						final Folder folder = (Folder) obj;
						final long id = folder.getId();
						
						tplBuilder.append("name:\""+
							StringUtil.escapeXmlNonAscii(folder.getName())+"\",\n\t\t");
						tplBuilder.append("id:\""+id+"\",\n\t\t");
						// Folders carry type "7", documents 201.
						tplBuilder.append("type:\"7\"");
						notes = folder.getNotes();
					}

					// A null notes array writes no notices key. An empty array writes notices with
					// nothing between its brackets.
					if(notes != null)
					{
						tplBuilder.append(",\n\t\tnotices:[");
						for(int i = 0; i < notes.length; i++)
						{
							tplBuilder.append("\n\t\t\t\t{");
							final Note note = notes[i];
							// The note's date is written as epoch milliseconds.
							tplBuilder.append("date:"+note.getDateCreated().getTime()+",\n\t\t\t\t");
							final byte[] bNote = note.getTextNote();
							// The note text is decoded with the web request charset, then
							// URL-encoded.
							String strNote = new String(bNote, WebServerRequest.getCharset());
							tplBuilder.append("note:\""+StringUtil.urlEncodeUtf8(strNote)+"\"");
							tplBuilder.append("}");
							// A comma goes after every note but the last; with three notes there
							// are two commas.
							if(i < notes.length -1) tplBuilder.append(",");
						}
						tplBuilder.append("\n\t\t]");
					}

					tplBuilder.append("\n\t}");

					// Entries are joined with ", ", so two documents give "{...}, {...}".
					if(it.hasNext()) tplBuilder.append(", ");
				}
			}
		}

		// The arrays pair by position; the access key fills pwd_encr and the built list fills
		// sharedaccessdata.
		StringUtil.replaceKeysWithFlag(out, MapHelper.fromArrays(new String[] {
				"%display%",
				"%display_secsignid%",
				"%display_accessonce%",
				"%request_mapped%",
				"%pwd_mapped%",
				"%pwd_encr_mapped%",
				"%secretsharedaccess_mapped%",
				"%read%",
				"%write%",
				"%delete%",
				"%typedocument_encr%",
				"%viewsharedaccess_encr%",
				"%secret%",
				"%pwd_encr%",
				"%sharedaccessdata%",
				}, new String[] {
				display ? "block" : "none",
				display_secsignid ? "block" : "none",
				display_once ? "block" : "none",
				"request",
				"pwd",
				"encr",
				"secret",
				access != null ? access.getCanRead().toString() : "false",
				access != null ? access.getCanWrite().toString() : "false",
				access != null ? access.getCanDelete().toString() : "false",
				String.valueOf(201),
				"viewsharedcontent",
				secret,
				accessKey,
				tplBuilder.toString(),
				}), false);
	}
}
