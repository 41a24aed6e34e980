/*
 * Holds one CRL record: its hash, validity window, import date, raw CRL bytes, CRL number, entry
 * counts and the CA URL it came from. defAttributes returns a fixed list of ten attribute names.
 * Several fields are reached through two spellings of accessor that share one field, so a value
 * set under one name is read back under the other.
 */
package welroren.secpki.bo;

import java.util.Date;

import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.BusinessObject;

/**
 * Business object representing a CRL list record<br> 
 */
public class CRLHistory extends BusinessObject  {

	private static final long serialVersionUID = 100030L;
	
	private String	crlHash;
	private Date	thisUpdate;
	private Date	nextUpdate;
	private Date	importDate;
	private byte[]	crl;
	private ByteKey trustedCaUrl;
	private Long	crlNumber;
	private Integer	crlCount;
	private Integer	crlNewCount;
	private Long	trustedCaUrlId;
	

	/**
	 * Ten names in a fixed order, with the raw CRL bytes last; the ByteKey trustedCaUrl has no
	 * entry here, only its Long id TrustedCAURLId does.
	 */
	private static String[] attributeNames = {
		"CRLHash",
		"ThisUpdate",
		"NextUpdate",
		"Import",
		"CRLCount",
		"CRLNewCount",
		"CRLRemovedCount",
		"CRLNumber",
		"TrustedCAURLId",
		"CRL"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	public ByteKey getTrustedCaUrl() {
		return trustedCaUrl;
	}

	public void setTrustedCaUrl(ByteKey trustedCaUrl) {
		this.trustedCaUrl = trustedCaUrl;
	}

	public String getCrlHash() {
		return crlHash;
	}

	public void setCrlHash(String crlHash) {
		this.crlHash = crlHash;
	}

	public Date getThisUpdate() {
		return thisUpdate;
	}

	public void setThisUpdate(Date thisUpdate) {
		this.thisUpdate = thisUpdate;
	}

	public Date getNextUpdate() {
		return nextUpdate;
	}

	public void setNextUpdate(Date nextUpdate) {
		this.nextUpdate = nextUpdate;
	}

	/**
	 * getImportDate and getImport read the same importDate field, and setImportDate and setImport
	 * both overwrite it, so whichever setter runs last wins.
	 */
	public Date getImportDate() {
		return importDate;
	}

	public void setImportDate(Date importDate) {
		this.importDate = importDate;
	}

	/**
	 * The import date under its column's name "Import", as the data base layer reads and writes it.
	 */
	public Date getImport() {
		return importDate;
	}

	public void setImport(Date importDate) {
		this.importDate = importDate;
	}

	public byte[] getCrl() {
		return crl;
	}

	public void setCrl(byte[] crl) {
		this.crl = crl;
	}

	/**
	 * crlNumber is written here and read back only through getCRLNumber; both spellings reach one
	 * field.
	 */
	public void setCrlNumber(Long crlNumber) {
		this.crlNumber = crlNumber;
	}

	/**
	 * crlCount and crlNewCount are read back only through getCRLCount and getCRLNewCount, matching
	 * the attribute names CRLCount and CRLNewCount.
	 */
	public void setCrlCount(Integer crlCount) {
		this.crlCount = crlCount;
	}

	public void setCrlNewCount(Integer crlNewCount) {
		this.crlNewCount = crlNewCount;
	}
	
	public void setTrustedCaUrlId(Long trustedCaUrlId) {
		this.trustedCaUrlId = trustedCaUrlId;
	}


	public Long getTrustedCaUrlId() {
		return trustedCaUrlId;
	}

	/** The pattern whose set attributes name the columns that a search reads. */
	private transient CRLHistory filter;

	public void setFilter(CRLHistory filter) {
		this.filter = filter;
	}

	/**
	 * Set and read only under the CRL-prefixed spelling, matching the attribute name
	 * CRLRemovedCount.
	 */
	private Integer crlRemovedCount;

	public Integer getCRLCount() {
		return crlCount;
	}

	public Integer getCRLNewCount() {
		return crlNewCount;
	}

	public Integer getCRLRemovedCount() {
		return crlRemovedCount;
	}

	public void setCRLRemovedCount(Integer crlRemovedCount) {
		this.crlRemovedCount = crlRemovedCount;
	}

	public Long getCRLNumber() {
		return crlNumber;
	}
}
