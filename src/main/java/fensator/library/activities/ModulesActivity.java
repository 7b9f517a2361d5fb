/*
 * Hosts the home screen: a two-tab FragmentTabHost with a module grid and a bookmark list, inside
 * a DrawerLayout whose left drawer holds account, subscribe, restore, language and credits
 * entries. The organizing flag drives one action mode and turns drag-to-reorder on or off in both
 * tab fragments, which are looked up by their tab tags each time. Tab changes, deletes and resume
 * all go through refreshOrganizeMode. updateProfileStatus refreshes the drawer header and
 * subscribe entry when the drawer opens, when fragments resume and when the license changes. Back
 * closes the drawer first; otherwise it asks to confirm exit, which relaunches this activity with
 * an exit extra that onCreate uses to finish.
 */
package fensator.library.activities;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.UserSession;
import fensator.library.fragments.BookmarkListFragment;
import fensator.library.fragments.CreditsDialog;
import fensator.library.fragments.DynamicGridFragment;
import fensator.library.fragments.ModuleGridFragment;
import fensator.library.fragments.ProfileFragment;
import fensator.library.fragments.RateDialogFragment;
import fensator.library.fragments.SubscribeFragment;

import java.util.Locale;

public class ModulesActivity extends AbstractMenuActivity implements BookmarkListFragment.DeleteListener {

    private FragmentTabHost tabHost = null;
    /**
     * True while the user is reordering. Only toggleOrganizeMode and exitOrganizeMode change it,
     * and refreshOrganizeMode copies it into actionMode and into the fragments' drag state.
     */
    private boolean organizing = false;
    /**
     * The action mode shown while organizing, or null. It is started by refreshOrganizeMode, or
     * installed from outside through setActionMode.
     */
    private ActionMode actionMode = null;

    protected DrawerLayout drawerLayout = null;
    protected NavigationView profileDrawer = null;

    /**
     * Assigned by setupProfileDrawer. It stays null when the layout has no profile drawer, and
     * updateProfileStatus then does nothing.
     */
    protected TextView connectedUser = null;

    /**
     * Kept as a field so updateProfileStatus can hide or show the subscribe entry after the drawer
     * is built.
     */
    protected View subscribeItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ConfirmExitDialog relaunches this activity with exit=true; finish() here ends it so the
        // app closes.
        if (getIntent().getBooleanExtra("exit", false)) {
            finish();
        }

        setContentView(R.layout.activity_modules);

