package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to get random numbers from a smart card.
 */
public final class SmartCardRandom extends RandomBase {

	/**
	 * Holds the current block, from either the card or the seed; bufPos indexes into it.
	 */
	private byte[] buffer;
	private byte[] seed;
	private AbstractCard card;
	private int bufPos;
	private int seedPos;
	private int bytesRead;
	private boolean usingSeed;

	/**
	 * Every block read from the card is kept here and is never cleared.
	 */
	private List<byte[]> history = new ArrayList<byte[]>();
	
	private boolean debug = false;

	private CardReaderCallbacks progress;

	/**
	 * Gets random numbers from a smart card.
	 * @param seed bytes used alternately with the card's blocks, or null
	 * @param smartCard contains the prepared card earlier selected by the user.
	 * @param progress receives the progress, or null
	 */
	public SmartCardRandom(byte [] seed, AbstractCard smartCard, CardReaderCallbacks progress) {
		this.card = smartCard;
		this.progress = progress;
		this.seed = seed;
		// Starting bufPos at the block size forces a block to be fetched on the first call.
		bufPos = smartCard.getRandomBlockSize();
	}
	
	/**
	 * Get up to 32 random bits from the smart card.
	 * @param bits looks like the number of requested bits, but it is only
	 * 		a multiple of 8 bits, i.e. bytes.
	 * @return int
	 */
	@Override
	protected int next(int bits) {
		if (debug) {
			System.out.println("smart card random called with " + bits);
		}
		// Only whole bytes are supported, so callers must request 8, 16, 24 or 32 bits.
		if (bits % 8 != 0) {
			throw new IllegalArgumentException("bits = " + bits);
		}
		int len = bits / 8;
		final int blockSize = card.getRandomBlockSize();
		int ret = 0;
		int i = 0;
		bytesRead += len;
		while (i < len) {
			if (bufPos >= blockSize) {
				try {
					// When a seed is given, card blocks and full seed blocks alternate; once the
					// seed runs short, only card blocks are used.
					if (usingSeed && seed.length >= seedPos + blockSize) {
						buffer = new byte[blockSize];
						System.arraycopy(seed, seedPos, buffer, 0, blockSize);
						seedPos += blockSize;
						usingSeed = false;
					} else {
						buffer = card.readFile(blockSize);
						history.add(buffer);
						if (null != seed) {
							usingSeed = true;
						}
					}
					// The estimated progress approaches 100 without reaching it; for example, 2000
					// bytes gives 100*(1-e^-1), about 63.
					int percentage = (int)(100.0 * (1.0 - Math.exp(-0.0005 * bytesRead)));
					if (null != progress) {
						progress.onCardRemoved(percentage);
					}
					if (debug) {
						System.out.println("buffer = " + HexUtil.toHex(buffer));
					}
				} catch (Exception e) {
					Logger.logException(e);
					// A checked failure becomes an Error because next cannot declare exceptions.
					throw new Error(e.toString());
				}
				bufPos = 0;
			}
			// The first byte becomes the lowest-order byte of the result.
			ret |= (0xff & buffer[bufPos]) << (8 * i);
					// assumes little-endian
			++bufPos;
			++i;
		}
		if (debug) {
			System.out.println("number of random bytes from smart card = " + bytesRead);
		}
		return ret;
	}
}
