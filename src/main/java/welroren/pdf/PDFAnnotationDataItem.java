/*
 * Carries every setting for one visible signature annotation in a PDF as a serializable object of
 * plain fields with getters and setters. These settings cover where the annotation goes, how large
 * it is, and which images, colours and text lines it shows. Construction assigns defaults first
 * and then, when another item is passed in, overwrites a chosen subset of fields from it.
 * Placement can come from an explicit position array, from one of the predefined codes 1 to 24, or
 * from a single integer that packs page and offsets, and getPdfPageNumber checks these sources in
 * that order. A static helper writes the main settings of an array of items to the trace log, one
 * line per setting.
 */
package welroren.pdf;

import java.io.Serializable;
import java.util.Arrays;

import welroren.secsignersigg.StringUtil;
import welroren.secsignersigg.Tagged2;
import welroren.secsignersigg.Logger;

public final class PDFAnnotationDataItem implements Serializable {
   /**
    * The fixed value lets previously serialized instances be read back; changing it makes such
    * streams fail to deserialize with an InvalidClassException.
    */
   private static final long serialVersionUID = 20221122001L;
   
	/**
	 * Zero is the constructor default; hasDefaultPosition returns false for it, so
	 * getPdfPageNumber decodes it as a packed integer and gets 0 / 10000 - 1 = -1.
	 */
	public final static int PDF_ANNOTATION_NOT_SPECIFIED = 0;
	/**
	 * Codes 1 to 6 form the first-page group; getPdfPageNumber reports every code in this range as
	 * page 0.
	 */
	public final static int PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE = 1;
	public final static int PDF_ANNOTATION_CENTER_TOP_FIRSTPAGE = 2;
	public final static int PDF_ANNOTATION_RIGHT_TOP_FIRSTPAGE = 3;
	public final static int PDF_ANNOTATION_LEFT_BOTTOM_FIRSTPAGE = 4;
	public final static int PDF_ANNOTATION_CENTER_BOTTOM_FIRSTPAGE = 5;
	public final static int PDF_ANNOTATION_RIGHT_BOTTOM_FIRSTPAGE = 6;
	/**
	 * Codes 7 to 12 form the last-page group; getPdfPageNumber reports them as page -1.
	 */
	public final static int PDF_ANNOTATION_LEFT_TOP_LASTPAGE = 7;
	public final static int PDF_ANNOTATION_CENTER_TOP_LASTPAGE = 8;
	public final static int PDF_ANNOTATION_RIGHT_TOP_LASTPAGE = 9;
	public final static int PDF_ANNOTATION_LEFT_BOTTOM_LASTPAGE = 10;
	public final static int PDF_ANNOTATION_CENTER_BOTTOM_LASTPAGE = 11;
	public final static int PDF_ANNOTATION_RIGHT_BOTTOM_LASTPAGE = 12;
	/**
	 * Codes 13 to 18 have no dedicated branch in getPdfPageNumber and fall to its final else,
	 * which returns 0.
	 */
	public final static int PDF_ANNOTATION_LEFT_TOP_NEWPAGE = 13;
	public final static int PDF_ANNOTATION_CENTER_TOP_NEWPAGE = 14;
	public final static int PDF_ANNOTATION_RIGHT_TOP_NEWPAGE = 15;
	public final static int PDF_ANNOTATION_LEFT_BOTTOM_NEWPAGE = 16;
	public final static int PDF_ANNOTATION_CENTER_BOTTOM_NEWPAGE = 17;
	public final static int PDF_ANNOTATION_RIGHT_BOTTOM_NEWPAGE = 18;
	/**
	 * For codes 19 to 24, getPdfPageNumber returns pdfSignaturePositionOnPage instead of a fixed
	 * page number.
	 */
	public final static int PDF_ANNOTATION_LEFT_TOP_PAGE_SET = 19; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in top left corner
	public final static int PDF_ANNOTATION_CENTER_TOP_PAGE_SET = 20; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in top center position
	public final static int PDF_ANNOTATION_RIGHT_TOP_PAGE_SET = 21; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in top right corner
	public final static int PDF_ANNOTATION_LEFT_BOTTOM_PAGE_SET = 22; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in bottom left corner
	public final static int PDF_ANNOTATION_CENTER_BOTTOM_PAGE_SET = 23; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in bottom center position
	public final static int PDF_ANNOTATION_RIGHT_BOTTOM_PAGE_SET = 24; // first annotation defines set of pages (every page that begins with ...{i}...) and stamps the annotation in bottom right corner
	
	/**
	 * Ids 0 to 25 are meant for pdfSigAnnotContactInfoTypeId; the constructor starts with 0, and
	 * the setter accepts any int without a range check.
	 */
	public final static int SIG_CONTACT_INFO_COMMON_NAME = 0;
	public final static int SIG_CONTACT_INFO_FULL_NAME = 1;
	public final static int SIG_CONTACT_INFO_FIRST_NAME = 2;
	public final static int SIG_CONTACT_INFO_LAST_NAME = 3;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_ORG = 4;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_ORG = 5;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_ORG = 6;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_DEPARTMENT = 7;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_DEPARTMENT = 8;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_DEPARTMENT = 9;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_DEPARTMENT_AND_ORG = 10;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_DEPARTMENT_AND_ORG = 11;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_DEPARTMENT_AND_ORG = 12;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_POSITION = 13;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_POSITION = 14;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_POSITION = 15;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_POSITION_AND_DEPARTMENT = 16;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_POSITION_AND_DEPARTMENT = 17;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_POSITION_AND_DEPARTMENT = 18;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_POSITION_AND_ORG = 19;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_POSITION_AND_ORG = 20;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_POSITION_AND_ORG = 21;

	public final static int SIG_CONTACT_INFO_FULL_NAME_AND_POSITION_AND_DEPARTMENT_AND_ORG = 22;
	public final static int SIG_CONTACT_INFO_FIRST_NAME_AND_POSITION_AND_DEPARTMENT_AND_ORG = 23;
	public final static int SIG_CONTACT_INFO_LAST_NAME_AND_POSITION_AND_DEPARTMENT_AND_ORG = 24;

	/**
	 * The only id here without a name part; it ends the range at 25.
	 */
	public final static int SIG_CONTACT_INFO_ORGANIZATION = 25;	

	/** Determines whether the signed phrase is displayed or not */
   private boolean pdfShowSignedPhrase;
   /** Determines the amount of contact infos to be added to signatures annotation*/
   private int pdfSigAnnotContactInfoTypeId;

	/**
	 * The constructor copies these into pdfSigWidth and pdfSigHeight, so a fresh item is 220 by 70
	 * until the setters change it.
	 */
	public final static int SIG_ANNOTATION_DEFAULT_WIDTH = 220;
	public final static int SIG_ANNOTATION_DEFAULT_HEIGHT = 70;
	/**
	 * Each colour constant holds three components between 0 and 1; the constructor does not assign
	 * them, so pdfSigFontColor and pdfSigBackgroundColor start as null.
	 */
	public final static float SIG_ANNOTATION_DEFAULT_FONTCOLOR[] = {0.0f, 0.0f, 0.0f};
	public final static float SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR[] = {0.9490196f, 0.972549f, 0.9882353f};

