/*
 * Base activity that adds a search box to the options menu, fills it with suggestions from the
 * in-process suggestions provider and routes a tapped suggestion to the viewer or to structure
 * details, depending on the license level. onCreateOptionsMenu inflates the menu and then calls
 * initSearch. The filter's worker thread counts repeated titles into suggestionCounts, and
 * bindView on the UI thread reads them. onResume refreshes licenseLevel and the provider's active
 * module. License callbacks update the profile and subscribe dialogs on the UI thread and then
 * call the subclass's updateViews.
 */
package fensator.library.activities;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.query.SuggestionQueries;
import fensator.library.fragments.PremiumContentDialogFragment;
import fensator.library.fragments.ProfileFragment;
import fensator.library.fragments.StructureInfosFragment;
import fensator.library.fragments.SubscribeFragment;
import fensator.library.providers.AnatomicalSuggestionsProvider;
import fensator.library.session.CompatUtils;
import fensator.library.session.ModuleBundles;
import fensator.library.session.ModuleManager;
import fensator.library.session.UserSession;
import fensator.library.session.UserSession.AccessLevel;
import fensator.library.session.UserSession.LoginSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"deprecation", "StringConcatenationMissingWhitespace"})
public abstract class AbstractMenuActivity extends AbstractTrackedActionBarActivity implements UserSession.LoginCallback, SubscribeFragment.SubscribeCallback {

    // Stays null until onCreateOptionsMenu runs, so subclasses must not rely on it before the menu
    // exists.
    protected Menu menu = null;

    // Both search fields are set only by initSearch; onBackPressed and onDestroy check for null
    // because they can run before any menu was created.
    protected MenuItem searchItem = null;

    protected SearchView searchView = null;

    // When set, a tap on a structure suggestion goes to this listener with the adapter position
    // instead of to openStructure with the structure id.
    protected StructureOpenListener structureOpenListener = null;

    // Starts at LIMITED, so until onResume reads the session's level, openStructure shows the
    // premium dialog rather than structure details.
    protected AccessLevel licenseLevel = AccessLevel.LIMITED;

