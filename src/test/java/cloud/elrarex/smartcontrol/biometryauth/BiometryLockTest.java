/*
 * Sets the phone's fingerprint hardware, lock screen and biometric permission through "phone"
 * lines, then calls biometryStatus, authBiometry and authPinCode through the page. The tests check
 * the status list, the prompt and activity lines the session prints and the events the page gets.
 * page() requires isok on every call, so an error such as a missing lock screen is expected as an
 * event, not as a failed answer.
 */
package cloud.elrarex.smartcontrol.biometryauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cloud.elrarex.run.PageShadow;
import cloud.elrarex.run.SessionTestBase;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The biometric and PIN lock as the page asks for it through MainActivity, with the phone's state set by the start command's lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BiometryLockTest extends SessionTestBase {

    /**
     * Returns the whole answer so status() can read its data array.
     */
    private JSONObject page(String call) throws Exception {
        JSONObject answer = new JSONObject(session.page("https://app.native/" + call).text());
        assertTrue(call, answer.getBoolean("isok"));
        return answer;
    }

    private String status() throws Exception {
        // The array is compared as JSON text, so the order of the statuses matters.
        return page("biometryStatus").getJSONArray("data").toString();
    }

    @Test
    public void statusFollowsThePhone() throws Exception {
        session.line("phone fingerprint=enrolled lock=secure grant=USE_BIOMETRIC");
        assertEquals("[\"Enabled\"]", status());
        session.line("phone fingerprint=hardware");
        // Enabled comes first and the fingerprint problems follow: hardware without fingerprints
        // adds No_Enrolled_Fingerprints, and no hardware adds No_Hardware_Fingerprint before it.
        assertEquals("[\"Enabled\",\"No_Enrolled_Fingerprints\"]", status());
        session.line("phone fingerprint=none");
        assertEquals("[\"Enabled\",\"No_Hardware_Fingerprint\",\"No_Enrolled_Fingerprints\"]", status());
        session.line("phone fingerprint=enrolled lock=none");
        // Without a secure lock screen only Enable_KeyGuard_in_Settings is reported, even with
        // fingerprints enrolled.
        assertEquals("[\"Enable_KeyGuard_in_Settings\"]", status());
    }

    @Test
    public void promptCarriesTheTextsAndSuccessOrCancelReachThePage() throws Exception {
        session.line("phone fingerprint=enrolled lock=secure grant=USE_BIOMETRIC");
        page("authBiometry?title=Unlock&subtitle=Smart%20Control&description=Touch%20the%20sensor&cancel=Later");
        // The printed prompt lists title | subtitle | description | cancel text, each decoded from
        // the query.
        session.line("prompt");
        assertTrue(session.out.contains("PROMPT Unlock | Smart Control | Touch the sensor | Later"));
        session.line("prompt succeed");
        assertEquals(1, events("onAuthenticationSucceeded").size());

        page("authBiometry?title=Unlock&subtitle=Smart%20Control&description=Touch%20the%20sensor&cancel=Later");
        // Cancelling sends onCancel and leaves the succeeded count at one.
        session.line("prompt cancel");
        assertEquals(1, events("onCancel").size());
        assertEquals(1, events("onAuthenticationSucceeded").size());
    }

    @Test
    public void promptWaitsForTheBiometricPermission() throws Exception {
        session.line("phone fingerprint=enrolled lock=secure deny=USE_BIOMETRIC");
        page("authBiometry?title=Unlock&subtitle=&description=&cancel=Later");
        session.line("prompt");
        // With USE_BIOMETRIC denied no prompt is shown yet; once the permission is granted the
        // prompt opens, and an error reaches the page as [code, message].
        assertTrue(session.out.contains("PROMPT none"));
        session.line("permission grant");
        session.line("prompt error 7 Too many attempts");
        assertEquals("[7,\"Too many attempts\"]", events("onAuthenticationError").get(0).toString());
    }

    @Test
    public void pinScreenResultReachesThePage() throws Exception {
        session.line("phone lock=secure");
        page("authPinCode?title=Unlock&description=Enter%20your%20PIN");
        session.line("result ok");
        // The credential screen is started with the title and description carried as intent
        // extras.
        assertTrue(session.out.stream().anyMatch(l -> l.startsWith("STARTED android.app.action.CONFIRM_DEVICE_CREDENTIAL")
            && l.contains("android.app.extra.TITLE=Unlock") && l.contains("android.app.extra.DESCRIPTION=Enter your PIN")));
        page("authPinCode?title=Unlock&description=Enter%20your%20PIN");
        session.line("result cancel");
        assertEquals(List.of(true, false), events("authPinCode"));

        session.line("phone lock=none");
        page("authPinCode?title=Unlock&description=Enter%20your%20PIN");
        // With no lock screen the third authPinCode event is the text Enable_KeyGuard_in_Settings
        // instead of a boolean, and no activity is started.
        assertEquals("Enable_KeyGuard_in_Settings", events("authPinCode").get(2));
        assertFalse(session.out.get(session.out.size() - 1).startsWith("STARTED"));
    }
}
