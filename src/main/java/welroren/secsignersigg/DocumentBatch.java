package welroren.secsignersigg;

import java.io.File;

/** Container class for document batches.
 *
 */
public class DocumentBatch
{
	private SignedDocument[] entries;
	private String name;
	private File file;
	private float requiredPercent;
	private int requiredCount;
	private float samplePercent;
	private float pagePercentRequired;
	private int pageCountRequired;
	private float pagePercent;
	private boolean firstDocumentRequired;
	private boolean lastDocumentRequired;
	private boolean extendedSampling;
	private SecArchiveOptions properties;
	private int index;

	public DocumentBatch (String name, File file, SecArchiveOptions options)
	{
		this.name = name;
		this.file = file;

		applyProperties(options);
	}

	/** Set the new properties of the instance.
	 * 
	 * @param options Given properties.
	 */
	private final void applyProperties(SecArchiveOptions options)
	{
		this.properties = options;
		requiredPercent = options.getSamplesPercentRequired();
		requiredCount = options.getSamplesAbsoluteRequired();
		pagePercentRequired = options.getTotalPagesPercentRequired();
		pageCountRequired = options.getTotalPagesAbsoluteRequired();
		extendedSampling = options.isMustCheckFirstAndLastDocumentAdditionally();
		firstDocumentRequired = options.isMustCheckFirstDocument() || extendedSampling; 
		lastDocumentRequired = options.isMustCheckLastDocument() || extendedSampling;
	}

	/**
	 * @return signed documents
	 */
	public SignedDocument[] getEntries()
	{
		return entries;
	}

	/**
	 * @param entries signed documents
	 */
	public void setEntries(SignedDocument[] entries)
	{
		this.entries = entries;
	}

	/**
	 * @return name of the batch
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @return batch file or directory
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * @return number of entries viewed
	 */
	public int getViewedCount()
	{
		int n = 0;
	
		// Throws a NullPointerException while no entries are set.
		for (SignedDocument entry : entries)
		{
			if (entry.isViewed())
				n++;
		}

		return n;
	}

	/**
	 * @return true if all required samples have been checked
	 */
	public boolean canFinish()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		boolean notViewed = false;
	
		// Document-count sampling wins whenever either document rule is active; the page rules are
		// used only when both are disabled with a negative value.
		if (requiredPercent > -1 || requiredCount > -1)
		{
			String check1 = "";
			String check2 = "";
			int remainingSamples = getRequiredSamples() - getViewedEntryCount();

			if (remainingSamples > 0)
				check1 = remainingSamples + " more samples required";
			else if (isFirstUnviewed())
				check2 = "First document still has to be viewed";
			else if (isLastUnviewed())
				check2 = "Last document still has to be viewed";
			else
				notViewed = true;

			if (check1.length() > 0)
				Logger.logInfo(check1);
			else if (check2.length() > 0)
				Logger.logInfo(check2);
		}
		else
		{
			String check1 = "";
			String check2 = "";
			int remainingPages = getRequiredPages() - getViewedPages();

			if (remainingPages > 0)
				check1 = remainingPages + " more pages required";
			else if (isFirstUnviewed())
				check2 = "First document still has to be viewed";
			else if (isLastUnviewed())
				check2 = "Last document still has to be viewed";
			else
				notViewed = true;

			if (check1.length() > 0)
				Logger.logInfo(check1);
			else if (check2.length() > 0)
				Logger.logInfo(check2);
		}

