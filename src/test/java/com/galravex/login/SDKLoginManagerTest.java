/*
 * Drives SDKLoginManager.INSTANCE end to end through Robolectric screens, using the inherited
 * helpers loginAs, open, type, click, text and waitFor and an accounts record that each test reads
 * back for users, sent codes and bound phones. A test usually starts a flow through the manager,
 * opens the Activity that flow started, fills its fields by view id, clicks, then polls until a
 * callback, toast or account change shows the result. Session assertions read the
 * SharedPreferences that session() opens, so they see what the SDK persisted. Global flags such as
 * LoginConstants.isLogin and LoginConstants.USE_LOGIN are read and written directly.
 */
package com.galravex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galravex.lib.authentication.LoginModuleInterface;
import com.galravex.lib.authentication.SDKServiceUtil;
import com.galravex.lib.network.net.HttpConstant;
import com.galravex.login.bean.ChangePhoneBean;
import com.galravex.login.callback.IChangeCallback;
import com.galravex.login.view.AccountActivity;
import com.galravex.login.view.AccountLogOffActivity;
import com.galravex.login.view.AutoLoginActivity;
import com.galravex.login.view.MoreActivity;
import com.galravex.login.view.PasswordLoginActivity;
import com.galravex.login.view.RealNameActivity;
import com.galravex.login.view.SetNewPasswordActivity;
import com.galravex.login.view.VerifitionActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SDKLoginManagerTest extends LoginTestBase {
    /**
     * The manager is a shared singleton, so callbacks, the quick-login object and the log-off flag
     * set by one call stay visible to later calls in the same test.
     */
    private final SDKLoginManager sdk = SDKLoginManager.INSTANCE;

    /**
     * Opens the preferences file holding the login session; tests read its X-Token and mobile keys
     * with "" as default, so a cleared or absent value compares as "".
     */
    private static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("xqhy_sp_login", Context.MODE_PRIVATE);
    }

    @Test
    public void loginGivesTheServersUserOrADefeatWithCodeAndMessage() {
        Login login = loginAs("player1", "secret1");

        assertEquals(accounts.user("player1").uid, login.user.getUid());
        assertEquals("player1", login.user.getUsername());
        assertTrue(LoginConstants.isLogin);
        // The same user must be visible through the login service interface, and its token must
        // already be stored in the session.
        LoginModuleInterface service = SDKServiceUtil.getLoginService();
        assertEquals(login.user.getUid(), service.getUserId());
        assertEquals("player1", service.getUserUserName());
        assertEquals(login.user.getToken(), session().getString("X-Token", ""));

        // A second account lets a wrong password be tried against a user that exists; the defeat
        // carries the server's code 20002 and its message in Login.code and Login.msg.
        accounts.addUser("player2", "right-one");
        Login wrongPassword = loginAs("player2", "wrong-one");
        assertEquals(Integer.valueOf(20002), wrongPassword.code);
        assertEquals("密码错误", wrongPassword.msg);

        // Any channel other than ch1 is refused with the SDK's parameter-error code and message.
        Login wrongChannel = new Login();
        sdk.login(game, "g1", "other-channel", wrongChannel);
        assertEquals(Integer.valueOf(LoginConstants.LOGIN_PARAMS_ERROR_CODE), wrongChannel.code);
        assertEquals(LoginConstants.LOGIN_PARAMS_ERROR_MSG, wrongChannel.msg);
    }

    @Test
    public void withoutLoginPermissionNothingStartsAndThePlayerIsTold() {
        // With login permission off, login and autoLogin must start no screen, leave user and code
        // null and only show the network-error toast.
        LoginConstants.USE_LOGIN = 0;
        Login login = new Login();

        sdk.login(game, "g1", "ch1", login);
        sdk.autoLogin(game, "g1", "ch1", login);

        assertTrue(startedScreens().isEmpty());
        assertNull(login.user);
        assertNull(login.code);
        assertEquals("网络错误，请检查网络连接", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoLoginWithoutSessionRegistersOnThePasswordScreenThenRenewsTheSession() {
        // With no stored session, autoLogin goes through AutoLoginActivity to the password screen,
        // where btn_register creates the account and completes this same Login object.
        Login first = new Login();
        sdk.autoLogin(game, "g1", "ch1", first);
        open(AutoLoginActivity.class);
        PasswordLoginActivity screen = open(PasswordLoginActivity.class);
        type(screen, "et_login_account", "newbie1");
        type(screen, "et_login_password", "pass123");
        click(screen, "btn_register");
        waitFor(() -> first.user != null);

        // A registration shows on the user (isReigster() is 1, first login true) and in
        // HttpConstant.SDK_IS_REGISTER, and the password screen finishes.
        assertEquals(1, first.user.isReigster());
        assertEquals(Boolean.TRUE, first.user.is_first_login());
        assertTrue(screen.isFinishing());
        assertTrue(HttpConstant.SDK_IS_REGISTER);
        // a new account has no real-name check yet, so the check opens
        assertTrue(open(RealNameActivity.class).getIntent().hasExtra("data"));

        // The one-element array lets the lambda keep the renewed token; the next autoLogin must
        // return the same uid with exactly that token, which differs from the registration token,
        // and no longer as a first login.
        String[] renewed = {null};
        sdk.refreshToken(token -> renewed[0] = token);
        Login again = new Login();
        sdk.autoLogin(game, "g1", "ch1", again);
        open(AutoLoginActivity.class);
        waitFor(() -> again.user != null);
        assertEquals(first.user.getUid(), again.user.getUid());
        assertNotEquals(first.user.getToken(), again.user.getToken());
        assertEquals(again.user.getToken(), renewed[0]);
        assertEquals(Boolean.FALSE, again.user.is_first_login());
    }

    @Test
    public void autoLoginKeepsTheSessionAndLeavesTheUsersClipboardText() {
        // autoLogin over a live session must keep the stored token and leave the text the player
        // put on the clipboard unchanged.
        Login login = loginAs("player1", "secret1");
        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "see you at 8"));

        sdk.autoLogin(game, "g1", "ch1", new Login());

        assertEquals(login.user.getToken(), session().getString("X-Token", ""));
        assertEquals("see you at 8", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void quickLoginFallsBackToPasswordLoginWithAndWithoutKey() {
        // An empty key, and a set key whose prefetch result is false, both end on the password
        // screen; with the key a quick-login object is still created.
        sdk.yiDunLogin(game, "");
        open(PasswordLoginActivity.class);

        HttpConstant.YIDUN_KEY = "business-1";
        sdk.yiDunLogin(game, "business-1");
        assertNotNull(sdk.getQuickLogin());
        open(PasswordLoginActivity.class);
        assertFalse(SDKLoginManager.prefetchResult);
    }

    @Test
    public void logoutClearsTheSessionClosesTheScreensAndTellsTheGame() {
        // The account centre is opened first so the test can check that logout finishes it, and
        // the callback is added before logout so it sees the call.
        loginAs("player1", "secret1");
        sdk.gameAccount(game);
        AccountActivity centre = open(AccountActivity.class);
        boolean[] loggedOut = {false};
        sdk.addLogoutCallback(() -> loggedOut[0] = true);

        // Logout goes through the login service interface, not the manager, yet must reach the
        // manager's callback, reset isLogin, empty the user id and clear the stored token.
        SDKServiceUtil.getLoginService().logout();

        assertTrue(loggedOut[0]);
        assertFalse(LoginConstants.isLogin);
        assertEquals("", SDKServiceUtil.getLoginService().getUserId());
        assertEquals("", session().getString("X-Token", ""));
        assertTrue(centre.isFinishing());
    }

    @Test
    public void updateGameIdReportsTheGameOfTheLoggedInUser() {
        loginAs("player1", "secret1");

        // The report is sent asynchronously, so the test polls the account record until its gameId
        // becomes g2.
        sdk.updateGameId("g2");

        waitFor(() -> "g2".equals(accounts.user("player1").gameId));
    }

    @Test
    public void accountCentreShowsTheUserAndOpensMore() {
        Login login = loginAs("player1", "secret1");
        sdk.gameAccount(game);
        AccountActivity centre = open(AccountActivity.class);

        // The name line carries both username and uid; an account with no phone shows the
        // unbound-phone text.
        assertTrue(text(centre, "tv_account_name").contains("player1"));
        assertTrue(text(centre, "tv_account_name").contains(login.user.getUid()));
        assertEquals("未绑定手机号", text(centre, "tv_account_mobile"));
        click(centre, "btn_account_more");
        open(MoreActivity.class);
    }

    @Test
    public void realNameCheckRefusesABadIdCardAndTellsTheGameTheAgeGroup() {
        loginAs("player1", "secret1");
        // -1 means no answer yet; it must still be -1 after the refused ID, so a refused number
        // reports no age group.
        int[] age = {-1};
        sdk.setIdentificationCallback(ageStatus -> age[0] = ageStatus);
        sdk.openIdentification(game);
        RealNameActivity screen = open(RealNameActivity.class);
        type(screen, "et_real_name", "张三");
        type(screen, "et_id_card", "110105194912310021");
        click(screen, "btn_real_name_submit");
        waitFor(() -> "身份证号无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, age[0]);

        // Same name, and a number differing only in its last character; this one is accepted, the
        // callback and the account record both get age group 2, and the screen finishes.
        type(screen, "et_id_card", "11010519491231002X");
        click(screen, "btn_real_name_submit");
        waitFor(() -> age[0] != -1);

        assertEquals(2, age[0]);
        assertEquals(2, accounts.user("player1").ageStatus);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCodeSentToTheBoundPhone() {
        // Binds a phone to the account so the reset flow has a number to send the code to.
        accounts.addUser("player1", "old-secret").mobile = "13800001111";
        ChangePhoneBean[] found = {null};
        int[] error = {0};
        // changeSuccess and changeError record what the forgot-password lookup answers; verified
        // keeps 0 until the verification callback runs.
        sdk.setChangeCallback(new IChangeCallback() {
            @Override
            public void changeSuccess(ChangePhoneBean data) {
                found[0] = data;
            }

            @Override
            public void changeError(int code, String msg) {
                error[0] = code;
            }
        });
        int[] verified = {0};
        sdk.setVerificationCallback(code -> verified[0] = code);
        // An empty key opens the password screen, which holds the forgot-password link.
        sdk.yiDunLogin(game, "");
        PasswordLoginActivity login = open(PasswordLoginActivity.class);
        // An unknown account makes the lookup fail through changeError with code 20001.
        type(login, "et_login_account", "nobody");
        click(login, "tv_forget_password");
        waitFor(() -> error[0] != 0);
        assertEquals(20001, error[0]);

        type(login, "et_login_account", "player1");
        click(login, "tv_forget_password");
        waitFor(() -> found[0] != null);
        VerifitionActivity verify = open(VerifitionActivity.class);
        // The bound number is shown masked, keeping its first three and last four digits:
        // 13800001111 becomes 138****1111.
        assertEquals("138****1111", text(verify, "et_verify_mobile"));
        click(verify, "btn_send_code");
        // The code the server sent is read from the accounts record and typed back, so no real SMS
        // is needed.
        waitFor(() -> accounts.code("13800001111") != null);
        type(verify, "et_verify_code", accounts.code("13800001111"));
        click(verify, "btn_verify");
        waitFor(() -> verified[0] != 0);
        SetNewPasswordActivity reset = open(SetNewPasswordActivity.class);
        // a refused password leaves the phone code's one-time token for another try on the same screen
        type(reset, "et_new_password", "short");
        click(reset, "btn_set_password");
        waitFor(() -> "密码至少6位".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reset.isFinishing());
        type(reset, "et_new_password", "new-secret");
        click(reset, "btn_set_password");
        waitFor(reset::isFinishing);

        assertTrue(accounts.user("player1").hasPassword("new-secret"));
        assertEquals("player1", loginAs("player1", "new-secret").user.getUsername());
    }

    @Test
    public void phoneIsBoundOnlyWithTheRightCode() {
        loginAs("player1", "secret1");
        sdk.gameAccount(game);
        // Binding starts from the account centre's bind button, which opens the verify screen.
        click(open(AccountActivity.class), "btn_account_bind_phone");
        VerifitionActivity bind = open(VerifitionActivity.class);
        type(bind, "et_verify_mobile", "13900002222");
        click(bind, "btn_send_code");
        waitFor(() -> accounts.code("13900002222") != null);
        String code = accounts.code("13900002222");
        // Types a code sure to differ from the real one: if the real code is 000000 it types
        // 111111, otherwise 000000.
        type(bind, "et_verify_code", code.equals("000000") ? "111111" : "000000");
        click(bind, "btn_verify");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The wrong code must leave the account with no phone.
        assertEquals("", accounts.user("player1").mobile);

        type(bind, "et_verify_code", code);
        click(bind, "btn_verify");
        waitFor(bind::isFinishing);

        // After the right code the number is bound on the server and also saved in the session
        // under mobile.
        assertEquals("13900002222", accounts.user("player1").mobile);
        assertEquals("13900002222", session().getString("mobile", ""));
    }

    @Test
    public void accountLogOffMarksTheAccountLogsOutAndCanBeRevoked() {
        loginAs("player1", "secret1");
        boolean[] loggedOut = {false};
        sdk.addLogoutCallback(() -> loggedOut[0] = true);
        // Confirming the log-off marks the account (cancel 1) and logs the player out through the
        // registered callback.
        sdk.startAccountLogOff(game);
        click(open(AccountLogOffActivity.class), "btn_log_off_confirm");
        waitFor(() -> loggedOut[0]);
        assertEquals(1, accounts.user("player1").cancel);

        // A later login still succeeds but flags the user as cancelling, and the manager reports
        // the same flag.
        assertEquals(Integer.valueOf(1), loginAs("player1", "secret1").user.getUser_cancel());
        assertEquals(Integer.valueOf(1), sdk.getAccountLogOffing());
        sdk.gameAccount(game);
        click(open(AccountActivity.class), "btn_account_more");
        MoreActivity more = open(MoreActivity.class);
        // While the log-off is pending, the More screen's button offers to revoke it; the dialog's
        // positive button revokes, setting cancel back to 0, and the label returns to the plain
        // log-off text.
        assertEquals("账号注销中（点此撤销）", text(more, "btn_more_log_off"));
        click(more, "btn_more_log_off");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> accounts.user("player1").cancel == 0);
        waitFor(() -> "注销账号".equals(text(more, "btn_more_log_off")));
    }
}
