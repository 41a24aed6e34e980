/*
 * Collects oversignatures, each made of a document id, a signer id and signature bytes, for
 * reqInsertOversignatures on PKILongTermArchiveSecAppServer; failures map to a DimensionsResponse.
 */
package welroren.secsignersigg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Request zum Importieren, also zum direkten Hinzufügen zur Liste, von Oversignaturen
 *
 */
public class InsertOversignaturesRequest extends SecPKIRequest {
	private static final long serialVersionUID = 20200616001L;

	/**
	 * As a non-static inner class, each entry keeps a reference to the request that created it,
	 * and serializing an entry writes that request as well.
	 */
	public class OversignatureEntry implements Serializable {
		private static final long serialVersionUID = -2415435214257651705L;
	
		public Long documentId;
		public Long signerId;
		public byte[] signature;
	}
	
	/**
	 * Starts empty and is never reassigned; entries keep the order of addOversignature calls,
	 * duplicates included, and getOversignatures hands out this list itself.
	 */
	private List<OversignatureEntry> oversignatures = new ArrayList<OversignatureEntry>();

	public void addOversignature(Long documentId, Long signerId, byte[] signature) {
		OversignatureEntry entry = new OversignatureEntry();
		entry.documentId = documentId;
		entry.signerId = signerId;
		entry.signature = signature;
		
		oversignatures.add(entry);
	}
	
	public List<OversignatureEntry> getOversignatures() {
		return oversignatures;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKILongTermArchiveSecAppServer.reqInsertOversignatures";
	}

	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new DimensionsResponse(errorCode, errorMessage);
	}
}
