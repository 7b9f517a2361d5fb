/*
 * Checks the search action in the toolbar of the modules and viewer screens: what its drop-down
 * suggests for typed text, and what a tap on a suggestion does. Each test starts the server,
 * starts the app, then uses type to open the search and wait for the popup. The helpers
 * suggestions, shown and tap all find the drop-down by matching its adapter, so they only work
 * after type has returned a field whose popup is showing. A guest sees a single premium row, while
 * the rows a premium user gets are set by swapping in the database's cursor directly.
 */
package fensator.library.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.fragments.PremiumContentDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search action from the app's start: what it suggests and what a tap on a suggestion does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AbstractMenuActivityTest {

    /**
     * Started fresh before each test and stopped after it, so download and call counts never carry
     * over between tests.
     */
    private StandInServer server;

    @Before
    public void prepareDevice() throws Exception {
        server = Screens.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the search of the activity, which the user sees in front, and types the text; returns
     * the field once the suggestions are shown.
     */
    private static AutoCompleteTextView type(Activity activity, String text) throws InterruptedException {
        // The search item lives in the toolbar's menu rather than the activity's options menu, so
        // it is looked up through the toolbar by id.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar_action_bar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        Object root = activity.getWindow().getDecorView().getViewRootImpl();
        // The window is made visible and focused by hand because AutoCompleteTextView only shows
        // its drop-down when the field has focus and its window has window focus; without these
        // calls the popup never opens and the loop below would run out.
        ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        AutoCompleteTextView field = activity.findViewById(R.id.search_src_text);
        // The field needs focus as well as the window, for the same drop-down rule.
        field.requestFocus();
        ((SearchView) item.getActionView()).setQuery(text, false);
        // Filtering runs on a worker thread, so real time has to pass between idles; this polls at
        // most 100 times 20 ms, about two seconds, and stops as soon as the popup shows. If it
        // never shows, the method still returns and the later lookup of the list fails instead.
        for (int i = 0; i < 100 && !field.isPopupShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Gives the popup's list time to lay out its rows, since shown and tap read child views
        // and not adapter rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return field;
    }

    /** The list of the field's suggestions, as the drop-down shows it. */
    private static ListView suggestions(AutoCompleteTextView field) {
        // The drop-down is a separate popup window, so every window root is searched; matching on
        // the same adapter instance skips any other list on screen.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ListView list = root.isShown() ? Screens.find(root, ListView.class, null) : null;
            if (list != null && list.getAdapter() == field.getAdapter()) {
                return list;
            }
        }
        throw new AssertionError("No suggestions are shown");
    }

    private static List<String> shown(AutoCompleteTextView field) {
        List<String> texts = new ArrayList<>();
        ListView list = suggestions(field);
        // Only rows that have been laid out are counted, so a suggestion scrolled out of the popup
        // would be missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return texts;
    }

    private static void tap(AutoCompleteTextView field, String text) {
        ListView list = suggestions(field);
        // The text must be one of the shown rows; the child index and the adapter position are
        // taken to be the same, which holds while the list is scrolled to its top.
        int position = shown(field).indexOf(text);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inAFreeModuleTheViewerSuggestsItsStructuresAndIsolatesTheOneTapped() throws Exception {
        ModulesActivity modules = Screens.startApp();
        Screens.click("Knee MRI");
        // Waits up to 3000 ms for the module tap to bring the viewer to the front.
        ViewerActivity viewer = (ViewerActivity) Screens.run(modules, 3000, a -> a instanceof ViewerActivity);
        AutoCompleteTextView field = type(viewer, "pat");
        // "pat" matches two structure names of the knee module, listed in this order.
        assertEquals(Arrays.asList("Patella", "Patellar ligament"), shown(field));

        tap(field, "Patella");
        // The viewer now goes through the six slices showing the patella, from the nearest one.
        assertEquals("1/6", ((TextView) viewer.findViewById(R.id.slice_index)).getText().toString().trim());
        // The action bar title switches to the name of the slice now shown.
        assertEquals("Lateral part", viewer.getSupportActionBar().getTitle());
        // The field takes the tapped suggestion's name as its text.
        assertEquals("Patella", field.getText().toString());
    }

    @Test
    public void onTheModulesScreenAGuestIsAskedForPremiumAndAModuleRowOpensTheViewer() throws Exception {
        ModulesActivity modules = Screens.startApp();
        AutoCompleteTextView field = type(modules, "knee");
        // Whatever the text, a guest gets one row that asks for premium instead of any matches.
        assertEquals(Arrays.asList(modules.getString(R.string.search_require_premium)), shown(field));
        tap(field, modules.getString(R.string.search_require_premium));
        PremiumContentDialogFragment premium = (PremiumContentDialogFragment) modules.getSupportFragmentManager()
            .findFragmentByTag(PremiumContentDialogFragment.TAG);
        assertTrue(premium.getDialog().isShowing());
        premium.dismiss();

        // The rows a premium user gets for the same text.
        ((CursorAdapter) field.getAdapter()).changeCursor(SuggestionQueries.searchSuggestions(
            FensaTorApplication.getDatabase(), FensaTorApplication.getAnatomyLanguageId(), "knee"));
        // The dialog took the focus away, so the drop-down is shown again by hand.
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Section headers sit between the rows: one module match and one structure match.
        assertEquals(Arrays.asList("Modules", "Knee MRI", "Anatomical structures", "Knee joint"), shown(field));
        tap(field, "Knee MRI");
        // The module row starts the viewer with that module's id and code as extras.
        Intent intent = shadowOf(modules).getNextStartedActivity();
        assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("module_id", 0));
        assertEquals("knee_mri", intent.getStringExtra("module_code"));
    }
}
