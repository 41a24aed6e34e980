/*
 * Carries the result of one signature check: the verified chain items, four ByteKey descriptors,
 * the tree path and node that locate the check, a text, a validity flag and a date. All of these
 * are fixed by the constructor. Only the comment can change, and it is set afterwards through
 * setComment.
 */
package welroren.secsignersigg;

import java.util.Date;

import javax.swing.tree.TreePath;

/**
 * Provides information about a signature check.
 */
public class SignerInfo
{
	/**
	 * getItems returns this array itself, so callers share it with this object.
	 */
	private ChainVerifyResult[] items;
	private ByteKey state;
	private ByteKey check;
	private ByteKey reason;
	private ByteKey info;
	private TreePath path;
	private HashTreeNode signatureCheck;
	private String text;
	private boolean valid;
	private Date date;
	/**
	 * Not a constructor argument; it stays null until setComment is called.
	 */
	private String comment;
	
	public SignerInfo(ChainVerifyResult[] items, ByteKey state, ByteKey check,
			ByteKey reason, ByteKey info, TreePath path, HashTreeNode signatureCheck,
			String text, boolean valid, Date date)
	{
		this.items = items;
		this.state = state;
		this.check = check;
		this.reason = reason;
		this.info = info;
		this.path = path;
		this.signatureCheck = signatureCheck;
		this.text = text;
		this.valid = valid;
		this.date = date;
	}
	
	public ChainVerifyResult[] getItems()
	{
		return items;
	}

	public ByteKey getState()
	{
		return state;
	}

	public ByteKey getCheck()
	{
		return check;
	}

	public ByteKey getReason()
	{
		return reason;
	}

	public ByteKey getInfo()
	{
		return info;
	}

	public TreePath getPath()
	{
		return path;
	}

	public HashTreeNode getSignatureCheck()
	{
		return signatureCheck;
	}

	public String getText()
	{
		return text;
	}
	
	public String getComment()
	{
		return comment;
	}
	
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public boolean isValid()
	{
		return valid;
	}
	
	public Date getDate()
	{
		return date;
	}
}
