/*
 * Drives the modules screen the way a user would: the grid of modules grouped by region, taps on
 * free and premium modules, drag reordering in organize mode, the drawer with account, language
 * and credits, the rate prompt and the exit question. The helpers work on what is on screen:
 * Screens.visibleTexts and Screens.click find views by their text, frames draws the window
 * repeatedly so animations move forward, and grid cuts the last shown grid out of the visible
 * texts. Settings such as order, language, session and rate state persist, so several tests call
 * startApp again to check that they are still in force after a restart. stopServer logs the user
 * out so that a member session does not leak into later tests.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrivan.store.RestoreDialog;
import com.ixrivan.store.RestoreFragment;
import com.ixrivan.store.SubscribeDialog;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;
import fensator.library.fragments.CreditsDialog;
import fensator.library.fragments.PremiumContentDialogFragment;
import fensator.library.session.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ModulesActivityTest {

    /**
     * One day in seconds, because the rate preferences are compared against currentTimeMillis
     * divided by 1000.
     */
    private static final long DAY = 24L * 60L * 60L;

    private StandInServer server;

    @Before
    public void prepareDevice() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // theDrawerShowsTheUsersStatus stores a member session; logging out here keeps the other
        // tests running as a guest.
        UserSession.logout(false);
    }

    /** Starts the app from its launcher and returns the modules screen it opens. */
    private static ModulesActivity startApp() throws InterruptedException {
        ModulesActivity modules = Screens.startApp();
        // Lets the new screen run for 300 ms with no condition before the test reads it.
        Screens.run(modules, 300, null);
        return modules;
    }

    /** Lets animations run: the drawer and the drag move on as the window is drawn. */
    private static void frames(Activity activity) {
        // Drawing only serves to push animations on, so a tiny 8x8 bitmap is enough; 30 steps of
        // 16 ms come to about 480 ms of frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    /** Taps the menu button of the toolbar, which opens the drawer. */
    private static void openDrawer(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_action_bar);
        // Clicks every ImageButton child of the toolbar, which in this toolbar is the navigation
        // button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        frames(activity);
    }

    /** Taps the row showing the text in the shown list (a menu or a spinner's drop-down). */
    private static void chooseInList(String text) {
        // Menus and spinner drop-downs open in their own popup windows, so every window root is
        // searched; the first row holding a TextView with that exact text gets clicked.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = Screens.find(root, ListView.class, null);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                if (Screens.find(list.getChildAt(i), TextView.class, text) != null) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // The message lists every visible text, to show what was on screen instead.
        throw new AssertionError("No list shows " + text + " in " + Screens.visibleTexts());
    }

    /** Drags the first cell as a finger would, past the middle of the second one. */
    private static void drag(Activity activity, View from, View onto) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        onto.getLocationInWindow(b);
        // Starts at the centre of the first cell and ends 1.3 times the offset between the two
        // cells further on. For cells at y 100 and 400 that are 200 high, y goes from 200 to 200 +
        // 300 × 1.3 = 590, past the second cell's middle at 500.
        float x0 = a[0] + from.getWidth() / 2f;
        float y0 = a[1] + from.getHeight() / 2f;
        float x1 = x0 + (b[0] - a[0]) * 1.3f;
        float y1 = y0 + (b[1] - a[1]) * 1.3f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten MOVE steps 20 ms apart, with frames drawn between them, so the drag handling sees a
        // gradual finger rather than a jump.
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            frames(activity);
        }
        // The UP comes at the end point, 300 ms after DOWN, which is after the last move.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x1, y1, 0));
        frames(activity);
    }

    /** The region headers and module cells in the order the last grid shows them. */
    private static List<String> grid() {
        List<String> texts = Screens.visibleTexts();
        // lastIndexOf skips any earlier screen's grid that is still counted as visible after a
        // restart. The 14 entries are the four region headers, each module name, and the Free or
        // Premium label after it. Without the header, the index is -1 and subList throws.
        int first = texts.lastIndexOf("Head and neck");
        return texts.subList(first, first + 14);
    }

    private static Intent tap(Activity activity, String name) {
        Screens.click(name);
        // Gives the click 200 ms; the result is null when no activity was started, which the
        // premium test relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheModulesGroupedByRegionWithTheirIconsAndNames() throws Exception {
        ModulesActivity modules = startApp();
        // Every module name is followed by its access label, and the regions appear in this order.
        assertEquals(Arrays.asList("Head and neck", "Head CT", "Premium", "Thorax, abdomen and pelvis", "Thorax CT",
            "Premium", "Limbs", "Knee MRI", "Free", "Hip CT", "Premium", "Spine", "Lumbar spine", "Premium"), grid());

        ImageView icon = Screens.cell(modules, "Knee MRI").findViewById(R.id.icon);
        Bitmap shown = ((BitmapDrawable) icon.getDrawable()).getBitmap();
        Bitmap asset;
        try (InputStream in = modules.getAssets().open("icons/knee_mri.png")) {
            asset = BitmapFactory.decodeStream(in);
        }
        // sameAs compares pixels, which needs the native graphics mode set on this test.
        assertTrue(asset.sameAs(shown));
    }

    @Test
    public void tappingAFreeModuleOpensTheViewerOnIt() throws Exception {
        ModulesActivity modules = startApp();
        Intent intent = tap(modules, "Knee MRI");
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        Bundle extras = intent.getExtras();
        assertEquals(1, extras.getInt("module_id"));
        assertEquals("knee_mri", extras.getString("module_code"));
        // The extras open the viewer on slice 1 of the range 1 to 10.
        assertEquals(1, extras.getInt("slice_index"));
        assertEquals(1, extras.getInt("start_index"));
        assertEquals(10, extras.getInt("end_index"));
    }

    @Test
    public void tappingAModuleTheUserMayNotOpenShowsThePremiumDialog() throws Exception {
        ModulesActivity modules = startApp();
        // A premium module and a module of a legacy pack, to a guest.
        for (String name : new String[]{ "Thorax CT", "Head CT" }) {
            // Null shows that no activity was started for either module.
            assertNull(tap(modules, name));
            FragmentManager fm = modules.getSupportFragmentManager();
            PremiumContentDialogFragment dialog =
                (PremiumContentDialogFragment) fm.findFragmentByTag(PremiumContentDialogFragment.TAG);
            assertTrue(dialog.getDialog().isShowing());
            assertTrue(Screens.visibleTexts().containsAll(Arrays.asList(modules.getString(
                R.string.alert_premium_content_title), modules.getString(R.string.alert_premium_module_msg))));
            dialog.dismiss();
            // Lets the dismiss finish before the next tap looks for a new dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The dialog still lets the user go on to the module.
        tap(modules, "Thorax CT");
        // Tapping Thorax CT brought the premium dialog up again; the continue button then starts
        // the viewer anyway.
        Screens.click(modules.getString(R.string.continue_anyway));
        Intent intent = shadowOf(modules).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("thorax_ct", intent.getStringExtra("module_code"));
    }

    @Test
    public void organizeReordersByDragInARegionOnlyAndTheOrderStaysAfterARestart() throws Exception {
        ModulesActivity modules = startApp();
        List<String> before = Arrays.asList("Limbs", "Knee MRI", "Free", "Hip CT", "Premium", "Spine");
        // Entries 6 to 11 cover the Limbs region, from its header through Hip CT's label, and then
        // the Spine header.
        assertEquals(before, grid().subList(6, 12));

        // Without the organize mode a drag moves nothing.
        drag(modules, Screens.cell(modules, "Knee MRI"), Screens.cell(modules, "Hip CT"));
        assertEquals(before, grid().subList(6, 12));

        Toolbar toolbar = modules.findViewById(R.id.toolbar_action_bar);
        // The organize option is reached through the overflow menu; frames lets the popup open
        // before the row is looked up.
        toolbar.showOverflowMenu();
        frames(modules);
        chooseInList(modules.getString(R.string.organize_option_title));
        frames(modules);
        // The organize action's title on screen shows that the mode is on.
        assertTrue(Screens.visibleTexts().contains(modules.getString(R.string.organize_action_title)));

        // A module does not leave its region.
        drag(modules, Screens.cell(modules, "Head CT"), Screens.cell(modules, "Thorax CT"));
        // A drag across a region boundary leaves Head CT first under its own header.
        assertEquals(Arrays.asList("Head and neck", "Head CT"), grid().subList(0, 2));

        drag(modules, Screens.cell(modules, "Knee MRI"), Screens.cell(modules, "Hip CT"));
        // Within Limbs, Knee MRI moves after Hip CT, and each label moves with its module.
        List<String> after = Arrays.asList("Limbs", "Hip CT", "Premium", "Knee MRI", "Free", "Spine");
        assertEquals(after, grid().subList(6, 12));

        // The new order is read back after the app starts again, so it must have been stored.
        startApp();
        assertEquals(after, grid().subList(6, 12));
    }

    @Test
    public void theDrawerShowsTheUsersStatus() throws Exception {
        ModulesActivity modules = startApp();
        openDrawer(modules);
        // A guest sees the not-logged-in text in the drawer.
        assertTrue(Screens.visibleTexts().contains("Not logged in"));

        UserSession member = new UserSession();
        // Builds a member session from a login response and persists it; the next startApp reads
        // it.
        member.parseResponse("{\"userId\": 7, \"state\": \"MEMBER\", \"email\": \"ann@example.org\"}", "ann", "secret", "n1");
        member.persistSession();
        modules = startApp();
        openDrawer(modules);
        View drawer = modules.findViewById(R.id.profile_drawer);
        assertTrue(drawer.isShown());
        assertEquals("ann@example.org", ((TextView) drawer.findViewById(R.id.connected_user)).getText().toString());
        // A member who is not subscribed is still offered Subscribe.
        assertNotNull(Screens.find(drawer, TextView.class, "Subscribe"));
    }

    @Test
    public void theDrawerItemsOpenTheAccountSubscribeRestoreAndCreditsScreens() throws Exception {
        ModulesActivity modules = startApp();
        openDrawer(modules);
        FragmentManager fm = modules.getSupportFragmentManager();
        Screens.click("My account");
        // Each drawer item adds its fragment under its own tag; the clicks run in order on the
        // same fragment manager.
        assertTrue(fm.findFragmentByTag("PROFILE_FRAGMENT_TAG") instanceof RestoreFragment);
        Screens.click("Subscribe");
        assertTrue(fm.findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG") instanceof SubscribeDialog);
        Screens.click("Restore purchases");
        assertTrue(fm.findFragmentByTag("RESTORE_FRAGMENT_TAG") instanceof RestoreDialog);
        Screens.click("Credits");
        assertTrue(fm.findFragmentByTag("CREDITS_FRAGMENT_TAG") instanceof CreditsDialog);
        assertTrue(Screens.visibleTexts().toString().contains("Creators:"));
    }

    @Test
    public void theLanguageChosenInTheDrawerRenamesTheModulesAndStaysChosen() throws Exception {
        ModulesActivity modules = startApp();
        // Sets the anatomy language to Latin first, so the French assert below proves the choice
        // replaced it.
        FensaTorApplication.setAnatomyLanguageId(FensaTorApplication.getLatinLanguageId());
        openDrawer(modules);
        Screens.click("Language: English");
        chooseInList("Français");
        frames(modules);
        List<String> texts = Screens.visibleTexts();
        // The texts are passed as the failure message so that a mismatch shows what was on screen.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("IRM du genou", "TDM du thorax", "Language: Français")));
        assertEquals(FensaTorApplication.getFrenchLanguageId(), FensaTorApplication.getAnatomyLanguageId());

        startApp();
        // After a restart only the module names are in French; the region headers and labels stay
        // in English.
        assertEquals(Arrays.asList("Head and neck", "TDM de la tête", "Premium", "Thorax, abdomen and pelvis", "TDM du thorax",
            "Premium", "Limbs", "IRM du genou", "Free", "TDM de la hanche", "Premium", "Spine", "Rachis lombaire", "Premium"), grid());
        // The app's resources also switch to the French locale.
        assertEquals("fr", RuntimeEnvironment.getApplication().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void theRateDialogShowsWhenDueAndRemembersTheAnswer() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        // Nine earlier launches and a last prompt 29 days ago make the rate prompt due at this
        // start.
        FensaTorApplication.getPreferences().edit()
            .putInt("nbOfLaunchRate", 9).putLong("lastPopUpRate", now - 29 * DAY).commit();
        ModulesActivity modules = startApp();
        String later = modules.getString(R.string.please_rate_later);
        assertTrue(Screens.visibleTexts().contains(later));

        // Later waits 28 days again.
        Screens.click(later);
        startApp();
        assertFalse(Screens.visibleTexts().contains(later));
        FensaTorApplication.getPreferences().edit().putLong("lastPopUpRate", now - 29 * DAY).commit();

        // Rate opens the app's page in the store and the question is not asked again.
        modules = startApp();
        // The rate button's text is a format string filled with the app's name.
        Screens.click(String.format(modules.getString(R.string.please_rate_ok), modules.getString(R.string.app_name)));
        Intent store = shadowOf(modules).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=" + modules.getPackageName()), store.getData());
        // Even with the date made due again, a user who chose to rate is never asked again.
        FensaTorApplication.getPreferences().edit().putLong("lastPopUpRate", now - 29 * DAY).commit();
        startApp();
        assertFalse(Screens.visibleTexts().contains(later));
    }

    @Test
    public void backAsksBeforeQuittingAndYesLeavesTheApp() throws Exception {
        ModulesActivity modules = startApp();
        openDrawer(modules);
        // With the drawer open, back only closes it; neither the drawer items nor the exit
        // question remain.
        modules.onBackPressed();
        frames(modules);
        assertFalse(Screens.visibleTexts().contains("Credits"));
        assertFalse(Screens.visibleTexts().contains(modules.getString(R.string.confirm_exit_app)));

        modules.onBackPressed();
        // The second back, with the drawer closed, asks before quitting.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.visibleTexts().contains(modules.getString(R.string.confirm_exit_app)));
        Screens.click(modules.getString(android.R.string.cancel));
        assertFalse(modules.isFinishing());

        modules.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.click(modules.getString(android.R.string.ok));
        assertTrue(modules.isFinishing());
        // After confirming, a new modules instance comes to the front, and it is finishing too, so
        // the app really closes.
        Activity relaunched = Screens.run(modules, 500, null);
        assertTrue(relaunched instanceof ModulesActivity && relaunched != modules);
        assertTrue(relaunched.isFinishing());
    }

    @Test
    public void theSearchActionIsThere() throws Exception {
        ModulesActivity modules = startApp();
        MenuItem search = ((Toolbar) modules.findViewById(R.id.toolbar_action_bar)).getMenu().findItem(R.id.search);
        // The search item is visible in the toolbar and has a SearchView as its action view.
        assertTrue(search.isVisible());
        assertTrue(search.getActionView() instanceof SearchView);
    }
}
