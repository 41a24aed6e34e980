/*
 * Tracks the progress of one smart card reader search. Each CT-API reader has a BigInteger bit
 * mask, each PKCS#11 module has a flag, and there is a PC/SC skip flag plus sets of card and
 * reader names already seen. The constructor pre-completes every part that GeneralOptions turns
 * off, so disabled parts never keep the search open. A search component sets the masks and marks
 * the modules done. isSearchComplete combines all the checks, and the describe methods list what
 * is still outstanding. Only the two name sets are synchronized; the masks and flags are plain
 * fields with no locking.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import welroren.common.GeneralOptions;

/**
 * stores status during smart card search.
 */
public class CardSearchState
{
 /**
  * Each reader mask is tested by its matching isXxxDone method. The start value 0 has no bit set,
  * so the reader is not done until a caller sets every bit that method checks.
  */
 private BigInteger cyberJackStatus = BigInteger.valueOf(0);
 private BigInteger scmHealthStatus = BigInteger.valueOf(0);
 private BigInteger cardStarStatus = BigInteger.valueOf(0);
 private BigInteger cardStarComStatus = BigInteger.valueOf(0);
 private BigInteger kaanStatus = BigInteger.valueOf(0);
 private BigInteger chipdriveStatus = BigInteger.valueOf(0);
 private BigInteger orgaStatus = BigInteger.valueOf(0);
 private BigInteger germanTelematicsStatus = BigInteger.valueOf(0);
 private BigInteger hypercomStatus = BigInteger.valueOf(0);
 private BigInteger cardManStatus = BigInteger.valueOf(0);
 private BigInteger chipdrivePinpadStatus = BigInteger.valueOf(0);
 private BigInteger desktopStatus = BigInteger.valueOf(0);
 private BigInteger omnikeyStatus = BigInteger.valueOf(0);
 private BigInteger cherryStatus = BigInteger.valueOf(0);
 
 /**
  * True when the PC/SC part needs no further work. isSearchComplete requires it and
  * describeMissingDrivers reports it otherwise.
  */
 private boolean pcscSkipped;
 
 /**
  * PKCS#11 module flags. All of them except extraDone take part in isAllPkcs11Done and
  * describeMissingPkcs11.
  */
 private boolean id2Done;
 private boolean zkaDone;
 private boolean safeSignDone;
 private boolean chrMathDone;
 private boolean extraDone;
 private boolean aladdinDone;
 private boolean cardOsDone;
 private boolean safeNetDone;
  
 /**
  * Names already met during this search. They are wrapped as synchronized sets so several threads
  * can add to and query them.
  */
 private Set<String> seenCardNames = Collections.synchronizedSet(new HashSet<String>());
 private Set<String> seenReaderNames = Collections.synchronizedSet(new HashSet<String>());
 /**
  * Set only by markFinished and read only through isFinished.
  */
 private boolean finished;

 /**
  * A reader gets status -1 when its own CT-API option is off, or when isSupportReaderCtapi is off
  * for all of them. BigInteger uses a two's-complement view, so -1 has every bit set and testBit
  * returns true at every index. Such a reader therefore counts as done at once: with CT-API off,
  * isCyberJackDone tests bits 1 to 4 of -1 and returns true.
  */
 public CardSearchState(GeneralOptions options)
 {
     boolean useCtApiReaders = null == options || options.isSupportReaderCtapi();
     if(!options.isSupportedReaderCyberJackCtApi() || !useCtApiReaders) {
         cyberJackStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderKaanCtApi() || !useCtApiReaders) {
         kaanStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderChipdriveCtApi() || !useCtApiReaders) {
         chipdriveStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderOrgaCtApi() || !useCtApiReaders) {
         orgaStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderCardManCtApi() || !useCtApiReaders) {
         cardManStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderChipdrivePinpadCtApi() || !useCtApiReaders) {
         chipdrivePinpadStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderCherryCtApi() || !useCtApiReaders) {
         cherryStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderChipdriveDesktopCtApi() || !useCtApiReaders) {
         desktopStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderScmHealthCtApi() || !useCtApiReaders) {
         scmHealthStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderGermanTelematicsCtApi() || !useCtApiReaders) {
         germanTelematicsStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderHypercomCtApi() || !useCtApiReaders) {
         hypercomStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderCardStarCtApi() || !useCtApiReaders) {
         cardStarStatus = BigInteger.valueOf(-1);
     }
     if(!options.isSupportedReaderOmnikey8751eHealthCtApi() || !useCtApiReaders) {
         omnikeyStatus = BigInteger.valueOf(-1);
     }
     
     if(!options.isSupportedReaderCardStarCtApiCom() || !useCtApiReaders) {
         cardStarComStatus = BigInteger.valueOf(-1);
     }
     
     // When PC/SC support is off, the search starts with that part already skipped.
     pcscSkipped = !options.isSupportReaderPcsc();
         
     // Likewise, with PKCS#11 off every module flag starts as done. extraDone keeps its default of
     // false.
     boolean pkcs11Skipped = !options.isSupportReaderPkcs11();
     id2Done = pkcs11Skipped;
     zkaDone = pkcs11Skipped;
     safeSignDone = pkcs11Skipped;
     chrMathDone = pkcs11Skipped;
     aladdinDone = pkcs11Skipped;
     cardOsDone = pkcs11Skipped;
     safeNetDone = pkcs11Skipped;
 }
 
