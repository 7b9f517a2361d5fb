/*
 * Checks the search activity that receives the system search: the structure dialog it opens, with
 * its texts, images, modules and hierarchy links, and how its images open the viewer. The activity
 * is started with a view intent whose data selects a structure. The tests then wait on the
 * dialog's views until they are loaded, read their texts and send taps at computed points. The
 * last test reads the manifest and the searchable metadata, to show that the app's searches go to
 * this activity through the suggestions provider.
 */
package fensator.library.activities;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.Screens;
import fensator.library.application.FensaTorApplication;
import fensator.library.views.HorizontalListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Structure information from the system search: the structure, its images and modules; a tap on
 * an image opens the viewer there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SearchActivityTest {

    /**
     * The application context, used to build intents and to reach the package manager and
     * resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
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
     * Collects the text of every shown, non-empty TextView, depth first in child order, so the
     * list follows the dialog's layout from top to bottom.
     */
    private static void texts(View view, List<String> texts) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * A DOWN and an UP 40 ms apart at the same point make up a tap; the coordinates are in the
     * view's own space.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void aStructureFromTheSystemSearchShowsItsInformationAndAnImageOpensTheViewerThere() throws Exception {
        Screens.startApp();

        // The search opens the suggestion of the patella, from the knee module.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("4"), app, SearchActivity.class).putExtra("module_id", 1);
        SearchActivity search = (SearchActivity) Screens.start(intent);
        View infos = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("StructureInfosFragmentTag"))
            .getDialog().getWindow().getDecorView();
        HorizontalListView images = infos.findViewById(R.id.module_gallery_links_content);
        // Images load in the background, so this waits up to 5 s for four images, the last of
        // which has a decoded bitmap as its icon.
        Screens.run(search, 5000, a -> images.getChildCount() == 4
            && ((ImageView) images.getChildAt(3).findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);

        List<String> texts = new ArrayList<>();
        texts(infos, texts);
        assertEquals(Arrays.asList("Patella - Patella", "Images", "In this module", "Modules",
            "Skeleton > Bones of the lower limb > Patella", "Bones", "EN", "Patella", "FR", "Patella", "LA", "Patella [pa-TEL-la]"), texts);
        WebView description = infos.findViewById(R.id.desc_content);
        // The description is HTML loaded through loadDataWithBaseURL, so it is checked on the
        // WebView's shadow.
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("The <b>patella</b> is a sesamoid bone"));
        HorizontalListView modules = infos.findViewById(R.id.modules_list_gallery_links_content);
        // Each module row carries a Bundle tag holding the module code the row opens.
        assertEquals("knee_mri", ((android.os.Bundle) modules.getChildAt(0).getTag()).getString("module_code"));

        // The second image is the patella's second slice, image 3 of the knee.
        View second = images.getChildAt(1);
        // x is in the list's coordinates, at the centre of the second child; y is half the child's
        // height, assuming the rows start at the top of the list.
        tap(images, second.getLeft() + second.getWidth() / 2f, second.getHeight() / 2f);
        Intent open = shadowOf(search).getNextStartedActivity();
        // The viewer gets the six slice indexes that show the structure; the tapped image is the
        // second of them, 3.
        assertArrayEquals(new int[]{ 2, 3, 4, 6, 7, 8 }, open.getIntArrayExtra("filtered_indexes"));
        ViewerActivity viewer = (ViewerActivity) Screens.start(open);
        Screens.run(viewer, 300, null);
        // The viewer starts on the tapped image's place among the six, 2 of 6.
        assertEquals("2/6", ((TextView) viewer.findViewById(R.id.slice_index)).getText().toString().trim());
        assertEquals("Midline - Patella", viewer.getSupportActionBar().getTitle());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLinkOfTheHierarchyShowsThatStructure() throws Exception {
        // This test does not go through the app start, so the database's check runs here before
        // the activity uses it.
        FensaTorApplication.getDatabase().checkDatabase();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("4"), app, SearchActivity.class);
        SearchActivity search = (SearchActivity) Screens.start(intent);
        View infos = ((DialogFragment) search.getSupportFragmentManager().findFragmentByTag("StructureInfosFragmentTag"))
            .getDialog().getWindow().getDecorView();
        TextView title = infos.findViewById(R.id.structure_title);
        // Waits up to 5 s for the dialog to fill in the structure's title.
        Screens.run(search, 5000, a -> title.getText().length() > 0);

        TextView hierarchy = infos.findViewById(R.id.hierarchy_content);
        Layout layout = hierarchy.getLayout();
        int offset = hierarchy.getText().toString().indexOf("lower limb");
        tap(hierarchy, hierarchy.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset),
            hierarchy.getTotalPaddingTop() + layout.getLineBottom(0) / 2f);
        float dx = hierarchy.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset);
        // Waits for the title to change away from the patella's, which shows that the linked
        // structure loaded.
        Screens.run(search, 5000, a -> !title.getText().toString().startsWith("Patella"));
        // The new title pairs the structure's English name with its Latin name.
        assertEquals("Bones of the lower limb - Ossa membri inferioris", title.getText().toString());
    }

    @Test
    public void theSearchesOfTheModulesAndViewerScreensAreThoseOfThisActivityOverTheProvider() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The application's default_searchable metadata routes the search of every screen to this
        // activity.
        assertEquals(SearchActivity.class.getName(), pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
            .metaData.getString("android.app.default_searchable"));
        // ACTION_SEARCH inside this package resolves to the same activity.
        assertEquals(SearchActivity.class.getName(), pm.queryIntentActivities(
            new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()), 0).get(0).activityInfo.name);

        ActivityInfo activity = pm.getActivityInfo(new ComponentName(app, SearchActivity.class), PackageManager.GET_META_DATA);
        // getActivityMetaData is a hidden framework method, so it is called by reflection to parse
        // the activity's searchable XML.
        SearchableInfo searchable = ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
            ClassParameter.from(Context.class, app), ClassParameter.from(ActivityInfo.class, activity), ClassParameter.from(int.class, 0));
        assertEquals(((FensaTorApplication) app).getSuggestionsAuthority(), searchable.getSuggestAuthority());
        assertEquals(Intent.ACTION_VIEW, searchable.getSuggestIntentAction());
        // The suggest selection is " ?", so the provider receives the typed text as the single
        // selection argument.
        assertEquals(" ?", searchable.getSuggestSelection());
    }
}
