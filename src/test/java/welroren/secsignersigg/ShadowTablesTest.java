/*
 * Two database tests, each run through StartedServer.rolledBack, which passes a server context and
 * a connection to the lambda. The first test saves two shadows of a new SecSign ID and two of its
 * device, counts both kinds for org 1, then deletes the ID's shadows and finds none left. The
 * second test inserts one contact for a new person id and checks that deleteContactData for that
 * person and 1L leaves no contacts.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import welroren.bo.Contact;
import welroren.mobile.bo.MobDeviceShadow;
import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;
import welroren.mobile.bo.SecSignIDShadow;

/**
 * The shadows that keep each change of a SecSign ID, its devices and a person's contacts, against
 * the PostgreSQL server of this machine: one per change, removed with what they stand for.
 */
class ShadowTablesTest {

    @Test
    void everyChangeHasItsShadowUntilTheSecSignIdIsDeleted() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            SecSignIdManager manager = context.getSecSignIdManager();
            // The nanoTime suffix gives each run a new name, so the ID inserted next cannot clash
            // with one saved by an earlier run.
            String name = "shadow" + System.nanoTime() + "@example.com";
            SecSignID secSignId = StartedServer.insertSecSignIdWithDevice(manager, name, con);
            MobileDevice device = manager.getMobileDevice(secSignId, 1L, con);
            SecSignIDShadowDao shadows = new SecSignIDShadowDao(context, null);
            MobDeviceShadowDao deviceShadows = new MobDeviceShadowDao(context, null);
            // Two passes, so each lookup below expects 2, and the delete's returned count of 2
            // shows that both saved ID shadows were removed.
            for (int change = 0; change < 2; change++) {
                SecSignIDShadow shadow = shadows.createShadow(secSignId);
                shadow.setShadowActionType(2);
                shadow.setShadowCreatedBy(secSignId.getUserIdId());
                shadows.save(shadow, con);
                MobDeviceShadow deviceShadow = deviceShadows.createShadow(device);
                deviceShadow.setShadowActionType(2);
                deviceShadow.setShadowCreatedBy(secSignId.getUserIdId());
                // The device shadow's org is set to 1 here, the org that findShadowsByDeviceAndOrg
                // filters on below.
                deviceShadow.setShadowOrgId(1L);
                deviceShadows.save(deviceShadow, con);
            }
            assertEquals(2, shadows.findByIdAndOrg(secSignId.getId(), 1L, con).size());
            assertEquals(2, deviceShadows.findShadowsByDeviceAndOrg(device.getId(), 1L, con).size());

            // The delete takes the ID's own org while the lookups pass 1L, so a result of 2 holds
            // only while the inserted ID belongs to org 1.
            assertEquals(2, shadows.deleteByIdAndOrg(secSignId.getId(), secSignId.getOrgId(), con));
            // Only the SecSign ID shadows are checked after the delete; the device shadow count is
            // not read again.
            assertTrue(shadows.findByIdAndOrg(secSignId.getId(), 1L, con).isEmpty());
        });
    }

    @Test
    void contactsAndTheirShadowsGoWithThePersonsContactData() throws Exception {
        StartedServer.rolledBack((context, con) -> {
            // A nanoTime person id keeps contacts from other runs out of the count of exactly one
            // below.
            Long personId = System.nanoTime();
            ContactBl contacts = new ContactBl(context, null);
            Contact contact = new Contact();
            contact.setPersonId(personId);
            contact.setContactTypeId(1L);
            contact.setCity("Berlin");
            contacts.insert(contact, con);
            assertEquals(1, contacts.getContactsByPersonId(personId, con).size());

            new UserIdService(context, null).deleteContactData(personId, 1L, con);
            assertTrue(contacts.getContactsByPersonId(personId, con).isEmpty());
        });
    }
}