 public boolean isFinished()
 {
     return finished;
 }

 public void markFinished()
 {
     this.finished = true;
 }

 /**
  * SearchThread uses this to decide when to replace the state with a fresh one. An empty
  * describeMissingDrivers result corresponds to this returning true, because both cover the same
  * readers, modules and PC/SC flag.
  */
 public boolean isSearchComplete() {
     return isAllDriversReady() && isPcscSkipped() && isAllPkcs11Done();
 }

 /**
  * Stops at the first reader that is not done. Twelve readers are checked here; the desktop reader
  * and the CardStar COM reader are not part of the check.
  */
 public boolean isAllDriversReady() {
     return isCyberJackDone()
           && isCardManDone()
           && isHypercomDone()
           && isKaanDone()
           && isOrgaDone()
           && isGermanTelematicsDone()
           && isChipdriveDone()
           && isChipdrivePinpadDone()
           && isCherryDone()
           && isOmnikeyDone()
           && isCardStarDone()
           && isScmHealthDone();
 }

 /**
  * Sets thirteen reader masks to -1, which makes their isXxxDone checks pass. cardStarComStatus
  * keeps its current value.
  */
 public void resetReaderStates() {
     hypercomStatus = BigInteger.valueOf(-1);
     desktopStatus = BigInteger.valueOf(-1);
     omnikeyStatus = BigInteger.valueOf(-1);
     cherryStatus = BigInteger.valueOf(-1);
     chipdrivePinpadStatus = BigInteger.valueOf(-1);
     chipdriveStatus = BigInteger.valueOf(-1);
     orgaStatus = BigInteger.valueOf(-1);
     germanTelematicsStatus = BigInteger.valueOf(-1);
     kaanStatus = BigInteger.valueOf(-1);
     cardManStatus = BigInteger.valueOf(-1);
     cyberJackStatus = BigInteger.valueOf(-1);
     scmHealthStatus = BigInteger.valueOf(-1);
     cardStarStatus = BigInteger.valueOf(-1);
 }

 public boolean isPcscSkipped() {
     return pcscSkipped;
 }

 /**
  * One-way: no method clears this flag again. Only a new CardSearchState starts un-skipped.
  */
 public void skipPcsc() {
     pcscSkipped = true;
 }

 public boolean isAllPkcs11Done() {
     return id2Done && zkaDone && safeSignDone && chrMathDone && aladdinDone && cardOsDone && safeNetDone;
 }

 /**
  * Completes the whole PKCS#11 part in one call. extraDone is left untouched, since it plays no
  * part in isAllPkcs11Done.
  */
 public void markAllPkcs11Done() {
     id2Done = true;
     zkaDone = true;
     safeSignDone = true;
     chrMathDone = true;
     aladdinDone = true;
     cardOsDone = true;
     safeNetDone = true;
 }