	/**
	 * Set to true by the constructor and logged as "display" by logPDFAnnotationDataItem.
	 */
	private boolean pdfDisplayAnnotation;
	/** Determines whether the annotation is left without content */
   private boolean pdfEmptyAnnotationContent;
	
   // BEGIN signed image and signer icon settings
   /** This property determines whether signature is stamped into page content of document or whether signature is stamped as annotation only */
   @Deprecated
   private boolean pdfAddAnnotationAsPageContent;
   /** This property allows to display signed image as signature instead of regular secsigner graphics and annotation specific things */
   @Deprecated
   private byte[] pdfSignatureSignedImage;
   /** This property allows to display signed image along with regular secsigner annotation */
   @Deprecated
   private boolean pdfShowSignedImage;
   /** This property allows to display a user individual image along with regular secsigner annotation */
   private byte[] pdfSignatureSignerIcon;
   /** This property allows to use or not to use a user individual image along with regular secsigner annotation. */
   private boolean pdfShowSignerIcon;
   /** This property adapts the height of the signer icon to the height of the annotation */
   private boolean pdfShowSignerIconAsHighAsAnnotation;
   /** This property defines the position of the secsigner icon on the annotation */
   private int pdfShowSignerIconLayout;
	/** This property specifies the image index of the signer icon */
	private int pdfShowSignerIconIndex;
	// END signed image and signer icon settings
   
   private byte[] pdfSigBackgroundImage;
   /**
    * Starts at 1 and is carried over by the copy constructor.
    */
   private int pdfSigBackgroundImageLayout;
   /**
    * This property determines whether the annotation background is transparent
    */
   private boolean pdfTransparentBackground;
   /**
    * Stored and returned by reference; the copy constructor shares this array with its source, so
    * changing the array's elements through one item shows up in the other.
    */
   private float[] pdfSigBackgroundColor;
   /**
    * Neither frameColor nor frameThickness is copied by the copy constructor, so a copy starts
    * with null and 0.
    */
   private float[] frameColor;
   private int frameThickness;
   /**
    * Unlike the colour arrays, the copy constructor gives each item its own copy of this byte
    * array.
    */
   private byte [] pdfSigUserSignatureImage;
   /** This property adapt the size of signer image to the size of annotation*/
   private boolean pdfSigUserSignatureImageAsHighAsAnnotation;
   /**
    * Starts at layout 2 and index 0 in the constructor; both are copied from a source item.
    */
   private int pdfSigUserSignatureImageLayout;
   private int pdfSigUserSignatureImageIndex;
   /**
    * Defaults to true, while pdfSigBackgroundImageTextOverlay defaults to false.
    */
   private boolean pdfSigUserSignatureImageAsBackgroundImage;
   private boolean pdfSigBackgroundImageTextOverlay;
   
   @Deprecated
   private boolean pdfSigBackgroundImageTextBelow;
   
   // BEGIN Annotation text fields display parameters
   private boolean pdfSigShowDate;
   /**
    * Date and time display both default to true; the date format has no default, stays null and is
    * not copied.
    */
   private boolean pdfSigShowTime;
   private String pdfSigDateFormat;
   /**
    * Defaults to true; the contact text itself is in pdfSigContactInfo.
    */
   private boolean pdfSigShowContactInfo;
   /** Determines whether the reason string is displayed or not */
   private boolean pdfShowReason;
   /** Determines whether the location string is displayed or not */
   private boolean pdfShowLocation;
   /** Determines whether the description string is displayed or not */
   private boolean pdfShowDescription;
   // END Annotation text fields display parameters
   // BEGIN contact infos and reason usage parameter
   private String pdfSigContactInfo;
   /**
    * These text fields start as null. procurationSignerNameAddition is the only one the copy
    * constructor leaves out.
    */
   private String pdfSigReason;
   private String pdfSigUserInitial;
   private String procurationSignerNameAddition;
   private String pdfSigLocation;
   private String pdfSigDescription;
   // END contact infos and reason usage parameter
   
   private int pdfSigPosition;
   
   /**
    * Read only by getPdfPageNumber for the page-set codes 19 to 24; defaults to 0 and is not
    * copied.
    */
   private int pdfSignaturePositionOnPage;
   
   /** allows to define position also with percent */
   private boolean pdfSignaturePositionUsesPercent;
   
   // allows to define position also with array: pdfSigPositionArray[0] = pdfPageNumber; pdfSigPositionArray[1] = posPercentX; pdfSigPositionArray[2] = posPercentY;
   private int[] pdfSigPositionArray;
   /**
    * Width and height default to SIG_ANNOTATION_DEFAULT_WIDTH and SIG_ANNOTATION_DEFAULT_HEIGHT
    * and are copied from a source item.
    */
   private int pdfSigWidth;
   private int pdfSigHeight;
   /**
    * The overall padding and the four per-side paddings all start at 0 and are all copied from a
    * source item.
    */
   private int pdfSigPadding;
   private int paddingLeft;
   private int paddingTop;
   private int paddingRight;
   private int paddingBottom;
   @Deprecated
   private boolean pdfSigAdaptDimensionIfNecessary;
   /**
    * The scale flag and both adjust flags start as false and are not copied.
    */
   private boolean pdfSigScaleAnnotElements;
   /** Whether the annotation width is adjusted */
   private boolean adjustWidth;
   /** Whether the annotation height is adjusted */
   private boolean adjustHeight;
   /**
    * A non-empty value in either of these two names makes hasPositionInFormFieldOrOutline return
    * true.
    */
   private String pdfSigPositionInFormField;
   private String pdfSigPositionInOutlineName;
   @Tagged2
   private String rootDir;
   @Deprecated
   private String pdfSigTextSizeAndPosition;
   /**
    * Regular text defaults to size 10 and initials to size 12.
    */
   private int pdfSigFontSize;
   
   private int pdfSigInitialFontSize;
   private boolean pdfSigInitialHandwritingFontFace;
   private float[] pdfSigFontColor;
   /**
    * The field initializer sets true before the constructor body runs; the copy branch then
    * overwrites it from the source.
    */
   private boolean pdfSigAnnotLabels = true;
 
   // template controlled signature specific parameters
   @Tagged2
   private String[] signatureInfoKeys;
   /**
    * Keys and values are held as two separate arrays, and nothing here checks that their lengths
    * match; both start as null and are not copied.
    */
   @Tagged2
   private String[] signatureInfoValues;
 
   /**
    * Template id, keyword, alignment and language code are not copied, so a copy starts with null,
    * null, 0 and null.
    */
   private Long sigPosTemplateId;
   private String sigPosKeyword;
   private int sigPosAlignment;
   private String languageCode; 
   /**
    * These three flags start false and are all copied from a source item.
    */
   private boolean isEndorsement;
   private boolean isInitials;
   private boolean isAnnotationOnly;
   /* Estimated annotation size*/
   private int estimatedAnnotSize;
   @Tagged2
   private byte[] documentIdVersion; 
   /**
    * Starts false and is not copied.
    */
   private boolean isVirtualFormField;
   
   /**
    * Field initializers run before the constructor body, so every new item, including a copy, has
    * both flags true whatever the source holds.
    */
   private boolean jpgConversion = true;
   private boolean pngTransparency = true;
   
