package welroren.secsignersigg;

import java.util.List;

/**
 * The transaction that a user confirms with an authentication session: a title, a description and
 * the title/value pairs that the mobile device shows.
 */
public class TransactionData
{
	private final String title;
	private final String description;
	private final List<String[]> data;

	public TransactionData(String title, String description, List<String[]> data)
	{
		this.title = title;
		this.description = description;
		// The list is stored as given, not copied, so later changes by the caller show through.
		this.data = data;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	/** Returns the title/value pairs, or {@code null}. */
	public List<String[]> getData()
	{
		return data;
	}
}
