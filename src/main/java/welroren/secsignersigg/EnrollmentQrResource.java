package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Map;
import java.util.Set;

public class EnrollmentQrResource extends RestRequest {

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SecResultException {
        // secsignid
        String pin = getFirstParamValue("secsignid");
        
        if (!StringUtil.isNullOrEmpty(pin)) {
            // email
            String email = getFirstParamValue("email");
            boolean enrollment = isEnrollmentAllowed();
            result = createEnrollmentQr(pin, email, enrollment, ctx, conn);
            // Only SAML sessions get the SecSignID as their session id; other session types are
            // left unchanged.
            if (session instanceof SamlServerSession) {
                Logger.logTrace("Generated QR-Code for enrollment for SAML Session.");
                ((SamlServerSession)session).setSessionId(pin);
            }
        }
        else {
            // A missing or empty SecSignID is reported as a parameter count error.
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> allowedMethods()
    {
        return getOnlyMethods;
    }

    @Override
    public StringBuilder createHtml()
    {
        return null;
    }

    /**
     * Whether a new SecSign ID may be enrolled in this request: the session is a login of an
     * enrollment or of a SAML single sign-on, which sets up the IDs it does not know yet.
     */
    private boolean isEnrollmentAllowed()
    {
        return session instanceof EnrollmentSession || session instanceof SamlServerSession;
    }

    /**
     * Returns the QR code and link with which the app creates the SecSign ID on this server,
     * and whether the ID may be enrolled.
     */
    private Map<String, Object> createEnrollmentQr(String secSignId, String email, boolean enrollment, RequestContext ctx,
            Connection conn) throws SecResultException
    {
        Map<String, Object> qrCode = createAppCreationData(secSignId, email, getOrgIdOrDefault(), ctx, conn);
        qrCode.put("enrollment", enrollment);
        return qrCode;
    }

}