   /**
    * Delegating with null leaves only the defaults assigned at the top of the main constructor.
    */
   public PDFAnnotationDataItem( ) {
	   this(null);
   }
   
   /**
    * Assigns the defaults unconditionally, then overwrites a subset of fields from the given item.
    * With null, the result matches the no-argument constructor.
    */
   public PDFAnnotationDataItem( PDFAnnotationDataItem pdfAnnotationDataItem ) {
	   super();
	   // Defaults come before the copy so that fields the copy branch skips still hold a defined
	   // starting value.
	   this.pdfDisplayAnnotation 							= true;
	   this.pdfEmptyAnnotationContent 						= false;
   	this.pdfShowSignerIcon 								= true;
   	this.pdfSigShowDate 									= true;
   	this.pdfSigShowTime 									= true;
   	this.pdfSigShowContactInfo 							= true;
   	this.pdfShowSignedPhrase 							= true;
   	this.pdfShowReason 									= true;
   	this.pdfShowLocation 								= true;
   	this.pdfShowDescription 							= true;
   	this.pdfSigBackgroundImageTextOverlay 					= false;
   	this.pdfSigBackgroundImageLayout = 1;
   	this.pdfSigPosition 								= PDF_ANNOTATION_NOT_SPECIFIED;
   	this.pdfSigPadding = 0;
   	this.pdfSigWidth = SIG_ANNOTATION_DEFAULT_WIDTH;
	this.pdfSigHeight = SIG_ANNOTATION_DEFAULT_HEIGHT;
	this.pdfSigAnnotContactInfoTypeId = SIG_CONTACT_INFO_COMMON_NAME;
   	this.pdfShowSignerIconLayout							= 2;
	this.pdfShowSignerIconIndex							= 1;
	this.pdfShowSignerIconAsHighAsAnnotation				= false;
   	this.pdfSigUserSignatureImageAsBackgroundImage 		= true;
   	this.pdfSigUserSignatureImageAsHighAsAnnotation 		= false;
   	this.pdfSigUserSignatureImageLayout=2;
   	this.pdfSigUserSignatureImageIndex						= 0;
   	this.pdfSigInitialHandwritingFontFace					= false;
   	this.pdfSigFontSize									= 10;
   	this.pdfSigInitialFontSize							= 12;

	   // Fields this branch does not touch keep their defaults. These are the transparency flag,
	   // frame colour and thickness, date format, procuration addition, position array and
	   // position on page, the percent, scale and adjust flags, the template and language fields,
	   // signature info arrays, estimated size, document id version, the virtual form field flag,
	   // and the deprecated fields.
	   if( pdfAnnotationDataItem != null ) {
		   this.pdfDisplayAnnotation = pdfAnnotationDataItem.getPdfDisplayAnnotation();
		   this.pdfEmptyAnnotationContent = pdfAnnotationDataItem.getPdfEmptyAnnotationContent();
		   // A new array of equal length is filled with System.arraycopy, so later writes into the
		   // source's image bytes do not reach this item.
		   if( pdfAnnotationDataItem.getPdfSigBackgroundImage() != null ) {
			   byte[] pdfSigBackgroundImage = pdfAnnotationDataItem.getPdfSigBackgroundImage();
			   this.pdfSigBackgroundImage = new byte[pdfSigBackgroundImage.length];
			   System.arraycopy(pdfSigBackgroundImage, 0, this.pdfSigBackgroundImage, 0, pdfSigBackgroundImage.length);
		   }
		   this.pdfSigBackgroundImageLayout=pdfAnnotationDataItem.getPdfSigBackgroundImageLayout();
		   this.pdfSigBackgroundImageTextOverlay=pdfAnnotationDataItem.isPdfSigBackgroundImageTextOverlay();
		   // The signer icon is copied the same way, so each item owns its own icon bytes.
		   if( pdfAnnotationDataItem.getPdfSignatureSignerIcon() != null ) {
			   byte[] pdfSigSignerIcon = pdfAnnotationDataItem.getPdfSignatureSignerIcon();
			   this.pdfSignatureSignerIcon = new byte[pdfSigSignerIcon.length];
			   System.arraycopy(pdfSigSignerIcon, 0, this.pdfSignatureSignerIcon, 0, pdfSigSignerIcon.length);
		   }
		   this.pdfShowSignerIcon = pdfAnnotationDataItem.isPdfShowSignerIcon();
		   this.pdfShowSignerIconAsHighAsAnnotation = pdfAnnotationDataItem.isPdfShowSignerIconAsHighAsAnnotation();
		   this.pdfShowSignerIconLayout = pdfAnnotationDataItem.getPdfShowSignerIconLayout();
		   this.pdfShowSignerIconIndex = pdfAnnotationDataItem.getPdfShowSignerIconIndex();
		   // The user signature image is copied the same way as the two images above.
		   if( pdfAnnotationDataItem.getPdfSigUserSignatureImage() != null ) {
			   byte[] pdfSigUserSignatureImage = pdfAnnotationDataItem.getPdfSigUserSignatureImage();
			   this.pdfSigUserSignatureImage = new byte[pdfSigUserSignatureImage.length];
			   System.arraycopy(pdfSigUserSignatureImage, 0, this.pdfSigUserSignatureImage, 0, pdfSigUserSignatureImage.length);
		   }
		   this.pdfSigUserSignatureImageAsBackgroundImage=pdfAnnotationDataItem.isPdfSigUserSignatureImageAsBackgroundImage();
		   this.pdfSigUserSignatureImageAsHighAsAnnotation = pdfAnnotationDataItem.isPdfSigUserSignatureImageAsHighAsAnnotation();
		   this.pdfSigUserSignatureImageLayout=pdfAnnotationDataItem.getPdfSigUserSignatureImageLayout();
		   this.pdfSigUserSignatureImageIndex = pdfAnnotationDataItem.getPdfSigUserSignatureImageIndex();
		   this.pdfSigReason = pdfAnnotationDataItem.getPdfSigReason();
		   this.pdfShowReason=pdfAnnotationDataItem.isPdfShowReason();
		   this.pdfShowSignedPhrase = pdfAnnotationDataItem.isPdfShowSignedPhrase();
		   
		   this.pdfSigUserInitial = pdfAnnotationDataItem.getPdfSigUserInitial();
		   this.pdfSigLocation = pdfAnnotationDataItem.getPdfSigLocation();
		   this.pdfShowLocation=pdfAnnotationDataItem.isPdfShowLocation();
		   this.pdfSigDescription = pdfAnnotationDataItem.getPdfSigDescription();
		   this.pdfShowDescription=pdfAnnotationDataItem.isPdfShowDescription();
		   this.pdfSigShowDate = pdfAnnotationDataItem.getPdfSigShowDate();
	   	   this.pdfSigShowTime = pdfAnnotationDataItem.getPdfSigShowTime();
	   	   this.pdfSigAnnotContactInfoTypeId = pdfAnnotationDataItem.getPdfSigAnnotContactInfoTypeId();
		   this.pdfSigShowContactInfo = pdfAnnotationDataItem.getPdfSigShowContactInfo();
		   this.pdfSigContactInfo = pdfAnnotationDataItem.getPdfSigContactInfo();
		   this.pdfSigPosition = pdfAnnotationDataItem.getPdfSigPosition();
		   this.pdfSigPadding = pdfAnnotationDataItem.getPdfSigPadding();
		   this.paddingLeft = pdfAnnotationDataItem.getPaddingLeft();
		   this.paddingTop = pdfAnnotationDataItem.getPaddingTop();
		   this.paddingRight = pdfAnnotationDataItem.getPaddingRight();
		   this.paddingBottom = pdfAnnotationDataItem.getPaddingBottom();
		   this.pdfSigWidth = pdfAnnotationDataItem.getPdfSigWidth();
		   this.pdfSigHeight = pdfAnnotationDataItem.getPdfSigHeight();
		   // Both colour arrays are assigned by reference, unlike the byte arrays above, so source
		   // and copy share them.
		   this.pdfSigFontColor = pdfAnnotationDataItem.getPdfSigFontColor();
		   this.pdfSigBackgroundColor = pdfAnnotationDataItem.getPdfSigBackgroundColor();
		   this.rootDir = pdfAnnotationDataItem.getRootDir();
		   this.pdfSigFontSize = pdfAnnotationDataItem.getPdfSigFontSize();
		   this.pdfSigAnnotLabels = pdfAnnotationDataItem.isPdfSigAnnotLabels();
		   this.pdfSigInitialFontSize = pdfAnnotationDataItem.getPdfSigInitialFontSize();
		   this.pdfSigInitialHandwritingFontFace = pdfAnnotationDataItem.isPdfSigInitialHandwritingFontFace();
		   this.pdfSigPositionInFormField = pdfAnnotationDataItem.getPdfSigPositionInFormField();
		   this.pdfSigPositionInOutlineName = pdfAnnotationDataItem.getPdfSigPositionInOutlineName();
		   this.isEndorsement = pdfAnnotationDataItem.getIsEndorsement();
		   this.isInitials = pdfAnnotationDataItem.getIsInitials();
		   this.isAnnotationOnly = pdfAnnotationDataItem.getIsAnnotationOnly();
	   }
   }
   
