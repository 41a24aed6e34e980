package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.pdf.PDFAnnotationDataItem;

public class PdfDocument extends PdfDocumentBase implements ProgressReporter {

	/**
	 * Fills the specified PDF document with the specified set of formfields.
	 * 
	 * @param docBytes the PDF document bytes
	 * @param fields   the list of form fields to be processed
	 * @return the PDF document with the selected form fields set
	 * @throws ParseException
	 * @throws PdfException
	 * @throws IOException
	 */
	public static PdfResult fillFormFields(byte[] docBytes,
			FormFieldDataItem[] fields) throws ParseException, PdfException, IOException {
		// Parses the bytes first; a parse failure is raised here, before any field is looked at.
		PdfDocument doc = new PdfDocument(docBytes);
		return fillFormFields(doc, fields);
	}
	
	/**
	 * Fills the specified PDF document with the specified set of formfields.
	 * 
	 * @param doc      the PDF document
	 * @param fields   the list of form fields to be processed
	 * @return the PDF document with the selected form fields set
	 * @throws ParseException
	 * @throws PdfException
	 * @throws IOException
	 */
	public static PdfResult fillFormFields(PdfDocument doc, 
				FormFieldDataItem[] fields) 
					throws ParseException, PdfException, IOException {
		// check parms and state
		if (doc == null)
			throw new PdfException("PDF document is null.");
		// short-circuit against empty form fields container
		boolean needsUpdate = false;
		// With null or empty fields the unchanged document comes back and needsUpdate is false.
		if (ArrayUtils.isEmpty(fields))
			return new PdfResult(doc, needsUpdate);
		// we will write the form field changes to a new PDF docucment writer
		PdfDocumentWriter writer = new PdfDocumentWriter(doc);
		// prepare an index so we can find the appropriate new field value
		// quickly, the first field of a name wins
		Map<String, FormFieldDataItem> fieldsIdx = 
			Arrays.stream(fields).collect(Collectors.toMap(FormFieldDataItem::getName,
					Function.identity(), (f1, f2) -> f1 ));
		// iterate through the form fields in the original document
		List<ParsedFormField> formFields = doc.getFormFields();
		// Only fields already in the document are touched; given names that match none are
		// ignored.
		for(ParsedFormField origField : formFields) {
			
			
			// find the new value for the related field
			FormFieldDataItem newField = fieldsIdx.get(origField.getFullName());
			// Lookup uses the full name, so the given item's getName must hold the fully qualified
			// field name.
			if (newField == null)
				continue; // not listed in the given fields, no changes allowed
			// compare old value with new value
			Object newValue = newField.getValue();
			Object oldValue;
			// Button fields are compared by their boolean state so that a Boolean new value can
			// equal the old one.
			if (origField instanceof ButtonField) {
				try {
					oldValue = ((ButtonField)origField).getStateValue();
				} catch (ParseException e) {
					throw new PdfException("Could not determine boolean value for "
							+ "form field "+origField.getFullName(), e);
				}
			} else {
				oldValue = origField.getValue();
			}
			// in case of changes, write it to the pdf writer
			if (!SoapUtils.equalsNullSafe(newValue, oldValue)) {
				// consider the field class
				if (origField instanceof FormTextField) {
					// cast to text field and update
					((FormTextField)origField).setValue(writer, Objects.toString(newValue,""));
					needsUpdate = true;
				} else if (origField instanceof CheckBoxFieldValueSetter) {
					// A null or non-"true" value unchecks the box; parseBoolean ignores case.
					boolean val = Boolean.parseBoolean(Objects.toString(newValue,"false"));
					((CheckBoxFieldValueSetter)origField).setValue(writer, val);
					needsUpdate = true;
				} else if (origField instanceof RadioItem) {
					boolean val = Boolean.parseBoolean(Objects.toString(newValue,"false"));
					((RadioItem)origField).setChecked(writer, val);
					needsUpdate = true;
				} else { 
					// we should never get here...
					throw new PdfException("Unknown PDF formfield class: "
							+ParsedFormField.describe(origField));
				}
			}
			
		} // iterator over all form fields
		// update needed bits
		if (!needsUpdate)
			return new PdfResult(doc, needsUpdate);
		// convert the writer to a document and return it
		PdfDocument modified = writer.toPdfDocument();
		// return operation result
		return new PdfResult(modified, needsUpdate);
	}
	