		return notViewed;
	}

	/**
	 * @return required sample pages
	 */
	public int getRequiredPages()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		int n = 0;
	
		// Both values negative means no page requirement.
		if (pagePercentRequired < 0 && pageCountRequired < 0)
		{
			n = 0;
		}
		else
		{
			// Get total pages.
			int totalPages = getTotalPages();
			// Calculate percentual amount of pages...
			n = (int) Math.ceil(totalPages * pagePercentRequired / 100);

			if (n < pageCountRequired)
			{
				// Not reached absolute count?
				pagePercent = (float) (100 * pageCountRequired) / totalPages;
			}
			else
			{
				pagePercent = pagePercentRequired;
			}

			// Reached absolute count?
			n = Math.max(n, pageCountRequired);
		}

		return n;
	}

	/**
	 * @return percentage page count
	 */
	public float getPagePercent()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		return pagePercent;
	}

	/**
	 * @return number of viewed pages
	 */
	public int getViewedPages()
	{
		int n = 0;
		// Counts the sample size of each viewed entry, not its page count.
		for (SignedDocument entry : entries)
		{
			if (entry.isViewed())
				n += entry.getSamples();
		}
		return n;
	}

	/**
	 * @return number of total pages
	 */
	public int getTotalPages()
	{
		int n = 0;
		for (SignedDocument entry : entries)
		{
			n += entry.getPages();
		}
		return n;
	}

	/**
	 * @return number of entries
	 */
	public int getEntryCount()
	{
		return null == entries ? 0 : entries.length;
	}

	/** Flag minimum percentage of documents in batch that must be viewed.
	 *
	 * @param percent Percentage.
	 */
	public void setRequiredPercent(float percent)
	{
		requiredPercent = percent;
		requiredCount = -1;
	}

	/** Flag minimum count of documents in batch that must be viewed.
	 *
	 * @param count Minimal count of documents.
	 */
	public void setRequiredCount(int count)
	{
		requiredPercent = -1;
		requiredCount = count;
	}

	/**
	 * @return required sample size
	 */
	public int getRequiredSamples()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		int n;
	
		if (requiredPercent < 0 && requiredCount < 0)
		{
			n = 0;
		}
		else
		{
			// Get total number of entries.
			int total = entries.length;
			// Calculate percentual amount of entries...
			int percentage = (int) Math.ceil(total * requiredPercent / 100);

			if (percentage < requiredCount)
			{
				// Not reached absolute count?
				samplePercent = (float) (100 * requiredCount) / total;
			}
			else
			{
				samplePercent = requiredPercent;
			}

			// Reached absolute count?
			n = Math.max(percentage, requiredCount);

			// Not more samples than available documents.
			n = Math.min(n, total);

			if (extendedSampling)
			{
				// Consider first and last documents must be viewed additionally.
				n = Math.min(entries.length, n + 2);
			}
		}

		return n;
	}

	/**
	 * @return true if the first unviewed document must be viewed
	 */
	public boolean isFirstUnviewed()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		// Throws on an empty entry array when the first document is required.
		return firstDocumentRequired && !entries[0].isViewed();
	}

	/**
	 * @return true if the last unviewed document must be viewed
	 */
	public boolean isLastUnviewed()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		return lastDocumentRequired && !entries[entries.length - 1].isViewed();
	}

	/**
	 * @return next unviewed document index
	 */
	public int getNextIndex()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		int n = entries.length;

		if (0 == n)
		{
			index = -1;
		}
		else
		{
			// The configured index is one-based and capped at the entry count; zero or less skips
			// this candidate.
			int firstIndex = Math.min(properties.getFirstSelectedIndex(), entries.length);

			// First from index.
			int next = firstIndex - 1;
			if (isFirstUnviewed())
			{
				// First option compulsory.
				index = 0;
			}
			else if (next >= 0 && ! entries[next].isViewed())
			{
				// First candidate.
				index = next;
			}
			else if (isLastUnviewed())
			{
				// Last option compulsory.
				index = n - 1;
			}
			else
			{
				// From start to end, then back from start to index.
				if (index < 0)
					index = 0; // start
				boolean found = false;
				// The first pass scans from the current index to the end, and the second pass from
				// the start. If every entry is viewed, index ends equal to the entry count, which
				// is outside the array.
				for (int pass = 0; pass < 2; pass++)
				{
					while (index < entries.length)
					{
						if (! entries[index].isViewed())
						{
							found = true;
							break;
						}
						index++;
					}
					if (found)
						break;
					index = 0; // start
				}
			}
		}

		return index;
	}

	/**
	 * @return percentage of samples
	 */
	public float getSamplePercent()
	{
		if (null == properties)
			throw new NullPointerException("Properties not set yet in document batch");
		return samplePercent;
	}

	/**
	 * @return viewed entries count
	 */
	public int getViewedEntryCount()
	{
		int n = 0;
		for (SignedDocument entry : entries)
		{
			if (entry.isViewed())
				n++;
		}
		return n;
	}

	/**
	 * @param index The index to set.
	 */
	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * @return Returns The index.
	 */
	public int getIndex()
	{
		return index;
	}
}