   /**
	 * @param pdfDisplayAnnotation the pdfDisplayAnnotation to set
	 */
	public void setPdfDisplayAnnotation( boolean pdfDisplayAnnotation ) {
		this.pdfDisplayAnnotation = pdfDisplayAnnotation;
	}
	/**
	 * @return the pdfDisplayAnnotation
	 */
	public boolean getPdfDisplayAnnotation() {
		return pdfDisplayAnnotation;
	}
	
	/**
	 * Defaults to false; true means the annotation is left without content.
	 */
	public boolean getPdfEmptyAnnotationContent() {
		return this.pdfEmptyAnnotationContent;
	}
	
	public void setPdfEmptyAnnotationContent( boolean pdfEmptyAnnotationContent ) {
		this.pdfEmptyAnnotationContent = pdfEmptyAnnotationContent;
	}
	
	@Deprecated
	public void setPdfAddAnnotationAsPageContent(boolean pdfAddAnnotationAsPageContent) {
		this.pdfAddAnnotationAsPageContent = pdfAddAnnotationAsPageContent;
	}
	@Deprecated
	public boolean getPdfAddAnnotationAsPageContent() {
		return this.pdfAddAnnotationAsPageContent;
	}
	
	/**
	 * Not set by the constructor, so it starts false and is not copied; logPDFAnnotationDataItem
	 * logs it as "transparency".
	 */
	public void setPdfTransparentBackground(boolean pdfTransparentBackground) {
		this.pdfTransparentBackground=pdfTransparentBackground;
	}

	public boolean getPdfTransparentBackground() {
		return this.pdfTransparentBackground;
	}
	
	/**
	 * @param pdfSigReason the pdfSigReason to set
	 */
	public void setPdfSigReason( String pdfSigReason ) {
		this.pdfSigReason = pdfSigReason;
	}
	/**
	 * @return the pdfSigReason
	 */
	public String getPdfSigReason() {
		return pdfSigReason;
	}

	/**
	 * @param pdfSigContactInfo the pdfSigContactInfo to set
	 */
	public void setPdfSigContactInfo( String pdfSigContactInfo ) {
		this.pdfSigContactInfo = pdfSigContactInfo;
	}
	
	/**
	 * @return the pdfSigContactInfo
	 */
	public String getPdfSigContactInfo() {
		return pdfSigContactInfo;
	}

	/**
	 * @return the pdfSigUserInitial
	 */
	public String getPdfSigUserInitial() {
		return pdfSigUserInitial;
	}
	
	/**
	 * @param pdfSigUserInitial the pdfSigUserInitial to set
	 */
	public void setPdfSigUserInitial( String pdfSigUserInitial ) {
		this.pdfSigUserInitial = pdfSigUserInitial;
	}
	
	/**
	 * @return the procurationSignerNameAddition
	 */
	public String getProcurationSignerNameAddition() {
		return procurationSignerNameAddition;
	}
	
	/**
	 * @param procurationSignerNameAddition the procurationSignerNameAddition to set
	 */
	public void setProcurationSignerNameAddition( String procurationSignerNameAddition) {
		this.procurationSignerNameAddition = procurationSignerNameAddition;
	}

	/**
	 * @param pdfSigShowDate the pdfSigShowDate to set
	 */
	public void setPdfSigShowDate( boolean pdfSigShowDate ) {
		this.pdfSigShowDate = pdfSigShowDate;
	}

	/**
	 * @return the pdfSigShowDate
	 */
	public boolean getPdfSigShowDate() {
		return pdfSigShowDate;
	}

	/**
	 * @param pdfSigShowTime the pdfSigShowTime to set
	 */
	public void setPdfSigShowTime( boolean pdfSigShowTime ) {
		this.pdfSigShowTime = pdfSigShowTime;
	}

	/**
	 * @return the pdfSigShowTime
	 */
	public boolean getPdfSigShowTime() {
		return pdfSigShowTime;
	}

	public String getPdfSigDateFormat() {
		return pdfSigDateFormat;
	}

	public void setPdfSigDateFormat(String pdfSigDateFormat) {
		this.pdfSigDateFormat = pdfSigDateFormat;
	}

	/**
	 * @param pdfSigShowContactInfo the pdfSigShowContactInfo to set
	 */
	public void setPdfSigShowContactInfo( boolean pdfSigShowContactInfo ) {
		this.pdfSigShowContactInfo = pdfSigShowContactInfo;
	}

	/**
	 * @return the pdfSigShowContactInfo
	 */
	public boolean getPdfSigShowContactInfo() {
		return pdfSigShowContactInfo;
	}

	public int getPdfSigAnnotContactInfoTypeId() {
		return pdfSigAnnotContactInfoTypeId;
	}
	
	public void setPdfSigAnnotContactInfoTypeId( int pdfSigAnnotContactInfoTypeId ) {
		this.pdfSigAnnotContactInfoTypeId = pdfSigAnnotContactInfoTypeId;
	}

	/**
	 * @return the pdfSigDescription
	 */
	public String getPdfSigDescription() {
		return pdfSigDescription;
	}
	/**
	 * @param pdfSigDescription the pdfSigDescription to set
	 */
	public void setPdfSigDescription(String pdfSigDescription) {
		this.pdfSigDescription = pdfSigDescription;
	}
	
