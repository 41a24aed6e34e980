package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.SortedSet;
import java.util.TreeSet;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

/**
 * Methods for the SOAP handling.
 */
public class SoapHandler {
   /**
    * Searched in this order by createOperation; the first package holding a matching Req class
    * wins.
    */
   private static final String[] boPackages = new String[] {
      "welroren.secpki.bo.",
      "welroren.bo.",
      "welroren.pintan.bo.",
      "welroren.user.bo.",
      "welroren.log.bo.",
      "welroren.secmessage.bo.",
      "welroren.trustcenter.bo.",
      "welroren.mobile.bo.",
   };


   /**
    * Reads a SOAP over HTTP request.
    *
    * @param soapHttpRequest the stream to read the SOAP over HTTP request from
    * @param soapHttpResponse the stream to write the SOAP HTTP response to, if the SOAP request is
    * really a GET for the web service descriptor (WSDL)
    * @param requestURL the URL the request was sent to
    * @param logFile the log file for the request or <CODE>null</CODE> if no logging is performed
    *
    * @return the SecPKI request from the SOAP request or <CODE>null</CODE> if the WSDL was written
    */
   public static SecPKIRequest readRequest(
      InputStream soapHttpRequest,
      OutputStream soapHttpResponse,
      String requestURL,
      File logFile)
   throws IOException, SecSignerException, ArchiveException {
      HttpRequest h = new HttpRequest(soapHttpRequest);

      // The header overwrites the log file here and the body is appended below, so the file holds
      // one complete request.
      if(null != logFile)
         FileUtils.writeFile(logFile, h.getRawHeader());

      Logger.logVerbose("HTTP request URL " + h.getFullPathWithQuery());

      // Method code 1 is answered with the WSDL instead of being parsed as a request.
      int noHttpRequest = h.getMethodCode();

      // the wsdl is asked for
      if(noHttpRequest == 1) {
         String[] subnodes = null;
         // SecAppServer carries comma-separated process filters for the WSDL; without it, all
         // allowed processes are described.
         if(StringUtil.isNotEmpty(h.getStringParameter("SecAppServer"))) {
            subnodes = StringUtil.splitOnChar(h.getStringParameter("SecAppServer"), ',');
         }

         writeWsdlResponse(soapHttpResponse, requestURL, subnodes);
         return null;
      }

      // A negative Content-Length means the length is unknown. The buffer then starts at 32 bytes
      // and grows while the body is read.
      int allocated = h.getContentLength() < 0 ? 32 : (int)(h.getContentLength());
      GrowableByteBuffer soapRequest = new GrowableByteBuffer(allocated);
      h.readBody(soapHttpRequest, soapRequest, false);
      // The backing array may be longer than the body, so the valid length from soapRequest.size()
      // is passed along with it.
      byte[] buffer = soapRequest.getBuffer();

      if(null != logFile)
         FileUtils.appendFile(logFile, soapRequest.toByteArray());

      // The charset from the HTTP header may be null; parseSoapRequest then parses the raw bytes
      // without decoding first.
      String defEncoding = h.getCharset();
      return parseSoapRequest(buffer, soapRequest.size(), defEncoding,
             h.getUserName(), h.getPassword(), h.getAuthorizeOrg());
   }


   /**
    * Builds the SOAP response, optionally preceded by the HTTP response header.
    *
    * @param response the SecPKI response to convert to an HTTP response
    * @param log whether the HTTP response header is put in front of the SOAP envelope
    *
    * @return the encoding of the response
    */
   protected static byte[] buildHttpResponse(SecPKIResponse response, boolean log)
      throws SecSignerException {
      boolean error = response.getStatusCode() != 0;

      // Status 104 is sent as "401" below, which takes precedence over the "500" of a fault.
      boolean unauthorised = response.getStatusCode() == 104;
      byte[] soapEnvelope = buildSoapEnvelope(response);
      // a SOAP fault is returned for failed or unencodable responses, if configured
      boolean fault = (error || null == soapEnvelope) &&
         RequestContext.getInstance().getSettings().isSoapReturnErrorAsFault() &&
         !(response instanceof ArchiveResponse3);
      // A fault is built only when the settings ask for it and the response is not an
      // ArchiveResponse3. Otherwise a failed response still goes out as "200 OK" with the error
      // inside the envelope.
      if(fault) {
         // The fault detail wraps the response in the same "<ClassName>Result" element that a
         // normal envelope uses.
         XmlElement responseNode = SoapUtils.toXmlElement(
            response.getClass(), response, response.getClass().getName());
         XmlElement responseResultNode =
            new XmlElement(null, response.getClass().getName() + "Result");
         responseResultNode.addChild(responseNode);
         soapEnvelope = buildFaultEnvelope(response.getStatusCode(), response.getStatusMsg(),
               responseResultNode);
      }
      // Without log only the envelope bytes are returned, with no HTTP header.
      if(!log)
         return soapEnvelope;

      int soapEnvLen = (null == soapEnvelope ? 0 : (soapEnvelope.length));
      String httpHeader = "HTTP/1.1 " +
         (unauthorised ? "401 Authorization Required" :
          (fault ? "500 Internal Server Error" : "200 OK")) +
            "\r\n" +
            "Server: SecPKI/1.1\r\n" +
            "Content-Type: text/xml;charset=utf-8\r\n" +
            "Content-Length: " + soapEnvLen + "\r\nConnection: close\r\n\r\n";
      byte[] httpHeaderBuf = httpHeader.getBytes(StandardCharsets.UTF_8);
      // Header and envelope are joined into one array, so the caller can send them in one piece.
      byte[] result = new byte[httpHeaderBuf.length + soapEnvLen];
      System.arraycopy(httpHeaderBuf, 0, result, 0, httpHeaderBuf.length);
      if(null != soapEnvelope) {
         System.arraycopy(soapEnvelope, 0, result, httpHeaderBuf.length, soapEnvLen);
      }

      return result;
   }


   /**
    * Builds a SOAP envelope and inserts a SecPKI response into the body element.
    *
    * @param response a SecPKI response to embed into the SOAP envelope
    *
    * @return the encoded SOAP envelope or <CODE>null</CODE> if no response is given
    */
   protected static byte[] buildSoapEnvelope(SecPKIResponse response)
      throws SecSignerException {
      if(null == response)
         return null;

      // build the SOAP envelope
      XmlElement envelopeNode = new XmlElement("soapenv", "Envelope");
      // ArchiveResponse3 declares its own namespaces and builds its own result element. All other
      // responses get the default namespace and a "<ClassName>Result" wrapper.
      if(response instanceof ArchiveResponse3) {
         XmlElement e = envelopeNode;
         ((ArchiveResponse3)response).addNamespaces(e);
      } else {
         envelopeNode.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
         envelopeNode.setNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
         envelopeNode.setNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
         envelopeNode.setNamespace("", "http://examplesoft.example/ws/SecPKI/");
      }

      XmlElement body = new XmlElement("soapenv", "Body");
      envelopeNode.addChild(body);

      XmlElement resultElement;
      if(response instanceof ArchiveResponse3) {
         resultElement =
            ((ArchiveResponse3)response).buildResponse();
      } else {
         //build response element
         XmlElement responseElement =
            SoapUtils.toXmlElement(
                  response.getClass(), response, response.getClass().getName());

         //build response result element
         resultElement =
            new XmlElement(null, response.getClass().getName() + "Result");
         resultElement.addChild(responseElement);
      }

      body.addChild(resultElement);

      try {
         return envelopeNode.toBytes();
      } catch(Exception e) {
         Logger.logException(e);
         // Any encoding failure, not just a parse error, is logged and turned into a
         // SecSignerException.
         throw new SecSignerException("Could not encode response SOAP envelope: " + e);
      }
   }