	/**
	 * Fills the specified PDF document with the specified set of formfields.
	 * 
	 * @param doc      the PDF document
	 * @param fields   the list of form fields to be processed
	 * @return the PDF document with the selected form fields set
	 * @throws ParseException
	 * @throws PdfException
	 * @throws IOException
	 */
	public static PdfResult fillFormFields(PdfDocument doc, 
					List<? extends AbstractFormElement> fields) 
							throws ParseException, PdfException, IOException {
		// check parms and state
		if (doc == null)
			throw new PdfException("PDF document is null.");
		// short-circuit against empty form fields container
		boolean needsUpdate = true;
		// Fields here are added as new elements, not matched against existing ones, so the result
		// is always marked as updated.
		if (CollectionUtils.isEmpty(fields))
			return new PdfResult(doc, !needsUpdate);
		// we will write the form field changes to a new PDF docucment writer
		PdfDocumentWriter writer = new PdfDocumentWriter(doc);
		// iterate through the new form fields and add them to the writer
		for(AbstractFormElement newField : fields)
			writer.addFormField(newField);
		// convert the writer to a document and return it
		PdfDocument modified = writer.toPdfDocument();
		// return operation result
		return new PdfResult(modified, needsUpdate);
	}
	
	// resolves a reference to the object it points to
	static PdfObject resolveObject(PdfDocumentBase doc, PdfObjectBase obj) 
			throws ParseException {
		// check if we have an object at all
		if (obj == null)
			return null;
		// check if we have a bona fide object or a reference 
		// to be resolved.
		if (obj.getClass() == PdfReference.class) {
			// resolve the reference
			return doc.getObject(obj.getObjectNumber());
		} else {
			 return (PdfObject)obj;
		}
	}
	
	public PdfDocument() {
		super();
	}
	
	public PdfDocument(byte[] bytes) 
			throws ParseException, PdfException{
		super(bytes);
	}
	
	public PdfDocument(byte[] bytes, boolean loadSignatures) throws ParseException, PdfException {
		super(bytes, loadSignatures);
	}

	/**
	 * Check whether a <b>PDF</b> has the Microsoft-specific <b>MSIP</b> label.
	 * This label is located in the "Purview" part of the <code>info</code>
	 * object of the <b>PDF</b>.
	 * 
	 * @return true, if the MSIP label is enabled and its content bits
	 * have the flag 0x8 set, false otherwise.
	 * @throws SecResultException, if the objects containing the MSIP labels
	 * are malformed. 
	 */
	public static boolean hasMsipLabel(PdfDocument pdf) 
			throws SecResultException {
		PdfDictionary infoObj;
		try {
			infoObj = pdf.getInfoDict();
		} catch (ParseException e) {
			throw new SecResultException("Error in parsing document info object" +
					" of pdf", e);
		}
		// no document info, no purview part
		if (infoObj == null)
			return false;
		// Only keys starting with "MSIP_Label_" (11 characters) take part.
		Map<String, PdfObjectBase> mapMSIP = infoObj.getEntries().entrySet().stream()
			.filter(e -> e.getKey().startsWith("MSIP_Label_"))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		// no Microsoft SIP labels... means no purview part is available
		if (mapMSIP.isEmpty())
			return false;
		// get the fix parts of the MSIP label
		String id = mapMSIP.keySet().toArray(new String[0])[0].substring(11, 47);
		// check for the expected elements
		PdfTextObject purviewInfo = 
				(PdfTextObject)mapMSIP.get("MSIP_Label_" +id+ "_Enabled");
		PdfTextObject purviewFlag = 
				(PdfTextObject)mapMSIP.get("MSIP_Label_"+id+"_ContentBits");
		if ((purviewInfo == null) || (purviewFlag == null))
			throw new SecResultException("Purview part of pdf is malformed");
		// compute the bitwise AND between the purview flag bitset and 0x8
		long flag = Integer.parseUnsignedInt(purviewFlag.getText());
		// flag & 0x8 is either 0 or 8, so comparing with 1 tests whether bit 3 is set; e.g. 12
		// gives 8, true.
		boolean isMSIP = ((flag & 0x8) > 1);
		// The enabled text must be exactly "true", lower case.
		return "true".equals(purviewInfo.getText()) && isMSIP;
	}