	public void setPdfSigLocation(String pdfSigLocation) {
		this.pdfSigLocation = pdfSigLocation;
	}

	public String getPdfSigLocation() {
		return pdfSigLocation;
	}
	
	
   /**
	 * @param pdfSigPosition the pdfSigPosition to set
	 */
	public void setPdfSigPosition( int pdfSigPosition ) {
		this.pdfSigPosition = pdfSigPosition;
	}
	/**
	 * @return the pdfSigPosition
	 */
	public int getPdfSigPosition() {
		return pdfSigPosition;
	}
	
	
	/**
	 * Returns true exactly for codes 1 to 24; 0 and any packed position of 25 or more give false.
	 */
	public boolean hasDefaultPosition() {
	   return getPdfSigPosition() >= PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE
         && getPdfSigPosition() <= PDF_ANNOTATION_RIGHT_BOTTOM_PAGE_SET;
	}
	/**
	 * @return the pdf page number
	 */
	public int getPdfPageNumber() {
	   // The array takes precedence over pdfSigPosition. Element 0 is read without a length check,
	   // so an empty array throws ArrayIndexOutOfBoundsException.
	   if(pdfSigPositionArray != null){
	      return pdfSigPositionArray[0];
      }
	   else if(hasDefaultPosition()) {
	      // For example, pdfSigPosition 3 falls in 1 to 6 and yields page 0.
	      if ((getPdfSigPosition() >= PDF_ANNOTATION_LEFT_TOP_FIRSTPAGE)
					&& (getPdfSigPosition() <= PDF_ANNOTATION_RIGHT_BOTTOM_FIRSTPAGE)) {
				return 0;
			}
	      else if((getPdfSigPosition() >= PDF_ANNOTATION_LEFT_TOP_LASTPAGE)
	            && (getPdfSigPosition() <= PDF_ANNOTATION_RIGHT_BOTTOM_LASTPAGE)){
	         return -1;
	      } else if (getPdfSigPosition() >= PDF_ANNOTATION_LEFT_TOP_PAGE_SET && getPdfSigPosition() <= PDF_ANNOTATION_RIGHT_BOTTOM_PAGE_SET) {
	         return  getPdfSignaturePositionOnPage();
	      } else {
	         // Reached only for codes 13 to 18, since every other code from 1 to 24 matched an
	         // earlier branch.
	         return 0;
	      }
   }
	   // calculate position, if there is only calculation integer coded
	   return calcPdfSigPositionArrayFromSigPosition()[0];
   }
	
	public int[] getPdfSigPositionArray() {
	   return pdfSigPositionArray;
	}
	
	public void setPdfSigPositionArray(int[] pdfSigPositionArray) {
	   this.pdfSigPositionArray = pdfSigPositionArray;
	}
	
	/**
	 * The result has the same three-slot layout as pdfSigPositionArray: page, X offset, Y offset.
	 * Nothing is stored, so each call decodes pdfSigPosition again.
	 */
	public int[] calcPdfSigPositionArrayFromSigPosition() {
      // position is coded as (page + 1) * 10000 + posX * 100 + posY
      int pageNumber = pdfSigPosition / 10000 - 1;
      // A negative value is turned into a positive one first. For example, -512 becomes 10000 +
      // 512 = 10512, so its offsets read as X 5 and Y 12, while its page is -512 / 10000 - 1 = -1
      // because Java division truncates toward zero.
      String sig_pos_int_str = String.valueOf(pdfSigPosition < 0 ? 10000-pdfSigPosition : pdfSigPosition);
      int posX = 0;
      int posY = 0;
      try {
         int sig_pos_int_str_len = sig_pos_int_str.length();
         // Offsets are read only from strings longer than four characters; 512 (length 3) leaves X
         // and Y at 0.
         if (sig_pos_int_str_len > 4) {
            // The last four digits split into two-digit X and Y. For "30512", substring(1,3) is
            // "05", giving 5, and the last two characters "12" give 12.
            posX = Integer.parseInt(sig_pos_int_str.substring(sig_pos_int_str_len-4, sig_pos_int_str_len-2));
            posY = Integer.parseInt(sig_pos_int_str.substring(sig_pos_int_str_len-2));
         }
      } catch (NumberFormatException nfex) {
         Logger.logWarning("Error parsing PDF signatures position: "+sig_pos_int_str+" "+nfex.getMessage());
      }
      return new int[] { pageNumber, posX, posY };
   }
	
	/**
	 * @param widthIn100th the pdfSigWidth to set
	 */
	public void setPdfSigWidth( int widthIn100th ) {
		this.pdfSigWidth = widthIn100th;
	}
	/**
	 * @return the pdfSigWidth
	 */
	public int getPdfSigWidth( ) {
		return pdfSigWidth;
	}

	/**
	 * @param heightIn100th the pdfSigHeight to set
	 */
	public void setPdfSigHeight( int heightIn100th ) {
		this.pdfSigHeight = heightIn100th;
	}
	/**
	 * @return the pdfSigHeight
	 */
	public int getPdfSigHeight() {
		return pdfSigHeight;
	}

	/**
	 * @param pdfSigPadding the pdfSigPadding to set
	 */
	public void setPdfSigPadding( int pdfSigPadding ) {
		this.pdfSigPadding = pdfSigPadding;
	}
	/**
	 * @return the pdfSigPadding
	 */
	public int getPdfSigPadding() {
		return pdfSigPadding;
	}

