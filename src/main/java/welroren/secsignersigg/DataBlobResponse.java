/*
 * Holds one chunk of a larger blob in a SecPKIResponse: the total file size, the chunk's index and
 * the chunk bytes, set and read through plain accessors.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class DataBlobResponse extends SecPKIResponse
{
	private static final long	serialVersionUID	= 100014L;

	private long					fileSize;
	private int						chunkIndex;
	private byte []				content;

	public DataBlobResponse()
	{
		super();
	}

	public DataBlobResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public byte [] getContent()
	{
		return content;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}

	public void setChunkIndex(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	/**
	 * Stores the caller's array reference, so later changes to that array show through getContent.
	 */
	public void setContent(byte [] content)
	{
		this.content = content;
	}
}
