/*
 * Triple-DES with an 8-byte block. encryptBlock and decryptBlock both pass the input through the
 * three DES engines in the same fixed order, and differ only in which mode value makes them throw.
 */
package welroren.secsignersigg;

public class TripleDesCipher2 extends BlockCipher {
private short mode;
   
    private DesEngine engine1 = new DesEngine();
    private DesEngine engine2 = new DesEngine();
    private DesEngine engine3 = new DesEngine();
 
    // Runs the block through the three DES engines one after another
    protected int processBlock(byte[] in,byte[] out,int outOff) {
    	// Each intermediate stage writes to a fresh array sized to the input, so in is never
    	// overwritten; only the third stage writes into out at outOff.
    	byte[] stage1 = new byte[in.length];
    	engine1.processBlock(in, 0, in.length, stage1, 0);
    	byte[] stage2 = new byte[in.length];
    	engine2.processBlock(stage1, 0, stage1.length, stage2, 0);
     	return engine3.processBlock(stage2,0,stage2.length,out,outOff);
    }
	@Override
	public int getBlockSize() {
		return 8;
	}
	@Override
	public byte[] encryptBlock(byte[] input) {
		if (mode == 2) {
			throw new RuntimeException("3DES in decrypt mode");
		}
		byte[] res = new byte [8];
		processBlock(input, res, 0);
		return res;
	}
	@Override
	public byte[] decryptBlock(byte[] input) {
		if (mode == 1) {
			throw new RuntimeException("3DES in encrypt mode");
		}
		byte[] res = new byte [8];
		processBlock(input, res, 0);
		return res;
	}
}
