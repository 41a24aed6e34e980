/*
 * Parses an XAIP archive container from an already-built XML tree and checks it against a fixed
 * set of structural rules, throwing ArchiSafeException on the first rule that fails. The
 * constructor does all the work in one pass: package header, version manifest and retention
 * period, protected object pointers, data objects with optional checksum checks, metadata objects,
 * and finally credentials. Each data object becomes a DocumentSig wrapped in a DataObject. Later
 * credentials attach timestamps, CMS signatures, OCSP responses and evidence records to those
 * DocumentSigs, so the sections must be read in this order. Nodes and decoded byte payloads are
 * also indexed by their XAIP IDs in two maps.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import welroren.secpki.bo.DocumentSig;

/**
 * Every field is filled during construction. The public add and get methods only touch the data
 * object, credential and metadata collections that the constructor fills as it parses.
 */
public class XaipPackage {

	/**
	 * Decides whether a preservationInfo element must carry exactly one retentionPeriod (true) or
	 * may carry one or none (false).
	 */
	private boolean retentionFlag;
	/**
	 * Text of the optional AOID element in the package header. It stays null when the element is
	 * absent.
	 */
	private String aoid;
	private String versionId;
	/**
	 * Parsed retentionPeriod. It stays null when preservationInfo or its retentionPeriod child is
	 * absent.
	 */
	private Date retentionPeriod;
	/**
	 * Nodes of the XAIP container XML by their ID.
	 */
	private Map<String,XmlElement> nodesById;
	/**
	 * All binary objects of this XAIP container: objectId -> binary object.
	 */
	private Map<String,ByteKey> binaryObjectsById;

	/**
	 * IDs taken from protectedObjectPointer elements along the chain of first packageInfoUnits,
	 * with duplicates removed through a HashSet, so their order is not defined.
	 */
	private String[] protectedObjectIds;
	private XmlElement rootNode;
	private XmlElement packageHeader;
	/**
	 * The credentialsSection element, kept as it stands in the tree. With checkEvidence set, it
	 * has already had its evidence record credentials removed.
	 */
	private XmlElement credentialsSection;
	/**
	 * The outermost packageInfoUnit below the versionManifest.
	 */
	private XmlElement firstPackageInfoUnit;

	/**
	 * Data objects keyed by dataObjectID. The map rejects duplicate IDs through addDataObject.
	 */
	private HashMap<String, DataObject> dataObjects;
	/**
	 * Credentials keyed by credentialID. Each is added only after its whole element has been
	 * checked, which is why relatedObjects can refer only to earlier credentials.
	 */
	private HashMap<String, Credential> credentials;
	/**
	 * Metadata objects that name no dataObjectID. Those that do name one are attached to that data
	 * object instead, in document order.
	 */
	private LinkedList<SignatureEntry> metaDataObjects;

	/**
	 * Algorithm URI from the header's CanonicalizationMethod. It selects inclusive or exclusive
	 * canonicalization in canonicalize and stays null when absent.
	 */
	private String canonicalizationAlgorithm;

	/**
	 * Every decoded OCSP response from every credential, gathered in one set across all
	 * credentials.
	 */
	private Collection<ByteKey> ocspResponses = new HashSet<ByteKey>();

	/**
	 * Callers pass the parsed XAIP root element. xmlContainerName is used only in error messages.
	 * When checkEvidence is true, evidence record credentials are removed from the XML tree while
	 * it is parsed, so the caller's tree is changed.
	 */
	public XaipPackage(boolean retentionFlag, XmlElement xml, String xmlContainerName, boolean checkEvidence) throws ArchiSafeException {
		nodesById = new HashMap<String,XmlElement>();
		binaryObjectsById = new HashMap<String,ByteKey>();
		dataObjects = new HashMap<String, DataObject>();
		credentials = new HashMap<String, Credential>();
		metaDataObjects = new LinkedList<SignatureEntry>();
		this.retentionFlag = retentionFlag;
		rootNode = xml;

		// packageHeader (mandatory and exactly once)
		XmlElement[] tempNodes = xml.getChildrenNamed("packageHeader");
		// getChildrenNamed may return null, so a count of zero stands for both null and an empty
		// array. The same pattern repeats for every element below.
		int tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength != 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader nodes. Must be exactly 1.");
		}
		// The check above guarantees exactly one element here, so index 0 is safe to read.
		packageHeader = tempNodes[0];
		// packageID (optional)
		String packageId = null;
		PrefixedName tempAttribute = packageHeader.getAttributeNode("packageID");
		if (null != tempAttribute) {
			packageId = tempAttribute.toString();
			// nodesById keeps only the last node put for an ID. A later element with the same ID,
			// such as a metaDataID equal to the packageID, replaces this one without any error.
			nodesById.put(packageId, packageHeader);
		}