        ActionBar actionBar = getSupportActionBar();
        // The tinted menu icon replaces the up arrow, and onOptionsItemSelected makes the home
        // press open the drawer instead of navigating up.
        Drawable upDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_menu, null);
        FensaTorApplication.tintDrawable(upDrawable, R.color.toolbar_text_primary_color);
        actionBar.setHomeAsUpIndicator(upDrawable);
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide (View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Refreshed on each open, so the header shows the current session even if it
                // changed while the drawer was closed.
                ModulesActivity.this.updateProfileStatus();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        profileDrawer = (NavigationView) findViewById(R.id.profile_drawer);
        // Must run after profileDrawer is assigned, because setupProfileDrawer does nothing when
        // that field is null.
        setupProfileDrawer();

        this.tabHost = (FragmentTabHost) findViewById(R.id.tab_host);

        // Leaving a tab ends organizing. When organizing was already false, exitOrganizeMode does
        // nothing, so the second call is what applies disableDrag to the fragment just shown.
        TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                exitOrganizeMode();
                refreshOrganizeMode();
            }
        };

        // setup must come before addTab. The tab tags are the same strings that findFragmentByTag
        // uses throughout this class.
        tabHost.setup(this, getSupportFragmentManager(), R.id.tab_content);
        tabHost.addTab(tabHost.newTabSpec("MODULE_GRID_FRAGMENT_TAG").setIndicator(
                getString(R.string.modules_tab)), ModuleGridFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("BOOKMARK_GRID_FRAGMENT_TAG").setIndicator(
                getString(R.string.bookmarks_tab)), BookmarkListFragment.class, null);

        // Registered only after both addTab calls, so selecting the first tab during setup does
        // not run the listener.
        tabHost.setOnTabChangedListener(tabChangeListener);

        tabHost.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the sizing runs on the first layout pass
                // only. Before Jelly Bean the removal method has the older name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    tabHost.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    tabHost.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int tabHostWidth = tabHost.getMeasuredWidth();
                TabWidget tabWidget = tabHost.getTabWidget();

                // Worked example at density 2.0: 250dp is 500px, 140dp is 280px and 40dp is 80px.
                // A 1080px-wide host gives maxTabsFitting = 1080 / 500 = 2 and 560 < 1080, so each
                // tab is fixed at 280px. A 720px host gives 720 / 500 = 1, which takes the
                // weighted branch.
                int maxTabsFitting = tabHostWidth / Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
                int defaultTabWidth = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics()));
                int tabHeight = Math.round(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));
                // Fixed-width tabs are used only when two default widths fit in the host and there
                // is room for at least two 250dp slots. The code assumes exactly two tab
                // indicators at children 0 and 1.
                if ((2 * defaultTabWidth < tabHostWidth) && maxTabsFitting >= 2) {
                    tabWidget.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                            defaultTabWidth,    // width in pixels or WRAP_CONTENT or MATCH_PARENT
                            tabHeight));
                    tabWidget.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(
                            defaultTabWidth,
                            tabHeight));
                } else {
                    // Width 0 with weight 1 on both tabs splits the row equally, for example 360px
                    // each in a 720px host.
                    tabWidget.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            tabHeight,
                            1f));
                    tabWidget.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(
                            0,
                            tabHeight,
                            1f));
                }
            }
        });

        RateDialogFragment.showRateDialogIfDue(this);

        UserSession.checkPassiveLogout(this);

        // First fill of the drawer header. setupProfileDrawer has already assigned connectedUser
        // and subscribeItem at this point.
        updateProfileStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // menu is filled by super.onCreateOptionsMenu, so that call must come first. The
        // added item switches drag-to-reorder on and off.
        this.menu.add(R.string.organize_option_title).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                toggleOrganizeMode();

                return true;
            }
        });

        // Returning true keeps the options menu displayed.
        return true;
    }

    //
    // Navigation
    //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button, shown with the menu icon, opens the left drawer. This is the
                // same gravity that isProfileDrawerOpen and closeProfileDrawer check.
                if(drawerLayout != null) drawerLayout.openDrawer(Gravity.LEFT);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //
    // Auto-magical listening methods
    //

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // A static flag set elsewhere asks for the subscribe screen to be reopened when this
        // activity comes back.
        if (SubscribeFragment.returnToModules) {
            SubscribeFragment.show(this);
        }

        // Fragments may have been reattached, so the organize state and drag mode are applied
        // again before the data and the header are reloaded.
        refreshOrganizeMode();
        refreshFragments();
        updateProfileStatus();
    }

    @Override
    public void updateViews() {
        // The superclass hook is answered by reloading both tab fragments.
        refreshFragments();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Only with the drawer closed does it ask whether to
        // leave the app.
        if (isProfileDrawerOpen()) {
            closeProfileDrawer();
        } else {
            ConfirmExitDialog dialog = new ConfirmExitDialog();
            dialog.show(getSupportFragmentManager(), "confirm_exit_dialog");
        }
    }

    /**
     * A public static nested class, so the fragment manager can recreate the dialog after a
     * configuration change.
     */
    public static class ConfirmExitDialog extends AppCompatDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so only the two buttons dismiss it.
            builder.setMessage(R.string.confirm_exit_app)
            .setCancelable(false)
            .setTitle(R.string.confirm_exit_app_title)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // FLAG_ACTIVITY_CLEAR_TOP closes every activity above ModulesActivity in the
                    // task. The exit extra then makes onCreate finish, and the dialog's own
                    // activity is finished as well.
                    Intent intent = new Intent(getActivity(), ModulesActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("exit", true);
                    startActivity(intent);
                    getActivity().finish();
                }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            return builder.create();
        }
    }

    //
    // Events managing
    //

    @Override
    public void onDelete(long[] ids) {
        // Deleting bookmarks can leave the action mode stale, so the organize state is applied
        // again before the bookmark list reloads.
        refreshOrganizeMode();

        Fragment bookmarkFragment = getSupportFragmentManager().findFragmentByTag("BOOKMARK_GRID_FRAGMENT_TAG");
        if (bookmarkFragment != null) {
            ((BookmarkListFragment) bookmarkFragment).reloadData();
        }
    }

    @Override
    public void onLicenseChanged(UserSession.LoginSource source, boolean licensed) {
        // The superclass handles the license change first; the drawer header then reflects the new
        // premium state.
        super.onLicenseChanged(source, licensed);

        updateProfileStatus();
    }

    public void updateProfileStatus() {
        // Posted with runOnUiThread so it can be called from any thread. When no drawer was set
        // up, connectedUser is null and nothing changes.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (connectedUser != null) {
                    String userStatus;
                    // A guest sees the unregistered label; a logged-in user sees the session
                    // email.
                    if (UserSession.isGuest()) {
                        userStatus = getString(R.string.status_unregistered);
                    } else {
                        userStatus = UserSession.getInstance().getEmail();
                    }

                    connectedUser.setText(userStatus);

                    // Premium users have nothing to subscribe to, so the entry is removed from the
                    // layout with GONE.
                    if (UserSession.isPremium()) {
                        subscribeItem.setVisibility(View.GONE);
                    } else {
                        subscribeItem.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    //
    // Drawer management
    //

    protected void setupProfileDrawer() {
        // Without a profile drawer in the layout, no entries are built and connectedUser and
        // subscribeItem stay null.
        if (profileDrawer != null) {
            // Authenticated user
            connectedUser = (TextView) profileDrawer.findViewById(R.id.connected_user);

            // Profile items
            LayoutInflater inflater = LayoutInflater.from(this);
            ViewGroup itemContainer = (ViewGroup) profileDrawer.findViewById(R.id.items);
            // Cleared first, so calling this again does not duplicate the entries.
            itemContainer.removeAllViews();
            View item;

            item = createDrawerItem(inflater, itemContainer,
                    R.drawable.ic_person, R.string.my_account, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProfileFragment.show(ModulesActivity.this);
                }
            });
            itemContainer.addView(item);

            subscribeItem = createDrawerItem(inflater, itemContainer,
                    R.drawable.ic_lock_open, R.string.subscribe, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SubscribeFragment.show(ModulesActivity.this);
                }
            });
            itemContainer.addView(subscribeItem);

            item = createDrawerItem(inflater, itemContainer,
                    R.drawable.ic_restore, R.string.restore, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((FensaTorApplication) FensaTorApplication.getAppContext()).showRestoreDialog(getSupportFragmentManager());
                }
            });
            itemContainer.addView(item);

            // Language spinner
            final View languageItem = inflater.inflate(R.layout.profile_drawer_spinner_item, itemContainer, false);

            // spinner
            final Spinner languageSpinner = (Spinner) languageItem.findViewById(R.id.spinner);

            // The displayed names and the application_languages codes must be index-aligned,
            // because the spinner position chosen from this array indexes the code array in
            // onItemSelected.
            final String[] displayedAppLanguagesIds =
                    getResources().getStringArray(R.array.application_languages_to_display);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.profile_drawer_item,
                    R.id.title, displayedAppLanguagesIds) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // The row inside the closed spinner is made non-clickable so it does not take
                    // the tap meant to open the dropdown.
                    view.setClickable(false);
                    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
                    iconView.setImageResource(R.drawable.ic_language);
                    TextView titleView = (TextView) view.findViewById(R.id.title);
                    String value = getItem(position);
                    // Every row shows the language icon and the display name formatted through the
                    // language_is string.
                    titleView.setText(String.format(getString(R.string.language_is), value));

                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.profile_drawer_spinner_item_dropdown);

            languageSpinner.setAdapter(adapter);

            // Finds the current locale's index among the language codes so the spinner opens on
            // it.
            String applicationLanguage = FensaTorApplication.getApplicationLocale(this).getLanguage();
            String[] applicationLanguagesAvailables = getResources().getStringArray(R.array.application_languages);
            for (int i = 0, len = applicationLanguagesAvailables.length; i < len; i++) {
                if (applicationLanguage.equals(applicationLanguagesAvailables[i])) {
                    // Passing false skips animation. The tag records the last applied position, so
                    // the selection callback for this initial position sees tag == position and
                    // does not reapply the locale.
                    languageSpinner.setSelection(i, false);
                    languageSpinner.setTag(i);
                    break;
                }
            }
            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // The spinner position indexes the code array, for example position 1 selects
                    // application_languages[1].
                    String lang = getResources().getStringArray(
                        R.array.application_languages)[position];

                    // The locale is stored on every callback, including the initial one, but only
                    // a changed position triggers the work below.
                    FensaTorApplication.setApplicationLocale(new Locale(lang));
                    int tag = (Integer) parent.getTag();
                    // A real change is tracked in analytics, then applied to this activity through
                    // applyLocale with true, and the anatomy language is reset.
                    if (tag != position) {
                        FensaTorApplication.getAnalytics().trackEvent("Configuration",
                            "SelectAppLang", lang.toUpperCase(), null, null, null);
                        FensaTorApplication.applyLocale(ModulesActivity.this, true);
                        // reset anatomic structures' language
                        FensaTorApplication.resetAnatomyLanguage();
                    }
                    // Stores the applied position for the next comparison.
                    parent.setTag(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });
            itemContainer.addView(languageItem);

            // Credits
            item = createDrawerItem(inflater, itemContainer,
                    R.drawable.ic_info_outline, R.string.credits, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CreditsDialog dialog = new CreditsDialog();
                    dialog.show(getSupportFragmentManager(), "CREDITS_FRAGMENT_TAG");
                }
            });
            itemContainer.addView(item);
        }
    }

    protected boolean isProfileDrawerOpen() {
        // The drawer counts as closed when the layout has no DrawerLayout.
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    protected void closeProfileDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    //
    // Fragment management
    //

    protected void exitOrganizeMode() {
        // Does something only while organizing. This also stops repeated work when
        // onDestroyActionMode calls it after refreshOrganizeMode has already cleared the flag and
        // finished the mode.
        if (organizing) {
            organizing = false;

            refreshOrganizeMode();
        }
    }

    protected void toggleOrganizeMode() {
        // Each press of the menu item flips between organizing and normal mode.
        organizing = !organizing;

        refreshOrganizeMode();
    }

    protected void refreshOrganizeMode() {
        if (organizing) {
            // User is now organizing this activity

            if (actionMode == null) {
                // The null check keeps a single action mode even when this method runs several
                // times while organizing.
                actionMode = tabHost.startActionMode(new ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                        mode.setTitle(R.string.organize_action_title);
                        mode.setSubtitle("");

                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returning false tells the framework the mode's menu needs no update.
                        return false;
                    }

                    // Closing the mode from its own UI ends organizing. When refreshOrganizeMode
                    // finishes the mode itself, organizing is already false, so this call does
                    // nothing.
                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // Requested switch to normal mode
                        exitOrganizeMode();
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return false;
                    }

                });
            }
        } else {
            // Requested switch to normal mode

            if (actionMode != null) {
                // Close edition mode
                actionMode.finish();
                // Cleared so that the next organizing session starts a new action mode.
                actionMode = null;
            }
        }

        // Set the drag/drop state of managed fragments
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("MODULE_GRID_FRAGMENT_TAG");
        // A fragment not yet created for its tab is skipped. Any fragment under this tag must be a
        // DynamicGridFragment, or the cast throws ClassCastException.
        if (fragment != null) {
            DynamicGridFragment dynamicGridFragment = (DynamicGridFragment) fragment;
            if (organizing) {
                dynamicGridFragment.enableDrag();
            } else {
                dynamicGridFragment.disableDrag();
            }
        }

        // The same drag rule for the bookmark tab, whose fragment must also extend
        // DynamicGridFragment.
        fragment = getSupportFragmentManager().findFragmentByTag("BOOKMARK_GRID_FRAGMENT_TAG");
        if (fragment != null) {
            DynamicGridFragment dynamicGridFragment = (DynamicGridFragment) fragment;
            if (organizing) {
                dynamicGridFragment.enableDrag();
            } else {
                dynamicGridFragment.disableDrag();
            }
        }
    }

    /**
     * Reloads whichever tab fragments exist. Unlike refreshOrganizeMode, it checks each type
     * before casting.
     */
    public void refreshFragments() {
        Fragment moduleFragment = getSupportFragmentManager().findFragmentByTag(
                "MODULE_GRID_FRAGMENT_TAG");
        if (moduleFragment != null) {
            if (moduleFragment instanceof ModuleGridFragment) {
                ((ModuleGridFragment) moduleFragment).reloadData();
            }
        }

        Fragment bookmarksFragment = getSupportFragmentManager().findFragmentByTag(
                "BOOKMARK_GRID_FRAGMENT_TAG");
        if (bookmarksFragment != null) {
            if (bookmarksFragment instanceof BookmarkListFragment) {
                ((BookmarkListFragment) bookmarksFragment).reloadData();
            }
        }
    }

    public void setActionMode(ActionMode actionMode) {
        // The field is cleared before finish(), so any code that runs during finishing no longer
        // sees the old mode as current.
        if (this.actionMode != null) {
            ActionMode mMode = this.actionMode;
            this.actionMode = null;
            mMode.finish();
        }
        this.actionMode = actionMode;
    }

    public ActionMode getActionMode() {
        return actionMode;
    }

    //
    // Views management
    //

    protected View createDrawerItem(LayoutInflater inflater, ViewGroup container, int iconId,
            int titleId, View.OnClickListener listener) {
        // Inflated with attachToRoot false so that container only supplies layout params; the
        // caller adds the view itself.
        View itemView = inflater.inflate(R.layout.profile_drawer_item, container, false);

        // icon
        ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
        iconView.setImageResource(iconId);

        // title
        TextView titleView = (TextView) itemView.findViewById(R.id.title);
        titleView.setText(titleId);

        // listener
        itemView.setOnClickListener(listener);

        return itemView;
    }
}
