/*
 * Holds the names that belong to one message: a method name, a base message name, and request and
 * response class names derived with a Req or Res prefix. It also carries request and response
 * classes, which are set later. The derived names are fixed in the constructor, while the classes
 * stay null until their setters run.
 */
package welroren.secsignersigg;

class RequestResponseNames
{
  private String name;
  private String baseName;
  private String requestName;
  private String responseName;
  private Class<?> requestClass;
  private Class<?> responseClass;
/*****************************************************************************************************************/
  public RequestResponseNames (String methodName, String throughoutHyphenatedMessageName)
  {
    this.name = methodName;
    this.baseName = throughoutHyphenatedMessageName;
    //
    String firstSyllable;
    // strip a leading "Req" prefix, otherwise capitalize the first letter
    if (throughoutHyphenatedMessageName.toLowerCase().startsWith ("req") && (3 < throughoutHyphenatedMessageName.length() && Character.isUpperCase (throughoutHyphenatedMessageName.charAt(3))))
    {
      // A name counts as prefixed only if it starts with req in any case and its fourth letter is
      // upper case: ReqSign gives Sign, while request has a lower-case u and is not stripped.
      firstSyllable = throughoutHyphenatedMessageName.substring (3);
    }
    else
    {
      // Otherwise the first letter is upper-cased, so sign and request become Sign and Request. An
      // empty name throws StringIndexOutOfBoundsException, and a null name throws
      // NullPointerException.
      firstSyllable = Character.toUpperCase (throughoutHyphenatedMessageName.charAt (0)) + throughoutHyphenatedMessageName.substring (1);
    }
    // Both names share the stripped part; for example, ReqSign yields ReqSign and ResSign.
    this.requestName = "Req" + firstSyllable;
    this.responseName = "Res" + firstSyllable;
  } // RequestResponseNames
/*****************************************************************************************************************/
  public String getName()
  {
    return this.name;
  }
  /*****************************************************************************************************************/
  public String getBaseName()
  {
    return this.baseName;
  }
  /*****************************************************************************************************************/
  public String getRequestName()
  {
    return this.requestName;
  }
  /*****************************************************************************************************************/
  public String getResponseName()
  {
    return this.responseName;
  }

/*****************************************************************************************************************/
  public void setRequestClass(Class<?> requestClass)
  {
    // Stored as given, with no check that the class matches requestName.
    this.requestClass = requestClass;
  }
/*****************************************************************************************************************/
  public Class<?> getRequestClass()
  {
    return this.requestClass;
  }
/*****************************************************************************************************************/
  public void setResponseClass(Class<?> responseClass)
  {
    // Stored as given, with no check that the class matches responseName.
    this.responseClass = responseClass;
  }
/*****************************************************************************************************************/
  public Class<?> getResponseClass()
  {
    return this.responseClass;
  }
/*****************************************************************************************************************/
} // RequestResponseNames
