/*
 * Lists user attribute names as enum constants, each holding its lower-camel-case string, which
 * getValue returns. Every constant's name is that string with the first letter upper-cased, so
 * AboutMe holds aboutMe.
 */
package welroren.secsignersigg;

public enum UserAttribute {
    /**
     * Declaration order fixes ordinal() and the order of values(), so adding a constant anywhere
     * but the end shifts the ordinals of all later ones.
     */
    AboutMe("aboutMe"),
    AccountEnabled("accountEnabled"),
    AgeGroup("ageGroup"),
    AssignedLicenses("assignedLicenses"),
    AssignedPlans("assignedPlans"),
    Birthday("birthday"),
    BusinessPhones("businessPhones"),
    City("city"),
    CompanyName("companyName"),
    ConsentProvidedForMinor("consentProvidedForMinor"),
    Country("country"),
    CreatedDateTime("createdDateTime"),
    CreationType("creationType"),
    Department("department"),
    DisplayName("displayName"),
    EmployeeHireDate("employeeHireDate"),
    EmployeeId("employeeId"),
    EmployeeOrgData("employeeOrgData"),
    EmployeeType("employeeType"),
    FaxNumber("faxNumber"),
    GivenName("givenName"),
    HireDate("hireDate"),
    Id("id"),
    Identities("identities"),
    ImAddresses("imAddresses"),
    Interests("interests"),
    IsResourceAccount("isResourceAccount"),
    JobTitle("jobTitle"),
    LegalAgeGroupClassification("legalAgeGroupClassification"),
    LicenseAssignmentStates("licenseAssignmentStates"),
    LastPasswordChangeDateTime("lastPasswordChangeDateTime"),
    Mail("mail"),
    MailboxSettings("mailboxSettings"),
    MailNickname("mailNickname"),
    MobilePhone("mobilePhone"),
    MySite("mySite"),
    OfficeLocation("officeLocation"),
    OnPremisesDistinguishedName("onPremisesDistinguishedName"),
    OnPremisesDomainName("onPremisesDomainName"),
    OnPremisesExtensionAttributes("onPremisesExtensionAttributes"),
    OnPremisesImmutableId("onPremisesImmutableId"),
    OnPremisesLastSyncDateTime("onPremisesLastSyncDateTime"),
    OnPremisesProvisioningErrors("onPremisesProvisioningErrors"),
    OnPremisesSamAccountName("onPremisesSamAccountName"),
    OnPremisesSecurityIdentifier("onPremisesSecurityIdentifier"),
    OnPremisesSyncEnabled("onPremisesSyncEnabled"),
    OnPremisesUserPrincipalName("onPremisesUserPrincipalName"),
    OtherMails("otherMails"),
    PasswordPolicies("passwordPolicies"),
    PasswordProfile("passwordProfile"),
    PastProjects("pastProjects"),
    PostalCode("postalCode"),
    PreferredLanguage("preferredLanguage"),
    PreferredName("preferredName"),
    ProvisionedPlans("provisionedPlans"),
    ProxyAddresses("proxyAddresses"),
    Responsibilities("responsibilities"),
    Schools("schools"),
    ShowInAddressList("showInAddressList"),
    SignInSessionsValidFromDateTime("signInSessionsValidFromDateTime"),
    Skills("skills"),
    State("state"),
    StreetAddress("streetAddress"),
    Surname("surname"),
    UsageLocation("usageLocation"),
    UserPrincipalName("userPrincipalName"),
    UserType("userType"),
    Calendar("calendar"),
    CalendarGroups("calendarGroups"),
    CalendarView("calendarView"),
    Calendars("calendars"),
    Contacts("contacts"),
    ContactFolders("contactFolders"),
    CreatedObjects("createdObjects"),
    DirectReports("directReports"),
    Drive("drive"),
    Drives("drives"),
    Events("events"),
    InferenceClassification("inferenceClassification"),
    MailFolders("mailFolders"),
    Manager("manager"),
    MemberOf("memberOf"),
    Messages("messages"),
    Outlook("outlook"),
    OwnedDevices("ownedDevices"),
    OwnedObjects("ownedObjects"),
    Photo("photo"),
    RegisteredDevices("registeredDevices"),
    /**
     * The semicolon ends the constant list; Java allows the trailing comma before it.
     */
    ;

    /**
     * Set once per constant by the constructor and never changed.
     */
    private final String value;

    /**
     * Enum constructors are implicitly private, so only the constants above create values.
     */
    UserAttribute(String value) {
        this.value = value;
    }

    /**
     * Differs from name(): AboutMe.name() gives "AboutMe", getValue() gives "aboutMe"; there is no
     * reverse lookup, and valueOf("aboutMe") throws IllegalArgumentException because valueOf
     * matches constant names.
     */
    public String getValue() {
        return value;
    }
}
