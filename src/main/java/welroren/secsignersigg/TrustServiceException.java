/*
 * Checked exception that holds a trust list URI both as its message and in a field.
 */
package welroren.secsignersigg;

class TrustServiceException extends Exception 
{
	private String uri;
	
	public TrustServiceException( String uri )
	{
		super( uri );
		this.uri = uri;
	}
}
