/*
 * Each constant's operationName is what NotificationScheduler.hasProcessRight checks access
 * against. getAllowedEndpoints tests all constants to build a user's allowed operations.
 */
package welroren.secsignersigg;

public enum ServiceOperation {

    GET_ADMIN_NOTIFICATIONS("welroren.notifications.getAdminNotifications"),
    LICENSE_DETAILS("welroren.secsignid.rest.v1.Licence.getLicenceInfo"),
    GET_ID_SERVER_CERTIFICATE_CONFIGURATION("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration"),
    GET_ID_SERVER_MAIL_CONFIG_CONFIGURATION("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration");

    final String operationName;

    ServiceOperation(String operationName) {
        this.operationName = operationName;
    }
}
