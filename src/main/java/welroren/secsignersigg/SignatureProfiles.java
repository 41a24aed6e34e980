package welroren.secsignersigg;

public final class SignatureProfiles {

	/**
	 * Select the signature or seal template to be used for the signing operation.
	 * @param content
	 * @param format
	 * @param qualified
	 * @param seal
	 * @param advanced_2F
	 * @return String
	 */
	public static String selectTemplate(byte[] content, SignatureFormat format,
			boolean qualified, boolean seal, boolean advanced_2F) {
		// PAdES is chosen only when the format asks for it and the content really is a PDF.
		boolean pades = (format == SignatureFormat.PADES
				&& StringUtil.isPdf(content));
		boolean xades = StringUtil.isXml(content, null);
		// A seal takes precedence over the qualified and advanced flags.
		if (seal) {
			if (pades) {
				return "S_QESEAL_DIG_CADES4PADES_LT_1";
			}
			return "S_QESEAL_DIG_CADES_T_1";
		}
		if (pades) {
			if (qualified) {
				return "S_QES_DIG_CADES4PADES_LT_1";
			}
			if (advanced_2F) {
				return "S_ADV2F_DIG_CADES4PADES_1";
			}
			return "S_ADV_DIG_CADES4PADES_1";
		}
		// XML content currently yields the same CAdES templates as the fallback below.
		if (xades) {
			if (qualified) {
				return "S_QES_DIG_CADES_T_1";
			}
			if (advanced_2F) {
				return "S_ADV2F_DIG_CADES_1";
			}
			return "S_ADV_DIG_CADES_1";
		}
		if (qualified) {
			return "S_QES_DIG_CADES_T_1";
		}
		if (advanced_2F) {
			return "S_ADV2F_DIG_CADES_1";
		}
		return "S_ADV_DIG_CADES_1";
	}
}
