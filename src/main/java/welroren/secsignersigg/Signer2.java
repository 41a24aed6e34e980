package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;
import welroren.user.bo.IdProfile;
import welroren.user.bo.UserId;

/**
 * Representation of a signer with names, email address and identity references.
 */
public class Signer2 extends TransferObject {

  /**
   * Generated serial version ID.
   */
  private static final long serialVersionUID = 6154506812166845875L;
  /**
   * Freetext nick name of the signer.
   */
  private String nickName;
  /**
   * firstName.
   */
  private String firstName;
  /**
   * lastName.
   */
  private String lastName;
  /**
   * name.
   */
  private String name;
  /**
   * email.
   */
  private String email;
  /**
   * The SecSign Id value object.
   */
  private SecSignID secSignId;

  /**
   * The internal user ID.
   */
  private UserId userId;

  /**
   * id profile.
   */
  private IdProfile profile;

  /**
   * The role of this signer.
   */
  private RecipientData.Role handler;

  /**
   * Creates a new signer instance for a user ID without an email address.
   *
   * @param userId The user ID of the signer.
   * @return The new signer instance.
   */
  public static Signer2 ofUser( final UserId userId ) {

    // The String cast picks the user ID constructor; without it the null argument would be
    // ambiguous between the two private constructors.
    return new Signer2( (String)null, userId );
  }

  /**
   * Creates a new signer instance for a user ID and an email address.
   *
   * @param userId   The user ID of the signer.
   * @param userName The email address of the signer.
   * @return The new signer instance.
   */
  public static Signer2 ofUserWithName(
   final UserId userId, final java.lang.String userName ) {

    return new Signer2( userName, userId );
  }

  /**
   * Creates a new signer instance for a SecSign ID without an email address.
   *
   * @param secSignID The SecSign ID of the signer.
   * @return The new signer instance.
   */
  public static Signer2 ofSecSignId( final SecSignID secSignID ) {

    // The cast picks the SecSign ID constructor, whose String parameter is the email.
    return new Signer2( secSignID, (String)null );
  }

  /**
   * Creates a new signer instance for a SecSign ID and an email address.
   *
   * @param secSignID The SecSign ID of the signer.
   * @param name      The email address of the signer.
   * @return The new signer instance.
   */
  public static Signer2 ofSecSignIdWithName(
   final SecSignID secSignID, final java.lang.String name ) {

    return new Signer2( secSignID, name );
  }

  /**
   * Creates a new signer instance based on a profile.
   *
   * @param name  The name of the signer.
   * @param user  The user profile used for missing names and email.
   * @param email The email of the signer.
   * @return The new signer instance.
   */
  public static Signer2 ofProfile( final String name, final IdProfile user, final String email ) {

    // The SecSign ID stays null, so getName falls back to nothing and returns the name set below.
    final Signer2 s = new Signer2( (SecSignID)null, email );
    s.setName( name );
    s.setProfile( user );
    return s;
  }

  /**
   * Creates a minimal signer instance for an email address.
   *
   * @param email The email to use for the reference.
   * @return The resulting internal signer representation.
   */
  public static Signer2 ofName( final java.lang.String email ) {

    // Only the email is set; all name getters return null unless set later.
    final Signer2 signer = new Signer2( (SecSignID)null, email );
    return signer;
  }

  /**
   * Creates a signer instance for a SecSign ID and the user's email.
   *
   * @param userId    The SecSignID of the signer.
   * @param userEmail The email to refer to the user.
   */
  private Signer2( final SecSignID userId, final String userEmail ) {

    this.secSignId = userId;
    this.email = userEmail;
  }

  /**
   * Creates a signer instance for a user ID and the user's email.
   *
   * @param userEmail The email to refer to the user.
   * @param userId    The user ID of the signer.
   */
  private Signer2( final String userEmail, final UserId userId ) {

    // Only the user ID and email are set; the SecSign ID stays null, so getName has no fallback.
    this.setUserId( userId );
    this.email = userEmail;
  }

  /**
   * No argument constructor.
   */
  public Signer2() {

    super();
  }

  /**
   * Setter method for the freetext nick name of the signer.
   *
   * @param nickName Freetext nick name of the signer.
   */
  public void setNickName( final String nickName ) {

    this.nickName = nickName;
  }

