/*
 * Serves a small SOAP web service over raw HTTP. handleRequest reads one request and either
 * answers with a generated WSDL for the sign and verify operations, or parses a SOAP envelope and
 * dispatches it. The two SoapOperation definitions built in the constructor are shared state for
 * both paths: writeWsdl turns their parameter lists and result classes into schema types, and
 * buildResponse and buildSoapEnvelope use their type names to name the result elements. For a
 * call, processSoapRequest reads each named child of the request element, converts it with
 * SoapUtils, invokes SecSigner and writes a complete HTTP/1.1 response back to the stream.
 * Exceptions from the signer call become SOAP fault responses with status 500, while malformed
 * requests throw OperationException to the caller.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.TreeSet;

import welroren.secsigner.soap.SecSignerSoapResult;

public class SecPkiSoapHandler {
	/**
	 * Describes the seven sign parameters and the response class; writeWsdl builds the request and
	 * response schema types from it, and buildResponse names the result elements after its type
	 * name.
	 */
	private SoapOperation signDefinition;
	/**
	 * Five verify parameters, declared in the same order and with the same names that the verify
	 * branch of processSoapRequest reads.
	 */
	private SoapOperation verifyDefinition;
	/**
	 * Affects logging only: when true, buildSchemaType logs each parameter name while the WSDL is
	 * generated.
	 */
	private boolean verbose;

	public SecPkiSoapHandler(boolean verbose) {
		// These names must stay in step with the getChild lookups in processSoapRequest, because
		// clients build their requests from the WSDL generated here while the parser looks each
		// element up by its literal name.
		this.signDefinition = new SoapOperation("sign", new SoapParameter[] { new SoapParameter(SignatureRecord[].class, "SignatureRecord"), new SoapParameter(byte[][].class, "CipherCert"), new SoapParameter(byte[].class, "SignatureKey"), new SoapParameter(byte[].class, "SignatureCert"), new SoapParameter(byte[][].class, "AttributeCert"), new SoapParameter(Boolean.class, "Modal"), new SoapParameter(Boolean.class, "AlwaysOnTop") }, SoapSignResponse.class);
		this.verifyDefinition = new SoapOperation("verify", new SoapParameter[] { new SoapParameter(SignatureRecord[].class, "SignatureRecord"), new SoapParameter(byte[][].class, "ExternSignersCertsDer"), new SoapParameter(Boolean.class, "AllowSig"), new SoapParameter(Boolean.class, "OfferFileOpenDlg"), new SoapParameter(Boolean.class, "OcspMandatory") }, SoapVerifyResponse.class);
		this.verbose = verbose;
	}

	/**
	 * Reads the HTTP header first so that the method code can choose between WSDL and SOAP; the
	 * body is read only for SOAP calls. The encoding argument is handed to writeWsdl, where it
	 * becomes the soap:address location.
	 */
	public void handleRequest(InputStream httpReqIs, OutputStream ostream, String encoding, File soapReqDebugFile, File soapRespDebugFile, SecSigner secSigner) throws IOException, OperationException, UnsupportedEncodingException {
		try {
			HttpRequest httpReq = new HttpRequest(httpReqIs);
			if (null != soapReqDebugFile) {
				// The header is written first and the body is appended below, so the request debug
				// file ends up holding the whole request.
				FileUtils.writeFile(soapReqDebugFile, httpReq.getRawHeader());
			}

			Logger.logVerbose("HTTP request URL " + httpReq.getPath());
			// method code 1 asks for the WSDL, everything else is a SOAP call
			if (httpReq.getMethodCode() == 1) {
				// The WSDL path needs no request body, so the body is left unread.
				this.writeWsdl(ostream, encoding);
			} else {
				boolean chunked = false;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// readBody receives false as its chunked flag on every call from here.
				httpReq.readBody(httpReqIs, baos, chunked);
				byte[] arr = baos.toByteArray();
				if (null != soapReqDebugFile) {
					FileUtils.appendFile(soapReqDebugFile, arr);
				}

				// The charset from the HTTP header, which may be null, decides how the XML bytes
				// are decoded; the response debug file is passed on as the debug target.
				this.processSoapRequest(arr, httpReq.getCharset(), ostream, soapRespDebugFile, secSigner);
			}
		} catch (SecSignerException e) {
			// Only SecSignerException is converted here; IOException and OperationException
			// propagate unchanged.
			Logger.logException(e);
			throw new OperationException(e.getMessage());
		}
	}

	/**
	 * Builds a complete HTTP/1.1 response in memory. A non-null errorMsg selects a SOAP fault
	 * carrying status and a 500 status line; otherwise the result is serialized as a normal
	 * envelope and sent with 200. The XML declaration is prepended only when there is a body, and
	 * Content-Length counts the declaration plus the body, e.g. the 38-byte declaration plus a
	 * 400-byte envelope gives Content-Length 438.
	 */
	private static byte[] buildResponse(SoapOperation opDef, SecSignerSoapResult sigRespBase, int status, String errorMsg) throws OperationException, SecSignerException {
		boolean isFailed = null != errorMsg;
		byte[] body = isFailed ? SoapHandler.buildFaultEnvelope(status, errorMsg, (XmlElement)null) : buildSoapEnvelope(opDef, sigRespBase);
		// Without a body the declaration stays empty, so no stray prolog is sent.
		byte[] xmlHeader = body == null ? (new String()).getBytes(StandardCharsets.UTF_8) : "<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes(StandardCharsets.UTF_8);
		int bodyLenght = 0;
		byte[] bodyXml;
		if (body == null) {
			bodyLenght = 0;
			bodyXml = null;
		} else {
			bodyXml = new byte[xmlHeader.length + body.length];
			System.arraycopy(xmlHeader, 0, bodyXml, 0, xmlHeader.length);
			System.arraycopy(body, 0, bodyXml, xmlHeader.length, body.length);
			bodyLenght = bodyXml.length;
		}

		String s = "";
		s = s + "HTTP/1.1 ";
		s = s + (isFailed ? "500 Internal Server Error" : "200 OK");
		s = s + "\r\n";
		s = s + "Server: SecSigner/" + SecSignerVersion.getVersion() + "\r\n";
		s = s + "Content-Type: " + "text/xml" + ';' + "charset" + '=' + "utf-8" + "\r\n";
		// This is a byte count of the UTF-8 body, not a character count, so multi-byte characters
		// in the XML are counted correctly.
		s = s + "Content-Length: " + bodyLenght + "\r\n";
		s = s + "Connection: close" + "\r\n";
		s = s + "\r\n";
		byte[] resp = s.getBytes(StandardCharsets.UTF_8);
		// Header and body are joined into one array so the caller can send the whole response with
		// a single write.
		byte[] data = new byte[resp.length + bodyLenght];
		System.arraycopy(resp, 0, data, 0, resp.length);
		if (null != bodyXml) {
			System.arraycopy(bodyXml, 0, data, resp.length, bodyXml.length);
		}

		return data;
	}

	/**
	 * Wraps the result in soapenv:Envelope, then Body, then an element named type name plus
	 * "Result", then the serialized result named type name plus "Res". If getTypeName returned
	 * "Sign", the body would hold SignResult containing SignRes. A null result throws
	 * OperationException rather than producing an empty body.
	 */
	private static byte[] buildSoapEnvelope(SoapOperation opDef, SecSignerSoapResult sigRes) throws OperationException, SecSignerException {
		if (sigRes == null) {
			throw new OperationException("No SignatureRecords to return to client.");
		} else {
			XmlElement xmlResponse = new XmlElement("soapenv", "Envelope");
			xmlResponse.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
			xmlResponse.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xmlResponse.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
			// The empty prefix declares the service namespace as the default, so the unprefixed
			// Result element created below falls into it.
			xmlResponse.setNamespace("", "http://welroren.de/ws/SecPKI/");
			XmlElement body = new XmlElement("soapenv", "Body");
			xmlResponse.addChild(body);
			// The result's runtime class is handed to SoapUtils, so the element reflects the
			// concrete response subclass rather than SecSignerSoapResult.
			XmlElement respElm = SoapUtils.toXmlElement(sigRes.getClass(), sigRes, opDef.getTypeName() + "Res");
			XmlElement signResult = new XmlElement((String)null, opDef.getTypeName() + "Result");
			signResult.addChild(respElm);
			body.addChild(signResult);

			try {
				return xmlResponse.toXmlString().getBytes(StandardCharsets.UTF_8);
			} catch (Exception e) {
				Logger.logException(e);
				throw new OperationException("Could not encode response SOAP envelope: " + e);
			}
		}
	}

	/**
	 * Generates a WSDL 1.1 document for both operations and writes it, with its own HTTP 200
	 * header, straight to the stream. Children of definitions end up in this order: types with the
	 * schema, one request and one response message per operation, then portType, binding and
	 * service.
	 */
	private final void writeWsdl(OutputStream out, String location) throws UnsupportedEncodingException, IOException, OperationException, SecSignerException {
		SoapOperation[] operations = new SoapOperation[] { this.signDefinition, this.verifyDefinition };
		Logger.logInfo("Returning a web service definition of SecSigner to the client.");
		XmlElement definitions = new XmlElement("wsdl", "definitions");
		definitions.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
		definitions.setAttribute("xmlns:tns", "http://welroren.de/ws/SecPKI/");
		definitions.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
		definitions.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
		definitions.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		XmlElement service = new XmlElement("wsdl", "service");
		service.setAttribute("name", "SecSigner");
		XmlElement port = new XmlElement("wsdl", "port");
		port.setAttribute("name", "SecSignerSoap");
		port.setAttribute("binding", "tns:SecSignerSoapBinding");
		service.addChild(port);
		XmlElement soapAddress = new XmlElement("soapenv", "address");
		soapAddress.setAttribute("location", location);
		port.addChild(soapAddress);
		XmlElement xmlTypes = new XmlElement("wsdl", "types");
		definitions.addChild(xmlTypes);
		XmlElement schema = new XmlElement("xsd", "schema");
		// Names of the schema types emitted so far; the same set is passed to every addTypeOnce
		// and typeToElement call, so both operations share one record of the declared types.
		TreeSet<String> knownTypes = new TreeSet<>();
		SoapOperation[] ops = operations;
		int count = operations.length;

		XmlElement el;
		// For each operation the schema receives a wrapper element named after the operation that
		// holds an optional Req element, the Req complex type, a Result wrapper that holds an
		// optional Res element, and the Res type built from the result class.
		for(int i = 0; i < count; ++i) {
			SoapOperation soapOp = ops[i];
			el = new XmlElement("xsd", "element");
			el.setAttribute("name", soapOp.getName());
			SoapHandler.addTypeOnce(schema, el, knownTypes);
			XmlElement ct = new XmlElement("xsd", "complexType");
			el.addChild(ct);
			XmlElement all = new XmlElement("xsd", "all");
			ct.addChild(all);
			XmlElement xsdIn = new XmlElement("xsd", "element");
			xsdIn.setAttribute("name", soapOp.getName() + "Req");
			xsdIn.setAttribute("type", "tns:" + soapOp.getTypeName() + "Req");
			xsdIn.setAttribute("minOccurs", "0");
			xsdIn.setAttribute("maxOccurs", "1");
			all.addChild(xsdIn);
			// The request type is built from the constructor's parameter list, so its child
			// elements use the names the request parser looks up.
			XmlElement reqType = this.buildSchemaType(soapOp, soapOp.getTypeName() + "Req", schema, knownTypes);
			SoapHandler.addTypeOnce(schema, reqType, knownTypes);
			el = new XmlElement("xsd", "element");
			el.setAttribute("name", soapOp.getTypeName() + "Result");
			SoapHandler.addTypeOnce(schema, el, knownTypes);
			ct = new XmlElement("xsd", "complexType");
			el.addChild(ct);
			all = new XmlElement("xsd", "all");
			ct.addChild(all);
			XmlElement xsdOut = new XmlElement("xsd", "element");
			xsdOut.setAttribute("name", soapOp.getTypeName() + "Res");
			xsdOut.setAttribute("type", "tns:" + soapOp.getTypeName() + "Res");
			xsdOut.setAttribute("minOccurs", "0");
			xsdOut.setAttribute("maxOccurs", "1");
			all.addChild(xsdOut);
			// The response type comes from the result class, so the fields of SoapSignResponse or
			// SoapVerifyResponse define the Res schema.
			el = SoapHandler.typeToElement(soapOp.getResultClass(), soapOp.getTypeName() + "Res", schema, knownTypes);
			SoapHandler.addTypeOnce(schema, el, knownTypes);
		}

		schema.setAttribute("targetNamespace", "http://welroren.de/ws/SecPKI/");
		// With elementFormDefault qualified, the local parameter elements are declared in the
		// service namespace, so clients put request children there too.
		schema.setAttribute("elementFormDefault", "qualified");
		xmlTypes.addChild(schema);
		XmlElement binding = new XmlElement("wsdl", "binding");
		binding.setAttribute("name", "SecSignerSoapBinding");
		binding.setAttribute("type", "tns:SecSignerSoapPortType");
		XmlElement soapBinding = new XmlElement("soapenv", "binding");
		// Document style means the SOAP body carries the wrapper element itself, which is how
		// processSoapRequest finds the operation as the first child of Body.
		soapBinding.setAttribute("style", "document");
		soapBinding.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
		binding.addChild(soapBinding);
		ops = operations;
		count = operations.length;

		for(int i = 0; i < count; ++i) {
			SoapOperation soapOp = ops[i];
			XmlElement operation = new XmlElement("wsdl", "operation");
			operation.setAttribute("name", soapOp.getName());
			binding.addChild(operation);
			XmlElement soapOperation = new XmlElement("soapenv", "operation");
			// The soapAction is just the operation name; processSoapRequest never reads it and
			// dispatches on the body element's name instead.
			soapOperation.setAttribute("soapAction", soapOp.getName());
			operation.addChild(soapOperation);
			XmlElement input = new XmlElement("wsdl", "input");
			operation.addChild(input);
			XmlElement inBody = new XmlElement("soapenv", "body");
			inBody.setAttribute("use", "literal");
			input.addChild(inBody);
			XmlElement output = new XmlElement("wsdl", "output");
			operation.addChild(output);
			XmlElement outBody = new XmlElement("soapenv", "body");
			outBody.setAttribute("use", "literal");
			output.addChild(outBody);
		}

		XmlElement portType = new XmlElement("wsdl", "portType");
		portType.setAttribute("name", "SecSignerSoapPortType");
		ops = operations;
		count = operations.length;

		// Each message has a single part pointing at a wrapper element: input at the element named
		// after the operation, output at the Result element, the same names that
		// processSoapRequest and buildSoapEnvelope use.
		for(int i = 0; i < count; ++i) {
			SoapOperation op = ops[i];
			el = new XmlElement("wsdl", "operation");
			el.setAttribute("name", op.getName());
			portType.addChild(el);
			XmlElement in = new XmlElement("wsdl", "input");
			in.setAttribute("message", "tns:" + op.getTypeName() + "Req");
			el.addChild(in);
			XmlElement outElm = new XmlElement("wsdl", "output");
			outElm.setAttribute("message", "tns:" + op.getTypeName() + "Res");
			el.addChild(outElm);
			XmlElement inMsg = new XmlElement("wsdl", "message");
			inMsg.setAttribute("name", op.getTypeName() + "Req");
			definitions.addChild(inMsg);
			XmlElement inPart = new XmlElement("wsdl", "part");
			inPart.setAttribute("element", "tns:" + op.getName());
			inPart.setAttribute("name", "parameters");
			inMsg.addChild(inPart);
			XmlElement outMsg = new XmlElement("wsdl", "message");
			outMsg.setAttribute("name", op.getTypeName() + "Res");
			definitions.addChild(outMsg);
			XmlElement outPart = new XmlElement("wsdl", "part");
			outPart.setAttribute("element", "tns:" + op.getTypeName() + "Result");
			outPart.setAttribute("name", "parameters");
			outMsg.addChild(outPart);
		}

		definitions.addChild(portType);
		definitions.addChild(binding);
		definitions.addChild(service);
		StringBuilder sb = new StringBuilder();
		// The declaration and its CRLF are part of arr and are therefore included in
		// Content-Length.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");

		try {
			sb.append(definitions.toXmlString());
		} catch (ParseException e) {
			Logger.logException(e);
			throw new IOException("Could not encode WSDL: " + e);
		}

		byte[] arr = sb.toString().getBytes(StandardCharsets.UTF_8);
		String s = "";
		s = s + "HTTP/1.1 ";
		s = s + "200 OK";
		s = s + "\r\n";
		s = s + "Server: SecPKI/1.1\r\n";
		s = s + "Content-Type: " + "text/xml" + ';' + "charset" + '=' + "utf-8" + "\r\n";
		// Computed from the UTF-8 byte array, so non-ASCII text in the document is counted in
		// bytes.
		s = s + "Content-Length: " + arr.length + "\r\n";
		s = s + "Connection: close" + "\r\n";
		s = s + "\r\n";
		byte[] resp = s.getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[resp.length + arr.length];
		System.arraycopy(resp, 0, data, 0, resp.length);
		System.arraycopy(arr, 0, data, resp.length, arr.length);
		out.write(data);
	}

	/**
	 * Builds the named request complexType with one child of xsd:all per operation parameter.
	 * typeToElement returns either a plain xsd:element, which is added inline as is, or a type
	 * definition, which is registered in the schema and referenced by an optional element. The
	 * name argument is applied to ct before the loop reuses the variable for each parameter name.
	 */
	private final XmlElement buildSchemaType(SoapOperation opDef, String name, XmlElement schema, TreeSet<String> knownTypes) throws OperationException, SecSignerException {
		XmlElement ct = new XmlElement("xsd", "complexType");
		ct.setAttribute("name", name);
		XmlElement all = new XmlElement("xsd", "all");
		ct.addChild(all);
		SoapParameter[] arr1 = opDef.getParameters();
		int len = arr1.length;

		for(int i = 0; i < len; ++i) {
			SoapParameter parm = arr1[i];
			name = parm.getName();
			if (this.verbose) {
				Logger.logInfo("WSDL describing SecSigner method's " + opDef.getName() + " parameter " + name);
			}

			XmlElement el = SoapHandler.typeToElement(parm.getType(), name, schema, knownTypes);
			// complex types are declared once in the schema and referenced by name
			if (!el.getLocalName().equals("element")) {
				SoapHandler.addTypeOnce(schema, el, knownTypes);
				XmlElement p = new XmlElement("xsd", "element");
				p.setAttribute("name", name);
				p.setAttribute("minOccurs", "0");
				p.setAttribute("maxOccurs", "1");
				// The referencing element and the type it points to share the parameter name, e.g.
				// SignatureRecord becomes an element named SignatureRecord with type
				// tns:SignatureRecord.
				p.setAttribute("type", "tns:" + name);
				all.addChild(p);
			} else {
				all.addChild(el);
			}
		}

		return ct;
	}

	/**
	 * Parses the envelope, takes the first child of Body as the operation and that element's first
	 * child as the request object, then reads each named parameter and calls SecSigner. Structural
	 * problems and parameters that cannot be converted throw OperationException before anything is
	 * written. Once sign or verify is attempted, an exception is turned into a fault response
	 * instead of propagating. The response bytes go to the debug file, if one is given, and then
	 * to the stream.
	 */
	private final void processSoapRequest(byte[] arr, String encoding, OutputStream ostream, File soapReqDebugFile, SecSigner secSigner) throws OperationException, SecSignerException, IOException, UnsupportedEncodingException {
		XmlElement xmlRequest;
		XmlElement xmlBody;
		try {
			// Without a charset from the HTTP header, the body is parsed as UTF-8.
			xmlRequest = encoding == null ? XmlParser.parseUtf8(arr) : XmlParser.parse(arr, encoding);
			// Only the local name is compared, and without regard to case.
			if (!xmlRequest.getLocalName().equalsIgnoreCase("Envelope")) {
				throw new OperationException("No 'Envelope' element in XML Body.");
			}

			xmlRequest.getChild("Header");
			xmlBody = xmlRequest.getChild("Body");
			if (xmlBody == null) {
				throw new OperationException("No 'Body' element in 'Envelope'.");
			}
		} catch (ParseException e) {
			Logger.logException(e);
			throw new OperationException("Could not parse the SOAP request: " + e);
		}

		XmlElement xmlOperation;
		try {
			// Passing null asks for a child without naming it; the name of the element found then
			// selects the operation.
			xmlOperation = xmlBody.getChild((String)null);
		} catch (ParseException e) {
			Logger.logException(e);
			throw new OperationException("Could not get XML child node of SOAP request: " + e);
		}

		if (null == xmlOperation) {
			throw new OperationException("No child node found in SOAP body");
		} else {
			String tagName = xmlOperation.getLocalName();
			Logger.logInfo("Incoming SOAP request '" + tagName + "'.");

			XmlElement xmlReq;
			try {
				// The request object is likewise the unnamed child of the operation element, e.g.
				// a signReq element inside sign, matching the Req element the WSDL declares.
				xmlReq = xmlOperation.getChild((String)null);
			} catch (ParseException e) {
				Logger.logException(e);
				throw new OperationException("Could not get XML child node of SOAP request " + tagName + ": " + e);
			}

			if (null == xmlReq) {
				throw new OperationException("No request object found in SOAP request " + tagName);
			} else {
				// Matching is exact and case-sensitive, unlike the Envelope check, so only the
				// names "sign" and "verify" are dispatched.
				boolean isSign = tagName.equals("sign");
				boolean isVerify = tagName.equals("verify");
				byte[] resp;
				if (isSign) {
					// SignatureRecord is mandatory; parseRecords throws if it cannot produce a
					// non-null array.
					SignatureRecord[] sr = parseRecords(xmlReq, tagName);
					// Each optional parameter starts as null or false and keeps that value when
					// its element is absent; an element that is present but cannot be converted
					// aborts the request instead of falling back to the default.
					byte[][] cipherCert = (byte[][])null;

					XmlElement ccElm;
					try {
						ccElm = xmlReq.getChild("CipherCert");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get CipherCert XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != ccElm) {
						try {
							cipherCert = (byte[][])SoapUtils.fromXmlElement(byte[][].class, ccElm);
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the CipherCert parameter in " + tagName + ": " + e);
						}
					}

					byte[] signatureKey = null;

					XmlElement keyElm;
					try {
						keyElm = xmlReq.getChild("SignatureKey");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get SignatureKey XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != keyElm) {
						try {
							signatureKey = (byte[])SoapUtils.fromXmlElement(byte[].class, keyElm);
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the signatureKey parameter in " + tagName + ": " + e);
						}
					}

					byte[] signatureCert = null;

					XmlElement certElm;
					try {
						certElm = xmlReq.getChild("SignatureCert");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get SignatureCert XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != certElm) {
						try {
							signatureCert = (byte[])SoapUtils.fromXmlElement(byte[].class, certElm);
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the signatureCert parameter in " + tagName + ": " + e);
						}
					}

					byte[][] attributeCerts = (byte[][])null;

					XmlElement attrCertsElm;
					try {
						// This lookup uses the name the WSDL declares, AttributeCert.
						attrCertsElm = xmlReq.getChild("AttributeCert");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get AttributeCert XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != attrCertsElm) {
						try {
							attributeCerts = (byte[][])SoapUtils.fromXmlElement(byte[][].class, attrCertsElm);
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the attributeCert parameter in " + tagName + ": " + e);
						}
					}

					boolean modal = false;

					XmlElement modalElm;
					try {
						modalElm = xmlReq.getChild("Modal");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get Modal XML child node of SOAP sign request " + tagName + ": " + e);
					}

					if (null != modalElm) {
						try {
							// A Boolean that converts to null would fail on unboxing and is
							// reported like any other conversion error.
							modal = ((Boolean)SoapUtils.fromXmlElement(Boolean.class, modalElm)).booleanValue();
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the modal parameter in " + tagName + ": " + e);
						}
					}

					boolean alwaysOnTop = false;

					XmlElement alwaysOnTopElm;
					try {
						alwaysOnTopElm = xmlReq.getChild("AlwaysOnTop");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get AlwaysOnTop XML child node of SOAP sign request " + tagName + ": " + e);
					}

					if (null != alwaysOnTopElm) {
						try {
							alwaysOnTop = ((Boolean)SoapUtils.fromXmlElement(Boolean.class, alwaysOnTopElm)).booleanValue();
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the alwaysOnTop parameter in " + tagName + ": " + e);
						}
					}

					try {
						// The same sr array handed to sign is returned to the client, so whatever
						// sign leaves in those records is the result.
						secSigner.sign(sr, cipherCert, signatureKey, signatureCert, attributeCerts, modal, alwaysOnTop);
						SoapSignResponse signResp = new SoapSignResponse(sr);
						resp = buildResponse(this.signDefinition, signResp, 0, (String)null);
					} catch (Exception e) {
						String errorMsg = "SecSigner.sign() failed: " + e.getMessage();
						Logger.logException(e);
						Logger.logError(errorMsg);
						// -1 is the status for exceptions that are not SecSignerException;
						// otherwise the signer's own status code goes into the fault.
						int status = -1;
						if (e instanceof SecSignerException) {
							status = ((SecSignerException)e).getStatus();
						}

						resp = buildResponse(this.signDefinition, (SecSignerSoapResult)null, status, errorMsg);
					}
				} else {
					// Any other operation name is rejected before any parameter is read.
					if (!isVerify) {
						throw new OperationException("Unknown SOAP request: " + tagName);
					}

					SignatureRecord[] sr = parseRecords(xmlReq, tagName);
					byte[][] certs = (byte[][])null;

					XmlElement certsElm;
					try {
						certsElm = xmlReq.getChild("ExternSignersCertsDer");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get ExternSignersCertsDer XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != certsElm) {
						try {
							certs = (byte[][])SoapUtils.fromXmlElement(byte[][].class, certsElm);
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the externSignersCertsDer parameter in " + tagName + ": " + e);
						}
					}

					boolean allowSig = false;

					XmlElement allowSigElm;
					try {
						allowSigElm = xmlReq.getChild("AllowSig");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get AllowSig XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != allowSigElm) {
						try {
							allowSig = ((Boolean)SoapUtils.fromXmlElement(Boolean.class, allowSigElm)).booleanValue();
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the allowSig parameter in " + tagName + ": " + e);
						}
					}

					boolean offerFileOpenDlg = false;

					XmlElement offerFileOpenDlgElm;
					try {
						offerFileOpenDlgElm = xmlReq.getChild("OfferFileOpenDlg");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get OfferFileOpenDlg XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != offerFileOpenDlgElm) {
						try {
							offerFileOpenDlg = ((Boolean)SoapUtils.fromXmlElement(Boolean.class, offerFileOpenDlgElm)).booleanValue();
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the offerFileOpenDlg parameter in " + tagName + ": " + e);
						}
					}

					boolean ocspMandatory = false;

					XmlElement ocspElm;
					try {
						ocspElm = xmlReq.getChild("OcspMandatory");
					} catch (ParseException e) {
						Logger.logException(e);
						throw new OperationException("Could not get OcspMandatory XML child node of SOAP request " + tagName + ": " + e);
					}

					if (null != ocspElm) {
						try {
							ocspMandatory = ((Boolean)SoapUtils.fromXmlElement(Boolean.class, ocspElm)).booleanValue();
						} catch (Exception e) {
							Logger.logException(e);
							throw new OperationException("Could not instantiate the ocspMandatory parameter in " + tagName + ": " + e);
						}
					}

					try {
						// The last argument is false on every call from this path.
						SecSignerVerifyResult verRes = secSigner.verify(sr, certs, allowSig, offerFileOpenDlg, ocspMandatory, false);
						// Only the overall status of the verify result is returned, together with
						// the records array that was passed in.
						SoapVerifyResponse verResp = new SoapVerifyResponse(verRes.getStatus(), sr);
						resp = buildResponse(this.verifyDefinition, verResp, 0, (String)null);
					} catch (Exception e) {
						String errorMsg = "SecSigner.verify() failed: " + e.getMessage();
						Logger.logException(e);
						Logger.logError(errorMsg);
						int status = -1;
						if (e instanceof SecSignerException) {
							status = ((SecSignerException)e).getStatus();
						}

						resp = buildResponse(this.verifyDefinition, (SecSignerSoapResult)null, status, errorMsg);
					}
				}

				// The logged bytes include the HTTP header; a failed debug write is only logged,
				// so the client still receives its reply.
				if (null != soapReqDebugFile) {
					try {
						FileUtils.writeFile(soapReqDebugFile, resp);
					} catch (Exception e) {
						Logger.logError("Could not write SOAP response to debug directory: " + e.getMessage());
					}
				}

				// The whole response is written at once and flushed, so it leaves any buffering
				// before control returns to the caller.
				ostream.write(resp);
				ostream.flush();
			}
		}
	}

	/**
	 * Reads the mandatory SignatureRecord child and converts it into an array. A missing element
	 * is handed to SoapUtils as null, and a null result is rejected afterwards. Every failure
	 * surfaces as an OperationException naming the request.
	 */
	private static SignatureRecord[] parseRecords(XmlElement xmlReq, String tagName) throws OperationException {
		XmlElement signRecordElm;
		try {
			signRecordElm = xmlReq.getChild("SignatureRecord");
		} catch (ParseException e) {
			Logger.logException(e);
			throw new OperationException("Could not get SignatureRecord XML child node of SOAP request " + tagName + ": " + e);
		}

		SignatureRecord[] sr;
		try {
			sr = (SignatureRecord[])SoapUtils.fromXmlElement(SignatureRecord[].class, signRecordElm);
		} catch (Exception e) {
			Logger.logException(e);
			throw new OperationException("Could not instantiate the SignatureRecord parameter of SOAP request " + tagName + ": " + e);
		}

		if (null == sr) {
			throw new OperationException("Null instance created of the SignatureRecord parameter of SOAP request " + tagName);
		} else {
			return sr;
		}
	}
}