   /**
    * Builds a SOAP message that wraps a SOAP fault with a SecPKI response inside.
    *
    * @param status the number of the error
    * @param errorMsg the fault string
    * @param response the SecPKI response to put into the fault detail or <CODE>null</CODE>
    *
    * @return an XML SOAP message
    */
   public static byte[] buildFaultEnvelope(int status, String errorMsg, XmlElement response)
   throws SecSignerException {
      XmlElement envelopeNode = new XmlElement("soapenv", "Envelope");
      envelopeNode.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
      envelopeNode.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
      envelopeNode.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");

      XmlElement body = new XmlElement("soapenv", "Body");
      envelopeNode.addChild(body);

      //build fault element
      XmlElement faultElement = new XmlElement("soapenv", "Fault");
      body.addChild(faultElement);

      XmlElement faultCodeElement = new XmlElement(null, "faultcode");
      // faultcode carries the numeric status in decimal, not a qualified SOAP fault code.
      faultCodeElement.addText(new XmlText(Integer.toString(status, 10)));
      faultElement.addChild(faultCodeElement);

      XmlElement faultStringElement = new XmlElement(null, "faultstring");
      faultStringElement.addText(new XmlText(errorMsg, true));
      faultElement.addChild(faultStringElement);

      // Without a response the fault has no detail element.
      if(null != response) {
         XmlElement detailElement = new XmlElement(null, "detail");
         detailElement.addChild(response);
         faultElement.addChild(detailElement);
      }

      try {
         return envelopeNode.toBytes();
      } catch(ParseException e) {
         Logger.logException(e);
         throw new SecSignerException("Could not encode fault SOAP envelope: " + e);
      }
   }


   /**
    * Creates a SOAP operation for a data process. Its name, the request and response
    * classes are set.
    *
    * @param fqDataProcess a qualified data process name
    *
    * @return an operation for the data process or <CODE>null</CODE> for a BL process
    */
   private static RequestResponseNames createOperation(String fqDataProcess) throws SecSignerException {
      Class<?> requestClass = null;

      int i = fqDataProcess.lastIndexOf('.');

      // An unqualified name has no package to test, so it is rejected.
      if(i < 0)
         throw new SecSignerException("Data process name not qualified: " + fqDataProcess);

      // dpName keeps the unrewritten process name for the WSDL, because boName is changed during
      // the class search.
      String dpName = fqDataProcess.substring(i + 1); // for WSDL
      String boName = dpName;
      String fqPack = fqDataProcess.substring(0, i);
      // A process in a package ending in "BL" gets no operation; null here is a normal result, not
      // an error.
      boolean isBL = fqPack.endsWith("BL");
      if(isBL) {
         Logger.logTrace(fqDataProcess + " is a BL and not to be called by the client.");
         return null;
      }
      // A "req" prefix is dropped only when an upper-case letter follows. "reqGetUser" becomes
      // "GetUser", while "request" keeps its name.
      if(boName.startsWith("req") && (boName.length() >= 4) && Character.isUpperCase(boName.charAt(3)))
         boName = boName.substring(3);

      String responseClassName = null;
      // Names are tried from most to least specific: the capitalised name first, then each form
      // from alternateOperationName until it returns null. "ReadUserData" tries ReqReadUserData,
      // ReqGetUserData, ReqUserData and ReqData, each in every package.
      for(boName = Character.toUpperCase(boName.charAt(0)) + boName.substring(1);
            (boName != null) && (null == requestClass);
            boName = alternateOperationName(boName)) {
         for(String pack : boPackages) {
            String classNameBO = pack + "Req" + boName;
            try {
               requestClass = Class.forName(classNameBO);
               // The response class is expected in the same package as the request class, as "Res"
               // plus the same name.
               responseClassName = pack + "Res" + boName;
               break;
            } catch(ClassNotFoundException e) {
               requestClass = null;
            }
         }
      }

      if(null == requestClass)
         throw new SecSignerException(
               "No request class found for " + fqDataProcess);

      Class<?> responseClass = null;
      try {
         // A request class without its matching response class is an error, not a reason to try
         // the next alternative name.
         responseClass = Class.forName(responseClassName);
      } catch(ClassNotFoundException e) {
         Logger.logException(e);
         throw new SecSignerException("Response class " + responseClassName +
               " for request class " + requestClass.getName() + " not found: " + e);
      }

      RequestResponseNames ret = new RequestResponseNames(fqDataProcess, dpName);
      ret.setRequestClass(requestClass);
      ret.setResponseClass(responseClass);

      return ret;
   }


   /**
    * Returns an alternative BO class name for a data process. For some class names
    * shortened or differently spelled forms are used in the DP name.
    *
    * @param name a class name
    *
    * @return an alternative name or <CODE>null</CODE>
    */
   private static String alternateOperationName(String name) {
      // Names shorter than two characters give null, which ends the search in createOperation.
      if(name.length() < 2)
         return null;
      // These rewrites map spellings used in process names onto class names. "ReadAcc" is excluded
      // from the read-to-get swap so it does not undo the "GetAcc" to "ReadAcc" rewrite below.
      if(name.toLowerCase().startsWith("read") && !name.startsWith("ReadAcc"))
         return "Get" + name.substring(4);
      if(name.startsWith("GetAcc"))
         return "ReadAcc" + name.substring(6);
      // A name that already starts with "Stopp" is excluded, so it falls through to the suffix
      // rule instead of gaining another "p".
      if(name.toLowerCase().startsWith("stop") && !name.toLowerCase().startsWith("stopp"))
         return "Stopp" + name.substring(4);
      if(name.startsWith("GetPin"))
         return "GetPIN" + name.substring(6);
      if(name.startsWith("GetTan"))
         return "GetTAN" + name.substring(6);
      if(name.startsWith("PinAuth"))
         return "PINAuth" + name.substring(7);

      // Otherwise the leading word is dropped: "UserData" becomes "Data". This step always returns
      // a shorter name, and a name with no further upper-case letter yields null.
      for(int i = 1; i < name.length(); ++i) {
         if(Character.isUpperCase(name.charAt(i)))
            return name.substring(i);
      }

      return null;
   }


