/*
 * Sets choices for person data types as user 1 of organisation 1 and lists them again, each
 * request run through SecPkiApiRequestsTest.execute. A later set for a type replaces its earlier
 * choices, while a set for another type leaves them alone.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.PersonDataChoice;
import welroren.user.bo.UserId;

/**
 * The choices of a person data type that the SecPKI API sets and lists, run through their handlers
 * behind the licence and access check against the test database.
 */
class PersonDataChoiceRequestsTest {

    @Test
    void choicesThatAreSetAreListedForTheirTypeInsteadOfTheEarlierOnes() throws Exception {
        UserId user = new UserId();
        user.setOrgId(1L);
        user.setId(1L);
        // Type 931 first gets "red", then "small" and "large"; type 932 gets "round" and must not
        // show up in the listing of 931.
        setChoices(user, 931, "red");
        setChoices(user, 931, "small", "large");
        setChoices(user, 932, "round");
        PersonDataChoiceRequest get = new PersonDataChoiceRequest();
        get.setPersonDataType(931);
        // The listing is sorted before comparing, so the test does not depend on the order the
        // choices come back in.
        PersonDataChoice[] choices = ((PersonDataChoicesResponse) SecPkiApiRequestsTest.execute(get, user)).getChoices();
        assertArrayEquals(new String[] { "large", "small" },
                Arrays.stream(choices).map(PersonDataChoice::getChoice).sorted().toArray());
    }

    /**
     * Builds one PersonDataChoice per name with only its choice text set, and fails the test
     * unless the answer's status is 0.
     */
    private static void setChoices(UserId user, int type, String... names) throws Exception {
        SetPersonDataChoiceRequest set = new SetPersonDataChoiceRequest();
        set.setPersonDataType(type);
        set.setChoices(Arrays.stream(names).map(name -> {
            PersonDataChoice choice = new PersonDataChoice();
            choice.setChoice(name);
            return choice;
        }).toArray(PersonDataChoice[]::new));
        SecPKIResponse answer = (SecPKIResponse) SecPkiApiRequestsTest.execute(set, user);
        assertEquals(0, answer.getStatusCode(), answer.getStatusMsg());
    }
}
