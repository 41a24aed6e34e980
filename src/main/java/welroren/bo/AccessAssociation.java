/*
 * Abstract base for a link between two business objects. Subclasses supply the source, the target
 * and the id name, and this class adds a nullable active flag that applyDefaults fills in. It
 * reports no attribute names and returns false from isPersistent. toString shows the link as
 * "source -> target".
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.StringUtil;

public abstract class AccessAssociation extends BusinessObject {

	private static final long serialVersionUID = 100014L;

	protected Boolean active2;

	@Override
	public String[] getAttributeNames() { return StringUtil.EMPTY_STRINGS; }	
		
	public abstract BusinessObject getSource();
	
	public abstract BusinessObject getTarget();

	@Override
	public abstract String getIdName();
	
	protected AccessAssociation() {	
	}

	/**
	 * Konvertiert das Objekt in einen textuellen Ausdruck
	 * 
	 * @return Objekt in Text wandeln
	 */
	@Override
	public String toString() {
		BusinessObject source = getSource();
		BusinessObject target = getTarget();
		// String concatenation shows a missing end as "null", e.g. "null -> target".
		String result = source + " -> " + target;
		return result;
	}

	/**
	 * Setzt den Standardwert fuer das Aktiv-Kennzeichen.
	 */
	public void applyDefaults() {
		// Sets false only when the flag is unset, so an explicit true or false is kept.
		if (active2 == null) {
			active2 = Boolean.FALSE;
		}
	}

	public void setActive(Boolean active2) {
		this.active2 = active2;
	}
	
	public Boolean getActive() {
		return active2;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
}
