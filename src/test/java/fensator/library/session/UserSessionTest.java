/*
 * Checks the access level each sample module gets for a guest, a member and answers claiming
 * premium or a legacy pack. signIn parses a server answer into a new UserSession and persists it,
 * and refused expects that parse to throw PurchaseException. Every test starts and ends logged
 * out.
 */
package fensator.library.session;

import fensator.library.application.FensaTorApplication;
import fensator.library.exceptions.PurchaseException;
import fensator.library.session.UserSession.AccessLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    // Sample content: knee_mri is free, thorax_ct premium, head_ct in the legacy pack R_1.
    private static final int KNEE_MRI = 1;
    private static final int THORAX_CT = 2;
    private static final int HEAD_CT = 3;

    /**
     * Levels in the order levels() reads them: knee, thorax, head.
     */
    private static final AccessLevel[] FREE_ONLY = { AccessLevel.FREE, AccessLevel.LIMITED, AccessLevel.LIMITED };

    @Before
    public void copyContent() throws Exception {
        FensaTorApplication.getDatabase().checkDatabase();
        UserSession.logout(false);
    }

    @After
    public void logout() {
        UserSession.logout(false);
    }

    private static AccessLevel[] levels() {
        return new AccessLevel[]{
            UserSession.getAccessLevel(KNEE_MRI), UserSession.getAccessLevel(THORAX_CT), UserSession.getAccessLevel(HEAD_CT) };
    }

    private static void signIn(String answer) throws PurchaseException {
        UserSession session = new UserSession();
        session.parseResponse(answer, "ann", "secret", "n1");
        session.persistSession();
    }

    private static void refused(String answer) {
        try {
            signIn(answer);
            // fail throws an AssertionError, which the catch below does not take, so an answer
            // that is accepted fails the test.
            fail(answer);
        }
        catch (PurchaseException expected) {
            // The answer's premium or pack is refused.
        }
    }

    @Test
    public void aGuestAndAMemberGetTheFreeModulesOnly() throws Exception {
        assertArrayEquals(FREE_ONLY, levels());

        // A premium state without a signature is a member.
        signIn("{\"userId\": 7, \"state\": \"PREMIUM\", \"email\": \"ann@example.org\"}");
        assertFalse(UserSession.isGuest());
        assertFalse(UserSession.isPremium());
        assertArrayEquals(FREE_ONLY, levels());
    }

    @Test
    public void premiumAndLegacyPacksNeedAValidSignature() {
        // A premium state and pack 002 are each refused with a signature that does not verify, and
        // neither leaves a purchase behind.
        refused("{\"userId\": 7, \"state\": \"PREMIUM\", \"signature\": \"c2lnbmF0dXJl\"}");
        refused("{\"userId\": 7, \"state\": \"MEMBER\", \"access002\": \"1\", \"signatureReceipt002\": \"c2lnbmF0dXJl\"}");
        assertFalse(PurchaseVerifier.hasAnyPurchase());
        assertArrayEquals(FREE_ONLY, levels());
    }
}