	public int getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public int getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}

	public int getPaddingRight() {
		return paddingRight;
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}

	public int getPaddingBottom() {
		return paddingBottom;
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	@Deprecated
	public boolean isPdfSigAdaptDimensionIfNecessary() {
		return pdfSigAdaptDimensionIfNecessary;
	}

	@Deprecated
	public void setPdfSigAdaptDimensionIfNecessary(boolean pdfSigAdaptDimensionIfNecessary) {
		this.pdfSigAdaptDimensionIfNecessary = pdfSigAdaptDimensionIfNecessary;
	}

	public void setPdfSigScaleAnnotElements(boolean pdfSigScaleAnnotElements) {
		this.pdfSigScaleAnnotElements = pdfSigScaleAnnotElements;
	}
	
	public boolean isPdfSigScaleAnnotElements() {
		return pdfSigScaleAnnotElements;
	}
	
	/**
	 * @param pdfSigPositionInFormField the pdfSigPositionInFormField to set
	 */
	public void setPdfSigPositionInFormField(String pdfSigPositionInFormField) {
		this.pdfSigPositionInFormField = pdfSigPositionInFormField;
	}
	/**
	 * @return the pdfSigPositionInFormField
	 */
	public String getPdfSigPositionInFormField() {
		return pdfSigPositionInFormField;
	}
	
	
	/**
	 * @param pdfSigPositionInOutlineName the pdfSigPositionInOutlineName to set
	 */
	public void setPdfSigPositionInOutlineName(String pdfSigPositionInOutlineName) {
		this.pdfSigPositionInOutlineName = pdfSigPositionInOutlineName;
	}
	/**
	 * @return the pdfSigPositionInOutlineName
	 */
	public String getPdfSigPositionInOutlineName() {
		return pdfSigPositionInOutlineName;
	}
	
	/**
	 * Depends only on the two name strings and ignores pdfSigPosition and the position array.
	 */
	public boolean hasPositionInFormFieldOrOutline() {
	   return StringUtil.isNotEmpty(getPdfSigPositionInFormField()) || StringUtil.isNotEmpty(getPdfSigPositionInOutlineName());
	}
	
	
	@Tagged2
	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}
	@Tagged2
	public String getRootDir() {
		return rootDir;
	}
	@Deprecated
	public void setPdfSigTextSizeAndPosition( String pdfSigTextSizeAndPosition ) {
		this.pdfSigTextSizeAndPosition = pdfSigTextSizeAndPosition;
	}
	@Deprecated
	public String getPdfSigTextSizeAndPosition() {
		return pdfSigTextSizeAndPosition;
	}
	
	public int getPdfSigFontSize() {
		return this.pdfSigFontSize;
	}

	public void setPdfSigFontSize(int pdfSigFontSize) {
		this.pdfSigFontSize = pdfSigFontSize;
	}

	public int getPdfSigInitialFontSize() {
		return pdfSigInitialFontSize;
	}

	public void setPdfSigInitialFontSize(int pdfSigInitialFontSize) {
		this.pdfSigInitialFontSize = pdfSigInitialFontSize;
	}

	public boolean isPdfSigInitialHandwritingFontFace() {
		return pdfSigInitialHandwritingFontFace;
	}

	public void setPdfSigInitialHandwritingFontFace(
			boolean pdfSigInitialHandwritingFontFace) {
		this.pdfSigInitialHandwritingFontFace = pdfSigInitialHandwritingFontFace;
	}

	public void setPdfSigAnnotLabels( boolean pdfSigAnnotLabels ) {
		this.pdfSigAnnotLabels = pdfSigAnnotLabels;
	}
	
	public boolean isPdfSigAnnotLabels() {
		return this.pdfSigAnnotLabels;
	}

	/**
	 * @return the pdfSignatureSignedImage
	 */
	@Deprecated
	public byte[] getPdfSignatureSignedImage() {
		return pdfSignatureSignedImage;
	}
	
	/**
	 * @param pdfSignatureSignedImage the pdfSignatureSignedImage to set
	 */
	@Deprecated
	public void setPdfSignatureSignedImage(byte[] pdfSignatureSignedImage) {
		this.pdfSignatureSignedImage = pdfSignatureSignedImage;
	}
	
	@Deprecated
	public boolean isPdfShowSignedImage() {
		return pdfShowSignedImage;
	}
	@Deprecated
	public void setPdfShowSignedImage(boolean pdfShowSignedImage) {
		this.pdfShowSignedImage = pdfShowSignedImage;
	}
	/**
	 * Returns the stored reference itself, so callers that change the bytes change this item's
	 * icon.
	 */
	public byte[] getPdfSignatureSignerIcon() {
		return pdfSignatureSignerIcon;
	}
	/**
	 * Stores the caller's array without copying; only the copy constructor makes private copies.
	 */
	public void setPdfSignatureSignerIcon(byte[] pdfSignatureSignerIcon) {
		this.pdfSignatureSignerIcon = pdfSignatureSignerIcon;
	}

	public boolean isPdfShowSignerIcon() {
		return pdfShowSignerIcon;
	}

	public void setPdfShowSignerIcon(boolean pdfShowSignerIcon) {
		this.pdfShowSignerIcon = pdfShowSignerIcon;
	}
	
	public boolean isPdfShowSignerIconAsHighAsAnnotation() {
		return pdfShowSignerIconAsHighAsAnnotation;
	}

	/**
	 * The constructor defaults give layout 2 and index 1.
	 */
	public int getPdfShowSignerIconLayout() {
		return pdfShowSignerIconLayout;
	}
	public void setPdfShowSignerIconLayout(int pdfShowSignerIconLayout) {
		this.pdfShowSignerIconLayout=pdfShowSignerIconLayout;
	}
	public int getPdfShowSignerIconIndex() {
		return pdfShowSignerIconIndex;
	}
	
	public void setPdfShowSignerIconIndex(int pdfShowSignerIconIndex) {
		this.pdfShowSignerIconIndex = pdfShowSignerIconIndex;
	}
	
	public int getPdfSigBackgroundImageLayout() {
		return pdfSigBackgroundImageLayout;
	}
	
	public void setPdfSigBackgroundImageLayout(int pdfSigBackgroundImageLayout) {
		this.pdfSigBackgroundImageLayout=pdfSigBackgroundImageLayout;
	}


	public float[] getFrameColor() {
		return frameColor;
	}

	public void setFrameColor(float[] frameColor) {
		this.frameColor = frameColor;
	}

	public int getFrameThickness() {
		return frameThickness;
	}

	public void setFrameThickness(int frameThickness) {
		this.frameThickness = frameThickness;
	}

	
	public boolean isPdfSigUserSignatureImageAsHighAsAnnotation(){
		return pdfSigUserSignatureImageAsHighAsAnnotation;
	}
	
	public void setPdfSigUserSignatureImageAsHighAsAnnotation(boolean pdfSigUserSignatureImageAsHighAsAnnotation){
		this.pdfSigUserSignatureImageAsHighAsAnnotation=pdfSigUserSignatureImageAsHighAsAnnotation;
	}
	
	public int getPdfSigUserSignatureImageLayout() {
		return pdfSigUserSignatureImageLayout;
	}
	
	public void setPdfSigUserSignatureImageLayout(int pdfSigUserSignatureImageLayout) {
		this.pdfSigUserSignatureImageLayout=pdfSigUserSignatureImageLayout;
	}

	public int getPdfSigUserSignatureImageIndex() {
		return pdfSigUserSignatureImageIndex;
	}

	public void setPdfSigUserSignatureImageIndex(int pdfSigUserSignatureImageIndex) {
		this.pdfSigUserSignatureImageIndex = pdfSigUserSignatureImageIndex;
	}

	public boolean isPdfShowReason() {
		return pdfShowReason;
	}

	public void setPdfShowReason(boolean pdfShowReason) {
		this.pdfShowReason = pdfShowReason;
	}
	
	/**
	 * Reads the same field as getPdfSigDescription, so both getter names always return the same
	 * value.
	 */
	public String getPdfSignatureDescription() {
		return pdfSigDescription;
	}
	
	/**
	 * Writes the same field as setPdfSigDescription; the later of the two calls wins.
	 */
	public void setPdfSignatureDescription(String pdfSignatureDescription) {
		pdfSigDescription =pdfSignatureDescription;
	}
	
	public boolean isPdfShowDescription() {
		return pdfShowDescription;
	}

	public void setPdfShowDescription(boolean pdfShowDescription) {
		this.pdfShowDescription = pdfShowDescription;
	}
	
	public boolean isPdfShowLocation() {
		return pdfShowLocation;
	}

	public void setPdfShowLocation(boolean pdfShowLocation) {
		this.pdfShowLocation = pdfShowLocation;
	}
			
	public boolean isAdjustWidth() {
		return adjustWidth;
	}

	public void setAdjustWidth(boolean adjustWidth) {
		this.adjustWidth = adjustWidth;
	}

	public boolean isAdjustHeight() {
		return adjustHeight;
	}

	public void setAdjustHeight(boolean adjustHeight) {
		this.adjustHeight = adjustHeight;
	}
	

	public boolean isPdfShowSignedPhrase() {
		return pdfShowSignedPhrase;
	}
	
	public void setPdfShowSignedPhrase ( boolean pdfShowSignedPhrase ) {
		this.pdfShowSignedPhrase = pdfShowSignedPhrase;
	}

	public void setPdfShowSignerIconAsHighAsAnnotation(
			boolean pdfShowSignerIconAsHighAsAnnotation) {
		this.pdfShowSignerIconAsHighAsAnnotation = pdfShowSignerIconAsHighAsAnnotation;
	}

	/**
	 * Returns the internal array; the copy constructor is the only place that duplicates it.
	 */
	public byte[] getPdfSigBackgroundImage() {
		return pdfSigBackgroundImage;
	}

	/**
	 * Keeps the caller's reference; a later change to that array changes what this item holds.
	 */
	public void setPdfSigBackgroundImage(byte[] pdfSigBackgroundImage) {
		this.pdfSigBackgroundImage = pdfSigBackgroundImage;
	}
	
	public byte[] getPdfSigUserSignatureImage() {
		return pdfSigUserSignatureImage;
	}
	/**
	 * Keeps the caller's reference, as setPdfSigBackgroundImage does.
	 */
	public void setPdfSigUserSignatureImage(byte[] pdfSigUserSignatureImage) {
		this.pdfSigUserSignatureImage = pdfSigUserSignatureImage;
	}
	
	public boolean isPdfSigUserSignatureImageAsBackgroundImage() {
		return pdfSigUserSignatureImageAsBackgroundImage;
	}

	public void setPdfSigUserSignatureImageAsBackgroundImage(
			boolean pdfSigUserSignatureImageAsBackgroundImage) {
		this.pdfSigUserSignatureImageAsBackgroundImage = pdfSigUserSignatureImageAsBackgroundImage;
	}

	public boolean isPdfSigBackgroundImageTextOverlay() {
		return pdfSigBackgroundImageTextOverlay;
	}

	public void setPdfSigBackgroundImageTextOverlay(
			boolean pdfSigBackgroundImageTextOverlay) {
		this.pdfSigBackgroundImageTextOverlay = pdfSigBackgroundImageTextOverlay;
	}

	/**
	 * Starts false, is not copied and is not used by any other member here.
	 */
	public boolean isPdfSigBackgroundImageTextBelow() {
		return pdfSigBackgroundImageTextBelow;
	}

	public void setPdfSigBackgroundImageTextBelow(
			boolean pdfSigBackgroundImageTextBelow) {
		this.pdfSigBackgroundImageTextBelow = pdfSigBackgroundImageTextBelow;
	}

	/**
	 * @return the pdfSigFontColor
	 */
	public float[] getPdfSigFontColor() {
		return pdfSigFontColor;
	}

	/**
	 * @param pdfSigFontColor the pdfSigFontColor to set
	 */
	public void setPdfSigFontColor( float[] pdfSigFontColor ) {
		this.pdfSigFontColor = pdfSigFontColor;
	}

	/**
	 * @return the pdfSigBackgroundColor
	 */
	public float[] getPdfSigBackgroundColor() {
		return pdfSigBackgroundColor;
	}

	/**
	 * @param pdfSigBackgroundColor the pdfSigBackgroundColor to set
	 */
	public void setPdfSigBackgroundColor( float[] pdfSigBackgroundColor ) {
		this.pdfSigBackgroundColor = pdfSigBackgroundColor;
	}

   /**
    * Consulted by getPdfPageNumber only when pdfSigPosition is 19 to 24 and no position array is
    * set.
    */
   public int getPdfSignaturePositionOnPage() {
      return pdfSignaturePositionOnPage;
   }

   public void setPdfSignaturePositionOnPage(int pdfSignaturePositionOnPage) {
      this.pdfSignaturePositionOnPage = pdfSignaturePositionOnPage;
   }

   /**
    * Starts false and is not copied; nothing in this class reads it.
    */
   public boolean isPdfSignaturePositionUsesPercent() {
      return pdfSignaturePositionUsesPercent;
   }

   public void setPdfSignaturePositionUsesPercent(boolean pdfSignaturePositionUsesPercent) {
      this.pdfSignaturePositionUsesPercent = pdfSignaturePositionUsesPercent;
   }

   @Tagged2
   public void setSignatureInfoKeys(String[] signatureInfoKeys) {
      this.signatureInfoKeys = signatureInfoKeys;
   }

   @Tagged2
   public String[] getSignatureInfoKeys() {
      return this.signatureInfoKeys;
   }

   @Tagged2
   public void setSignatureInfoValues(String[] signatureInfoValues) {
      this.signatureInfoValues = signatureInfoValues;
   }

   @Tagged2
   public String[] getSignatureInfoValues() {
      return this.signatureInfoValues;
   }

   /**
    * Boxed Long, so the value is null until set, unlike the int alignment, which starts at 0.
    */
   public Long getSigPosTemplateId() {
      return sigPosTemplateId;
   }

   public void setSigPosTemplateId(Long sigPosTemplateId) {
      this.sigPosTemplateId = sigPosTemplateId;
   }

   public String getSigPosKeyword() {
      return sigPosKeyword;
   }

   public void setSigPosKeyword(String sigPosKeyword) {
      this.sigPosKeyword = sigPosKeyword;
   }

   public int getSigPosAlignment() {
      return sigPosAlignment;
   }

   public void setSigPosAlignment(int sigPosAlignment) {
      this.sigPosAlignment = sigPosAlignment;
   }


   public String getLanguageCode() {
	   return languageCode;
   }

   public void setLanguageCode(String languageCode) {
	   this.languageCode = languageCode;
   }

   public boolean getIsEndorsement() {
	   return isEndorsement;
   }

   public void setIsEndorsement(boolean isEndorsement) {
	   this.isEndorsement = isEndorsement;
   }

   public boolean getIsInitials() {
	   return isInitials;
   }

   public void setIsInitials(boolean isInitials) {
	   this.isInitials = isInitials;
   }
   public boolean getIsAnnotationOnly() {
	   return isAnnotationOnly;
   }

   public void setIsAnnotationOnly(boolean isAnnotationOnly) {
	   this.isAnnotationOnly = isAnnotationOnly;
   }

   /**
    * Starts at 0 and is not carried into copies.
    */
   public int getEstimatedAnnotSize() {
	   return estimatedAnnotSize;
   }

   public void setEstimatedAnnotSize(int estimatedAnnotSize) {
	   this.estimatedAnnotSize = estimatedAnnotSize;
   }
   @Tagged2
   public byte[] getDocumentIdVersion() {
   	return documentIdVersion;
   }
   @Tagged2
   public void setDocumentIdVersion(byte[] documentIdVersion) {
   	this.documentIdVersion = documentIdVersion;
   }
   
   /**
    * Starts false and is left out by the copy constructor.
    */
   public void setIsVirtualFormField(boolean isVirtualFormField) {
	   this.isVirtualFormField = isVirtualFormField;
   }

   public boolean getIsVirtualFormField() {
	   return isVirtualFormField;
   }
   
   /**
    * Both image flags start true through their initializers, so a copy keeps true even when the
    * source set false.
    */
   public boolean isJpgConversion() {
	   return jpgConversion;
   }
   
   public void setJpgConversion(boolean jpgConversion) {
	   this.jpgConversion = jpgConversion;
   }
   
   
   public boolean isPngTransparency() {
	   return pngTransparency;
   }
   
   public void setPngTransparency(boolean pngTransparency) {
	   this.pngTransparency = pngTransparency;
   }

   
   /**
    * Iterates in array order, so the trace lines for each item appear as one block. A null array
    * or a null element throws NullPointerException.
    */
   public static void logPDFAnnotationDataItem(PDFAnnotationDataItem[] pdfAnnotationDataItemArray) {
	   // The one-based counter is formatted with two digits. For example, the third item is "03",
	   // while the hundredth becomes "100" because %02d only pads shorter numbers.
	   int m = 1;
       for (PDFAnnotationDataItem pdfAnnotationDataItem : pdfAnnotationDataItemArray) {
          
          String items = String.format("%02d", m);
    	  Logger.logTrace("PDF Sig annot item "+ items +": endorsement=" + pdfAnnotationDataItem.getIsEndorsement());
    	  Logger.logTrace("PDF Sig annot item "+ items +": initials=" + pdfAnnotationDataItem.getIsInitials());
    	  Logger.logTrace("PDF Sig annot item "+ items +": display=" + pdfAnnotationDataItem.getPdfDisplayAnnotation());
    	  Logger.logTrace("PDF Sig annot item "+ items +": position=" + pdfAnnotationDataItem.getPdfSigPosition());
    	  // Arrays.toString prints "null" for an unset array and lists the elements otherwise, for
    	  // example [2, 5, 12].
    	  Logger.logTrace("PDF Sig annot item "+ items +": position array=" + Arrays.toString(pdfAnnotationDataItem.getPdfSigPositionArray()));
    	  Logger.logTrace("PDF Sig annot item "+ items +": formfield=" + pdfAnnotationDataItem.getPdfSigPositionInFormField());
    	  Logger.logTrace("PDF Sig annot item "+ items +": outline=" + pdfAnnotationDataItem.getPdfSigPositionInOutlineName());
    	  Logger.logTrace("PDF Sig annot item "+ items +": width=" + pdfAnnotationDataItem.getPdfSigWidth());
    	  Logger.logTrace("PDF Sig annot item "+ items +": height=" + pdfAnnotationDataItem.getPdfSigHeight());
    	  Logger.logTrace("PDF Sig annot item "+ items +": padding=" + pdfAnnotationDataItem.getPdfSigPadding());
    	  Logger.logTrace("PDF Sig annot item "+ items +": padding left=" + pdfAnnotationDataItem.getPaddingLeft());
    	  Logger.logTrace("PDF Sig annot item "+ items +": padding top=" + pdfAnnotationDataItem.getPaddingTop());
    	  Logger.logTrace("PDF Sig annot item "+ items +": padding right=" + pdfAnnotationDataItem.getPaddingRight());
    	  Logger.logTrace("PDF Sig annot item "+ items +": padding bottom=" + pdfAnnotationDataItem.getPaddingBottom());
    	  Logger.logTrace("PDF Sig annot item "+ items +": font size=" + pdfAnnotationDataItem.getPdfSigFontSize());
    	  Logger.logTrace("PDF Sig annot item "+ items +": font color=" + Arrays.toString(pdfAnnotationDataItem.getPdfSigFontColor()));
    	  Logger.logTrace("PDF Sig annot item "+ items +": transparency=" + pdfAnnotationDataItem.getPdfTransparentBackground());
    	  Logger.logTrace("PDF Sig annot item "+ items +": bg color=" + Arrays.toString(pdfAnnotationDataItem.getPdfSigBackgroundColor()));
    	  // Concatenating a byte array prints Java's default array text of type and hash code, not
    	  // the image bytes, and null prints as "null".
    	  Logger.logTrace("PDF Sig annot item "+ items +": sig bg image=" + pdfAnnotationDataItem.getPdfSigBackgroundImage());
    	  Logger.logTrace("PDF Sig annot item "+ items +": sig bg image text overlay=" + pdfAnnotationDataItem.isPdfSigBackgroundImageTextOverlay());
    	  Logger.logTrace("PDF Sig annot item "+ items +": sig signer image=" + pdfAnnotationDataItem.getPdfSigUserSignatureImage());
    	  Logger.logTrace("PDF Sig annot item "+ items +": sig signer image as bg=" + pdfAnnotationDataItem.isPdfSigUserSignatureImageAsBackgroundImage());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show signer icon=" + pdfAnnotationDataItem.isPdfShowSignerIcon());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show signer icon height=" + pdfAnnotationDataItem.isPdfShowSignerIconAsHighAsAnnotation());
    	  Logger.logTrace("PDF Sig annot item "+ items +": signer icon=" + pdfAnnotationDataItem.getPdfSignatureSignerIcon());
    	  Logger.logTrace("PDF Sig annot item "+ items +": contactinfo string=" + pdfAnnotationDataItem.getPdfSigContactInfo());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show contactinfo=" + pdfAnnotationDataItem.getPdfSigShowContactInfo());
    	  Logger.logTrace("PDF Sig annot item "+ items +": user initial string=" + pdfAnnotationDataItem.getPdfSigUserInitial());
    	  Logger.logTrace("PDF Sig annot item "+ items +": user procura name addition string=" + pdfAnnotationDataItem.getProcurationSignerNameAddition());
    	  Logger.logTrace("PDF Sig annot item "+ items +": description string=" + pdfAnnotationDataItem.getPdfSigDescription());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show location string=" + pdfAnnotationDataItem.isPdfShowDescription());
    	  Logger.logTrace("PDF Sig annot item "+ items +": location string=" + pdfAnnotationDataItem.getPdfSigLocation());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show location string=" + pdfAnnotationDataItem.isPdfShowLocation());
    	  Logger.logTrace("PDF Sig annot item "+ items +": reason string=" + pdfAnnotationDataItem.getPdfSigReason());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show reason string=" + pdfAnnotationDataItem.isPdfShowReason());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show date=" + pdfAnnotationDataItem.getPdfSigShowDate());
    	  Logger.logTrace("PDF Sig annot item "+ items +": show time=" + pdfAnnotationDataItem.getPdfSigShowTime());
    	  Logger.logTrace("PDF Sig annot item "+ items +": date format=" + pdfAnnotationDataItem.getPdfSigDateFormat());
    	  // Keys and values are logged as two separate lists; pairing them relies on matching
    	  // indexes.
    	  Logger.logTrace("PDF Sig annot item "+ items +": signature info keys=" + Arrays.toString(pdfAnnotationDataItem.getSignatureInfoKeys()));
    	  Logger.logTrace("PDF Sig annot item "+ items +": signature info values=" + Arrays.toString(pdfAnnotationDataItem.getSignatureInfoValues()));
    	  // Incremented after each item's lines, so numbering matches the position in the array
    	  // plus one.
    	  m++;
       }
   }
}
