package welroren.secsignersigg;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Class for signature algorithms.
 */
public abstract class SignatureAlgorithm {

  /**
   * Get the type of the algorithm, used in messages.
   * @return String with the type name
   */
  public abstract String getType();
  
  /**
   * Get the signature algorithm name.
   * @return String with the signature algorithm name
   */
  public abstract String getName();
  
  /**
   * Get the signature algorithm code.
   * @return int with the signature algorithm code
   */
  public abstract int getCode();
  
  /**
   * Get the date that the algorithm expires, i.e. it may be used before that date.
   @param len1 the length of the primary parameter e.g. RSA modulus bit length, or ECC field bit length
   @param len2 an optional additional length parameter, e.g. ECC subgroup Order bit length
   @return the date the algorithm/key combination expires, or null if there is no such date
   */
  public abstract Date getExpirationDate( int len1, int len2 );
  
  /**
   * Get an alternative date from which the algorithm is disallowed.
   * This date will be evaluated at the creation time of the signature.
   * By default it is the same as the expiration date.
   @param len1 the length of the primary parameter e.g. RSA modulus bit length, or ECC field bit length
   @param len2 an optional additional length parameter, e.g. ECC subgroup Order bit length
   @return the date the algorithm key combination expires, or null if there is no such date
   */
  public Date getDisallowedDate( int len1, int len2 ) {
    // By default, the disallow check and the expiry check use the same date.
    return getExpirationDate( len1, len2 );
  }

  /**
   * Check this algorithm/length combination against the dates specified.
   @param verDate the date (time) when the digital signature should be checked,
     or null for checking it now
   @param sigDate the creation time of the signature, or null if the signer did not specify one
   @param len1 the length of the primary parameter e.g. RSA modulus bit length, or ECC field bit length
   @param len2 an optional additional length parameter, e.g. ECC subgroup Order bit length
   @param valid true to throw on a disallowed or expired algorithm and record the message in algoRefs,
     false to only log it
   @param algoRefs an optional list into which result messages are to be put, or null
   @throws VerificationException to indicate a too old or invalid signature if valid is true
    */
    public void checkAgainstDates( Date verDate, Date sigDate, int len1, int len2,
        boolean valid, List<CertEntry> algoRefs ) throws VerificationException {
      String msg;
      Date computedDate;
      DateFormat dateFormatter;
      // The first check tests the signature creation time against the disallowed date. The second
      // tests the verification time against the expiry date.
      computedDate = getDisallowedDate( len1, len2 );
      if ( null != computedDate ) {
        // Without a creation time, the check is only logged. This is a warning when valid is true,
        // and never a failure.
        if ( null==sigDate ) {
          msg = "Cannot check whether it was allowed to use the " + getType() + " "
                + getName() + " employed in the verified signature at the creation time of this signature since the signer did not specify a signature creation time.";
          if ( valid ) {
            Logger.logWarning( msg );
          } else {
            Logger.logTrace( msg );
          }
        } else { // check if current signature date is valid
            // A disallowed date strictly before the creation time fails. Being equal to it passes.
            if ( computedDate.before( sigDate ) ) { // the algorithm was disallowed at the creation time of the signature
              dateFormatter = DateFormat.getDateTimeInstance();
              msg = CertificateMessages.formatMessage( 90001101, new String[] { getType(), dateFormatter.format( computedDate ) } );
              // Messages are recorded only when valid is true. A null algoRefs just skips
              // recording.
              if ( null != algoRefs ) {
                if ( valid ) {
                  algoRefs.add( new CertEntry( getCode(), msg ) );
                }
              }
              if ( valid ) {
                Logger.logError( "Algorithm " + getName() + " with first parameter " + len1 + " bit length and possibly second parameter " + len2 + " bit length was used on " + sigDate );
                throw new VerificationException( msg );
              } else {
                Logger.logTrace( msg );
              }
            }
          }
      }
      // now check expiration dates
      computedDate = getExpirationDate( len1, len2 );
      if ( null != computedDate ) {
        // A null verification time means the expiry is checked against the current time.
        if ( null == verDate ) {
          verDate = new Date(); // today
        }
        if ( computedDate.before( verDate ) ) {
          dateFormatter = DateFormat.getDateTimeInstance();
          msg = CertificateMessages.formatMessage( 90000070, new String[] { getType(), dateFormatter.format( computedDate ) } );
          if ( null != algoRefs && valid ) {
            algoRefs.add( new CertEntry( getCode(), msg ) );
          }
          // When valid is false, expiry only produces a trace log and the method returns normally.
          if ( valid ) { // stop the verification
            throw new VerificationException( msg );
          }  // it suffices to print the error message to the log
          Logger.logTrace( msg );
        }
      }
    }
}
