package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The MMR decoder of JBIG2 generic regions reads the run and mode codes of ITU-T T.4.
 */
class MmrDecoderTest {

    private static MmrDecoder decoderOf(String bits) {
        StringBuilder padded = new StringBuilder(bits);
        while (padded.length() % 8 != 0 || padded.length() < bits.length() + 24) {
            padded.append('0');
        }
        byte[] bytes = new byte[padded.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(padded.substring(8 * i, 8 * i + 8), 2);
        }
        return new MmrDecoder(new ByteArrayBitInputStream(bytes));
    }

    @Test
    void runCodesOfBothColors() throws Exception {
        MmrDecoder d = decoderOf("00000001000" + "0000110111" + "0111" + "11" + "011000" + "0000001100101"
                + "00110101" + "000011001011" + "000000011111" + "000101");
        assertEquals(1792, d.getWhiteCode());
        assertEquals(0, d.getBlackCode());
        assertEquals(2, d.getWhiteCode());
        assertEquals(2, d.getBlackCode());
        assertEquals(1664, d.getWhiteCode());
        assertEquals(1728, d.getBlackCode());
        assertEquals(0, d.getWhiteCode());
        assertEquals(27, d.getBlackCode());
        assertEquals(2560, d.getWhiteCode());
        assertEquals(8, d.getBlackCode());
    }

    @Test
    void modeCodes() throws Exception {
        String[] codes = { "0001", "001", "1", "011", "000011", "0000011", "010", "000010", "0000010" };
        for (int mode = 0; mode < codes.length; mode++) {
            assertEquals(mode, decoderOf(codes[mode]).get2DCode(), codes[mode]);
        }
    }
}