    // Number of suggestions sharing the same title, used to disambiguate them with the parent name.
    // The filter's worker thread fills a new map per query and then swaps it in for bindView.
    protected volatile Map<String, Integer> suggestionCounts = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows once the message the opening screen passed on, e.g. DataActivity without a network.
        String resultMessage = getIntent().getStringExtra("AbstractMenuActivity_resultMessage");
        // The savedInstanceState check limits the toast to the first creation, so a recreated
        // activity, for example after rotation, does not repeat it.
        if ((resultMessage != null) && (savedInstanceState == null)) {
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.default_menu, menu);
        this.menu = menu;
        // Must follow the inflate call, because initSearch looks up the R.id.search item in this
        // menu.
        initSearch(menu);
        return true;
    }

    protected void initSearch(Menu menu) {

        final SearchManager searchManager = (SearchManager) this.getSystemService(Context.SEARCH_SERVICE);

        searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        final SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());

        searchView.setSearchableInfo(searchableInfo);

        // The adapter starts without a cursor and maps only the first text column onto the title
        // view; the filter provider below supplies each cursor.
        final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(AbstractMenuActivity.this, R.layout.anatomical_suggestion_item, null, new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{R.id.title}, 0) {

            public void bindView(View v, Context context, Cursor cursor) {

                super.bindView(v, context, cursor);

                // If the cursor has no search_type column, type stays null and the row is styled
                // as a plain, non-module item.
                final int colIndex = cursor.getColumnIndex("search_type");
                final String type = colIndex < 0 ? null : cursor.getString(colIndex);

                final boolean titleEntry = SuggestionQueries.SuggestionType.MODULE_TITLE.name().equals(type) ||
                        SuggestionQueries.SuggestionType.STRUCTURE_TITLE.name().equals(type);

                // Title rows are headers: a clickable row view handles its own touches, so tapping
                // a header does not reach the suggestion click listener.
                v.setClickable(titleEntry);

                final TextView title = (TextView) v.findViewById(R.id.title);
                // Rows are recycled, so every attribute set in one branch below is also reset in
                // the other; otherwise a header's caps, colors or icon would leak into a plain
                // row.
                title.setAllCaps(titleEntry);
                title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);

                final int titleColIndex = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                final int parentColIndex = cursor.getColumnIndex("parent_name");

                // super.bindView has already put the plain title in place, so it is replaced only
                // for a repeated title. For example, two rows titled "Nerve" give a count of 2 and
                // are shown as "Nerve (A)" and "Nerve (B)"; a title seen once keeps its plain
                // text.
                if (titleColIndex >= 0 && parentColIndex >= 0) {
                    final String text1 = cursor.getString(titleColIndex);
                    final Integer cnt = suggestionCounts.get(text1);
                    if (cnt != null && cnt > 1 && !cursor.isNull(parentColIndex)) {
                        final String parentName = cursor.getString(parentColIndex);
                        if (parentName != null && parentName.length() > 0) {
                            title.setText(text1 + " (" + parentName + ")");
                        }
                    }
                }

                final ImageView iconView = (ImageView) v.findViewById(R.id.icon);
                if (titleEntry) {
                    //noinspection ConstantConditions
                    v.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.anatomical_search_suggestion_title_bg_color, null));
                    //noinspection ConstantConditions
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.anatomical_search_suggestion_title_text_color, null));
                    iconView.setVisibility(View.GONE);
                } else {
                    // Resource id 0 removes any header background left on a recycled view.
                    v.setBackgroundResource(0);
                    //noinspection ConstantConditions
                    title.setTextColor(ResourcesCompat.getColor(getResources(), R.color.anatomical_search_suggestion_item_text_color, null));
                    if (SuggestionQueries.SuggestionType.MODULE_ITEM.name().equals(type)) {
                        iconView.setVisibility(View.VISIBLE);
                        final int suggestDataColIdx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                        // For module rows the intent data column holds the numeric module value,
                        // which is mapped to a module code to find the icon.
                        final int moduleValue = cursor.getInt(suggestDataColIdx);
                        final String moduleCode = FensaTorApplication.getModuleCode(moduleValue);
                        Bitmap iconImage = null;
                        // If the icon fails to load, iconImage stays null and the view is cleared
                        // instead of keeping an old bitmap.
                        try {
                            iconImage = ModuleManager.loadIcon(moduleCode);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        iconView.setImageBitmap(iconImage);
                    } else {
                        iconView.setVisibility(View.GONE);
                        // Clearing the bitmap keeps a recycled module row from carrying its icon
                        // into this row.
                        iconView.setImageBitmap(null);
                    }
                }
            }
        };

        // runQuery runs on the filter's worker thread. The counts are built in a local map and
        // published with a single volatile write, so bindView never sees a map that is still being
        // filled.
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {

                Cursor cur = null;

                final Map<String, Integer> counts = new HashMap<>();

                final String authority = ((FensaTorApplication) FensaTorApplication.getAppContext()).getSuggestionsAuthority();
                // The client is used only to get the provider object running in this process;
                // getLocalContentProvider returns null when the provider lives in another process,
                // and then no cursor is returned.
                final ContentProviderClient client = FensaTorApplication.getAppContext().getContentResolver().acquireContentProviderClient(authority);
                if (client != null) {
                    final AnatomicalSuggestionsProvider provider = (AnatomicalSuggestionsProvider) client.getLocalContentProvider();
                    CompatUtils.closeClient(client);
                    if (provider != null) {
                        cur = provider.query(Uri.EMPTY, null, null, new String[]{"" + constraint},
                                null);

                        if (cur != null && cur.moveToFirst()) {

                            final int titleColIndex = cur.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                            final int parentColIndex = cur.getColumnIndex("parent_name");

                            if (titleColIndex >= 0 && parentColIndex >= 0) {
                                // Counts every row by its title. For titles Nerve, Nerve, Bone the
                                // map ends as Nerve=2 and Bone=1.
                                while (!cur.isAfterLast()) {
                                    String text1 = cur.getString(titleColIndex);

                                    Integer cnt = counts.get(text1);
                                    if (cnt != null) {
                                        cnt = cnt + 1;
                                    } else {
                                        cnt = 1;
                                    }
                                    counts.put(text1, cnt);

                                    cur.moveToNext();
                                }
                                // Rewinds so the adapter starts reading from the first row after
                                // the counting pass.
                                cur.moveToFirst();
                            }
                        }

                    }
                }
                // Published even when no cursor came back, in which case the map is empty and no
                // title gets a parent suffix.
                suggestionCounts = counts;
                return cur;
            }
        });

        searchView.setSuggestionsAdapter(cursorAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true tells SearchView the submit was handled, so only suggestion taps
                // lead anywhere.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning false leaves text changes to SearchView's default handling, which
                // drives the suggestion filter.
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter's item is its cursor, moved to the tapped position, so the column
                // reads below refer to that row.
                final Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
                final int colIndex = cursor.getColumnIndex("search_type");
                final String type = colIndex < 0 ? null : cursor.getString(colIndex);
                // Rows with no type and NOTHING_FOUND rows are ignored. The method still returns
                // true, so SearchView does not run its own default action for the suggestion.
                if (type != null && !SuggestionQueries.SuggestionType.NOTHING_FOUND.name().equals(type)) {
                    if (SuggestionQueries.SuggestionType.NOT_ALLOWED.name().equals(type)) {
                        PremiumContentDialogFragment.showIfNotOwned(AbstractMenuActivity.this, getSupportFragmentManager(), null);
                    } else {
                        final int idx = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                        final int value = cursor.getInt(idx);
                        // Values below 1 are not treated as a module or structure id, so nothing
                        // opens.
                        if (value >= 1) {
                            if (SuggestionQueries.SuggestionType.MODULE_ITEM.name().equals(type)) {
                                final String moduleCode = FensaTorApplication.getModuleCode(value);
                                // The viewer's extras are built from the module value and its
                                // code; the same code is then sent as the analytics label.
                                final Bundle extr = ModuleBundles.sliceRangeArgs(value, moduleCode);
                                final Intent intent = new Intent(AbstractMenuActivity.this, ViewerActivity.class);
                                intent.putExtras(extr);
                                startActivity(intent);
                                FensaTorApplication.getAnalytics().trackEvent("Navigation", "SearchModule", moduleCode, null, getScreenName(), null);
                            } else if (SuggestionQueries.SuggestionType.STRUCTURE_ITEM.name().equals(type)) {
                                final String name = SuggestionQueries.getStructureName(FensaTorApplication.getDatabase(), value);
                                FensaTorApplication.getAnalytics().trackEvent("Navigation", "SearchStructure", name, null, getScreenName(), value);
                                // The listener is given the adapter position, not the structure id
                                // held in value.
                                if (structureOpenListener != null) {
                                    structureOpenListener.onStructureOpen(position);
                                } else {
                                    openStructure(value);
                                }
                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, since the license or the current module may have changed while
        // the activity was in the background.
        licenseLevel = UserSession.getAccessLevel(moduleId);
        AnatomicalSuggestionsProvider.setActiveModule(moduleId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    @Override
    public void onLicenseChanged(LoginSource source, boolean licensed) {
        // The callback may arrive on another thread; fragments and views are touched only on the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                licenseLevel = UserSession.getAccessLevel(moduleId);

                final FragmentManager fm = getSupportFragmentManager();
                final Fragment profile = fm.findFragmentByTag("PROFILE_FRAGMENT_TAG");
                if (profile != null) {
                    // After a licensed login, registration or logout the profile dialog is closed;
                    // any other change only refreshes it. dismissAllowingStateLoss avoids an
                    // exception if the state has already been saved.
                    if (licensed && (source == LoginSource.LOGGED || source == LoginSource.REGISTERED || source == LoginSource.LOGOUT)) {
                        ((DialogFragment) profile).dismissAllowingStateLoss();
                    } else {
                        ((ProfileFragment) profile).refreshProfile();
                    }
                }

                // After a successful subscription an in-app premium user is shown the profile
                // before the subscribe dialog is closed.
                if (licensed && source == LoginSource.SUBSCRIBED) {
                    final Fragment subscribe = fm.findFragmentByTag("SUBSCRIBE_FRAGMENT_TAG");
                    if (subscribe != null) {
                        if (UserSession.UserState.PREMIUM_IN_APP.equals(UserSession.getCurrentState())) {
                            ProfileFragment.show(AbstractMenuActivity.this);
                        }
                        ((DialogFragment) subscribe).dismissAllowingStateLoss();
                    }

                }

                // Runs after the dialogs are handled so the subclass redraws with the new
                // licenseLevel.
                updateViews();
            }
        });
    }

    @Override
    public void onSubscribed() {
        // Reuses the license path, with the session's premium flag as the licensed value.
        onLicenseChanged(LoginSource.SUBSCRIBED, UserSession.isPremium());
    }

    @Override
    protected void onActivityResult(int activityRequest, int result, Intent data) {
        // The result goes to the profile fragment first, then to the subscribe fragment, and
        // reaches super only if neither takes it.
        if(!ProfileFragment.forwardActivityResult(this, activityRequest, result, data)) {
           if(!SubscribeFragment.forwardActivityResult(this, activityRequest, result, data)) {
               super.onActivityResult(activityRequest, result, data);
           }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // Collapses an expanded search first; any error is only logged, and back handling
            // still goes on to super.
            if (searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem)) {
                MenuItemCompat.collapseActionView(searchItem);
            }
        } catch (Exception e) {
            FensaTorApplication.getAnalytics().logException(this, e, "Error while trying to close search view", false, getScreenName());
        }
        super.onBackPressed();
    }

    protected void openStructure(int structureId) {
        // FREE and PREMIUM open the structure details; LIMITED and any other level show the
        // premium dialog instead.
        switch (licenseLevel) {
            case FREE:
            case PREMIUM:
                StructureInfosFragment.showStructure(this, moduleId, structureId);
                break;
            case LIMITED:
            default:
                PremiumContentDialogFragment.showIfNotOwned(this, getSupportFragmentManager(), null);
                break;
        }
    }

    protected void setStructureOpenListener(StructureOpenListener stList) {
        this.structureOpenListener = stList;
    }

    // The return value is not read by the click handler in this class.
    public static interface StructureOpenListener {
        boolean onStructureOpen(int position);
    }

    // Called on the UI thread after each license change, so subclasses can refresh their views for
    // the new level.
    public abstract void updateViews();

}
