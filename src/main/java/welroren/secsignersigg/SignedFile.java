package welroren.secsignersigg;

import java.io.File;

/** Signed file information.
 * 
 */
public class SignedFile implements Comparable<SignedFile>
{
	private boolean signed;
	private File file;
	private SignatureRecord[] records;
	private boolean[] usedFlags;
	private boolean sortNumerically;
	private String label;

	/**
	 * @param file file
	 * @param signed true if part of signature
	 * @param sortNumerically true to sort by the number after the first three characters of the file name
	 * @param label label
	 */
	public SignedFile(File file, boolean signed, boolean sortNumerically, String label)
	{
		this.file = file;
		this.signed = signed;
		this.sortNumerically = sortNumerically;
		this.label = label;
	}

	/**
	 * @return file
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * @return signed
	 */
	public boolean isSigned()
	{
		return signed;
	}

	/**
	 * @param records of file
	 */
	public void setRecords(SignatureRecord[] records)
	{
		this.records = records;
		// Every call resets all used flags; a null array throws here.
		usedFlags = new boolean[records.length];
	}

	/**
	 * @return records of file
	 */
	public SignatureRecord[] getRecords()
	{
		return records;
	}

	/** Returns a record and marks it as used.
	 * 
	 * @param index index of record
	 * @return record
	 */
	public SignatureRecord getRecord(int index)
	{
		usedFlags[index] = true;
		return records[index];
	}

	/**
	 * @return number of used records
	 */
	public int getUsedCount()
	{
		int i = 0;
		for (boolean used : usedFlags)
		{
			if (used)
				i++;
		}
		return i;
	}

	/**
	 * @return true if first record is used
	 */
	public boolean isFirstUsed()
	{
		// A file without records counts as having its first and last records used.
		return (usedFlags.length == 0 || usedFlags[0]);
	}

	/**
	 * @return true if last record is used
	 */
	public boolean isLastUsed()
	{
		return (usedFlags.length == 0 || usedFlags[usedFlags.length - 1] == true);
	}

	/**
	 * @return label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Numeric mode parses the name after its first three characters, which throws for names that
	 * are shorter or not numeric. Equal numbers return 1, never 0, so the ordering is not
	 * symmetric.
	 */
	public int compareTo(SignedFile other)
	{
		String oName = other.getFile().getName();
		String tName = getFile().getName();
		if (sortNumerically)
		{
			long o = Long.parseLong(oName.substring(3));
			long t = Long.parseLong(tName.substring(3));
			if (t < o)
				return -1;
			else
				return 1;
		}
		else
		{
			return tName.compareTo(oName);
		}
	}
}