  /**
   * Getter method for the first name, falling back to the profile.
   *
   * @return The first name of the signer.
   */
  public String getFirstName() {

    final String result;
    // The profile is used only when no first name was set directly; an empty string set directly
    // still wins.
    if( this.firstName == null && this.profile != null ) {
      result = this.profile.getFirstName();
    } else {
      result = this.firstName;
    }

    return result;
  }

  /**
   * Setter method of the first name of the signer.
   *
   * @param firstName first name of the signer.
   */
  public void setFirstName( final String firstName ) {

    this.firstName = firstName;
  }

  /**
   * Getter method for the signer's last name, falling back to the profile.
   *
   * @return The last name of the signer.
   */
  public String getLastName() {

    final String result;
    // A directly set last name, even empty, takes precedence over the profile.
    if( this.lastName == null && this.profile != null ) {
      result = this.profile.getLastName();
    } else {
      result = this.lastName;
    }

    return result;
  }

  /**
   * Setter method of the last name of the signer.
   *
   * @param lastName last name of the signer.
   */
  public void setLastName( final String lastName ) {

    this.lastName = lastName;
  }

  /**
   * Getter method for the user name, falling back to the SecSign ID.
   *
   * @return The user name of the signer.
   */
  public String getName() {

    final String result;
    // The fallback is the SecSign ID's user name, not the profile, unlike the other name getters.
    if( this.name == null && this.secSignId != null ) {
      result = this.secSignId.getUserName();
    } else {
      result = this.name;
    }

    return result;
  }

  /**
   * Setter method of the user name of the signer.
   *
   * @param name user name of the signer.
   */
  public void setName( final String name ) {

    this.name = name;
  }

  /**
   * Getter method for the signer's email address, falling back to the profile.
   *
   * @return The email of the signer.
   */
  public String getEmail() {

    final String result;
    // The profile email is used only when no email was set directly.
    if( this.email == null && this.profile != null ) {
      result = this.profile.getEmailAddress();
    } else {
      result = this.email;
    }

    return result;
  }

  /**
   * Getter method for the signer's SecSignID.
   *
   * @return The SecSignID for identification of the signer.
   */
  public SecSignID getSecSignId() {

    return this.secSignId;
  }

  /**
   * Getter method for the signer's user ID.
   *
   * @return The user id.
   */
  public UserId getUserId() {

    return this.userId;
  }

  /**
   * Setter method for the signer's user ID.
   *
   * @param userId The user id to set.
   */
  public void setUserId( final UserId userId ) {

    this.userId = userId;
  }

  /**
   * Getter method for the signer's user profile.
   *
   * @return Identity of the signer.
   */
  public IdProfile getProfile() {

    return this.profile;
  }

  /**
   * Setter method for the signer's user profile.
   *
   * @param userProfile Identity of the signer.
   */
  public void setProfile( final IdProfile userProfile ) {

    this.profile = userProfile;
  }

  /**
   * Gets the role of this signer.
   *
   * @return The role of this signer.
   */
  public RecipientData.Role getHandler() {

    return this.handler;
  }

  /**
   * Sets the role of this signer.
   *
   * @param role The role of this signer.
   */
  public void setHandler( final RecipientData.Role role ) {

    this.handler = role;
  }

  /**
   * Composes the user or signer name and email into one concatenated string.
   *
   * @return A concatenated string containing the user's first and last name and email address.
   */
  @Override
  public String toString() {

    // Falls back through the profile for first and last names, so a signer with only a profile
    // still shows its names.
    final StringBuilder name = new StringBuilder( StringUtil.nonNullOrEmpty( this.getFirstName() ) );
    if( name.length() > 0 ) {
      name.append( " " );
    }
    name.append( StringUtil.nonNullOrEmpty( this.getLastName() ) );
    // The space after the last name also separates it from the email part.
    if( name.length() > 0 ) {
      name.append( " " );
    }
    // The user name is used only when both first and last name are empty, and no space follows it.
    if( name.length() < 1 ) {
      name.append( StringUtil.nonNullOrEmpty( this.getName() ) );
    }
    // The email is appended unchecked, so a signer without email prints as <null>.
    name.append( '<' ).append( this.getEmail() ).append( '>' );

    return name.toString();
  }
}
