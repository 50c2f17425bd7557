/*
 * Drives the real activities under Robolectric against a local server process. That process starts
 * once, when the class loads, and is shared by every test, so accounts, balances, bookings and
 * passwords changed by one test stay changed for the rest of the run. Each test signs in through
 * the login form, taps views by id, and uses waitFor to hold until a server reply shows in the UI
 * before asserting. The static helpers wrap the repeated steps: signing in, reading text, filling
 * the login form, answering the account chooser, and building the activity a screen just launched.
 */
package com.prisavex.app;

import static com.prisavex.app.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Runs the app's jobs against the API stand-in in stubs/, started on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class AppFlowTest {
    private static Process server;

    static {
        try {
            // Runs in a static block so the server is up before any test. A failure is rethrown
            // unchecked, which fails class initialization and with it every test.
            server = AppStart.startStandIn();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @AfterClass public static void stop() { server.destroy(); }

    /** Signs in through LoginActivity's own form, as a player does. */
    static void signIn(String user, String password) throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the fields are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        submit(login, R.id.etUsername, user, R.id.etPassword, password);
        // The login screen finishes after a successful sign-in, so reaching isFinishing is the
        // success check here.
        waitFor(login::isFinishing);
    }

    /**
     * Both overloads cast to TextView, so they also read buttons and edit fields, which are
     * TextViews too.
     */
    static String text(View parent, int id) { return ((TextView) parent.findViewById(id)).getText().toString(); }
    static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    /** Fills LoginActivity's fields by id and taps submit; returns the error text shown. */
    static String submit(LoginActivity login, Object... idsAndTexts) {
        // Arguments come as id, text pairs, hence the step of 2; an odd count throws at i + 1.
        // Fields not named keep what they held, which lets later calls change one field and
        // resubmit.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) login.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        login.findViewById(R.id.btnAuthSubmit).performClick();
        // Read right after the click, so it carries a local validation message. Callers that need
        // the server's answer wait for the button to come back on and read the view themselves.
        return text(login, R.id.tvAuthError);
    }

    /** Taps a Gmail button of LoginActivity and picks that account in the chooser it opens. */
    static void pick(LoginActivity login, int button, String email) {
        login.findViewById(button).performClick();
        // The button starts an activity for result. receiveResult hands that same intent back with
        // RESULT_OK and the chosen account name, as if the user had picked it in the chooser.
        ShadowActivity shadow = Shadows.shadowOf(login);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
    }

    /** Opens a match's details and waits for the server's answer to set the join button. */
    static MatchDetailsActivity details(int matchId) throws InterruptedException {
        MatchDetailsActivity det = Robolectric.buildActivity(MatchDetailsActivity.class, new Intent().putExtra("match_id", matchId)).setup().get();
        waitFor(() -> !"JOIN".equals(text(det, R.id.btnJoinMatch)));
        return det;
    }

    /** Signs in and opens the home screen's Wallet tab once its balances have arrived. */
    static MainActivity walletTab(String user, String password) throws InterruptedException {
        signIn(user, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wallet fragment's views don't exist until the tab's transaction runs, so the
        // condition checks that the view is there before reading it.
        main.findViewById(R.id.tabWallet).performClick();
        waitFor(() -> main.findViewById(R.id.tvWinBal) != null && !text(main, R.id.tvWinBal).isEmpty());
        return main;
    }

    /** Builds and starts the activity that {@code from} last started, with its intent. */
    static <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // built from it only once.
        return Robolectric.buildActivity(cls, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
    }

    static ClipboardManager clipboard(Context c) { return (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE); }

    @Test
    public void usedTransactionIdAndFullMatchAreRefusedWithTheServersMessage() throws Exception {
        signIn("player1", "secret123");
        AddMoneyActivity add = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.etAmTrx)).setText("bkused0001");
        add.findViewById(R.id.btnAmSubmit).performClick();
        TextView err = add.findViewById(R.id.tvAmError);
        // The submit button is off while the request runs and back on once the reply is handled,
        // so its state marks the reply's arrival.
        waitFor(() -> add.findViewById(R.id.btnAmSubmit).isEnabled());
        assertEquals("Transaction ID already used.", err.getText().toString());

        // There is no max_per_user extra, so it defaults to 1. With slots_left 1 the screen allows
        // one slot: a single row, pre-filled with player1's FF name from the session.
        Intent in = new Intent().putExtra("match_id", 4).putExtra("entry_fee", 20.0).putExtra("slots_left", 1);
        JoinMatchActivity join = Robolectric.buildActivity(JoinMatchActivity.class, in).setup().get();
        EditText uid = join.findViewById(R.id.etPlayerUid);
        // A lone space trims to empty, so submit stops at player 1 before disabling the button,
        // and no request goes out.
        uid.setText(" ");
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        assertEquals("Enter Free Fire Name and UID for Player 1", ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", join.findViewById(R.id.btnConfirmJoinNow).isEnabled());
        uid.setText("5550001111");
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(() -> join.findViewById(R.id.btnConfirmJoinNow).isEnabled());
        assertEquals("Match is full.", ShadowToast.getTextOfLatestToast());
        // The server's refusal runs rebuild, yet the entered UID is still there and the screen
        // stays open for another try.
        assertEquals("5550001111", uid.getText().toString());
        assertEquals(false, join.isFinishing());
    }

    @Test
    public void homeFromTheStartShowsServerBannersCategoriesAndFilledTabs() throws Exception {
        signIn("player1", "secret123");
        // With a session present, the start screen finishes and launches MainActivity rather than
        // the login screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent home = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        RecyclerView rv = main.findViewById(R.id.rvBanners);
        // Waits for the first banner to be bound with a click listener. Its tap opens the CS_4V4
        // category, taken from the banner's data.
        waitFor(() -> rv.getChildCount() > 0 && rv.getChildAt(0).hasOnClickListeners());
        rv.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MatchesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("CS_4V4", next.getStringExtra("category"));
        ImageView iv = (ImageView) rv.getChildAt(0);
        // Fetched from the stand-in and cropped to the view; the bundled placeholder is smaller.
        waitFor(() -> iv.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == iv.getWidth());

        ((ViewGroup) main.findViewById(R.id.categoriesWrap)).getChildAt(1).performClick();
        // Child 1 of the categories column is the second CATEGORIES entry, so its key is BR_DUO.
        next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("BR_DUO", next.getStringExtra("category"));
        MatchesActivity list = Robolectric.buildActivity(MatchesActivity.class, next).setup().get();
        RecyclerView items = list.findViewById(R.id.rvItems);
        waitFor(() -> items.getChildCount() == 1);

        main.findViewById(R.id.tabMyMatches).performClick();
        // Tab switches commit their fragment asynchronously, so the check first waits for the list
        // to exist and then for both booked matches to be bound.
        waitFor(() -> main.findViewById(R.id.rvMyMatches) != null && ((RecyclerView) main.findViewById(R.id.rvMyMatches)).getChildCount() == 2);
        ((RecyclerView) main.findViewById(R.id.rvMyMatches)).getChildAt(0).performClick();
        assertEquals(5, Shadows.shadowOf(main).getNextStartedActivity().getIntExtra("match_id", 0));
        main.findViewById(R.id.tabWallet).performClick();
        waitFor(() -> main.findViewById(R.id.tvTotalBal) != null && "৳ 350".equals(text(main, R.id.tvTotalBal)));
        // replace removed the My Matches fragment, so its list is gone, and any tab but home hides
        // the home view.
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
        JoinMatchActivity join = started(listCtl.get(), JoinMatchActivity.class);
        assertEquals("Shadow", text(join, R.id.etPlayerName));
        join.findViewById(R.id.optJoin2).performClick();
        // Two slots cost 60, so this match charges 30 per slot. Going back to one slot keeps row
        // 1's text and books a single slot.
        assertEquals("Total Entry Fee: ৳60 (2 Slots)", text(join, R.id.tvJoinTotalFee));
        join.findViewById(R.id.optJoin1).performClick();
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(join::isFinishing);
        assertEquals("Joined BR Duo Night - slot(s) 1.", ShadowToast.getTextOfLatestToast());
        listCtl.pause().resume();
        waitFor(() -> "Joined".equals(text(items.getChildAt(0), R.id.btnAction)));
        items.getChildAt(0).performClick();
        MatchDetailsActivity duo = started(listCtl.get(), MatchDetailsActivity.class);
        // One slot booked in a duo match leaves room for a teammate, which the details label
        // offers.
        waitFor(() -> "JOINED 1 SLOT • + ADD TEAMMATE".equals(text(duo, R.id.btnJoinMatch)));

        // Built directly for match 6 and held by its controller so it can be paused and resumed
        // later.
        ActivityController<MatchDetailsActivity> detCtl = Robolectric.buildActivity(MatchDetailsActivity.class, new Intent().putExtra("match_id", 6)).setup();
        TextView btn = detCtl.get().findViewById(R.id.btnJoinMatch);
        waitFor(() -> "JOIN FREE (NOW)".equals(btn.getText().toString()));
        btn.performClick();
        join = started(detCtl.get(), JoinMatchActivity.class);
        // The single row is pre-filled from the session with name and UID, so it passes the local
        // check without any typing.
        join.findViewById(R.id.btnConfirmJoinNow).performClick();
        waitFor(join::isFinishing);
        // After the pause and resume, the same button shows one of one slots held.
        detCtl.pause().resume();
        waitFor(() -> "JOINED (1/1 SLOTS) ✓".equals(btn.getText().toString()));
    }

    @Test
    public void profileMenuOpensWalletLeaderboardAndEditProfileWhoseSaveAndPasswordChangeReachTheServer() throws Exception {
        signIn("player3", "secret789");
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        main.findViewById(R.id.tabProfile).performClick();
        // The profile fragment's transaction is committed asynchronously, and idling the main
        // looper runs it so the menu views exist.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.menuWalletCard).performClick();
        WalletActivity wallet = started(main, WalletActivity.class);
        waitFor(() -> "৳ 15".equals(text(wallet, R.id.tvTotalBal)));

        main.findViewById(R.id.menuLeaderboard).performClick();
        LeaderboardActivity board = started(main, LeaderboardActivity.class);
        RecyclerView rows = board.findViewById(R.id.rvItems);
        // Three players are ranked, and the rows come in rank order.
        waitFor(() -> rows.getChildCount() == 3);
        String[] ranked = {"1. player2", "2. player1", "3. player3"};
        for (int i = 0; i < ranked.length; i++) {
            assertEquals(ranked[i], text(rows.getChildAt(i), R.id.tvRowTitle));
        }

        main.findViewById(R.id.menuEditProfile).performClick();
        EditProfileActivity edit = started(main, EditProfileActivity.class);
        EditText name = edit.findViewById(R.id.etEditFfName);
        EditText phone = edit.findViewById(R.id.etEditPhone);
        // The edit form opens with player3's current FF name from the session.
        assertEquals("Ghost", name.getText().toString());
        phone.setText("01700000001");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        // A phone already held by another account is refused. The button comes back on, the
        // refusal shows as a toast, and the session keeps player3's old values.
        waitFor(() -> edit.findViewById(R.id.btnSaveProfile).isEnabled());
        assertEquals("Phone number used by another account.", ShadowToast.getTextOfLatestToast());
        name.setText("Ghost King");
        phone.setText("01700003003");
        edit.findViewById(R.id.btnSaveProfile).performClick();
        waitFor(edit::isFinishing);
        // After a successful save the session holds the new FF name, and resuming the home screen
        // shows it in the profile.
        mainCtl.pause().resume();
        TextView ff = main.findViewById(R.id.tvProfFfInfo);
        waitFor(() -> ff.getText().toString().startsWith("Ghost King • UID: "));

        // The edit screen is finishing, but its views still answer clicks, so the password screen
        // is opened from it.
        edit.findViewById(R.id.btnOpenChangePass).performClick();
        ChangePasswordActivity pass = started(edit, ChangePasswordActivity.class);
        ((EditText) pass.findViewById(R.id.etCurrPass)).setText("secret789");
        ((EditText) pass.findViewById(R.id.etNewPass)).setText("newpass789");
        ((EditText) pass.findViewById(R.id.etConfPass)).setText("newpass789");
        pass.findViewById(R.id.btnChangePass).performClick();
        waitFor(pass::isFinishing);
        assertEquals("Password updated successfully.", ShadowToast.getTextOfLatestToast());
        // Signing in with the new password shows the server took it. player3's password stays
        // changed for every later test in this run.
        signIn("player3", "newpass789");
    }

    @Test
    public void olderBuildIsOfferedTheUpdateAtTheStartAndFromCheckUpdateWhoseDownloadEndsInTheInstaller() throws Exception {
        // Kept for the whole test: its version label is tapped twice, before and after the
        // installed version is lowered.
        ActivityController<RulesInfoActivity> controller = Robolectric.buildActivity(RulesInfoActivity.class).setup();
        RulesInfoActivity rules = controller.get();
        TextView label = rules.findViewById(R.id.tvAppVersion);
        // Waits for the label to end in Check Update. On the installed version, tapping it gives
        // the up-to-date toast.
        waitFor(() -> label.getText().toString().endsWith("• Check Update"));
        label.performClick();
        waitFor(() -> "You are on the latest version!".equals(ShadowToast.getTextOfLatestToast()));

        // Lowering the installed version code to 0 makes every later check see an older build. The
        // change holds for the rest of this test, across activities.
        Shadows.shadowOf(rules.getPackageManager()).getInternalMutablePackageInfo(rules.getPackageName()).setLongVersionCode(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // Choosing Later still goes on to the login screen, since this test never signs in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnUpdLater).performClick();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Dialog later = ShadowDialog.getLatestDialog();
        SplashActivity backed = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The new splash shows its own dialog, and comparing against the earlier dialog tells the
        // two apart before Back is pressed.
        waitFor(() -> ShadowDialog.getLatestDialog() != later);
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idled so work queued by the Back press has run before the started activity is read.
        ShadowLooper.idleMainLooper();
        assertEquals(LoginActivity.class.getName(), Shadows.shadowOf(backed).getNextStartedActivity().getComponent().getClassName());

        Dialog atStart = ShadowDialog.getLatestDialog();
        label.performClick();
        // The label is tapped again with the lowered version, so a fresh update dialog replaces
        // the one from the start.
        waitFor(() -> ShadowDialog.getLatestDialog() != atStart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnUpdNow).performClick();
        TextView percent = dialog.findViewById(R.id.tvUpdPercent);
        // Update Now downloads the file while the dialog shows progress. 100% marks the end, and
        // the saved file must have the same length as the served one.
        waitFor(() -> "100%".equals(percent.getText().toString()));
        File apk = new File(rules.getExternalFilesDir("updates"), "rambo_tur_update.apk");
        assertEquals(new File("stubs/update.apk").length(), apk.length());
        // Without permission to install packages, the app first sends the player to the
        // unknown-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Shadows.shadowOf(rules).getNextStartedActivity().getAction());

        Shadows.shadowOf(rules.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is granted, resuming the screen goes on to the installer with the
        // APK MIME type and a content URI from the app's file provider.
        controller.pause().resume();
        Intent install = Shadows.shadowOf(rules).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.prisavex.app.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void registerChecksEachFieldLocallyThenCreatesTheAccountAndSignsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The empty password is refused first. The next call changes only the password, so the
        // username from the first call is still there.
        assertEquals("Email/Username and password are required.", submit(login, R.id.etUsername, "newbie", R.id.etPassword, ""));
        assertEquals("Password must be at least 6 characters.", submit(login, R.id.etPassword, "12345"));
        // The register tab shows the email field. From here, each submit fixes the previous error
        // and meets the next check in the screen's order.
        login.findViewById(R.id.tabRegister).performClick();
        assertTrue(login.findViewById(R.id.etEmail).isShown());
        assertEquals("Please select or enter a valid Gmail / Email address.", submit(login, R.id.etPassword, "pass1234", R.id.etEmail, "newbie@"));
        assertEquals("Please enter a valid 11-digit mobile number.", submit(login, R.id.etEmail, "newbie@example.com", R.id.etPhone, "01700"));
        assertEquals("Please enter your Free Fire UID.", submit(login, R.id.etPhone, "01700000001"));
        // All of these were local refusals: the button never turned off, so no request went out.
        assertTrue("nothing sent", login.findViewById(R.id.btnAuthSubmit).isEnabled());

        // With the UID filled in, every local check passes and the request is sent, but this phone
        // is already registered.
        submit(login, R.id.etFfUid, "4455667788");
        waitFor(() -> login.findViewById(R.id.btnAuthSubmit).isEnabled());
        // After the server's refusal the form stays in register mode, as the submit label shows.
        assertEquals("An account with this phone already exists.", text(login, R.id.tvAuthError));
        assertEquals("CREATE ACCOUNT", text(login, R.id.btnAuthSubmit));
        submit(login, R.id.etPhone, "01700004004");
        // Changing only the phone lets the same form create the account and sign in.
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SessionManager sm = new SessionManager(login);
        // The new account's username, email and UID are in the session after the automatic
        // sign-in.
        assertEquals("newbie|newbie@example.com|4455667788", sm.getUsername() + "|" + sm.getEmail() + "|" + sm.getFfUid());
    }

    @Test
    public void gmailPicksFillTheFormsAndGoogleSignInLinksOrRefusesTheAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, R.id.btnPickLoginGmail, "player1@example.com");
        // On the sign-in tab, a picked account only fills the username field.
        assertEquals("player1@example.com", text(login, R.id.etUsername));
        login.findViewById(R.id.tabRegister).performClick();
        ((EditText) login.findViewById(R.id.etUsername)).setText("");
        pick(login, R.id.btnPickRegGmail, "fire.fox@gmail.com");
        assertEquals("fire.fox@gmail.com firefox", text(login, R.id.etEmail) + " " + text(login, R.id.etUsername));

        pick(login, R.id.btnGoogleSignIn, "player3@example.com");
        // Read right after the pick, while the sign-in request is still pending.
        assertEquals("Signing in with Gmail...", text(login, R.id.tvGoogleBtnLabel));
        waitFor(() -> login.findViewById(R.id.btnGoogleSignIn).isEnabled());
        // The server refuses this email for the picked identity, and the button comes back on.
        assertEquals("This email is linked to a different Google account.", text(login, R.id.tvAuthError));
        pick(login, R.id.btnGoogleSignIn, "player2@example.com");
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("player2", new SessionManager(login).getUsername());
    }

    @Test
    public void browseCardCountsDownAndShowsRoomAndPrizePopupsThenOpensDetails() throws Exception {
        signIn("player1", "secret123");
        MatchesActivity list = Robolectric.buildActivity(MatchesActivity.class, new Intent().putExtra("category", "LONE_WOLF")).setup().get();
        // The list's reply is let in before the looper runs on, so the load keeps one phase to the
        // one-second tick on every run and three seconds always take three off.
        for (int i = 0; i < 200 && Shadows.shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(25);
        RecyclerView items = list.findViewById(R.id.rvItems);
        waitFor(() -> items.getChildCount() == 1);
        View card = items.getChildAt(0);
        // player1 holds one of the two slots, so the card shows 1/2 and its action reads Joined.
        assertEquals("1/2 Joined", text(card, R.id.tvSlots) + " " + text(card, R.id.btnAction));
        ToIntFunction<String> secs = t -> {
            // Keeps only the digits and reads them as HHMMSS. Example: "02:15:09" becomes 021509,
            // that is 2 × 3600 + 15 × 60 + 9 = 8109 seconds. Any digits after the fourth count as
            // seconds.
            String d = t.replaceAll("\\D", "");
            return Integer.parseInt(d.substring(0, 2)) * 3600 + Integer.parseInt(d.substring(2, 4)) * 60 + Integer.parseInt(d.substring(4));
        };
        int before = secs.applyAsInt(text(card, R.id.tvFooterTimer));
        // Advances the paused main looper's clock by three seconds, which runs the card's three
        // one-second ticks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The row view is looked up again rather than reused, in case the list has rebound it.
        card = items.getChildAt(0);
        assertEquals(before - 3, secs.applyAsInt(text(card, R.id.tvFooterTimer)));

        card.findViewById(R.id.btnRoomDetails).performClick();
        View room = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("7788120 lw55", text(room, R.id.tvRoomDlgId) + " " + text(room, R.id.tvRoomDlgPass));
        room.findViewById(R.id.btnRoomDlgCopyPass).performClick();
        assertEquals("lw55", clipboard(list).getPrimaryClip().getItemAt(0).getText().toString());
        card.findViewById(R.id.btnPrizeDetails).performClick();
        assertEquals("👑 Winner - 35 Taka\n🔥 Per Kill : 0 Taka\n🏆 Total Prize Pool: 35 Taka",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tvDlgPrizeList));

        // Tapping the action of a match already joined opens its details (match 5) instead of the
        // join screen.
        card.findViewById(R.id.btnActionWrap).performClick();
        Intent next = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(MatchDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, next.getIntExtra("match_id", 0));
    }

    @Test
    public void matchDetailsShowPrizesRulesRoomAndPlayersWithTheJoinButtonOfEachState() throws Exception {
        signIn("player1", "secret123");
        MatchDetailsActivity joined = details(5);
        // player1 holds match 5's only allowed slot, so the button is disabled and the room
        // details are shown.
        assertEquals("JOINED (1/1 SLOTS) ✓ false", text(joined, R.id.btnJoinMatch) + " " + joined.findViewById(R.id.btnJoinMatch).isEnabled());
        assertEquals("Room ID: 7788120\nPassword: lw55", text(joined, R.id.tvRoomInfo));
        joined.findViewById(R.id.btnCopyRoom).performClick();
        assertEquals("7788120", clipboard(joined).getPrimaryClip().getItemAt(0).getText().toString());
        // Match 4 is full, the same match whose join the first test sees refused.
        assertEquals("SLOTS FULL", text(details(4), R.id.btnJoinMatch));

        MatchDetailsActivity done = details(7);
        assertEquals("MATCH COMPLETED", text(done, R.id.btnJoinMatch));
        // Match 7 has finished, and its prize text lists winner, second place, per kill and the
        // pool, in that order.
        assertEquals("👑 Winner - 100 Taka\n🥈 2nd Position - 60 Taka\n🔥 Per Kill : 10 Taka\n🏆 Total Prize Pool: 300 Taka", text(done, R.id.tvMdPrizeBreakdown));
        assertEquals("Registered Participants (3)", text(done, R.id.tvParticipantsHeading));
        View row = ((RecyclerView) done.findViewById(R.id.rvMdPlayers)).getChildAt(0);
        // Each player row joins rank and name, UID with kills, and the amount won.
        assertEquals("1  P1 Rambo|FF UID: 1234567890 • 6 Kills|৳160", text(row, R.id.tvRowTitle) + "|" + text(row, R.id.tvRowSub) + "|" + text(row, R.id.tvRowRight));

        MatchDetailsActivity open = details(3);
        // Match 3 is open: the label offers every team size at 60 per slot, and the room stays
        // hidden until the player joins.
        assertEquals("JOIN SOLO / DUO / SQUAD (৳60/slot) true", text(open, R.id.btnJoinMatch) + " " + open.findViewById(R.id.btnJoinMatch).isEnabled());
        assertEquals("Join this match to unlock Room ID & Password.", text(open, R.id.tvRoomInfo));
        assertEquals("⚠️ Clash Squad 4V4 Match এর নিয়মাবলী এবং শর্তসমূহ:-", text(open, R.id.tvMdRulesHeading));
        assertTrue(text(open, R.id.tvMdRulesBody).startsWith("📌 ম্যাচ স্পেশাল রুলস:\nBest of 7 rounds.\n\n🎯 Clash Squad"));
        open.findViewById(R.id.btnViewAllRulesGuide).performClick();
        assertEquals(RulesInfoActivity.class.getName(), Shadows.shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walletTabConvertsWinningsToTheDepositBalanceAfterTheServersMinimum() throws Exception {
        MainActivity main = walletTab("player1", "secret123");
        assertEquals("৳ 200 ৳ 150", text(main, R.id.tvDepBal) + " " + text(main, R.id.tvWinBal));
        // 5 is below the server's minimum of 10 and is refused; 20 passes and is moved.
        String[][] tries = {{"5", "Minimum convert amount is 10 TK."}, {"20", "20 TK moved to your deposit balance."}};
        for (String[] t : tries) {
            main.findViewById(R.id.btnConvertWin).performClick();
            // The dialog's amount box is the first child of its custom view, which the next line
            // fills.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(t[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Each try waits for its own toast text, so the second click starts only after the
            // first reply.
            waitFor(() -> t[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        waitFor(() -> "৳ 130".equals(text(main, R.id.tvWinBal)));
        // Converting 20 moves it from winnings to deposit: 150 - 20 = 130 and 200 + 20 = 220,
        // while the total stays 350.
        assertEquals("৳ 220 ৳ 350", text(main, R.id.tvDepBal) + " " + text(main, R.id.tvTotalBal));
        View row = ((RecyclerView) main.findViewById(R.id.rvTransactions)).getChildAt(0);
        // The newest transaction, listed first, is the conversion just made.
        assertEquals("CONVERT (SUCCESS) ৳20", text(row, R.id.tvRowTitle) + " " + text(row, R.id.tvRowRight));
    }

    @Test
    public void addMoneyShowsTheMethodsNumberAndCreditsAPastedTransactionIdOfThatMethod() throws Exception {
        AddMoneyActivity unsigned = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        waitFor(() -> unsigned.findViewById(R.id.tvAmError).getVisibility() == View.VISIBLE);
        // Signed out, the method number stays empty and the server's login refusal shows, so the
        // expected string starts with the separating space.
        assertEquals(" Login required.", text(unsigned, R.id.tvAmActiveNumber) + " " + text(unsigned, R.id.tvAmError));
        MainActivity main = walletTab("player2", "secret456");
        main.findViewById(R.id.btnOpenAddMoney).performClick();
        AddMoneyActivity add = started(main, AddMoneyActivity.class);
        // The active number appears once the method data has arrived.
        waitFor(() -> "01811111111".equals(text(add, R.id.tvAmActiveNumber)));
        add.findViewById(R.id.cardMethodNagad).performClick();
        // Choosing the other method card switches both the number to copy and the payment step
        // text.
        assertEquals("01922222222 Cash Out - এ ক্লিক করুন ।", text(add, R.id.tvAmActiveNumber) + " " + text(add, R.id.tvStepAction));
        add.findViewById(R.id.btnAmCopyNum).performClick();
        assertEquals("01922222222", clipboard(add).getPrimaryClip().getItemAt(0).getText().toString());

        EditText trx = add.findViewById(R.id.etAmTrx);
        trx.setText("ng-4k 2");
        // A malformed ID is refused by the screen itself, and the button never turns off.
        add.findViewById(R.id.btnAmSubmit).performClick();
        assertEquals("সঠিক Transaction ID (TrxID) লিখুন (কমপক্ষে ৬ অক্ষর)।", text(add, R.id.tvAmError));
        assertTrue("nothing sent", add.findViewById(R.id.btnAmSubmit).isEnabled());
        clipboard(add).setPrimaryClip(ClipData.newPlainText("sms", " ng4k-2x9q 7m "));
        add.findViewById(R.id.btnAmPasteTrx).performClick();
        // Pasting cleans the clipboard text: spaces and dashes are removed and letters
        // upper-cased, so " ng4k-2x9q 7m " becomes NG4K2X9Q7M.
        assertEquals("NG4K2X9Q7M", trx.getText().toString());

        add.findViewById(R.id.cardMethodBkash).performClick();
        add.findViewById(R.id.btnAmSubmit).performClick();
        waitFor(() -> add.findViewById(R.id.btnAmSubmit).isEnabled());
        // The server checks the ID against the selected method, so the same ID under the other
        // method is not found.
        assertEquals("No bKash payment found with Transaction ID NG4K2X9Q7M.", text(add, R.id.tvAmError));
        add.findViewById(R.id.cardMethodNagad).performClick();
        add.findViewById(R.id.btnAmSubmit).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("250 TK added to your deposit balance.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the success dialog finishes the screen, and the looper is idled so that
        // dismissal has been handled.
        assertTrue(add.isFinishing());

        AddMoneyActivity left = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        ((EditText) left.findViewById(R.id.etAmTrx)).setText("BK7XQ9A1Z3");
        left.findViewById(R.id.btnAmSubmit).performClick();
        // Back is pressed while the request is still out.
        left.findViewById(R.id.btnBack).performClick();
        waitFor(() -> left.findViewById(R.id.btnAmSubmit).isEnabled());
        // The reply reaches a screen already left with Back, and no dialog appears for it: the
        // latest dialog is still the earlier one.
        assertTrue("no dialog on a left screen", ShadowDialog.getLatestDialog() == done);
    }

    @Test
    public void withdrawChecksTheNumberThenRequestsTheMaxAndShowsTheServersRefusal() throws Exception {
        MainActivity main = walletTab("player2", "secret456");
        main.findViewById(R.id.btnGoWithdraw).performClick();
        WithdrawActivity wd = started(main, WithdrawActivity.class);
        waitFor(() -> "৳ 120".equals(text(wd, R.id.tvWdBalance)));
        EditText number = wd.findViewById(R.id.etWdNumber);
        number.setText("0170000000");
        wd.findViewById(R.id.wdChipMax).performClick();
        wd.findViewById(R.id.btnSubmitWithdraw).performClick();
        // A 10-digit number fails the local check before anything is sent, even with an amount
        // filled by the Max chip.
        assertEquals("Enter 11-digit number and amount.", ShadowToast.getTextOfLatestToast());
        assertTrue("nothing sent", wd.findViewById(R.id.btnSubmitWithdraw).isEnabled());

        number.setText("01700000002");
        wd.findViewById(R.id.wdCardNagad).performClick();
        wd.findViewById(R.id.btnSubmitWithdraw).performClick();
        // The Max chip filled the full 120, so the accepted request leaves a balance of 0 and
        // clears the amount field.
        waitFor(() -> "৳ 0".equals(text(wd, R.id.tvWdBalance)));
        assertEquals("Withdrawal of 120 TK to Nagad 01700000002 is pending review.", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(wd, R.id.etWdAmount));
        wd.findViewById(R.id.wdChip50).performClick();
        wd.findViewById(R.id.btnSubmitWithdraw).performClick();
        waitFor(() -> wd.findViewById(R.id.btnSubmitWithdraw).isEnabled());
        // With no winnings left, the next request is refused by the server, and its message is
        // shown as given.
        assertEquals("Insufficient winning balance (0.5 TK).", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileShowsStatsAndLinksThenSignOutClearsTheSessionAndReturnsToLogin() throws Exception {
        signIn("player1", "secret123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabProfile).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> "৳160".equals(text(main, R.id.tvStatWon)));
        assertEquals("1 6 ● VERIFIED", text(main, R.id.tvStatMatches) + " " + text(main, R.id.tvStatKills) + " " + text(main, R.id.tvTierBadge));
        main.findViewById(R.id.menuSupport).performClick();
        assertEquals("https://t.me/example_support", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.menuNotifications).performClick();
        assertEquals(NotificationsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.menuRules).performClick();
        assertEquals(RulesInfoActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.menuLogout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sign-out confirmation is handled on the main looper, so it is idled before the
        // started intent is read.
        ShadowLooper.idleMainLooper();
        Intent login = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts with the back stack cleared, and the session is signed out.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(false, new SessionManager(main).isLoggedIn());
    }

    @Test
    public void notificationsShowTheServersRefusalUntilSignedInThenTheListNewestFirst() throws Exception {
        NotificationsActivity notes = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Signed out, the list request is refused, and the refusal shows in the empty-state view.
        waitFor(() -> "Login required.".equals(text(notes, R.id.tvEmptyState)));
        signIn("player1", "secret123");
        // The same screen loads again through its refresh button once a session exists.
        notes.findViewById(R.id.btnTopRefresh).performClick();
        RecyclerView rows = notes.findViewById(R.id.rvItems);
        waitFor(() -> rows.getChildCount() == 3);
        assertEquals(false, notes.findViewById(R.id.tvEmptyState).isShown());
        // Newest first. The right column tells notices to all players apart from ones addressed to
        // this player.
        String[] expected = {"Free Friday ALL", "Winning added YOU", "Welcome to RAMBO TUR ALL"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(rows.getChildAt(i), R.id.tvRowTitle) + " " + text(rows.getChildAt(i), R.id.tvRowRight));
        }
    }

    @Test
    public void rulesTabsShowModeRulesAndTheServersGeneralAndRoomRulesWithTheSupportLink() throws Exception {
        RulesInfoActivity rules = Robolectric.buildActivity(RulesInfoActivity.class).setup().get();
        waitFor(() -> text(rules, R.id.tvAppVersion).startsWith("RAMBO TUR v"));
        rules.findViewById(R.id.tabRuleCs).performClick();
        assertEquals("⚠️ \"RAMBO TUR\" CS 4v4 / 2v2 এর নিয়ম :-", text(rules, R.id.tvRuleHeading));
        rules.findViewById(R.id.tabRuleGen).performClick();
        assertTrue(text(rules, R.id.tvRuleContent).startsWith("📌 General Rules:\n1. One account per player."));
        // The general tab joins the general and room rules with a blank line between them.
        assertTrue(text(rules, R.id.tvRuleContent).contains("\n\n🔑 Custom Room Rules:\n1. Room ID & password"));
        rules.findViewById(R.id.btnOpenTelegram).performClick();
        assertEquals("https://t.me/example_support", Shadows.shadowOf(rules).getNextStartedActivity().getDataString());
    }

    @Test
    public void changePasswordChecksLocallyAndKeepsTheFormOnTheServersRefusal() throws Exception {
        signIn("player1", "secret123");
        ChangePasswordActivity pass = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // Each case breaks one local rule: an empty current password, a new password under 6
        // characters, and a confirmation that differs only in case.
        String[][] cases = {{"", "newpass1", "newpass1", "Enter current password & new password (min 6 chars)."},
                {"secret123", "abc12", "abc12", "Enter current password & new password (min 6 chars)."},
                {"secret123", "newpass1", "Newpass1", "New passwords do not match."}};
        for (String[] c : cases) {
            ((EditText) pass.findViewById(R.id.etCurrPass)).setText(c[0]);
            ((EditText) pass.findViewById(R.id.etNewPass)).setText(c[1]);
            ((EditText) pass.findViewById(R.id.etConfPass)).setText(c[2]);
            pass.findViewById(R.id.btnChangePass).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue("nothing sent", pass.findViewById(R.id.btnChangePass).isEnabled());
        }
        ((EditText) pass.findViewById(R.id.etCurrPass)).setText("wrongpass");
        ((EditText) pass.findViewById(R.id.etConfPass)).setText("newpass1");
        // The new password field still holds newpass1 from the last case, so only the current
        // password and confirmation were set before the server's check.
        pass.findViewById(R.id.btnChangePass).performClick();
        waitFor(() -> pass.findViewById(R.id.btnChangePass).isEnabled());
        assertEquals("Current password is incorrect.", ShadowToast.getTextOfLatestToast());
        assertEquals(false, pass.isFinishing());
    }

    @Test
    public void startReachesLoginThenSignInReachesHome() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        // The token is kept in the session even though no one is signed in, matching FcmHelper
        // saving it before its sign-in check.
        assertEquals("fcm token kept", true, !new SessionManager(splash).getFcmToken().isEmpty());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen opens in sign-in mode, as its submit label shows.
        assertEquals("SIGN IN TO ARENA", text(login, R.id.btnAuthSubmit));
        submit(login, R.id.etUsername, "player1", R.id.etPassword, "wrongpass");
        TextView err = login.findViewById(R.id.tvAuthError);
        // The error view shows and the button comes back on once the server's refusal is handled.
        waitFor(() -> err.isShown() && login.findViewById(R.id.btnAuthSubmit).isEnabled());
        assertEquals("Invalid email/username/phone or password.", err.getText().toString());

        // Only the password changes; the username from the failed try is reused.
        submit(login, R.id.etPassword, "secret123");
        waitFor(login::isFinishing);
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SessionManager(login).isLoggedIn());

        // A fresh home screen, built with no intent, reads the session just stored.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabProfile).performClick();
        ShadowLooper.idleMainLooper();
        TextView user = main.findViewById(R.id.tvProfUsername);
        waitFor(() -> "player1".equals(user.getText().toString()) && !text(main, R.id.tvStatMatches).isEmpty());
    }
}