 /**
  * Done means bits 1 to 4 are all set; bit 0 and any higher bits are ignored. For example, status
  * 30 (binary 11110) passes, while 14 (binary 01110) fails when i reaches 4.
  */
 public boolean isCyberJackDone() {
     for(int i=1; i<=4; i++) {
         if(!cyberJackStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getCyberJackStatus() {
     return cyberJackStatus;
 }

 /**
  * Replaces the whole mask. To keep bits set earlier, a caller has to merge them in itself, for
  * example with BigInteger.or.
  */
 public void setCyberJackStatus(BigInteger status) {
     this.cyberJackStatus = status;
 }

 public boolean isScmHealthDone() {
     for(int i=1; i<=4; i++) {
         if(!scmHealthStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getScmHealthStatus() {
     return scmHealthStatus;
 }

 public void setScmHealthStatus(BigInteger status) {
     this.scmHealthStatus = status;
 }

 public boolean isCardStarDone() {
     for(int i=1; i<=4; i++) {
         if(!cardStarStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getCardStarStatus() {
     return cardStarStatus;
 }

 public void setCardStarStatus(BigInteger status) {
     this.cardStarStatus = status;
 }

 /**
  * Same bits 1 to 4 rule. This reader is checked neither by isAllDriversReady nor by
  * describeMissingCtApis.
  */
 public boolean isCardStarComDone() {
     for(int i=1; i<=4; i++) {
         if(!cardStarComStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getCardStarComStatus() {
     return cardStarComStatus;
 }

 public void setCardStarComStatus(BigInteger status) {
     this.cardStarComStatus = status;
 }

 public boolean isKaanDone() {
     for(int i=1; i<=4; i++) {
         if(!kaanStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getKaanStatus() {
     return kaanStatus;
 }

 public void setKaanStatus(BigInteger status) {
     this.kaanStatus = status;
 }

 public boolean isChipdriveDone() {
     for(int i=1; i<=4; i++) {
         if(!chipdriveStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getChipdriveStatus() {
     return chipdriveStatus;
 }

 public void setChipdriveStatus(BigInteger status) {
     this.chipdriveStatus = status;
 }

 /**
  * Unlike the other readers, bit 0 is required as well. So 30 (binary 11110) fails here, while 31
  * (binary 11111) passes.
  */
 public boolean isOrgaDone() {
     for(int i=0; i<=4; i++) {
         if(!orgaStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getGermanTelematicsStatus() {
     return germanTelematicsStatus;
 }

 public void setGermanTelematicsStatus(BigInteger status) {
     this.germanTelematicsStatus = status;
 }

 public boolean isGermanTelematicsDone() {
     for(int i=1; i<=4; i++) {
         if(!germanTelematicsStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getOrgaStatus() {
     return orgaStatus;
 }

 public void setOrgaStatus(BigInteger status) {
     this.orgaStatus = status;
 }

 public BigInteger getHypercomStatus() {
     return hypercomStatus;
 }

 public void setHypercomStatus(BigInteger status) {
     this.hypercomStatus = status;
 }

 /**
  * Requires bits 1 to 4 and also bits 48 to 51, which lie beyond the range of an int. A mask of -1
  * still passes, because every bit is set.
  */
 public boolean isHypercomDone() {
     int[] bits = {1, 2, 3, 4, 48, 49, 50, 51};
     for(int i : bits) {
         if(!hypercomStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public boolean isCardManDone() {
     for(int i=1; i<=4; i++) {
         if(!cardManStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getCardManStatus() {
     return cardManStatus;
 }

 public void setCardManStatus(BigInteger status) {
     this.cardManStatus = status;
 }

 public boolean isChipdrivePinpadDone() {
     for(int i=1; i<=4; i++) {
         if(!chipdrivePinpadStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 /**
  * Same bits 1 to 4 rule. The desktop reader is not consulted by isAllDriversReady or by
  * describeMissingCtApis.
  */
 public boolean isDesktopDone() {
     for(int i=1; i<=4; i++) {
         if(!desktopStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getChipdrivePinpadStatus() {
     return chipdrivePinpadStatus;
 }

 public void setChipdrivePinpadStatus(BigInteger status) {
     this.chipdrivePinpadStatus = status;
 }

 public BigInteger getDesktopStatus() {
     return desktopStatus;
 }

 public void setDesktopStatus(BigInteger status) {
     this.desktopStatus = status;
 }

 public boolean isCherryDone() {
     for(int i=1; i<=4; i++) {
         if(!cherryStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getCherryStatus() {
     return cherryStatus;
 }

 public void setCherryStatus(BigInteger status) {
     this.cherryStatus = status;
 }

 public boolean isOmnikeyDone() {
     for(int i=1; i<=4; i++) {
         if(!omnikeyStatus.testBit(i)) {
             return false;
         }
     }
     return true;
 }

 public BigInteger getOmnikeyStatus() {
     return omnikeyStatus;
 }

 public void setOmnikeyStatus(BigInteger status) {
     this.omnikeyStatus = status;
 }

 public boolean isId2Done() {
     return id2Done;
 }

 public void markId2Done() {
     id2Done = true;
 }

 public boolean isZkaDone() {
     return zkaDone;
 }

 public void markZkaDone() {
     zkaDone = true;
 }

 public boolean isSafeSignDone() {
     return safeSignDone;
 }

 public void markSafeSignDone() {
     safeSignDone = true;
 }

 public boolean isChrMathDone() {
     return chrMathDone;
 }

 public void markChrMathDone() {
     chrMathDone = true;
 }

 public boolean isExtraDone() {
     return extraDone;
 }

 public void markExtraDone() {
     extraDone = true;
 }

 public boolean isAladdinDone() {
     return aladdinDone;
 }

 public void markAladdinDone() {
     aladdinDone = true;
 }

 public boolean isCardOsDone() {
     return cardOsDone;
 }

 public void markCardOsDone() {
     cardOsDone = true;
 }

 public boolean isSafeNetDone() {
     return safeNetDone;
 }

 public void markSafeNetDone() {
     safeNetDone = true;
 }

 /**
  * Backed by a synchronized set, so concurrent calls don't corrupt it. Adding a name that is
  * already present has no effect.
  */
 public boolean hasSeenCard(String name) {
     return seenCardNames.contains(name);
 }

 public void addSeenCard(String name) {
     seenCardNames.add(name);
 }

 public boolean hasSeenReader(String name) {
     return seenReaderNames.contains(name);
 }

 public void addSeenReader(String name) {
     seenReaderNames.add(name);
 }

 /**
  * Appends one space-prefixed token, in a fixed order, for each reader whose isXxxDone check
  * fails. It returns an empty string when all of them pass. For example, if only Kaan is
  * unfinished the result is " _ctKaan".
  */
 public String describeMissingCtApis() {
   String missing = "";
   if (!isCyberJackDone()) {
     missing = missing + " _ctCybJk";
   }
   if (!isKaanDone()) {
     missing = missing + " _ctKaan";
   }
   if (!isChipdriveDone()) {
     missing = missing + " _ctTowi";
   }
   if (!isGermanTelematicsDone()) {
     missing = missing + " _ctGerTel";
   }
   if (!isOrgaDone()) {
     missing = missing + " _ctOrga";
   }
   if (!isCardManDone()) {
     missing = missing + " _ctCardM";
   }
   if (!isChipdrivePinpadDone()) {
     missing = missing + " _ctChipP";
   }
   if (!isCherryDone()) {
     missing = missing + " _ctCherry";
   }
   if (!isOmnikeyDone()) {
     missing = missing + " _ctOmnikey8751";
   }
   if (!isCardStarDone()) {
     missing = missing + " _ctCardStarM";
   }
   if (!isScmHealthDone()) {
     missing = missing + " _ctScmHealth";
   }
   if (!isHypercomDone()) {
     missing = missing + " _ctHyp";
   }
   return missing;
 }

 /**
  * Same pattern for the PKCS#11 modules, reading the flags directly. With PKCS#11 disabled in
  * options, the result starts out empty.
  */
 public String describeMissingPkcs11() {
   String missing = "";
   if (!this.id2Done) {
     missing = missing + " _PKCS11_ID2";
   }
   if (!this.zkaDone) {
     missing = missing + " _PKCS11_ZKA";
   }
   if (!this.safeSignDone) {
     missing = missing + " _PKCS11_SAFESIGN";
   }
   if (!this.chrMathDone) {
     missing = missing + " _PKCS11_CHR_MATH";
   }
   if (!this.aladdinDone) {
     missing = missing + " _PKCS11_ALADDIN";
   }
   if (!this.cardOsDone) {
     missing = missing + " _PKCS11_CARDOS";
   }
   if (!this.safeNetDone) {
     missing = missing + " _PKCS11_SAFENET";
   }
   return missing;
 }

 /**
  * Joins the CT-API tokens, then the PKCS#11 tokens, then " _pcsc" when PC/SC has not been
  * skipped.
  */
 public String describeMissingDrivers() {
     StringBuilder missing = new StringBuilder();
     missing.append(describeMissingCtApis()).append(describeMissingPkcs11());
     if (!this.pcscSkipped) {
         missing.append(" _pcsc");
     }
     return missing.toString();
 }
}
