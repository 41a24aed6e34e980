package welroren.secsignersigg;

/**
 * Ordered by URL only; caId and index are ignored.
 */
public class CrlUrl implements Comparable<CrlUrl> {
	
	private Long caId;
	private Long index;
	private String url;

	/**
	 * @return the caId
	 */
	public Long getCaId() {
		return caId;
	}

	/**
	 * @param caId the caId to set
	 */
	public void setCaId(Long caId) {
		this.caId = caId;
	}

	/**
	 * @return the index
	 */
	public Long getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(Long index) {
		this.index = index;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}
	
	@Override
	public String toString() {
		// Returns null when no URL is set.
		return url;
	}
	
	@Override
	public int compareTo(CrlUrl other) {
		if (null == other)
			return 1;
		// Throws NullPointerException if either URL is null.
		return url.compareTo(other.url);
	}

}
