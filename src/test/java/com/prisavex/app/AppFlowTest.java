package com.prisavex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's jobs against the API stand-in in stubs/, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private static Process server;

    static {
        try (ServerSocket s = new ServerSocket(0)) {
            int port = s.getLocalPort();
            s.close();
            server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port)).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("api.base.url", "http://127.0.0.1:" + port + "/api/");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @AfterClass public static void stop() { server.destroy(); }

    /** Runs the main looper until the condition holds, letting OkHttp's replies arrive. */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Signs in through LoginActivity's own form, as a player does. */
    static void signIn(String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etUsername)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.btnAuthSubmit).performClick();
        waitFor(login::isFinishing);
    }

    @Test
    public void usedTransactionIdAndFullMatchAreRefusedWithTheServersMessage() throws Exception {
        signIn("player1", "secret123");
        AddMoneyActivity add = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.etAmTrx)).setText("bkused0001");
        add.findViewById(R.id.btnAmSubmit).performClick();
        TextView err = add.findViewById(R.id.tvAmError);
        waitFor(() -> add.findViewById(R.id.btnAmSubmit).isEnabled());
        assertEquals("Transaction ID already used.", err.getText().toString());

        Intent in = new Intent().putExtra("match_id", 4).putExtra("entry_fee", 20.0).putExtra("slots_left", 1);
        JoinMatchActivity join = Robolectric.buildActivity(JoinMatchActivity.class, in).setup().get();
        EditText uid = join.findViewById(R.id.etPlayerUid);
        uid.setText(" ");
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        assertEquals("Enter Free Fire Name and UID for Player 1", ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", join.findViewById(R.id.btnConfirmJoinNow).isEnabled());
        uid.setText("5550001111");
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(() -> join.findViewById(R.id.btnConfirmJoinNow).isEnabled());
        assertEquals("Match is full.", ShadowToast.getTextOfLatestToast());
        assertEquals("5550001111", uid.getText().toString());
        assertEquals(false, join.isFinishing());
    }

    @Test
    public void homeFromTheStartShowsServerBannersCategoriesAndFilledTabs() throws Exception {
        signIn("player1", "secret123");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent home = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        RecyclerView rv = main.findViewById(R.id.rvBanners);
        waitFor(() -> rv.getChildCount() > 0 && rv.getChildAt(0).hasOnClickListeners());
        rv.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CS_4V4", next.getStringExtra("category"));
        ImageView iv = (ImageView) rv.getChildAt(0);
        // Fetched from the stand-in and cropped to the view; the bundled placeholder is smaller.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == iv.getWidth());

        ((ViewGroup) main.findViewById(R.id.categoriesWrap)).getChildAt(1).performClick();
        next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("BR_DUO", next.getStringExtra("category"));
        MatchesActivity list = Robolectric.buildActivity(MatchesActivity.class, next).setup().get();
        RecyclerView items = list.findViewById(R.id.rvItems);
        waitFor(() -> items.getChildCount() == 1);

        main.findViewById(R.id.tabMyMatches).performClick();
        waitFor(() -> main.findViewById(R.id.rvMyMatches) != null && ((RecyclerView) main.findViewById(R.id.rvMyMatches)).getChildCount() == 2);
        main.findViewById(R.id.tabWallet).performClick();
        waitFor(() -> main.findViewById(R.id.tvTotalBal) != null && "৳ 350".equals(((TextView) main.findViewById(R.id.tvTotalBal)).getText().toString()));
        assertTrue(main.findViewById(R.id.rvMyMatches) == null && !main.findViewById(R.id.homeWrap).isShown());
    }

    @Test
    public void joiningFromABrowseCardAndFromMatchDetailsBooksSlotsAndShowsJoined() throws Exception {
        signIn("player2", "secret456");
        Intent cat = new Intent().putExtra("category", "BR_DUO");
        ActivityController<MatchesActivity> listCtl = Robolectric.buildActivity(MatchesActivity.class, cat).setup();
        RecyclerView items = listCtl.get().findViewById(R.id.rvItems);
        waitFor(() -> items.getChildCount() == 1);
        items.getChildAt(0).findViewById(R.id.btnActionWrap).performClick();
        Intent ji = Shadows.shadowOf(listCtl.get()).getNextStartedActivity();
        JoinMatchActivity join = Robolectric.buildActivity(JoinMatchActivity.class, ji).setup().get();
        assertEquals("Shadow", ((EditText) join.findViewById(R.id.etPlayerName)).getText().toString());
        join.findViewById(R.id.optJoin2).performClick();
        assertEquals("Total Entry Fee: ৳60 (2 Slots)", ((TextView) join.findViewById(R.id.tvJoinTotalFee)).getText().toString());
        join.findViewById(R.id.optJoin1).performClick();
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(join::isFinishing);
        assertEquals("Joined BR Duo Night - slot(s) 1.", ShadowToast.getTextOfLatestToast());
        listCtl.pause().resume();
        waitFor(() -> "Joined".equals(((TextView) items.getChildAt(0).findViewById(R.id.btnAction)).getText().toString()));

        ActivityController<MatchDetailsActivity> detCtl = Robolectric.buildActivity(MatchDetailsActivity.class, new Intent().putExtra("match_id", 6)).setup();
        TextView btn = detCtl.get().findViewById(R.id.btnJoinMatch);
        waitFor(() -> "JOIN FREE (NOW)".equals(btn.getText().toString()));
        btn.performClick();
        join = Robolectric.buildActivity(JoinMatchActivity.class, Shadows.shadowOf(detCtl.get()).getNextStartedActivity()).setup().get();
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(join::isFinishing);
        detCtl.pause().resume();
        waitFor(() -> "JOINED (1/1 SLOTS) ✓".equals(btn.getText().toString()));
    }

    @Test
    public void profileMenuOpensWalletLeaderboardAndEditProfileWhoseSaveAndPasswordChangeReachTheServer() throws Exception {
        signIn("player3", "secret789");
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        main.findViewById(R.id.tabProfile).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.menuWalletCard).performClick();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> "৳ 15".equals(((TextView) wallet.findViewById(R.id.tvTotalBal)).getText().toString()));

        main.findViewById(R.id.menuLeaderboard).performClick();
        LeaderboardActivity board = Robolectric.buildActivity(LeaderboardActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = board.findViewById(R.id.rvItems);
        waitFor(() -> rows.getChildCount() == 3);
        String[] ranked = {"1. player2", "2. player1", "3. player3"};
        for (int i = 0; i < ranked.length; i++) {
            assertEquals(ranked[i], ((TextView) rows.getChildAt(i).findViewById(R.id.tvRowTitle)).getText().toString());
        }

        main.findViewById(R.id.menuEditProfile).performClick();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        EditText name = edit.findViewById(R.id.etEditFfName);
        EditText phone = edit.findViewById(R.id.etEditPhone);
        assertEquals("Ghost", name.getText().toString());
        phone.setText("01700000001");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        waitFor(() -> edit.findViewById(R.id.btnSaveProfile).isEnabled());
        assertEquals("Phone number used by another account.", ShadowToast.getTextOfLatestToast());
        name.setText("Ghost King");
        phone.setText("01700003003");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        waitFor(edit::isFinishing);
        mainCtl.pause().resume();
        TextView ff = main.findViewById(R.id.tvProfFfInfo);
        waitFor(() -> ff.getText().toString().startsWith("Ghost King • UID: "));

        edit.findViewById(R.id.btnOpenChangePass).performClick();
        ChangePasswordActivity pass = Robolectric.buildActivity(ChangePasswordActivity.class, Shadows.shadowOf(edit).getNextStartedActivity()).setup().get();
        ((EditText) pass.findViewById(R.id.etCurrPass)).setText("secret789");
        ((EditText) pass.findViewById(R.id.etNewPass)).setText("newpass789");
        ((EditText) pass.findViewById(R.id.etConfPass)).setText("newpass789");
        pass.findViewById(R.id.btnChangePass).performClick();
        waitFor(pass::isFinishing);
        assertEquals("Password updated successfully.", ShadowToast.getTextOfLatestToast());
        signIn("player3", "newpass789");
    }

    @Test
    public void olderBuildIsOfferedTheUpdateAtTheStartAndFromCheckUpdateWhoseDownloadEndsInTheInstaller() throws Exception {
        ActivityController<RulesInfoActivity> controller = Robolectric.buildActivity(RulesInfoActivity.class).setup();
        RulesInfoActivity rules = controller.get();
        TextView label = rules.findViewById(R.id.tvAppVersion);
        waitFor(() -> label.getText().toString().endsWith("• Check Update"));
        label.performClick();
        waitFor(() -> "You are on the latest version!".equals(ShadowToast.getTextOfLatestToast()));

        Shadows.shadowOf(rules.getPackageManager()).getInternalMutablePackageInfo(rules.getPackageName()).setLongVersionCode(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdLater).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Dialog atStart = ShadowDialog.getLatestDialog();
        label.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != atStart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnUpdNow).performClick();
        TextView percent = dialog.findViewById(R.id.tvUpdPercent);
        waitFor(() -> "100%".equals(percent.getText().toString()));
        File apk = new File(rules.getExternalFilesDir("updates"), "rambo_tur_update.apk");
        assertEquals(new File("stubs/update.apk").length(), apk.length());
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Shadows.shadowOf(rules).getNextStartedActivity().getAction());

        Shadows.shadowOf(rules.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = Shadows.shadowOf(rules).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.prisavex.app.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void startReachesLoginThenSignInReachesHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> Shadows.shadowOf(splash).getNextStartedActivity() != null || splash.isFinishing());
        assertTrue(splash.isFinishing());
        assertEquals("fcm token kept", true, !new SessionManager(splash).getFcmToken().isEmpty());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("SIGN IN TO ARENA", ((TextView) login.findViewById(R.id.btnAuthSubmit)).getText().toString());
        ((EditText) login.findViewById(R.id.etUsername)).setText("player1");
        ((EditText) login.findViewById(R.id.etPassword)).setText("wrongpass");
        login.findViewById(R.id.btnAuthSubmit).performClick();
        TextView err = login.findViewById(R.id.tvAuthError);
        waitFor(() -> err.isShown() && login.findViewById(R.id.btnAuthSubmit).isEnabled());
        assertEquals("Invalid email/username/phone or password.", err.getText().toString());

        ((EditText) login.findViewById(R.id.etPassword)).setText("secret123");
        login.findViewById(R.id.btnAuthSubmit).performClick();
        waitFor(login::isFinishing);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SessionManager(login).isLoggedIn());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabProfile).performClick();
        ShadowLooper.idleMainLooper();
        TextView user = main.findViewById(R.id.tvProfUsername);
        waitFor(() -> "player1".equals(user.getText().toString()) && ((TextView) main.findViewById(R.id.tvStatMatches)).getText().length() > 0);
    }
}
