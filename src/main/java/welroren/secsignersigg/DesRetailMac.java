package welroren.secsignersigg;

/**
 * RetailMAC algorithm according to ISO/IEC 9797-1. 
 */
public final class DesRetailMac extends Digest {

	/**
	 * Block cipher engine for encryption 
	 */
	private BlockCipher cipher;

	/**
	 * Block cipher engine for the final block encryption 
	 */
    private BlockCipher finalCipher;
    
    /**
     *  buffer length 
     */
    private int blockSize;
    private byte[] buffer;
    
    /**
     * current processed bytes 
     */
    private int bufferPos;
    /**
     * encrypted message 
     */
    private byte[] state;
    /**
     * state at the start of a message 
     */
    private byte[] initState;
    
    /**
     * Constructs a RetailMAC with the given block cipher engines.
     * 
     * @param cipher
     *            Cipher for encryption
     * @param finalCipher
     *            Cipher for final encryption
     * @param initValue
     *            Init value of the MAC integrity check
     * @param encryptInitValue
     *            True, if the init value must be encrypted with the cipher
     *            engine
     * 
     * @throws SecSignerCheckException
     *             object could not be initialized
     */
	public DesRetailMac(BlockCipher cipher, BlockCipher finalCipher, byte[] initValue, boolean encryptInitValue) throws SecSignerCheckException {
        super();
        this.cipher = cipher;
        this.finalCipher = finalCipher;
        this.blockSize = cipher.getBlockSize();
        this.buffer = new byte [this.blockSize];
        if (initValue.length != this.blockSize) {
            throw new SecSignerCheckException("Wrong init list len: "
                    + initValue.length + ". Use " + this.blockSize + "."); 
        }
        if (encryptInitValue) {
            this.state = cipher.encryptBlock(initValue);
        }
        else {
            this.state = initValue;
        }
        this.initState = this.state;
    }

	@Override
	public void updateByte(int input) {
		if (bufferPos >= blockSize) {
			// the block padded by reset() is followed by more data
			state = processBlock(buffer, false);
			bufferPos = 0;
		}
		buffer[bufferPos] = (byte) (input & 0xFF);
		bufferPos++;
		if (bufferPos >= blockSize) {
			// Execute compression step once the buffer is filled with one block
			state = processBlock(buffer, false);
			bufferPos = 0;
		}		
	}

	@Override
	public void update(byte[] input) {
		update(input, 0, input.length);
	}

	@Override
	public void update(byte[] input, int inOffset, int len) {
		int pos = inOffset;
		int remaining = len;
		while (remaining > 0) {
			int gap = Math.min(remaining, blockSize - bufferPos);
			System.arraycopy(input, pos, buffer, bufferPos, gap);
			pos += gap;
			bufferPos += gap;
			remaining -= gap;	
			if (bufferPos >= blockSize) {
				// Execute compression step once the buffer is filled with one block
				state = processBlock(buffer, false);
				bufferPos = 0;
			}		
		}
	}

	@Override
	public void reset() {
		if (bufferPos >= blockSize) {
			// the block padded by an earlier reset() is followed by the padding block
			state = processBlock(buffer, false);
			bufferPos = 0;
		}
		// Pad the last block with 0x80 followed by 0x00's  
		buffer[bufferPos] = (byte)0x80;
		bufferPos++;
		while (bufferPos < blockSize) {
			buffer[bufferPos] = (byte)0x00;
			bufferPos++;
		}
	}

	@Override
	public byte[] getOutput(int len) {
        if (len != this.blockSize) {
            throw new IllegalArgumentException("RetailMAC only works MAC length = block size.");
        }
        reset();
        byte[] mac = processBlock(buffer, true);
        // start a new message, so that a new MAC can be computed
        state = initState;
        bufferPos = 0;
        return mac;
	}
	
    /**
     * This method compute one block of RetailMAC.
     * 
     * @param input
     *            actual block
     * @param lastBlock
     *            true, if this is the last block of the message hashed with
     *            retail MAC and must be encrypted with the finalCipher.
     * @return encrypted block
     */
    private final byte[] processBlock(byte[] input, boolean lastBlock) {
        // Calculate output datum by exclusive OR
    	byte[] r = new byte [this.blockSize];
        for (int i = 0; i < this.blockSize; ++i) {
            r[i] = (byte)(this.state[i] ^ input[i]);
        }
        // Encrypt the block
        if (lastBlock) {
            // Different encryption for the last block
            return this.finalCipher.encryptBlock(r);
        }
        else {
            return this.cipher.encryptBlock(r);
        }
    }
}
