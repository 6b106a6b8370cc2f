/*
 * Tests MocaaSDK's Facebook calls for a user signed in with Facebook. start ends any Facebook
 * session left by an earlier test, then initializes. loginWithFacebook sets the account
 * LoginManager will report and logs in through the FACEBOOK provider, so Graph answers carry that
 * id. The dialog test sets the recipients GameRequestDialog will return before each call.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;
import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

/** getFBGraphRequest and showFBGameRequestDialog, through MocaaSDK, for a user signed in with Facebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private Host host;

    private void start() {
        LoginManager.getInstance().logOut();
        host = new Host();
        Jobs.initialize(host, GameActivity.config());
    }

    private MocaaApiResult call(Consumer<MocaaListener.ApiListener> job) {
        return Jobs.call(host, job);
    }

    private void loginWithFacebook(String id) {
        LoginManager.setSignedInAccount(id, id + "@example.com", "Fay");
        MocaaApiResult[] result = {null};
        MocaaSDK.login(host.activity(), LoginProviderType.FACEBOOK, (r, userId, email) -> result[0] = r);
        assertTrue(host.await(() -> result[0] != null, 20000));
        assertEquals(1, result[0].getResultCode());
    }

    @Test
    public void graphRequestAnswersForTheFacebookUser() throws Exception {
        start();
        // l::onResult adapts the ApiListener to the logout callback so Jobs.call can wait on it;
        // with nobody signed in, the Graph request then fails with 100205.
        call(l -> MocaaSDK.logout(host.activity(), l::onResult));
        assertEquals(100205, call(l -> MocaaSDK.getFBGraphRequest(host.activity(), "me", l)).getResultCode());
        loginWithFacebook("f7");
        MocaaApiResult me = call(l -> MocaaSDK.getFBGraphRequest(host.activity(), "me", l));
        assertEquals(1, me.getResultCode());
        assertEquals("f7", me.getResponse().getString("id"));
        // Asking for another user's node, f8, fails with 100201 even while signed in.
        assertEquals(100201, call(l -> MocaaSDK.getFBGraphRequest(host.activity(), "f8", l)).getResultCode());
    }

    @Test
    public void gameRequestReportsTheRecipientsPickedOrACancel() throws Exception {
        start();
        loginWithFacebook("f7");
        // setRecipients sets the dialog's next answer: recipients come back joined by commas, and
        // with none the call ends with 100202.
        GameRequestDialog.setRecipients("u2", "u3");
        MocaaApiResult sent = call(l -> MocaaSDK.showFBGameRequestDialog(host.activity(), "Hi", "Join me", 1, l));
        assertEquals(1, sent.getResultCode());
        assertEquals("u2,u3", sent.getResponse().getString("RequestRecipients"));
        GameRequestDialog.setRecipients();
        assertEquals(100202, call(l -> MocaaSDK.showFBGameRequestDialog(host.activity(), "Hi", "Join me", 0, l)).getResultCode());
    }
}
