/*
 * Response holding a Hashtable from CertificateId to StringHolder, with only the implicit no-arg
 * constructor; getMapping exposes the table under the Map interface.
 */
package welroren.secsignersigg;

import java.util.Hashtable;
import java.util.Map;

import welroren.secpki.api.SecPKIResponse;

public class MappingResponse extends SecPKIResponse {
	
	private static final long serialVersionUID = 20171227001L;
	
	private Hashtable<CertificateId, StringHolder> mapping;
	
	public void setMapping(Hashtable<CertificateId, StringHolder> mapping) {
		this.mapping = mapping;
	}
	
	public Map<CertificateId, StringHolder> getMapping() {
		return mapping;
	}
}
