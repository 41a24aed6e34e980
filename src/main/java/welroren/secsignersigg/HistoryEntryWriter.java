/*
 * Holds the Long id that history writers read and set through getId and setId.
 */
package welroren.secsignersigg;

public abstract class HistoryEntryWriter
implements SmsProviderHistoryWriter
{
	public Long number;

	@Override
	public Long getId() {
		return number;
	}

	@Override
	public void setId(Long id) {
		this.number = id;
	}

	
}