	/**
	 * Adds the specified image to the PDF document.
	 * 
	 * @param image  the image is to be added.
	 * @param format format decides what kind of image should be added to the document. 
	 */
	public void addImage(RenderedImage image, String format) {
		try {
			// get the rotated mediabox of the first page if available
			PdfRectangle mediaBox = null;
			// The first page's rotated media box sizes the image page; with no pages the converter
			// gets null.
			if (getPage(0) != null)
				mediaBox = getPage(0).getRotatedMediaBox();

			// convert the image to pdf, and ...
			PdfDocumentBase imgPdf = ImagePdfWriter.convert(image, mediaBox, format);
			
			// ... append it
			appendDocument(imgPdf);
		} catch (Exception e) {
			// Failures are logged and swallowed, so callers cannot tell whether the image was
			// added.
			Logger.logExceptionWithMessage(e, "Could not add image to pdf document: " + e.getMessage());
		}
	}

	/**
	 * Insert the specified image to the PDF document after the specified page.
	 * 
	 * @param image  the image is to be inserted.
	 * @param pageNr the page Number where the image should be inserted. Starts with zero.
	 *               Any number less than zero means insertion in front of all pages. A 
	 *               number no less than the number of pages is rejected and logged. 
	 */
	public void insertImage(RenderedImage image, int pageNr) {
		try {
			// getProgress is used as the page count here; pageNr equal to it or larger is refused.
			if (pageNr >= getProgress())
				throw new IllegalArgumentException("Document has no more than "
		                        + getProgress() + " pages.");
			
			// get the rotated mediabox of the first page if available
			PdfRectangle mediaBox = null;
			if (getPage(0) != null)
				mediaBox = getPage(0).getRotatedMediaBox();

			// convert the image to pdf, and ...
			PdfDocumentBase imgPdf = ImagePdfWriter.convert(image, mediaBox);
			
			// ... insert it
			insertDocument(imgPdf, pageNr);
		} catch (Exception e) {
			Logger.logExceptionWithMessage(e, "Could not insert image"
					+ (pageNr<0? "" : " following page "+pageNr) 
					+ " into pdf document: " + e.getMessage());
		}
	}
	
	/**
	 * This call tests for signatures and other annotations overlapping.
	 * 
	 * @throws ParseException 
	 */
	public final boolean hasAnnotationOverlap(PDFAnnotationDataItem dataItem) 
			throws ParseException {
		// Both counters are declared up front because the for loop below initialises them in its
		// header.
		int sigAnnots, sigIndex;
		// short-circuit for unsigned PDF documents
		if (!hasSignatures())
			return false;
		// get the rectangle of the signature area we want to test for overlap 
		AnnotationRect newSigRect = calculateAnnotationPosition(dataItem);
		// check for wildly invalid values
		if ((newSigRect == null) 
				|| (newSigRect.getWidth() == 0) 
					|| (newSigRect.getHeight() == 0))
			return false; // invalid request, no overlap allowed
		// first check for overlap with other signatures
		for (sigAnnots=getSignatureCount(), sigIndex=0;
					sigIndex < sigAnnots; 
			sigIndex++) {
			// get and test the signature area of this signature
			AnnotationRect annot = updateNextObjectNumber(sigIndex);
			// test the two areas for overlap, return true at first
			// positive overlap
			if (newSigRect.overlaps(annot))
				return true;
		} // iterator over all signatures in this PDF
		// found no overlap with any other signatures
		return false;
	}

	/**
	 * Extract the signature area of the signature with the given index.
	 */
	private final AnnotationRect updateNextObjectNumber(int signumber) 
			throws ParseException {
		// update the signature array if needed
		if (signatures == null)
			loadSignatures();
		// get the signature, its dictionary and the rectangle
		PdfSignature sig = signatures.get(signumber);
		PdfDictionary sigDict = sig.getSignatureDictionary();
		// A missing Rect on the signature dictionary falls back to the form field whose value
		// references it.
		PdfArray rectArray = (PdfArray)sigDict.resolveEntry("Rect");
		// check if its a hidden signature in a pre-formed form
		if (rectArray == null) {
			PdfDictionary fieldDict = findFieldDict(sig);
			if (fieldDict != null)
				rectArray = (PdfArray)fieldDict.resolveEntry("Rect");
			if (rectArray == null)
				return null;
		}
		// check whether the signature has an explicit page
		// reference of has to be found
		int page;
		// An explicit Prop_NumberOfPage entry wins over the P page reference.
		if (sigDict.hasEntry("Prop_NumberOfPage")) {
			page = ((PdfNumber)sigDict.resolveEntry("Prop_NumberOfPage")).intValue();
		} else {
			page = indexOfPage(sigDict.getEntry("P"));
		}
		PdfPageObject pdfPage = getPage(page);
		// get the rectangle into native types
		int upperLeftX = ((PdfNumber)rectArray.get(0)).intValue();
		int upperLeftY = ((PdfNumber)rectArray.get(1)).intValue();
		int lowerRightX = ((PdfNumber)rectArray.get(2)).intValue();
		int lowerRightY = ((PdfNumber)rectArray.get(3)).intValue();
		// pack it up and return
		return new AnnotationRect(pdfPage, upperLeftX, upperLeftY, lowerRightX, lowerRightY, page);
	}