		// AOID (optional and at most once)
		tempNodes = packageHeader.getChildrenNamed("AOID");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader AOID nodes. It must contain at most one.");
		}
		if (tempNodesLength > 0) {
			// Zero AOID elements leave aoid null. More than one has already thrown.
			aoid = tempNodes[0].getTextValue();
		}

		// schemaLocation (optional and at most once)
		String schemaLocation = null;
		tempNodes = packageHeader.getChildrenNamed("schemaLocation");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader schemaLocation nodes. It must contain at most one.");
		}
		if (tempNodesLength > 0) {
			schemaLocation = tempNodes[0].getTextValue();
		}

		// packageInfo (optional and at most once)
		String packageInfo = null;
		tempNodes = packageHeader.getChildrenNamed("packageInfo");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader packageInfo nodes. It must contain at most one.");
		}
		if (tempNodesLength > 0) {
			packageInfo = tempNodes[0].getTextValue();
		}

		// versionManifest (mandatory and exactly once)
		tempNodes = packageHeader.getChildrenNamed("versionManifest");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength != 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader versionManifest nodes. It must contain exactly one.");
		}
		// The versionManifest is required because it carries the VersionID and is the root from
		// which protected objects are collected below.
		XmlElement versionManifest = tempNodes[0];
		tempAttribute = versionManifest.getAttributeNode("VersionID");
		if (null == tempAttribute) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains no versionID attribute in XAIP packageHeader versionManifest.");
		}
		// The VersionID value becomes both the versionId field and a key in nodesById.
		versionId = tempAttribute.toString();
		nodesById.put(versionId, versionManifest);

		// preservationInfo (optional and at most once)
		tempNodes = versionManifest.getChildrenNamed("preservationInfo");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader versionManifest preservationInfo nodes. It must contain at most one.");
		}
		// When preservationInfo is absent, nothing about retention is checked, even if
		// retentionFlag is true.
		if (tempNodesLength > 0) {
			XmlElement retentionPeriodNode = tempNodes[0];
			// With retentionFlag set, the retentionPeriod is required and is parsed with
			// DateUtils.parseXmlDate. A missing element throws, and so do two of them.
			if (retentionFlag) {
				// retentionPeriod (mandatory and exactly once)
				tempNodes = retentionPeriodNode.getChildrenNamed("retentionPeriod");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength != 1) {
					throw new ArchiSafeException(1, 18,
							xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader versionManifest preservationInfo retentionPeriod nodes. It must contain exactly one.");
				}
				String retentionPeriodString = tempNodes[0].getTextValue();
				try {
					retentionPeriod = DateUtils.parseXmlDate(retentionPeriodString);
				} catch (ParseException e) {
					throw new ArchiSafeException(1, 18,
							xmlContainerName + " contains the invalid retentionPeriod dateTime \""
							+ retentionPeriodString + "\": " + e.getMessage());
				}
			} else {
				// Without retentionFlag, the first retentionPeriod is parsed if present, using
				// parseXmlDateTime. Any extra retentionPeriod elements are ignored rather than
				// rejected.
				tempNodes = retentionPeriodNode.getChildrenNamed("retentionPeriod");
				if (null != tempNodes && tempNodes.length > 0) {
					String retentionPeriodString = tempNodes[0].getTextValue();
					try {
						retentionPeriod = DateUtils.parseXmlDateTime(retentionPeriodString);
					} catch (ParseException e) {
						throw new ArchiSafeException(1, 18,
								xmlContainerName + " contains the invalid retentionPeriod dateTime \""
								+ retentionPeriodString + "\": " + e.getMessage());
					}
				}
			}
		}

		// Collect the protected object IDs.
		HashSet<String> protectedIdsHashSet = new HashSet<String>(); // Use to ensure uniqueness.
		// This must run after versionManifest is known. It also sets firstPackageInfoUnit and
		// registers each visited packageUnitID in nodesById.
		collectProtectedObjects(versionManifest, 0, protectedIdsHashSet);
		// The set becomes an array, so the resulting order follows HashSet iteration rather than
		// document order.
		protectedObjectIds = protectedIdsHashSet.toArray(new String[0]);

		// CanonicalizationMethod (optional and at most once)
		tempNodes = packageHeader.getChildrenNamed("CanonicalizationMethod");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader canonicalizationMethod nodes. It must contain at most one.");
		}
		if (tempNodesLength > 0) {
			// A CanonicalizationMethod without an Algorithm attribute leaves the field null, which
			// canonicalize treats as inclusive.
			tempAttribute = tempNodes[0].getAttributeNode("Algorithm");
			if (null != tempAttribute) {
				canonicalizationAlgorithm = tempAttribute.toString();
			}
		}

		// extension (optional and at most once)
		tempNodes = packageHeader.getChildrenNamed("extension");
		tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
		if (tempNodesLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + tempNodesLength + " XAIP packageHeader extensions nodes. None are supported.");
		}
		// Values that were absent appear as the string null in this trace line.
		Logger.logTrace("Received XAIP package header: packageId=\"" + packageId + "\", schemaLocation=\""
				+ schemaLocation + "\", packageInfo=\"" + packageInfo + "\", canonicalizationMethod=\""
				+ canonicalizationAlgorithm + "\".");

		// dataObjectsSection (mandatory and exactly once)
		XmlElement[] dataObjectsSections = xml.getChildrenNamed("dataObjectsSection");
		int dataObjectsSectionsLength = (null == dataObjectsSections) ? 0 : dataObjectsSections.length;
		// Zero or two dataObjectsSections both fail here. The section may still hold zero
		// dataObject children.
		if (dataObjectsSectionsLength != 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + dataObjectsSectionsLength + " XAIP dataObjectsSection nodes. Must be exactly 1.");
		}

		// dataObject (0..n)
		XmlElement[] dataObjectNodes = dataObjectsSections[0].getChildrenNamed("dataObject");
		int dataObjectNodesNumber = (null == dataObjectNodes) ? 0 : dataObjectNodes.length;
		// For each dataObject, the order is: read the ID, decode binaryData or xmlData, verify the
		// optional checksum, reject transformInfo, then wrap the data in a DocumentSig and
		// register it.
		for (int i = 0; i < dataObjectNodesNumber; i++) {
			XmlElement dataObjectNode = dataObjectNodes[i];

			// DataObjectID (mandatory)
			tempAttribute = dataObjectNode.getAttributeNode("dataObjectID");
			if (null == tempAttribute) {
				throw new ArchiSafeException(1, 18,
						"DataObjectID missing in dataObject " + i + " of " + xmlContainerName + ".");
			}
			String dataObjectId = tempAttribute.toString();

			// Only one of binaryData and xmlData can be non-null after the checks. sourceData is
			// set to the bytes the checksum is computed over.
			byte[] binaryData = null;
			byte[] xmlData = null;
			// The data the checksum refers to.
			byte[] sourceData = null;

			// binaryData (optional at most once)
			tempNodes = dataObjectNode.getChildrenNamed("binaryData");
			tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
			if (tempNodesLength > 1) {
				throw new ArchiSafeException(1, 18,
						"DataObject " + i + " of " + xmlContainerName + " contains " + tempNodesLength
						+ "binaryData. It may contain at most one.");
			}
			if (tempNodesLength > 0) {
				String binaryDataString = tempNodes[0].getTextValue();
				try {
					// Text that fails Base64 decoding is reported as an ArchiSafeException rather
					// than passing the codec's exception through.
					binaryData = Base64Codec.decode(binaryDataString);
				} catch (Exception e) {
					throw new ArchiSafeException(1, 18,
							"Binary content in dataObject " + i + " of " + xmlContainerName + " is not Base64 encoded.");
				}
				// The decoded bytes are indexed under the dataObjectID. Credential payloads later
				// share this map under their credentialIDs.
				binaryObjectsById.put(dataObjectId, new ByteKey(binaryData));
				// For binary content, the checksum covers the decoded bytes themselves.
				sourceData = binaryData;
			}

			// xmlData (optional at most once)
			tempNodes = dataObjectNode.getChildrenNamed("xmlData");
			tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
			if (tempNodesLength > 1) {
				throw new ArchiSafeException(1, 18,
						"DataObject " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "xmlData. It may contain at most one.");
			}
			if (tempNodesLength > 0) {
				// xs:choice(xmlData,binaryData) is violated?
				if (null != binaryData) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains xmlData and binaryData. It must contain"
							+ " exactly one of them.");
				}
				// Register the xmlData node by its data object ID.
				nodesById.put(dataObjectId, tempNodes[0]);

				try {
					// Two different byte forms come out of one node. xmlData is the element's text
					// content in UTF-8 and goes into the DocumentSig. sourceData is the
					// canonicalized encoding of the element and is what the checksum must match.
					xmlData = tempNodes[0].getTextContent().getBytes(StandardCharsets.UTF_8);
					sourceData = canonicalize(tempNodes[0]);
				} catch (Exception e) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains xmlData which cannot be decoded: "
							+ e.getMessage());
				}
			}
			// Reaching this point with both null means the dataObject held neither element. Both
			// present was already rejected above.
			if (binaryData == null && xmlData == null) {
				throw new ArchiSafeException(1, 18,
						"DataObject " + i + " of " + xmlContainerName + " neither contains xmlData nor binaryData. It must contain"
						+ " exactly one of them.");
			}

			// checkSum (optional, at most once)
			tempNodes = dataObjectNode.getChildrenNamed("checkSum");
			tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
			// The checkSum element is optional. When present, it must hold exactly one
			// checkSumAlgorithm and exactly one checkSum hex child.
			if (tempNodesLength > 0) {
				if (tempNodesLength > 1) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains " + tempNodesLength
							+ " checksums. More than one is not supported.");
				}

				// Hash the data found in the data object.
				HashAlgorithm digest;

				// Determine hash algorithm being used.
				XmlElement checkSum = tempNodes[0];
				tempNodes = checkSum.getChildrenNamed("checkSumAlgorithm");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength != 1) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains " + tempNodesLength
							+ " checkSumAlgorithms. Must be exactly one.");
				}
				String checkSumAlgorithm = tempNodes[0].getTextValue();

				// Get the hex encoded checksum.
				tempNodes = checkSum.getChildrenNamed("checkSum");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength != 1) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains " + tempNodesLength
							+ " checkSums (hex) in its checkSum. Must be exactly one.");
				}
				String checkSumHex = tempNodes[0].getTextValue();

				try {
					// The algorithm is given as an XML URI. Unknown URIs raise
					// DetailedParseException, which is rethrown as ArchiSafeException.
					digest = DigestFactory.forXmlUri(checkSumAlgorithm);
				} catch (DetailedParseException e) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains the unknown checkSumAlgorithm '"
							+ checkSumAlgorithm + "': " + e.getMessage());
				}

				// The hex text becomes raw bytes so it can be compared byte by byte with the
				// digest output.
				byte[] checksum = HexUtil.fromHex(checkSumHex);
				if (null == sourceData) {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains a checkSum but no data to which the check sum refers.");
				}
				// The digest covers exactly sourceData. For xmlData, that means the canonical form
				// chosen by canonicalizationAlgorithm, so changing the header's algorithm changes
				// which checksums match.
				digest.update(sourceData);
				byte[] hashValue = digest.doFinal();

				// Arrays.equals needs the same length and the same bytes. For example, a 32-byte
				// stored value compared with a 20-byte computed hash always fails, which happens
				// when the algorithm URI and the hash length do not belong together.
				if (Arrays.equals(checksum, hashValue)) {
					Logger.logTrace("DataObject " + i + " of " + xmlContainerName + " checkSum " + HexUtil.toHex(hashValue) + " matches.");
				} else {
					throw new ArchiSafeException(1, 18,
							"DataObject " + i + " of " + xmlContainerName + " contains the checkSum "
							+ HexUtil.toHex(checksum) + " which does not match the newly computed hash " + HexUtil.toHex(hashValue));
				}
			} // end check sums

			// transformInfo (not supported)
			tempNodes = dataObjectNode.getChildrenNamed("transformInfo");
			tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
			// Any transformInfo element, even one, rejects the data object.
			if (tempNodesLength != 0) {
				throw new ArchiSafeException(1, 18,
						"DataObject " + i + " of " + xmlContainerName + " contains transformInfo. Not supported yet.");
			}

			// binaryData being null here implies xmlData is non-null, because of the check above,
			// so xmlData.length is safe.
			Logger.logTrace("XAIP container contains DataObject " + i + ": dataObjectID=\"" + dataObjectId + "\", "
					+ ((binaryData == null) ? "XML document length=" + xmlData.length : "binary document length=" + binaryData.length));

			// Binary data that SignedDocumentFactory.open accepts is stored as a signature.
			// Anything it rejects with an exception is stored as a plain document. xmlData is
			// always stored as a signature with format type 4.
			DocumentSig signature = new DocumentSig();
			if (null != binaryData) {
				try {
					// The call is used only as a probe. Its result is discarded, and only whether
					// it throws decides the branch.
					SignedDocumentFactory.open(binaryData, null, false);
					signature.setSignature(binaryData);
				} catch (Exception e) {
					// It is not a signature => the document itself.
					signature.setDocument(binaryData);
				}
			} else if (null != xmlData) {
				signature.setSignatureFormatType(4);
				signature.setSignature(xmlData);
			}
			// The description starts as the dataObjectID. A Base64Signature credential may later
			// replace it with the credential ID.
			signature.setDescription(dataObjectId);
			// A duplicate dataObjectID throws here, which aborts the whole constructor.
			addDataObject(new DataObject(dataObjectId, signature));
		} // end dataObject

		// metaDataSection (optional at most once)
		XmlElement[] metaDataSections = xml.getChildrenNamed("metaDataSection");
		int metaDataSectionsLength = (null == metaDataSections) ? 0 : metaDataSections.length;
		if (metaDataSectionsLength > 0) {
			if (metaDataSectionsLength > 1) {
				throw new ArchiSafeException(1, 18,
						xmlContainerName + " contains " + metaDataSectionsLength + " XAIP metaDataSection nodes. Must be exactly 1.");
			}

			// metaDataObject (0..n)
			XmlElement[] metaDataObjectNodes = metaDataSections[0].getChildrenNamed("metaDataObject");
			int metaDataObjectNodesNumber = (null == metaDataObjectNodes) ? 0 : metaDataObjectNodes.length;
			// Every metaDataObject must carry a metaDataID. Its other attributes are optional and
			// stay null when absent.
			for (int i = 0; i < metaDataObjectNodesNumber; i++) {
				XmlElement metaDataObjectNode = metaDataObjectNodes[i];

				// metaDataID (mandatory)
				tempAttribute = metaDataObjectNode.getAttributeNode("metaDataID");
				if (null == tempAttribute) {
					throw new ArchiSafeException(1, 18,
							"MetaDataID missing in metaDataObject " + i + " of " + xmlContainerName + ".");
				}
				String metaDataId = tempAttribute.toString();
				// The metaDataID shares the nodesById key space with packageID, VersionID,
				// dataObjectIDs and packageUnitIDs.
				nodesById.put(metaDataId, metaDataObjectNode);

				// dataObjectID (optional)
				String dataObjectId = null;
				tempAttribute = metaDataObjectNode.getAttributeNode("dataObjectID");
				if (null != tempAttribute) {
					dataObjectId = tempAttribute.toString();
				}

				// classification (optional), category (optional)
				String classification = null;
				tempAttribute = metaDataObjectNode.getAttributeNode("classification");
				if (null != tempAttribute) {
					classification = tempAttribute.toString();
				}
				String category = null;
				tempAttribute = metaDataObjectNode.getAttributeNode("category");
				if (null != tempAttribute) {
					category = tempAttribute.toString();
				}

				// textInfo (optional)
				String textInfo = null;
				tempAttribute = metaDataObjectNode.getAttributeNode("textInfo");
				if (null != tempAttribute) {
					textInfo = tempAttribute.toString();
				}

				// type (optional)
				String type = null;
				tempAttribute = metaDataObjectNode.getAttributeNode("type");
				if (null != tempAttribute) {
					type = tempAttribute.toString();
				}

				// text part of metaDataData (optional)
				String metaDataData = metaDataObjectNode.getTextValue();

				SignatureEntry metaDataObject = new SignatureEntry(metaDataId, dataObjectId, classification, category,
						textInfo, type, metaDataData);
				Logger.logTrace("XAIP container contains MetaDataObject " + i + ": " + metaDataObject);

				// Add metaDataObject to its data object if possible
				if (null == dataObjectId) {
					addMetaDataObject(metaDataObject);
				} else {
					DataObject dataObject = getDataObject(dataObjectId);
					if (null == dataObject) {
						throw new ArchiSafeException(1, 18,
								"Meta data object " + i + " with ID \"" + metaDataId + "\" of " + xmlContainerName + " refers to the undefined dataObjectId \"" + dataObjectId + ".");
					}
					dataObject.addItem(metaDataObject);
				}
			} // end metaDataObject
		} // end metaDataSection

		// credentialsSection (optional at most once)
		XmlElement[] credentialsSections = xml.getChildrenNamed("credentialsSection");
		int credentialsSectionsLength = (null == credentialsSections) ? 0 : credentialsSections.length;
		if (credentialsSectionsLength > 1) {
			throw new ArchiSafeException(1, 18,
					xmlContainerName + " contains " + credentialsSectionsLength + " XAIP credentialsSection nodes. It may contain at most one.");
		}
		if (credentialsSectionsLength > 0) {
			XmlElement credentialsSectionNode = credentialsSections[0];
			credentialsSection = credentialsSectionNode;
			// credential (0..n)
			XmlElement[] credentialNodes = credentialsSectionNode.getChildrenNamed("credential");
			int credentialNodesNumber = (null == credentialNodes) ? 0 : credentialNodes.length;
			// Per credential, the credential kinds are checked in a fixed order: SignatureObject,
			// certificateValues, certificateRefs, revocationValues, revocationRefs,
			// evidenceRecord, VerificationReport, other. Only one kind may appear.
			for (int i = 0; i < credentialNodesNumber; i++) {
				XmlElement credentialNode = credentialNodes[i];

				// credentialID (mandatory)
				tempAttribute = credentialNode.getAttributeNode("credentialID");
				if (null == tempAttribute) {
					throw new ArchiSafeException(1, 18,
							"CredentialID missing in credential " + i + " of " + xmlContainerName + ".");
				}
				String credentialId = tempAttribute.toString();

				// relatedObjects (optional)
				ArrayList<DataObject> relatedDataObjects = new ArrayList<DataObject>();
				String relatedObjects = null;
				tempAttribute = credentialNode.getAttributeNode("relatedObjects");
				if (null != tempAttribute) {
					// Split by whitespace
					relatedObjects = tempAttribute.toString();
					// The attribute is a whitespace-separated list of IDs. For example, the value
					// "D1 C2" resolves D1 as a data object and C2 as a credential, and the list
					// gets D1 plus C2's data objects.
					for (String relatedObject : relatedObjects.split("\\s+")) {
						relatedObject = relatedObject.trim();
						DataObject dataObject = getDataObject(relatedObject);
						if (null == dataObject) {
							// Maybe it refers to a credential; take its data objects then.
							Credential credential = getCredential(relatedObject);
							DataObject[] dataObjects = (null == credential) ? null : credential.getDataObjects();
							if (null == dataObjects) {
								throw new ArchiSafeException(1, 18,
										"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " refers to the undefined dataObjectId or credentialId \"" + relatedObject + ".");
							}
							// Referring to a credential adds all of that credential's data
							// objects. This can push the list past one entry and so trip the
							// single-object checks below.
							relatedDataObjects.addAll(Arrays.asList(dataObjects));
						} else {
							relatedDataObjects.add(dataObject);
						}
					}
				}

				// The credential type element (only one kind per credential)
				// SignatureObject (at most once)
				String credentialType = null;
				tempNodes = credentialNode.getChildrenNamed("SignatureObject");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > 1) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "SignatureObjects. It may contain at most one.");
				}
				if (tempNodesLength > 0) {
					credentialType = "SignatureObject";
					XmlElement signatureObject = tempNodes[0];

					// Signature: XML-DSig signatures are not supported in the credentials section.
					XmlElement[] signatureNodes = signatureObject.getChildrenNamed("Signature");
					int signatureNodesLength = (null == signatureNodes) ? 0 : signatureNodes.length;
					if (signatureNodesLength > 0) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + signatureNodesLength + "XML-DSig signatures. "
								+ "Only CMS/PKCS#7 signatures are supported in the credentials section. XML-DSig signatures have to be within the XML document in the data objects section.");
					}

					// Timestamp for RFC 3161 timestamps
					tempNodes = signatureObject.getChildrenNamed("Timestamp");
					tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
					if (tempNodesLength > 1) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "timestamps. It may contain at most one.");
					}
					if (tempNodesLength > 0) {
						// RFC3161TimeStampToken (mandatory and exactly once, Base64 encoded DER RFC 3161 timestamp)
						int signedInfoChildren = tempNodes[0].getChildCount();
						if (signedInfoChildren != 1) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " of " + xmlContainerName + " contains a timestamp node containing " + signedInfoChildren
									+ " child nodes. It must contain exactly one, namly the RFC3161TimeStampToken node.");
						}

						tempNodes = tempNodes[0].getChildrenNamed("RFC3161TimeStampToken");
						tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
						if (tempNodesLength != 1) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " of " + xmlContainerName + " contains a timestamp node containing " + tempNodesLength
									+ " RFC3161TimeStampToken nodes. It must contain exactly one.");
						}
						String encodedTimestamp = tempNodes[0].getTextValue();
						byte[] binaryTimestamp;
						try {
							binaryTimestamp = Base64Codec.decode(encodedTimestamp);
						} catch (Exception e) {
							throw new ArchiSafeException(1, 18,
									"RFC 3161 timestamp in credential " + i + " of " + xmlContainerName + " is not Base64 encoded.");
						}
						// The decoded timestamp is indexed under the credentialID. A
						// Base64Signature in the same SignatureObject is put under the same key
						// afterwards and replaces it in binaryObjectsById.
						binaryObjectsById.put(credentialId, new ByteKey(binaryTimestamp));

						Logger.logTrace("Credential \"" + credentialId + "\" contains a RFC 3161 timestamp for data object \"" + relatedObjects + "\".");

						// Add to dataObject tree if possible
						if (relatedDataObjects.isEmpty()) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a timestamp but does not relate to any data object ID.");
						} else if (relatedDataObjects.size() > 1) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a timestamp relating to more then one data object which is not possible.");
						} else {
							DocumentSig signature = relatedDataObjects.get(0).getDocumentSig();
							if (signature.getTimestamp() != null) {
								throw new ArchiSafeException(1, 18,
										"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a timestamp for dataObjectId \"" + relatedObjects + ", but it already received a timestamp from another credential.");
							}
							signature.setTimestamp(binaryTimestamp);
						}
					}

					// Base64Signature (at most once)
					tempNodes = signatureObject.getChildrenNamed("Base64Signature");
					tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
					if (tempNodesLength > 1) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "Base64Signatures. It may contain at most one.");
					}
					if (tempNodesLength > 0) {
						String encodedSignature = tempNodes[0].getTextValue();
						byte[] binarySignature;
						try {
							binarySignature = Base64Codec.decode(encodedSignature);
						} catch (Exception e) {
							throw new ArchiSafeException(1, 18,
									"CMS signature in credential " + i + " of " + xmlContainerName + " is not Base64 encoded.");
						}
						binaryObjectsById.put(credentialId, new ByteKey(binarySignature));

						Logger.logTrace("Credential \"" + credentialId + "\" contains a signature for data object \"" + relatedObjects + "\".");

						// Add the signature to its data object if possible
						if (relatedDataObjects.isEmpty()) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a signature but does not relate to any data object ID.");
						} else if (relatedDataObjects.size() > 1) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a signature relating to more then one data object which is not possible.");
						} else {
							DocumentSig signature = relatedDataObjects.get(0).getDocumentSig();
							if (signature.getSignature() != null) {
								throw new ArchiSafeException(1, 18,
										"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a signature for dataObjectId \"" + relatedObjects + ", but it already received a signature from another credential.");
							}
							signature.setSignature(binarySignature);
							// Once this credential supplies the signature, the DocumentSig
							// description switches from the dataObjectID to the credentialID.
							signature.setDescription(credentialId);
						}
					}

					// SignaturePtr (not supported)
					tempNodes = signatureObject.getChildrenNamed("SignaturePtr");
					tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
					if (tempNodesLength > 0) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "signature pointers. Only CMS/PKCS#7 signatures are supported yet.");
					}

					// Other (not supported)
					tempNodes = signatureObject.getChildrenNamed("Other");
					tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
					if (tempNodesLength > 0) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "\"other\" signature types. Only CMS/PKCS#7 signatures are supported yet.");
					}
				}


				// certificateValues (at most once)
				tempNodes = credentialNode.getChildrenNamed("certificateValues");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				// The allowed count is one when no kind was seen yet, and zero otherwise. For
				// example, after a SignatureObject, a single certificateValues gives 1 > 0 and
				// throws, while on its own 1 > 1 passes.
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "certificateValues. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					credentialType = "certificateValues";
					// Only the kind is recorded. The certificates themselves are not read.
					Logger.logWarning("Certificates supplied via the ArchiSafe interface are not evaluated yet.");
				}

				// certificateRefs (at most once)
				tempNodes = credentialNode.getChildrenNamed("certificateRefs");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "certificateRefs. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					credentialType = "certificateRefs";
					Logger.logWarning("CertificatesRefs supplied via the ArchiSafe interface are not evaluated.");
				}

				// revocationValues (at most once)
				tempNodes = credentialNode.getChildrenNamed("revocationValues");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "revocationValues. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					// CRLs and OtherValues are only logged. OCSP responses are decoded and
					// attached.
					credentialType = "revocationValues";
					XmlElement revocationValuesNode = tempNodes[0];

					// CRLValues
					XmlElement[] crlValueNodes = revocationValuesNode.getChildrenNamed("CRLValues");
					int crlValueNodesLength = (null == crlValueNodes) ? 0 : crlValueNodes.length;
					if (crlValueNodesLength > 0) {
						Logger.logWarning("CRLs supplied via the ArchiSafe interface are not evaluated yet.");
					}

					// OCSP Responses below this line
					// OCSPValues (optional, at most once)
					XmlElement[] ocspValues = revocationValuesNode.getChildrenNamed("OCSPValues");
					int ocspValuesLength = (null == ocspValues) ? 0 : ocspValues.length;
					if (ocspValuesLength > 1) {
						throw new ArchiSafeException(1, 18,
								"Credential " + i + " of " + xmlContainerName + " contains " + ocspValuesLength + "OCSPValues. It may contain at most one.");
					}
					if (ocspValuesLength > 0) {
						// EncapsulatedOCSPValue (optional, any)
						byte[][] ocspResponses = null;
						tempNodes = ocspValues[0].getChildrenNamed("EncapsulatedOCSPValue");
						if (null != tempNodes) {
							LinkedList<byte[]> ocspList = new LinkedList<byte[]>();
							for (int j = 0; j < tempNodes.length; j++) {
								String encodedOcsp = tempNodes[j].getTextValue();
								byte[] binaryOcsp;
								try {
									binaryOcsp = Base64Codec.decode(encodedOcsp);
								} catch (Exception e) {
									throw new ArchiSafeException(1, 18,
											"OCSP response " + j + " in credential " + i + " of " + xmlContainerName + " is not Base64 encoded.");
								}
								ocspList.add(binaryOcsp);
								this.ocspResponses.add(new ByteKey(binaryOcsp));
								// Each response is put under the same credentialID, so
								// binaryObjectsById ends up holding only the last response of this
								// credential.
								binaryObjectsById.put(credentialId, new ByteKey(binaryOcsp));
							}
							ocspResponses = ocspList.toArray(new byte[0][]);
							Logger.logTrace("Credential \"" + credentialId + "\" contains " + ocspResponses.length + " OCSP responses for data object \"" + relatedObjects + "\".");
						}
						// Add the OCSP responses to their data object
						if (relatedDataObjects.isEmpty()) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a OCSP responses but does not relate to any data object ID.");
						} else if (relatedDataObjects.size() > 1) {
							throw new ArchiSafeException(1, 18,
									"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains an OCSP response relating to more then one data object which is not possible.");
						} else {
							DocumentSig signature = relatedDataObjects.get(0).getDocumentSig();
							if (signature.getOcspResponses() != null) {
								throw new ArchiSafeException(1, 18,
										"Credential " + i + " with ID \"" + credentialId + "\" of " + xmlContainerName + " contains a OCSP responses for dataObjectId \"" + relatedObjects + ", but it already received a OCSP responses from another credential.");
							}
							signature.setOcspResponses(ocspResponses);
						}
					}

					// OtherValues (not evaluated)
					tempNodes = revocationValuesNode.getChildrenNamed("OtherValues");
					if ((null == tempNodes ? 0 : tempNodes.length) > 0) {
						Logger.logWarning("Revocation values of type \"other\" supplied via the ArchiSafe cannot be evaluated.");
					}
				}

				// revocationRefs (at most once)
				tempNodes = credentialNode.getChildrenNamed("revocationRefs");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "revocationRefs. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					credentialType = "revocationRefs";
					Logger.logWarning("RevocationRefs supplied via the ArchiSafe interface are not evaluated.");
				}

				// evidenceRecord (at most once, only the ASN.1 form is supported)
				byte[] evidenceRecord = null;
				tempNodes = credentialNode.getChildrenNamed("evidenceRecord");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "evidenceRecord. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					credentialType = "evidenceRecord";
					// Decoding and format checks are left to extractEvidenceRecord, with this
					// credential named as the message prefix.
					evidenceRecord = extractEvidenceRecord(tempNodes[0], "Credential " + i + " of " + xmlContainerName);
					binaryObjectsById.put(credentialId, new ByteKey(evidenceRecord));


					// Add the evidence record to the data object(s)
					if (relatedDataObjects.isEmpty()) {
						Logger.logWarning("Credential \"" + credentialId + "\" contains an evidence record which does not relate to any data object.");
					} else {
						// Unlike timestamps and signatures, an evidence record can apply to many
						// data objects, and each object can collect several records.
						for (DataObject dataObject : relatedDataObjects) {
							DocumentSig tempSignature = dataObject.getDocumentSig();
							// Append the evidence record to the ones already present.
							byte[][] oldEvidenceRecords = tempSignature.getEvidenceRecords();
							byte[][] newEvidenceRecords;
							if (oldEvidenceRecords != null) {
								// Add one to the length and fill in the evidence record here.
								newEvidenceRecords = new byte[oldEvidenceRecords.length + 1][];
								System.arraycopy(oldEvidenceRecords, 0, newEvidenceRecords, 0, oldEvidenceRecords.length);
								newEvidenceRecords[oldEvidenceRecords.length] = evidenceRecord;
							} else {
								// Create a new one with only this evidence record.
								newEvidenceRecords = new byte[][] { evidenceRecord };
							}
							tempSignature.setEvidenceRecords(newEvidenceRecords);

						}
						Logger.logTrace("Credential \"" + credentialId + "\" contains an evidence record for data object \"" + relatedObjects + "\".");
					}

					// Remove the evidence record from the original credentials, check that only one credential is removed!
					if (checkEvidence) {
						Logger.logInfo("Removing the evidence record credential with ID=\"" + credentialId
								+ "\" from the XAIP container, since the evidence record will be imported into SecPKI's long term hash archive.");
						XmlElement[] credentialsBefore = credentialsSectionNode.getChildrenNamed("credential");
						int credentialsBeforeLength = (null == credentialsBefore) ? 0 : credentialsBefore.length;
						credentialsSectionNode.removeChild(credentialNode);
						XmlElement[] credentialsAfter = credentialsSectionNode.getChildrenNamed("credential");
						int credentialsAfterLength = (null == credentialsAfter) ? 0 : credentialsAfter.length;
						// The count must drop by exactly one. Any other result means removeChild
						// did not remove exactly this element, and the constructor throws with a
						// different error code.
						if (credentialsBeforeLength != credentialsAfterLength + 1) {
							throw new ArchiSafeException(1, 4,
									"Could not remove the evidence record credential with ID=\"" + credentialId + " from " + xmlContainerName + "."
									+ " It contained " + credentialsBeforeLength + " credentials before the removal and it now contains "
									+ credentialsAfterLength + " credentials. The difference must be one.");
						}
					}
				}

				// VerificationReport (at most once, not evaluated)
				tempNodes = credentialNode.getChildrenNamed("VerificationReport");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "verification reports. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					credentialType = "VerificationReport";
					Logger.logWarning("Verification reports supplied via the ArchiSafe interface are not evaluated.");
				}

				// other (at most once, not evaluated)
				tempNodes = credentialNode.getChildrenNamed("other");
				tempNodesLength = (null == tempNodes) ? 0 : tempNodes.length;
				// This is the last kind checked. It is only logged and does not update
				// credentialType.
				if (tempNodesLength > ((credentialType == null) ? 1 : 0)) {
					throw new ArchiSafeException(1, 18,
							"Credential " + i + " of " + xmlContainerName + " contains " + tempNodesLength + "\"other\" credentials. "
							+ ((credentialType == null) ?
									"It may contain at most one." :
									"It must not contain any, since it contains a " + credentialType + " already."));
				}
				if (tempNodesLength > 0) {
					Logger.logWarning("\"Other\" credentials supplied via the ArchiSafe interface are not evaluated.");
				}

				// Register the credential; its ID must be unique.
				Credential credential = new Credential(credentialId, relatedDataObjects.toArray(new DataObject[0]), evidenceRecord);
				// put returns the previous value for the ID, so a non-null result means a
				// duplicate credentialID.
				if (null != credentials.put(credential.getId(), credential)) {
					throw new ArchiSafeException(1, 18,
							"Request contains the credential with ID \"" + credential.getId() + "\" twice.");
				}
			} // end credential
		} // end "credentialsSection"
	}

	/**
	 * Follows the chain of nested packageInfoUnits below parent, but only the first
	 * packageInfoUnit at each level. It adds their protectedObjectPointer texts to protectedIds
	 * and indexes their packageUnitIDs.
	 */
	private final void collectProtectedObjects(XmlElement parent, int level, HashSet<String> protectedIds) throws ArchiSafeException {
		// The level starts at 0 for the unit directly below versionManifest. A chain of six nested
		// units (levels 0 to 5) is accepted, and a seventh makes the call at level 6 throw.
		if (level > 5) {
			// Deeper nesting is treated as a mistake.
			throw new ArchiSafeException(1, 18,
					"packageInfoUnit in XAIP container is nested more than five times. This is probably a mistake?");
		}
		XmlElement[] packageInfoUnits = parent.getChildrenNamed("packageInfoUnit");
		// Further packageInfoUnits at the same level are not visited, so their pointers and IDs
		// are not collected.
		if ((null == packageInfoUnits ? 0 : packageInfoUnits.length) > 0) {
			XmlElement packageInfoUnit = packageInfoUnits[0];
			// Remember the outermost packageInfoUnit.
			if (null == firstPackageInfoUnit) {
				// The first call reaches this point before any recursion, so the field ends up
				// holding the unit directly below versionManifest.
				firstPackageInfoUnit = packageInfoUnit;
			}
			// Collect the protectedObjectPointer values of this packageInfoUnit.
			XmlElement[] protectedObjects = packageInfoUnit.getChildrenNamed("protectedObjectPointer");
			if ((protectedObjects == null ? 0 : protectedObjects.length) > 0) {
				for (XmlElement protectedObject : protectedObjects) {
					// The set drops repeated pointer texts, even across different levels.
					protectedIds.add(protectedObject.getTextValue());
				}
			}
			XmlElement[] subPackageInfoUnits = packageInfoUnit.getChildrenNamed("packageInfoUnit");
			if ((subPackageInfoUnits == null ? 0 : subPackageInfoUnits.length) > 0) {
				// The loop body runs at most once because of the break. It only tests whether a
				// nested unit exists, and the recursive call then reads that unit itself from
				// packageInfoUnit.
				for (XmlElement subPackageInfoUnit : subPackageInfoUnits) {
					// Increase the level for the next call to detect too deep nesting.
					// The recursive call reads the first nested unit of this unit itself.
					collectProtectedObjects(packageInfoUnit, level + 1, protectedIds);
					break;
				}
			}
			// The ID is registered after the recursion returns, so inner units are entered into
			// nodesById before their parents.
			PrefixedName id = packageInfoUnit.getAttributeNode("packageUnitID");
			if (null != id) {
				String packageUnitID = id.toString();
				nodesById.put(packageUnitID, packageInfoUnit);
			}
		}
	}

	/**
	 * Adds a data object under its ID and throws ArchiSafeException if that ID is already present.
	 */
	public void addDataObject(DataObject dataObject) throws ArchiSafeException {
		// HashMap.put has already replaced the old entry when the duplicate is detected. The map
		// is left holding the new object as the exception is thrown.
		if (null != dataObjects.put(dataObject.getId(), dataObject)) {
			throw new ArchiSafeException(1, 18,
					"Request contains the data object with ID \"" + dataObject.getId() + "\" twice.");
		}
	}

	/**
	 * Returns null for an unknown ID. Callers in the constructor turn that null into an error.
	 */
	public DataObject getDataObject(String dataObjectId) {
		return dataObjects.get(dataObjectId);
	}

	/**
	 * Returns null for an unknown ID or for a credential that appears later in the document than
	 * the caller's position.
	 */
	public Credential getCredential(String credentialId) {
		return credentials.get(credentialId);
	}

	/**
	 * Package-level metadata is appended, so the list keeps document order.
	 */
	public void addMetaDataObject(SignatureEntry metaDataObject) {
		metaDataObjects.add(metaDataObject);
	}

	/**
	 * Uses this.canonicalizationAlgorithm to generate a canonical representation of the input node.
	 * Exclusive canonicalization is used for W3C exclusive algorithms, inclusive otherwise.
	 *
	 * @param node The node to canonicalize.
	 * @return The UTF-8 bytes of the canonicalized node.
	 * @throws ParseException If the node cannot be encoded.
	 */
	private final byte[] canonicalize(XmlElement node) throws ParseException {
		// Exclusive canonicalization is chosen only when the algorithm starts with the W3C prefix
		// and contains xml-exc-c14n after it. A null algorithm, or any other URI, gives inclusive
		// mode, meaning mode 2 rather than mode 3.
		boolean inclusive = (null != canonicalizationAlgorithm) ? (!(canonicalizationAlgorithm.startsWith("http://www.w3.org/") && canonicalizationAlgorithm.indexOf("xml-exc-c14n") > 0)) : true; // Inclusive canonicalization used?
		// 2 = inclusive, 3 = exclusive canonicalization
		String canonicalized = node.encode(null, new HashMap<String,String>(), inclusive ? 2 : 3);
		return canonicalized.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Returns the tree passed to the constructor. When checkEvidence was set, its evidence record
	 * credentials have already been removed.
	 */
	public XmlElement getRootNode() {
		return rootNode;
	}

	/**
	 * Extracts the binary representation from an evidence record received.
	 * The node must contain exactly one asn1EvidenceRecord child; xmlEvidenceRecord is not supported.
	 *
	 * @param node The evidenceRecord node.
	 * @param exceptionHeader Prefix used in exception messages.
	 * @return The decoded evidence record.
	 * @throws ArchiSafeException If the evidence record is missing, in XML form or not Base64 encoded.
	 */
	public static byte[] extractEvidenceRecord(final XmlElement node, final String exceptionHeader) throws ArchiSafeException {
		XmlElement[] evidenceRecordNodes = node.getChildrenNamed("xmlEvidenceRecord");
		int evidenceRecordNodesLength = (null == evidenceRecordNodes) ? 0 : evidenceRecordNodes.length;
		// Any XML-form record fails first, even when an ASN.1 record is also present.
		if (evidenceRecordNodesLength > 0) {
			throw new ArchiSafeException(1, 22,
					exceptionHeader + " contains an XML evidence record. Only the DER encoded form is supported.");
		}
		evidenceRecordNodes = node.getChildrenNamed("asn1EvidenceRecord");
		evidenceRecordNodesLength = (null == evidenceRecordNodes) ? 0 : evidenceRecordNodes.length;
		// Both zero and more than one asn1EvidenceRecord fail. The message describes only the
		// missing case.
		if (evidenceRecordNodesLength != 1) {
			throw new ArchiSafeException(1, 22,
					exceptionHeader + " contains an evidence record node but neither an XML- nor an ASN1-evidence record below it.");
		}
		String encoded = evidenceRecordNodes[0].getTextValue();
		byte[] binary;
		try {
			// Decoding failures of any type are reported with error code 22, matching the other
			// evidence record errors in this method.
			binary = Base64Codec.decode(encoded);
		} catch (Exception e) {
			throw new ArchiSafeException(1, 22,
					"Evidence record in " + exceptionHeader + " is not Base64 encoded.");
		}
		return binary;
	}
}
