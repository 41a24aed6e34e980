package welroren.secsignersigg;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/** an instance of PendingTransfer holds the file names to be put into a single zip archive
 * with the name 'name', the data identified by id and size, and the parts received so far.
 * An additional token is generated to allow the user later to download these data. 
 * 
 * count is the number of parts in which the data is transferred.
 */
public class PendingTransfer {

	private String[] names;
	private String name;
	private byte[] data;
	private List<DocumentContent> parts;
	private long[] sizes;
	private Long id;
	private long size;
	private int count;
	private RequestContext settings;
	private String token;
	private Date created;

	/** PendingTransfer constructor
	 * @param names names of the files to be added to the archive
	 * @param name  name of the zip file
	 * @param data temporarily holds the data in portal memory
	 * @param sizes list of the sizes of the parts
	 * @param id file id of the object for identification
	 * @param size total size
	 * @param count number of parts
	 * @param ctx request context
	 */
	public PendingTransfer(String[] names, String name, byte[] data, long[] sizes, Long id, long size, int count, RequestContext ctx){

		this.names = names;
		this.name = name;
		this.data = data;
		this.sizes = sizes;
		this.id = id;
		this.size = size;
		this.count = count;
		this.parts = new LinkedList<>();
		this.settings = ctx;
		
		// Sets the creation time under the lock that getCreated uses.
		synchronized( this ) {
			this.created = new Date(); 
		}
	}
	/**
	 * @return Returns the download token.
	 */
	public String getToken(){
		return token;
	}
  
	/** the download token has to authorize any download, so it is chosen randomly
	 * @return a randomly generated token sent to the browser 
	 */
	public String generateToken()
	{
		Random rand = RequestContext.getRandom();
      int length = 30;
      char[] result = new char[length];
      for (int i=0; i<length; i++) {
          // Each of the 30 characters is one of 36 values (0-9, a-z), and the result is used as
          // the only authorization for the download.
          int randInt = rand.nextInt(10 + 26);
          if (randInt<10)
              result[i]=(char)('0'+randInt);
          else
              result[i]=(char)('a'+(randInt-10));
      }
      this.token = new String(result);
      
      return this.token;
	}
  

	/**
	 * @return Returns the names.
	 */
	public String[] getNames() {
		return names;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the data.
	 */
	public byte[] getData() {
		return this.data;
	}

	public List<DocumentContent> getParts() {
		return parts;
	}
	
	public void addPart(DocumentContent part) {
		// The parts list is changed under the lock that also guards the timestamp.
		synchronized( this ) {
			this.parts.add(part);
			
			// Refreshes the timestamp, so getCreated reports the last activity rather than the
			// creation time.
			this.created = new Date(); 
		}
	}
	
	/**
	 * @return Returns the sizes.
	 */
	public long[] getSizes() {
		return sizes;
	}
	/**
	 * @return Returns the id.
	 */
	public Long getId() {
		return id;
	}
	/**
	 * @return Returns the size.
	 */
	public long getSize() {
		return size;
	}
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}

  /**
   * @return Returns the date when this transfer was created or a part was last added to it.*/
	public Date getCreated() {
		
		synchronized( this ) {
			return this.created;
		}
	}
	
}