   /** Generates the WSDL interface description for the server. */
   public static DocumentContent generateWsdl(String endpoint, String[] subnodes)
      throws UnsupportedEncodingException, IOException {
      Logger.logInfo("Returning web service definition to client.");

      //build a list all data process classes
      String[] dataProcesses = CustomerCaResolver.getDataProcessNames();

      //build a list of all operations that have to be defined in the WSDL
      LinkedList<RequestResponseNames> ops = new LinkedList<>();

      for(String s : dataProcesses) {
         // Processes the licence does not allow are left out of the WSDL entirely.
         if(!RequestContext.getInstance().getLicence().isDataProcessAllowed(s, true, false)) {
            continue;
         }

         // Filter entries starting with "welroren." must be a prefix of the full process name; any
         // other entry may match anywhere in the name. One matching entry is enough to keep the
         // process.
         if(null != subnodes) {
            boolean skip = true;
            for(String sn : subnodes) {
               if(sn.startsWith("welroren.")) {
                  if(s.startsWith(sn)) {
                     skip = false;
                     break;
                  }
               } else {
                  if(s.contains(sn)) {
                     skip = false;
                     break;
                  }
               }
            }
            if(skip)
               continue;
         }

         Logger.logTrace("WSDL describing process " + s);
         RequestResponseNames rr = null;
         // A process whose request or response class cannot be found is logged and left out; the
         // WSDL is still produced for the others.
         try {
            rr = createOperation(s);
         } catch(SecSignerException e) {
            Logger.logException(e);
            Logger.logError("WSDL for data process " + s + " could not be generated.");
         }

         if(null != rr)
            ops.add(rr);
      }

      //create the WSDL
      XmlElement definitionsNode = new XmlElement("wsdl", "definitions");
      definitionsNode.setAttribute("targetNamespace", "http://examplesoft.example/ws/SecPKI/");
      definitionsNode.setAttribute("xmlns:tns", "http://examplesoft.example/ws/SecPKI/");
      definitionsNode.setAttribute("xmlns:wsdl", "http://schemas.xmlsoap.org/wsdl/");
      definitionsNode.setAttribute("xmlns:soapenv", "http://schemas.xmlsoap.org/wsdl/soap/");
      definitionsNode.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
      definitionsNode.setAttribute("xmlns:wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy");
      definitionsNode.setAttribute("xmlns:wsu",
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");

      //<wsdl:service name="SecPKIApi">
      //   <wsdl:port name="SecPKISoap" binding="tns:SecPKISoapBinding">
      //         <soapenv:address location="..."/>
      XmlElement serviceElement = new XmlElement("wsdl", "service");
      serviceElement.setAttribute("name", "SecPKIApi");

      XmlElement portElement = new XmlElement("wsdl", "port");
      portElement.setAttribute("name", "SecPKISoap");
      portElement.setAttribute("binding", "tns:SecPKISoapBinding");
      serviceElement.addChild(portElement);

      XmlElement soapenvAddressElement =
         new XmlElement("soapenv", "address");
      soapenvAddressElement.setAttribute("location", endpoint);
      portElement.addChild(soapenvAddressElement);

      XmlElement typesElement = new XmlElement("wsdl", "types");
      definitionsNode.addChild(typesElement);

      XmlElement schemaElement = new XmlElement("xsd", "schema");
      // Holds every element and type name already in the schema; addTypeOnce consults it so that
      // shared types are defined only once.
      TreeSet<String> typesAdded = new TreeSet<>();

      //write all request and response types; an operation whose types fail is dropped
      Iterator<RequestResponseNames> opIterator = ops.iterator();
      while(opIterator.hasNext()) {
         RequestResponseNames requestResponse = opIterator.next();
         // Each operation is added to copies of the schema and of the type-name set. The copies
         // replace the originals only after every type of the operation was built, so a failing
         // operation leaves no half-written types behind.
         TreeSet<String> newTypesAdded = (TreeSet<String>)typesAdded.clone();
         XmlElement newSchemaElement = schemaElement.clone();

         try {
            //<xsd:element name="readParameterImport">
            XmlElement requestElement = new XmlElement("xsd", "element");
            requestElement.setAttribute("name", requestResponse.getName());
            addTypeOnce(newSchemaElement, requestElement, newTypesAdded);

            //    <xsd:complexType>
            XmlElement ctElement = new XmlElement("xsd", "complexType");
            requestElement.addChild(ctElement);

            //       <xsd:all>
            XmlElement allElement = new XmlElement("xsd", "all");
            ctElement.addChild(allElement);

            //         <xsd:element name="ReadParameterImport" type="tns:ReadParameterImport" 
            //               minOccurs="0" maxOccurs="1"/>
            XmlElement reqRefElement = new XmlElement("xsd", "element");
            reqRefElement.setAttribute(
                  "name", requestResponse.getRequestClass().getName());
            reqRefElement.setAttribute(
                  "type", "tns:" + requestResponse.getRequestName());
            reqRefElement.setAttribute("minOccurs", "0");
            reqRefElement.setAttribute("maxOccurs", "1");
            allElement.addChild(reqRefElement);

            //<xsd:complexType name="ReadParameterImport">
            XmlElement requestTypeElement =
               typeToElement(requestResponse.getRequestClass(),
                     requestResponse.getRequestName(), newSchemaElement, newTypesAdded);

            addTypeOnce(newSchemaElement, requestTypeElement, newTypesAdded);

            /////////////////////////
            //<xsd:element name="readParameterImportResponse">
            XmlElement responseElement = new XmlElement("xsd", "element");
            responseElement.setAttribute("name",
                  requestResponse.getResponseClass().getName() + "Result");

            //   <xsd:complexType>
            addTypeOnce(newSchemaElement, responseElement, newTypesAdded);
            XmlElement ctElement2 = new XmlElement("xsd", "complexType");
            responseElement.addChild(ctElement2);

            //     <xsd:all>
            XmlElement allElement2 = new XmlElement("xsd", "all");
            ctElement2.addChild(allElement2);

            //       <xsd:element name="ReadParameterImportResponse" type="tns:ReadParameterImportResponse" 
            //               minOccurs="0" maxOccurs="1"/>
            XmlElement respRefElement = new XmlElement("xsd", "element");
            respRefElement.setAttribute("name", requestResponse.getResponseClass().getName());
            respRefElement.setAttribute("type", "tns:" + requestResponse.getResponseName());
            respRefElement.setAttribute("minOccurs", "0");
            respRefElement.setAttribute("maxOccurs", "1");
            allElement2.addChild(respRefElement);

            //<xsd:complexType name="ReadParameterImportResponse">
            XmlElement responseTypeElement =
               typeToElement(requestResponse.getResponseClass(),
                     requestResponse.getResponseName(), newSchemaElement, newTypesAdded);

            addTypeOnce(newSchemaElement, responseTypeElement, newTypesAdded);

            /////////////////////////
            typesAdded = newTypesAdded;
            schemaElement = newSchemaElement;
         } catch(SecSignerException e) {
            // Removing the operation keeps the binding, port type and message loops below in step
            // with the schema. Those loops then only list operations whose types made it in.
            opIterator.remove();
            Logger.logException(e);
            Logger.logError("Could not generate WSDL for type " + requestResponse.getName());
         }
      }
      // The schema is attached only after the loop, because the loop may have replaced
      // schemaElement with a copy.
      schemaElement.setAttribute("targetNamespace", "http://examplesoft.example/ws/SecPKI/");
      schemaElement.setAttribute("elementFormDefault", "qualified");
      typesElement.addChild(schemaElement);

      // <wsp:Policy wsu:Id="SecPKISoapPolicy">
      XmlElement wspPolicyNode = new XmlElement("wsp", "Policy");
      wspPolicyNode.setAttribute("wsu:Id", "SecPKISoapPolicy");
      definitionsNode.addChild(wspPolicyNode);

      // <wsp:ExactlyOne>
      XmlElement wspEONode = new XmlElement("wsp", "ExactlyOne");
      wspPolicyNode.addChild(wspEONode);

      // <wsp:All>
      XmlElement wspAllNode = new XmlElement("wsp", "All");
      wspEONode.addChild(wspAllNode);

      //<sp:TransportBinding>
      XmlElement spTBNode = new XmlElement("sp", "TransportBinding");
      wspAllNode.addChild(spTBNode);
      // The sp prefix is declared on wsp:All so the security policy elements below it resolve.
      wspAllNode.setAttribute("xmlns:sp",
            "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702");

      // <wsp:Policy>
      XmlElement wspPolicyNode2 = new XmlElement("wsp", "Policy");
      spTBNode.addChild(wspPolicyNode2);

      //<sp:TransportToken>
      XmlElement spTTNode = new XmlElement("sp", "TransportToken");
      wspPolicyNode2.addChild(spTTNode);

      // <wsp:Policy>
      XmlElement wspPolicyNode3 = new XmlElement("wsp", "Policy");
      spTTNode.addChild(wspPolicyNode3);

      // <sp:HttpsToken>
      XmlElement spHttpsTokenElement = new XmlElement("sp", "HttpsToken");
      wspPolicyNode3.addChild(spHttpsTokenElement);

      // <wsp:Policy>
      XmlElement wspPolicyNode4 = new XmlElement("wsp", "Policy");
      spHttpsTokenElement.addChild(wspPolicyNode4);

      // <sp:RequireClientCertificate/>
      XmlElement spRequireClientCertificateElement = new XmlElement("sp", "RequireClientCertificate");
      wspPolicyNode4.addChild(spRequireClientCertificateElement);

      // <sp:AlgorithmSuite>
      XmlElement spAlgorithmSuiteElement = new XmlElement("sp", "AlgorithmSuite");
      wspPolicyNode2.addChild(spAlgorithmSuiteElement);

      // <wsp:Policy>
      XmlElement wspPolicyNode5 = new XmlElement("wsp", "Policy");
      spAlgorithmSuiteElement.addChild(wspPolicyNode5);

      // <sp:Basic256/>
      XmlElement spBasicElement = new XmlElement("sp", "Basic256");
      wspPolicyNode5.addChild(spBasicElement);

      // <sp:Layout>
      XmlElement spLayoutElement = new XmlElement("sp", "Layout");
      wspPolicyNode2.addChild(spLayoutElement);

      // <wsp:Policy>
      XmlElement wspPolicyNode6 = new XmlElement("wsp", "Policy");
      spLayoutElement.addChild(wspPolicyNode6);

      // <sp:Strict/>
      XmlElement spStrictElement = new XmlElement("sp", "Strict");
      wspPolicyNode6.addChild(spStrictElement);

      //<wsdl:binding name="SecPKISoapBinding" type="tns:SecPKISoapPortType" >
      XmlElement bindingElement = new XmlElement("wsdl", "binding");
      bindingElement.setAttribute("name", "SecPKISoapBinding");
      bindingElement.setAttribute("type", "tns:SecPKISoapPortType");

      //<wsp:PolicyReference URI="#SecPKISoapPolicy"/>
      XmlElement wspPolicyReferenceNode = new XmlElement("wsp", "Policy");
      bindingElement.addChild(wspPolicyReferenceNode);
      XmlElement wspPolicyReferenceNode2 = new XmlElement("wsp", "PolicyReference");
      wspPolicyReferenceNode2.setAttribute("URI", "#SecPKISoapPolicy");
      wspPolicyReferenceNode.addChild(wspPolicyReferenceNode2);

      //<soap:binding style="document" transport="http://schemas.xmlsoap.org/soap/http" />
      XmlElement soapBindingElement = new XmlElement("soapenv", "binding");
      soapBindingElement.setAttribute("style", "document");
      soapBindingElement.setAttribute("transport", "http://schemas.xmlsoap.org/soap/http");
      bindingElement.addChild(soapBindingElement);

      // The binding, port type and message loops run over the same list, so each remaining
      // operation gets all three entries.
      for(RequestResponseNames rrn : ops) {
         //       <wsdl:operation name="readParameterImport">
         XmlElement operationElement = new XmlElement("wsdl", "operation");
         operationElement.setAttribute("name", rrn.getBaseName());
         bindingElement.addChild(operationElement);

         //         <soap:operation soapAction="ReadParameterImport"/>
         XmlElement soapOpElement = new XmlElement("soapenv", "operation");
         soapOpElement.setAttribute("soapAction", rrn.getName());
         operationElement.addChild(soapOpElement);

         //        <wsdl:input>
         XmlElement inputElement = new XmlElement("wsdl", "input");
         operationElement.addChild(inputElement);

         //           <soap:body use="literal" />
         XmlElement soapBodyElement = new XmlElement("soapenv", "body");
         soapBodyElement.setAttribute("use", "literal");
         inputElement.addChild(soapBodyElement);

         //        </wsdl:input>
         //        <wsdl:output>
         XmlElement outputElement = new XmlElement("wsdl", "output");
         operationElement.addChild(outputElement);
         
         //           <soap:body use="literal" />
         XmlElement soapBodyElement2 = new XmlElement("soapenv", "body");
         soapBodyElement2.setAttribute("use", "literal");
         outputElement.addChild(soapBodyElement2);

         //        </wsdl:output>
         //      </wsdl:operation>
      }

      //    <wsdl:portType name="SecPKISoapPortType">
      XmlElement portTypeElement = new XmlElement("wsdl", "portType");
      portTypeElement.setAttribute("name", "SecPKISoapPortType");

      for(RequestResponseNames rrn : ops) {
         //       <wsdl:operation name="readParameterImport">
         XmlElement operationElement = new XmlElement("wsdl", "operation");
         operationElement.setAttribute("name", rrn.getBaseName());
         portTypeElement.addChild(operationElement);

         //        <wsdl:input message="tns:ReadParameterImport"/>
         XmlElement inputElement = new XmlElement("wsdl", "input");
         inputElement.setAttribute("message", "tns:" + rrn.getRequestName());
         operationElement.addChild(inputElement);

         //        <wsdl:output message="tns:ReadParameterImportResponse"/>
         XmlElement outputElement = new XmlElement("wsdl", "output");
         outputElement.setAttribute("message", "tns:" + rrn.getResponseName());
         operationElement.addChild(outputElement);

         //      </wsdl:operation>
      }
      //      </wsdl:portType>

      for(RequestResponseNames rrn : ops) {
         //       <wsdl:message name="ReadParameterImport">
         XmlElement requestMessageElement = new XmlElement("wsdl", "message");
         requestMessageElement.setAttribute("name", rrn.getRequestName());
         definitionsNode.addChild(requestMessageElement);

         //        <wsdl:part element="tns:readParameterImport" name="parameters"/>
         XmlElement requestPartElement = new XmlElement("wsdl", "part");
         requestPartElement.setAttribute("element", "tns:" + rrn.getName());
         requestPartElement.setAttribute("name", "parameters");
         requestMessageElement.addChild(requestPartElement);

         //<wsdl:message name="ReadParameterImportResponse">
         XmlElement responseMessageElement = new XmlElement("wsdl", "message");
         responseMessageElement.setAttribute("name", rrn.getResponseName());
         definitionsNode.addChild(responseMessageElement);

         //        <wsdl:part element="tns:...Result" name="parameters"/>
         XmlElement responsePartElement = new XmlElement("wsdl", "part");
         responsePartElement.setAttribute("element", "tns:" + rrn.getResponseClass().getName() + "Result");
         responsePartElement.setAttribute("name", "parameters");
         responseMessageElement.addChild(responsePartElement);
      }

      definitionsNode.addChild(portTypeElement);

      definitionsNode.addChild(bindingElement);

      definitionsNode.addChild(serviceElement);

      // XML conversion
      StringBuilder wsdlBuilder = new StringBuilder();
      // The declared UTF-8 matches the getBytes encoding used for the content below.
      wsdlBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
      try {
         wsdlBuilder.append(definitionsNode.toXmlString());
      } catch(ParseException e) {
         Logger.logException(e);
         throw new IOException("Could not encode WSDL: " + e);
      }

      // The WSDL is generated anew on each call, so the current time serves as its modification
      // time.
      Long lastMod = System.currentTimeMillis();

      DocumentContent docCon = new DocumentContent(
            wsdlBuilder.toString().getBytes(StandardCharsets.UTF_8),
            lastMod, "UTF-8", null, null, null);
      docCon.setEncoding("text/xml");

      return docCon;
   }


   /**
    * Writes the WSDL to the SOAP HTTP response stream.
    *
    * @param soapResponse the stream to write the WSDL to
    * @param endpoint the URI of the web service
    * @param subnodes the data process name filters or <CODE>null</CODE> for all data processes
    *
    * @exception IOException if the WSDL could not be written
    */
   private static void writeWsdlResponse(OutputStream soapResponse, String endpoint, String[] subnodes)
      throws IOException, UnsupportedEncodingException {

      DocumentContent docCon = generateWsdl(endpoint, subnodes);
      byte[] wsdl = docCon.getContent();
      // Content-Length counts the UTF-8 bytes of the WSDL; with "Connection: close" the client
      // reads exactly that body.
      String httpHeader =
         "HTTP/1.1 200 OK\r\n" +
         "Server: SecPKI/1.1\r\n" +
         "Content-Type: text/xml;charset=utf-8\r\n" +
         "Content-Length: " + wsdl.length + "\r\n" +
         "Connection: close\r\n" +
         "\r\n";

      byte[] httpHeaderBuf = httpHeader.getBytes(StandardCharsets.UTF_8);
      int respLength = httpHeaderBuf.length + wsdl.length;
      byte[] respBuf = new byte[respLength];
      System.arraycopy(httpHeaderBuf, 0, respBuf, 0, httpHeaderBuf.length);
      System.arraycopy(wsdl, 0, respBuf, httpHeaderBuf.length, wsdl.length);

      // Header and body are sent with a single write.
      soapResponse.write(respBuf);
   }


   /**
    * Converts a class representing a BO into a WSDL type. Calls itself for subordinate types.
    *
    * @param typeClass The type to represent in the WSDL
    * @param typeName String value containing the actual name of the entry node inside the WSDL
    * @param parent the schema node that receives the subordinate type definitions
    * @param typesAdded list of types already added to the WSDL
    *
    * @return A XmlElement describing the representation of the passed <CODE>
    * typeClass</CODE> in the WSDL
    */
   public static XmlElement typeToElement(Class<?> typeClass, String typeName, XmlElement parent,
         TreeSet<String> typesAdded) throws SecSignerException {
      String className = typeClass.getName();
      XmlElement typeNode;

      if(className.startsWith("[")) {
         // array
         if(className.equals("[B")) {
            typeNode = new XmlElement("xsd", "element");
            typeNode.setAttribute("name", typeName);
            typeNode.setAttribute("minOccurs", "0");
            typeNode.setAttribute("maxOccurs", "1");
            typeNode.setAttribute("type", "xsd:base64Binary");
            return typeNode;
         }

         Class<?> elemTypeClass;
         switch(className) {
            case "[D":
               elemTypeClass = double.class;
               break;
            case "[C":
               elemTypeClass = char.class;
               break;
            case "[F":
               elemTypeClass = float.class;
               break;
            case "[I":
               elemTypeClass = int.class;
               break;
            case "[J":
               elemTypeClass = long.class;
               break;
            case "[S":
               elemTypeClass = short.class;
               break;
            case "[Z":
               elemTypeClass = boolean.class;
               break;

            default:
               String typeStr;
               // Array class names: "[[I" is an array of int[] and its component name is "[I".
               // "[Ljava.lang.String;" is an array of objects and strips to "java.lang.String".
               if(className.startsWith("[["))
                  typeStr = className.substring(1);
               else
                  typeStr = className.substring(2, className.length() - 1);
               try {
                  elemTypeClass = Class.forName(typeStr);
               } catch(Exception e) {
                  throw new SecSignerException("Array class " + typeStr
                        + " not found for WSDL: " + e);
               }
               break;
         }
         return arrayToElement(elemTypeClass, typeName, parent, typesAdded);
      } else if(className.equals("java.util.Vector")) {
         throw new SecSignerException("Vector not supported in SOAP request,"
               + " because the type of the elements is unknown."
               + " Use an array instead.");
      } else if(!className.startsWith("java.") && className.contains(".") && !typeClass.isEnum()) {
         typeNode = beanToComplexType(typeClass, typeName, parent, typesAdded);
         return typeNode;
      }

      typeNode = new XmlElement("xsd", "element");
      typeNode.setAttribute("name", typeName);
      typeNode.setAttribute("minOccurs", "0");
      typeNode.setAttribute("maxOccurs", "1");
      String xsdType;
      // an enum travels as the name of its constant
      switch(typeClass.isEnum() ? "java.lang.String" : className) {
         case "int":
         case "java.lang.Integer":
            xsdType = "xsd:int";
            break;
         case "java.lang.Boolean":
         case "boolean":
            xsdType = "xsd:boolean";
            break;
         case "byte":
         case "java.lang.Byte":
            xsdType = "xsd:byte";
            break;
         case "short":
         case "java.lang.Short":
            xsdType = "xsd:short";
            break;
         case "long":
         case "java.lang.Long":
            xsdType = "xsd:long";
            break;
         case "float":
         case "java.lang.Float":
            xsdType = "xsd:float";
            break;
         case "double":
         case "java.lang.Double":
            xsdType = "xsd:double";
            break;
         case "char":
         case "java.lang.Character":
         case "java.lang.String":
            xsdType = "xsd:string";
            break;
         case "java.math.BigInteger":
            xsdType = "xsd:integer";
            break;
         case "java.math.BigDecimal":
            xsdType = "xsd:decimal";
            break;
         case "java.util.Date":
            xsdType = "xsd:dateTime";
            break;
         // Any other type ends the WSDL generation for the operation. This includes unlisted
         // java.* classes and classes without a package.
         default:
            throw new SecSignerException("Class "+ className + "  ::" + typeName +
                  ":: cannot be represented in WSDL.");
      }
      typeNode.setAttribute("type", xsdType);
      return typeNode;
   }


   /**
    * Converts an array element type into a WSDL array type.
    *
    * @param typeClass The array component type to represent in the WSDL
    * @param typeName String value containing the actual name of the entry node inside the WSDL
    * @param parent the schema node that receives the array type definition
    * @param typesAdded list of types already added to the WSDL
    *
    * @return A XmlElement referencing the generated array type
    */
   private static XmlElement arrayToElement(Class<?> typeClass, String typeName,
         XmlElement parent, TreeSet<String> typesAdded) throws SecSignerException {
      boolean componentIsArray = typeClass.isArray();
      boolean componentIsPrimitive = typeClass.isPrimitive();
      // For an array of arrays, primitiveness is taken from the inner component: int[] counts as
      // primitive, String[] does not.
      if(componentIsArray) {
         componentIsPrimitive = typeClass.getComponentType().isPrimitive();
      }

      //Create node for array component. A complex type definition is added to
      //the 'parent' node.
      XmlElement arrayElemNode = typeToElement(typeClass, typeName, parent, typesAdded);

      //We expect the created XmlElement value to be referenced by some type
      String elemTypeName;

      //A node that is not an "element" is a complex type definition
      if(!arrayElemNode.getLocalName().equals("element")) {
         //Add the created element definition node to the parent node
         addTypeOnce(parent, arrayElemNode, typesAdded);
         // A bean component's complex type is named after typeName, so the array entries refer to
         // it as tns:typeName.
         elemTypeName = "tns:" + typeName; //name for the reference element
      } else {
         //The created node represents a WSDL primitive type
         elemTypeName = arrayElemNode.getAttribute("type");
      }

      // set array definition type name
      String arrayType = "";
      String arrayName = "ArrayOf";

      // Arrays of object arrays get a second "ArrayOf". For String[][] named X, the inner call
      // defines ArrayOfX, and this call defines ArrayOfArrayOfX whose ArrayOfXElem entries have
      // type tns:ArrayOfX.
      if(componentIsArray && !componentIsPrimitive) {
         arrayName = "ArrayOfArrayOf";
         arrayType = "ArrayOf";
      }

      //Create array complex element node.
      XmlElement elemElement = new XmlElement("xsd", "complexType");
      elemElement.setAttribute("name", arrayName + typeName);
      // If a type of this name is already in the schema, the existing definition is kept and this
      // one is not added.
      addTypeOnce(parent, elemElement, typesAdded);

      //       <xsd:sequence>
      XmlElement sequenceElement = new XmlElement("xsd", "sequence");
      elemElement.addChild(sequenceElement);

      //         <xsd:element name="exportParamElem" maxOccurs="unbounded" nillable="true" 
      //               minOccurs="0" type="tns:exportParam"/>
      XmlElement subElement = new XmlElement("xsd", "element");
      subElement.setAttribute("name", arrayType + typeName + "Elem");
      subElement.setAttribute("minOccurs", "0");
      subElement.setAttribute("maxOccurs", "unbounded");
      subElement.setAttribute("nillable", "true");
      subElement.setAttribute("type", elemTypeName);
      sequenceElement.addChild(subElement);

      // create the node pointing to the newly generated node
      XmlElement arrayRefElement =
         new XmlElement("xsd", "element");
      arrayRefElement.setAttribute("name", typeName);
      arrayRefElement.setAttribute("minOccurs", "0");
      arrayRefElement.setAttribute("maxOccurs", "1");
      // The caller receives a plain element, so it places it directly in its xsd:all without
      // adding a type.
      arrayRefElement.setAttribute("type", "tns:" + arrayName + typeName);

      return arrayRefElement;
   }


   /**
    * Converts a BO object (bean) type into a WSDL complex type built from its getters.
    *
    * @param objectType The bean type to represent in the WSDL
    * @param beanName String value containing the actual name of the entry node inside the XML
    * @param parent the schema node that receives the subordinate type definitions
    * @param typesAdded list of types already added to the WSDL
    *
    * @return A XmlElement describing the representation of the passed <CODE>
    * objectType</CODE> in the WSDL
    */
   private static XmlElement beanToComplexType(Class<?> objectType, String beanName,
         XmlElement parent, TreeSet<String> typesAdded) throws SecSignerException {
      XmlElement beanTypeNode = new XmlElement("xsd", "complexType");
      beanTypeNode.setAttribute("name", beanName);

      // xsd:all lets the properties appear in any order, each at most once.
      XmlElement beanSequenceNode = new XmlElement("xsd", "all");
      beanTypeNode.addChild(beanSequenceNode);

      String[] excludeFields = SoapUtils.getDefAttributes(objectType);

      Method[] methods = objectType.getMethods();

      for(Method method : methods) {
         String methodName = method.getName();

         // Only public methods named get… or is… count. The prefix is cut off to form the element
         // name, so getUserId yields "UserId".
         int preLen = 0;
         if(methodName.startsWith("get"))
            preLen = 3;
         else if(methodName.startsWith("is"))
            preLen = 2;
         else
            continue;
         // Deprecated and Tagged2-annotated getters are left out of the schema.
         if(method.isAnnotationPresent(Deprecated.class) ||
               method.isAnnotationPresent(Tagged2.class))
            continue;

         // Names that SoapUtils.isPropertyName rejects against the class's excluded fields are
         // skipped.
         if(!SoapUtils.isPropertyName(methodName, excludeFields))
            continue;

         // is a getter
         if(0 == method.getParameterCount()) {
            String fieldName = methodName.substring(preLen);
            XmlElement resultNode = typeToElement(
                  method.getReturnType(), fieldName, parent, typesAdded);
            // A nested bean type is defined once at schema level under the property name and
            // referenced as tns:<property>. A later bean property with the same name reuses that
            // first definition.
            if(!resultNode.getLocalName().equals("element")) {
               //Add the created element definition node to the parent node
               addTypeOnce(parent, resultNode, typesAdded);

               //Create an element referencing the type added above
               XmlElement beanElement =
                  new XmlElement("xsd", "element");
               beanElement.setAttribute("name", fieldName);
               beanElement.setAttribute("minOccurs", "0");
               beanElement.setAttribute("maxOccurs", "1");
               beanElement.setAttribute("type", "tns:" + fieldName);
               beanSequenceNode.addChild(beanElement);
            } else {
               beanSequenceNode.addChild(resultNode);
            }
         }
      }

      return beanTypeNode;
   }


   /**
    * Adds a WSDL type description node to the parent node, but only if no type of the same name
    * was added already. The name of an added type is put into <CODE>typesAdded</CODE>.
    *
    * @param parent the node to add the type to
    * @param typeElement XmlElement containing the type name attribute and defining the type
    * @param typesAdded list of types already added to the WSDL, updated when a new
    * type is added
    */
   public static void addTypeOnce(XmlElement parent, XmlElement typeElement, SortedSet<String> typesAdded)
      throws SecSignerException {
      // First obtain the value of the "name" attribute of the type node
      String typeNameAttrVal = typeElement.getAttribute("name");
      // Elements and complex types share one name set. The first node added under a name is kept,
      // and later nodes with that name are dropped without notice. A node without a name cannot be
      // checked, so it is an error.
      if(null == typeNameAttrVal) {
         throw new SecSignerException("No type name given.");
      }

      // Check the already existing definitions
      if(!typesAdded.contains(typeNameAttrVal)) {
         // new entries are added if there was no definition for the name attribute given
         // value
         typesAdded.add(typeNameAttrVal);

         // Add the type to the parent
         parent.addChild(typeElement);
      }
   }


   /**
    * Parses a SOAP request.
    *
    * @param requestBytes the bytes encoding a SOAP request
    * @param requestLen the number of valid bytes in <CODE>requestBytes</CODE>
    * @param encoding the character encoding to use by default or <CODE>null</CODE>
    * @param username an optional user name provided by HTTP authorisation header
    * @param password an optional password provided by HTTP authorisation header
    * @param organisationShortname an optional organisation short name provided by HTTP
    * authorisation header
    *
    * @return the SecPKI request extracted from the SOAP request
    */
   public static SecPKIRequest parseSoapRequest(byte[] requestBytes, long requestLen, String encoding,
         String username, String password, String organisationShortname) throws SecSignerException,
   ArchiveException {
      XmlElement envelopeNode = null, headerNode = null, bodyNode = null;

      try {
         Logger.logTrace("Parsing the SOAP request.");
         long timeParse = System.currentTimeMillis();
         // Null, UTF-8 and ISO-8859-1 are parsed straight from the bytes. Any other charset is
         // first decoded to a string over the valid length and parsed from that.
         if((null == encoding) ||
               encoding.equalsIgnoreCase("UTF-8") ||
               encoding.equalsIgnoreCase("ISO-8859-1")) {
            envelopeNode = XmlParser.parseBytes(requestBytes, requestLen, encoding);
         } else {
            String str = StringUtil.decodeBytesRange(requestBytes, 0, (int)requestLen, encoding);
            envelopeNode = XmlParser.parseDecoded(str, requestBytes, encoding, false);
         }
         Logger.logTrace("Parsing the SOAP request took " + (System.currentTimeMillis() - timeParse) + "ms.");

         // Only the local name is compared, case-insensitively, so the prefix used for Envelope
         // does not matter.
         if(!envelopeNode.getLocalName().equalsIgnoreCase("Envelope"))
            throw new SecSignerException("No 'Envelope' element in XML Body.");

         headerNode = envelopeNode.getChild("Header");

         bodyNode = envelopeNode.getChild("Body");
         if(bodyNode == null)
            throw new SecSignerException("No 'Body' element in 'Envelope'.");
      } catch(ParseException e) {
         Logger.logException(e);
         throw new SecSignerException("Could not parse the SOAP request: " + e);
      }

      // get user name and password
      if(null != headerNode) {
         XmlElement headerSecurityNode = null;
         try {
            headerSecurityNode = headerNode.getChild("Security");
         } catch(ParseException e) {
            Logger.logException(e);
            throw new SecSignerException("Could not get security header node"
                  + " of SOAP request: " + e);
         }

         if(null != headerSecurityNode) {
            XmlElement usernameTokenNode = null;
            try {
               usernameTokenNode = headerSecurityNode.getChild("UsernameToken");
            } catch(ParseException e) {
               Logger.logException(e);
               throw new SecSignerException("Could not get usernameToken from the security"
                     + " header node of SOAP request: " + e);
            }

            if(null != usernameTokenNode) {
               XmlElement usernameNode = null;
               try {
                  usernameNode = usernameTokenNode.getChild("Username");
               } catch(ParseException e) {
                  Logger.logException(e);
                  throw new SecSignerException("Could not get the Username"
                        + " from the usernameToken of SOAP request: " + e);
               }

               if(null == usernameNode)
                  throw new SecSignerException(
                        "Username missing in usernameToken of SOAP request.");

               if(null != username) {
                  Logger.logWarning("Overwriting the user name found in the HTTP header with"
                        + " the one found in the SOAP request header.");
               }
               // Credentials from the SOAP UsernameToken take precedence over those from the HTTP
               // authorisation header.
               username = usernameNode.getTextValue();
            }

            if(null != usernameTokenNode) {
               XmlElement passwordNode = null;
               try {
                  passwordNode = usernameTokenNode.getChild("Password");
               } catch(ParseException e) {
                  Logger.logException(e);
                  throw new SecSignerException("Could not get the Password"
                        + " from the usernameToken of SOAP request: " + e);
               }
               // Once a UsernameToken is present, both Username and Password are required; a token
               // lacking either one fails the request.
               if(null == passwordNode)
                  throw new SecSignerException("Password missing in usernameToken of SOAP request.");

               if(null != password) {
                  Logger.logWarning("Overwriting the password found in the HTTP header"
                        + " with the one found in the SOAP request header.");
               }
               password = passwordNode.getTextValue();
            }
         }
      }

      // split a possible organisation short name
      if((null == organisationShortname) && (null != username)) {
         int posColon = username.indexOf(':'); 
         // Splits "org:user" only when no organisation came from the HTTP header and the colon is
         // neither first nor last. "ORG1:user1" gives organisation "ORG1" and user "user1";
         // ":user1" and "ORG1:" stay unchanged. Only the first colon counts, so "A:b:c" gives "A"
         // and "b:c".
         if((0 < posColon) && (posColon < (username.length() - 1))) {
            organisationShortname = username.substring(0, posColon);
            username = username.substring(posColon + 1);
            Logger.logVerbose("Request's username split into org short name \"" +
                  organisationShortname + "\" and username \"" + username + "\".");
         }
      }

      // parse secPKI request
      XmlElement requestNode = null;
      try {
         requestNode = bodyNode.getChild((String)null);
      } catch(ParseException e) {
         Logger.logException(e);
         throw new SecSignerException("Could not get XML child node of SOAP request: " + e);
      }
      if(null == requestNode)
         throw new SecSignerException("No child node found in SOAP body");

      String name = requestNode.getLocalName();

      // Only these body element names take the archive or verify path; every other name is treated
      // as a SecPKI request.
      boolean archiSubReq  = name.equals("ArchiveSubmissionRequest");
      boolean archiRetrReq = name.equals("ArchiveRetrievalRequest");
      boolean archiEviReq  = name.equals("ArchiveEvidenceRequest");
      boolean archiDelReq  = name.equals("ArchiveDeletionRequest");
      boolean archiDataReq = name.equals("ArchiveDataRequest");
      boolean archiUpdReq  = name.equals("ArchiveUpdateRequest");
      boolean archiListReq = name.equals("ArchiveListRequest");
      boolean eCardverify  = name.equals("VerifyRequest");
      boolean secPKIRequest = !(archiSubReq || archiRetrReq || archiEviReq || archiDelReq ||
            archiDataReq || archiUpdReq || archiListReq || eCardverify);

      Serializable req = null;

      if(secPKIRequest) {
         XmlElement reqObjectNode;
         try {
            // For a SecPKI request the body child is only an operation wrapper. Its child carries
            // the request object, and that child's local name must be the fully qualified class
            // name of the request.
            reqObjectNode = requestNode.getChild((String)null);
         } catch(ParseException e) {
            Logger.logException(e);
            throw new SecSignerException(
                  "Could not get XML child node of SOAP request " + name + ": " + e);
         }

         if(null == reqObjectNode)
            throw new SecSignerException("No request object found in SOAP request " + name);

         long timeDecode = System.currentTimeMillis();
         String reqName = reqObjectNode.getLocalName();
         Class<?> reqClass;
         try {
            // The class is loaded without initialisation. The check below rejects any class that
            // is not a SecPKIRequest before SoapUtils.fromXmlElement builds an instance from the
            // XML.
            reqClass = Class.forName(reqName, false, SoapHandler.class.getClassLoader());
         } catch(Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not instantiate the request object of class " +
                  reqName + " in " + name + ": " + e);
         }

         if(!SecPKIRequest.class.isAssignableFrom(reqClass))
            throw new SecSignerException("The request object needs to inherit from SecPKIRequest: " +
                  reqName);

         try {
            req = SoapUtils.fromXmlElement(reqClass, reqObjectNode);
         } catch(Exception e) {
            Logger.logException(e);
            throw new SecSignerException("Could not instantiate the request object of class " +
                  reqName + " in " + name + ": " + e);
         }

         if(null == req)
            throw new SecSignerException("Null instance created of request object in " + name);

         if(!(req instanceof SecPKIRequest))
            throw new SecSignerException("The request object needs to inherit from SecPKIRequest: " +
                  reqName);

         Logger.logTrace("Decoding the SecPKI request from SOAP request took " +
               (System.currentTimeMillis() - timeDecode) + "ms.");
      } else {
         String namespaceURI =
            requestNode.lookupNamespaceUri(requestNode.getPrefix());
         // The namespace flags exclude each other. Version 1.2 is tested first, and the eCard and
         // DSS flags are only set when neither archive version matched.
         boolean version12 = "http://www.bsi.bund.de/tr-esor/api/1.2".equals(namespaceURI);
         boolean version11 = !version12 && "http://www.bsi.bund.de/tr-esor/api/1.1".equals(namespaceURI);
         boolean ecardVerify = !version11 && !version12
            && "http://www.bsi.bund.de/ecard/api/1.1".equals(namespaceURI);
         boolean dssVerify = !ecardVerify && !version11 && !version12 &&
            "urn:oasis:names:tc:dss:1.0:core:schema".equals(namespaceURI);

         ArchiSafeRequest aReq = null;
         try {
            boolean archiSt4 = archiSubReq || archiRetrReq || archiEviReq || archiDelReq ||
               archiDataReq;
            // This version check covers submission, retrieval, evidence, deletion and data
            // requests. List and verify requests skip it, and verify is checked against its own
            // namespaces below.
            if(archiSt4 && !version12 && !version11)
               throw new ArchiSafeException(1, 5, "The received ArchiSafe request is neither version 1."
                     + "1 nor 1.2. It has the unsupported name space URI: " + namespaceURI);

            if(archiSubReq)
               aReq = new ArchiveSubmissionRequest(version12, requestNode);
            else if(archiRetrReq)
               aReq = new ArchiveRetrievalRequest(version12, requestNode);
            else if(archiEviReq)
               aReq = new ArchiveEvidenceRequest(version12, requestNode);
            else if(archiDelReq)
               aReq = new ArchiveDeletionRequest(version12, requestNode);
            else if(archiListReq)
               aReq = new ArchiveListRequest(requestNode);
            else if(eCardverify) {
               if(!(dssVerify || ecardVerify)) {
                  throw new ArchiSafeException(1, 5, "The received eCard API verify request has the"
                        + " unsupported name space URI: " + namespaceURI);
               }
               aReq = new ECardVerifyRequest(requestNode);
            } else if(archiDataReq)
               aReq = new ArchiveDataRequest(version12, requestNode);
            else
               throw new SecSignerException("unknown ArchiSafe request object: " + name);
         } catch(ArchiSafeException e) {
            Logger.logException(e);

            // The request could not be parsed, so the error response carries no request ID and no
            // profile.
            String requestId = null;
            String profile = null;
            ArchiveResponse3 errorResponse;

            // The error response type follows the request name, so the client gets the response
            // element matching what it sent.
            if(archiSubReq) {
               errorResponse = new ArchiveSubmissionResponse(version12, requestId, profile,
                     e.getMajorCode(), e.getMinorCode(), e.getMessage(), null, null);
            } else if(archiRetrReq) {
               errorResponse = new ArchiveRetrievalResponse(version12, requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null);
            } else if(archiEviReq) {
               errorResponse = new ArchiveEvidenceResponse(version12, requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null);
            } else if(archiDelReq) {
               errorResponse = new ArchiveDeletionResponse(version12, requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null);
            } else if(archiListReq) {
               errorResponse = new ArchiveListResponse2(requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null);
            } else if(eCardverify) {
               errorResponse = new VerifyResponseBuilder(requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null, null);
            } else {
               errorResponse = new ArchiveDataResponse(version12, requestId, profile,
                     1, e.getMinorCode(), e.getMessage(), null);
            }
            throw new ArchiveException("Could not parse ArchiSafe request: " + e.getMessage(), errorResponse);
         }

         req = aReq;
         // The licence is checked after the request object exists, so the refusal can be built as
         // that request's own response via createOperation.
         if(!RequestContext.getInstance().getLicence().isArchiSafeEnabled()) {
            String message = "ArchiSafe request interface TR-ESOR S.4 is not enabled in your licence file. "
               + "Please call ExampleSoft for a licence upgrade.";

            throw new ArchiveException(message, aReq.createOperation(message, 3));
         }
      }

      // PIN authentication is set only when both user name and password are known, after any
      // header override and organisation split.
      if((null != username) && (null != password)) {
         ((SecPKIRequest)req).setApplicationPINAuthentication(
               username, password, organisationShortname);
      }

      return (SecPKIRequest)req;
   }
}
