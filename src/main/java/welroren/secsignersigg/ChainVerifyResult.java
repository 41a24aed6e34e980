package welroren.secsignersigg;

import java.util.Date;
import java.util.List;

/**
 * The result of verifying one archive timestamp of an evidence record chain.
 */
public class ChainVerifyResult {

	private final TimeStampToken timestamp;
	private final boolean valid;
	private final List<String> messages;
	private final List<String> infos;

	/**
	 * @param timestamp the verified archive timestamp
	 * @param verifyDate the time of the verification
	 * @param valid whether the timestamp covers the hash tree and is valid
	 * @param messages the reasons why it is not valid
	 * @param infos the hashes and timestamps the reasons refer to
	 * @param verifyIgnored whether the verification result was ignored
	 */
	public ChainVerifyResult(TimeStampToken timestamp, Date verifyDate, boolean valid, List<String> messages,
			List<String> infos, boolean verifyIgnored) {
		this.timestamp = timestamp;
		this.valid = valid;
		this.messages = messages;
		this.infos = infos;
	}

	public TimeStampToken getTimestamp() {
		return timestamp;
	}

	public boolean isValid() {
		return valid;
	}

	public List<String> getMessages() {
		return messages;
	}

	public List<String> getHashes() {
		return infos;
	}
}
