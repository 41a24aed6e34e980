/*
 * Holds one user's signed changes to each contingent counter, where userIdId selects the user and
 * a null field means no change for that kind. UserContingentCounters rejects a change whose
 * counter plus the change drops below zero, and when persisting adds each non-null change to its
 * counter. It also clears the three seal fields before use.
 */
package welroren.secsignersigg;

public class UserContingentUpdate {
	public Long userIdId;
	public Long simpleSig;
	public Long advancedSig;
	public Long advancedSeal;
	public Long qualifiedSealId;
	public Long qualifiedSig;
	public Long qualifiedSeal;
	public Long simpleRmtSig;
	public Long advancedRmtSig;
	public Long qualifiedRmtSig;
	public Long qualifiedRmtSeal;
	public Long identification;
	
	@Override
	public String toString() {
		// Null and zero fields are both left out, and userIdId is never printed, so an update with
		// no changes prints "()".
		StringBuilder vals = new StringBuilder();
		vals.append("(");
		// Example: simpleSig 2 and identification -1, all other fields null, give "( SimpleSig: 2
		// Identification: -1)".
		vals.append(simpleSig != null && simpleSig != 0 ? " SimpleSig: " + simpleSig : "");
		vals.append(advancedSig != null && advancedSig != 0 ? " AdvancedSig:" + advancedSig : "");
		vals.append(advancedSeal != null && advancedSeal != 0 ? " AdvancedSeal: " + advancedSeal : "");
		vals.append(qualifiedSealId != null && qualifiedSealId != 0 ? " QualifiedSealId: " + qualifiedSealId : "");
		vals.append(qualifiedSig != null && qualifiedSig != 0 ? " QualifiedSig: " + qualifiedSig : "");
		vals.append(qualifiedSeal != null && qualifiedSeal != 0 ? " QualifiedSeal: " + qualifiedSeal : "");
		vals.append(simpleRmtSig != null && simpleRmtSig != 0 ? " SimpleRmtSig: " + simpleRmtSig : "");
		vals.append(advancedRmtSig != null && advancedRmtSig != 0 ? " AdvancedRmtSig: " + advancedRmtSig : "");
		vals.append(qualifiedRmtSig != null && qualifiedRmtSig != 0 ? " QualifiedRmtSig: " + qualifiedRmtSig : "");
		vals.append(qualifiedRmtSeal != null && qualifiedRmtSeal != 0 ? " QualifiedRmtSeal: " + qualifiedRmtSeal : "");
		vals.append(identification != null && identification != 0 ? " Identification: " + identification : "");
		vals.append(")");
		return vals.toString();
	}

}
