/*
 * Serves GET /PublicJWKS with the signing public key wrapped as a JWKS, an object whose keys array
 * holds one JWK; any other path or method is rejected.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * REST endpoint to provide the public JWKS.
 */
public class PublicJwksEndpoint
        extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return getOnlyMethods;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn)
            throws SecResultException {
        // Exactly one path parameter equal to PublicJWKS, in any letter case, is accepted; other
        // names or counts raise the matching error.
        if (getPathParamCount() == 1) {
            if ("PublicJWKS".equalsIgnoreCase(getPathParam(0))) {
                result = buildPublicKeys(ctx, conn);
            } else {
                throw unknownParameter();
            }
        } else {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn)
            throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn)
            throws SecResultException {
        throw methodNotAllowed();
    }

    private static Map<String, Object> buildPublicKeys(RequestContext ctx,
                                                       Connection conn) {
        // Only one public key is provided.
        Map<String, Object> JWK = JwtUtil.getPublicJwk();
        // Make response comply with JWKS specification.
        Map<String, Object> response = new HashMap<>();
        // The keys member must be an array even for a single key, hence the singleton list; ctx
        // and conn are not used.
        response.put("keys", Collections.singletonList(JWK));
        return response;
    }
}
