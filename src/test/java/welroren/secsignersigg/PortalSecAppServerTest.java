package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import welroren.user.bo.UserId;

/**
 * The portal requests of the SecPKI API, run by their handler behind the licence and access check.
 */
class PortalSecAppServerTest {

    @Test
    void publicFolderShareIsRefusedWithoutThePortalsFolderService() throws Exception {
        // Only the requester's organisation is set; status 4210 is the answer without the portal's
        // folder service.
        UserId requester = new UserId();
        requester.setOrgId(1L);
        AcceptSharedFolderInvitationResponse answer = (AcceptSharedFolderInvitationResponse) SecPkiApiRequestsTest
                .execute(new AcceptSharedFolderInvitationRequest(), requester);
        assertEquals(4210, answer.getStatusCode());
    }
}