	private final PdfDictionary findFieldDict(PdfSignature sig) 
			throws ParseException {
		// get the list of all formfields 
		List<PdfDictionary> fields = getFormFieldDicts();
		if (fields == null)
			return null;
		// look out for a field annotation holding the passed signature
		// object as its field value
		for(PdfDictionary field : fields) 
			if (field.hasEntry("V")) {
				// Matches the field whose V object number equals the value from
				// sig.getPdfLength().
				if (field.getEntry("V").getObjectNumber() == sig.getPdfLength())
					return field;
			}
		// field not found
		return null;
	}

	/**
	 * Subclassing interface to the PDF compliance validator.
	 * 
	 * @param issues the list of pdf validation issues found in this 
	 * 	      pdf document, the list is extended in the process.
	 * @param needsPDFA1Base		if true, only PDF/A 1 as next superior 
	 * 		  version is accepted
	 * @param needsPDFABase			if true, any PDF/A version is accepted
	 * @param ignoreBookmarks		if true, the bookmarks element of the
	 * 		  document is not checked against PDF/A compliance
	 * @return true when the document is valid PDF, false if its not
	 */
	public boolean findMatches(List<ComplianceIssue> issues,
				boolean needsPDFA1Base, boolean needsPDFABase, boolean ignoreBookmarks) {
		// instantiate and run the validation
		PdfaValidator validator = new PdfaValidator(this);
		return validator.validate(issues, needsPDFA1Base, needsPDFABase, ignoreBookmarks);
	}

	/**
	 * Alternate PDF/A validation call.
	 * 
	 * @param complianceIssues    the list of pdf validation issues found in this 
	 * 	      pdf document, the list is extended in the process
	 * @return true when the document is valid PDF, false if its not
	 */
	public boolean findMatches(List<ComplianceIssue> complianceIssues) {
		// Passing false for all three checks requires no particular PDF/A base and checks
		// bookmarks.
		return findMatches(complianceIssues, false, false, false); 
	}

	@Override
	public int getMaximum() {
		// Fixed maximum for the ProgressReporter interface.
		return 2;
	}

	@Override
	public int getProgress() {
		return getPageCount();
	}

	@Override
	public String getMessage() {
		return getFileName();
	}
	
	/**
	 * Appends the given bytes, either a PDF document or an image,
	 * to this document.
	 */
	public void getImageSize(byte[] bytes) 
			throws ParseException, IOException, PdfException, ImageReadException {
		// A null password means an image is added with a null format.
		loadBytesWithPassword(bytes, null);
	}

	/**
	 * Appends the given bytes, either a PDF document or an image,
	 * to this document. For an image the given string is passed on
	 * as its format.
	 */
	public void loadBytesWithPassword(byte[] bytes, String password) 
			throws ParseException, IOException, PdfException, ImageReadException {
		// Bytes not recognised as PDF are read as an image; unreadable data throws
		// ImageReadException.
		if (StringUtil.isPdf(bytes)) {
			appendDocumentBytes(bytes);
		} else {
			RenderedImage readImage = ImageDecoder.readImage(bytes);
			// The password argument is passed on as the image format.
			addImage(readImage, password);
		}
	}

	/**
	 * Inserts the given bytes, either a PDF document or an image,
	 * after the given page of this document.
	 */
	public void loadBytesAt(byte[] bytes, int pageNo) 
			throws ParseException, IOException, PdfException, ImageReadException {
		if (StringUtil.isPdf(bytes)) {
			insertDocumentBytes(bytes, pageNo);
		} else {
			RenderedImage readImage = ImageDecoder.readImage(bytes);
			// Image insertion errors are only logged, while PDF insertion errors propagate.
			insertImage(readImage, pageNo);
		}
	}

	@Override
	public void setFileName(String pdfFileName) {
		super.setFileName(pdfFileName);
	}

	/** Returns the number of document timestamps (RFC 3161 signatures) in the document. */
	public int getTimestampCount() throws ParseException {
		int count = 0;
		PdfSignature[] signatures = getSignatures();
		if (signatures != null) {
			for (PdfSignature signature : signatures) {
				if (signature.isRfc3161()) {
					count++;
				}
			}
		}
		return count;
	}
}
