/*
 * Builds the profile dialog, which shows the current user's email, membership status, expiry date
 * and provider, and offers login, registration and logout. The static show and
 * forwardActivityResult methods find the dialog in the activity's FragmentManager by tag, and show
 * asks the application for a concrete subclass when none exists. A login or register click
 * validates the fields, then opens a nested progress dialog that starts an AsyncTask. On a
 * background thread the task reads the access token from the profile dialog by tag, calls
 * WebGateway and logs analytics, then hands the ServerResult back to its progress dialog. The
 * progress dialog either shows the server message with an OK button or dismisses itself and
 * notifies the activity through UserSession.LoginCallback.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fensator.library.R;
import fensator.library.analytics.AnalyticsTracker;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.PurchaseVerifier;
import fensator.library.session.UserSession;
import fensator.library.webgateway.WebGateway;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Base for the profile dialog. Concrete subclasses supply the access token and handle activity
 * results. The "PROFILE_FRAGMENT_TAG" tag is how show, forwardActivityResult and both background
 * tasks find the instance, so all of them must use the same string.
 */
public abstract class ProfileFragment extends AppCompatDialogFragment {

    /**
     * These views are bound in onCreateView and stay null until then; refreshProfile uses them
     * without null checks.
     */
    protected TextView emailText = null;
    protected TextView statusText = null;
    protected TextView providerText = null;
    protected TextView expiresText = null;
    protected View anonymousView = null;
    protected EditText usernameEdit = null;
    protected EditText passwordEdit = null;
    protected Button registerButton = null;
    protected Button loginButton = null;
    protected Button logoutButton = null;

    /**
     * An existing dialog under the tag is only refreshed, so a second show never stacks a second
     * instance. Otherwise the application builds the concrete subclass, which gets
     * LoginFragmentTheme and is shown under the same tag. The cast assumes that whatever sits
     * under the tag is a ProfileFragment.
     */
    public static void show(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("PROFILE_FRAGMENT_TAG");
        if (fragment != null) {
            ((ProfileFragment) fragment).refreshProfile();
        } else {
            FensaTorApplication application = (FensaTorApplication) FensaTorApplication.getAppContext();
            ProfileFragment profileFragment = application.createProfileFragment();
            profileFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.LoginFragmentTheme);
            profileFragment.show(fm, "PROFILE_FRAGMENT_TAG");
        }
    }

    /**
     * Returns false when no profile dialog is shown, so the caller can tell whether the result was
     * consumed by handleResult.
     */
    public static boolean forwardActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("PROFILE_FRAGMENT_TAG");
        if (fragment != null) {
            return ((ProfileFragment) fragment).handleResult(requestCode, resultCode, data);
        } else {
            return false;
        }
    }

    /**
     * Both tasks call this from their background thread and pass the value to WebGateway; they
     * pass null instead when the profile dialog cannot be reached.
     */
    protected abstract String getAccessToken();

    /**
     * The boolean is what forwardActivityResult returns to the activity, so true means the result
     * was consumed.
     */
    protected abstract boolean handleResult(int requestCode, int resultCode, Intent data);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the fields and the waiting flag across activity recreation, and
        // onDestroyView checks this flag before it clears the dismiss message.
        setRetainInstance(true);
    }

    /**
     * A modal yes/no confirmation with no title; only an explicit button press closes it.
     */
    public static class LogoutConfirmDialog extends AppCompatDialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.confirm_logout)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            LogoutDialogFragment frag = new LogoutDialogFragment();
                            // The logout dialog is shown under "LOGOUT_FRAGMENT_TAG" and
                            // startLogout is called right after show, in the same click.
                            frag.show(LogoutConfirmDialog.this.getFragmentManager(), "LOGOUT_FRAGMENT_TAG");
                            frag.startLogout();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // "No" just cancels the confirmation; the profile dialog underneath is
                            // left unchanged.
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            // DialogFragment applies its own cancelable flag to the dialog, so it is cleared too.
            setCancelable(false);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();

            return alertDialog;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog is null when this fragment is embedded as a plain view, so the title and input
        // mode are set only in dialog mode. ADJUST_RESIZE shrinks the window when the keyboard
        // opens instead of covering the fields.
        if (getDialog() != null) {
            getDialog().setTitle(getString(R.string.profile_fragment_title));
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        TextView linkText = (TextView)v.findViewById(R.id.connect_to_link_your_account_text);
        // The app name is substituted into the placeholder of the connect_to_link_your_account
        // string.
        linkText.setText(String.format(getString(R.string.connect_to_link_your_account), getString(R.string.app_name)));

        // These two views are toggled against each other by updateWaitingView.
        contentView = v.findViewById(R.id.content);
        progressView = v.findViewById(R.id.waiting_progress);

        emailText = (TextView)v.findViewById(R.id.email);
        statusText = (TextView)v.findViewById(R.id.status);
        providerText = (TextView)v.findViewById(R.id.provider);
        expiresText = (TextView)v.findViewById(R.id.expires);
        anonymousView = v.findViewById(R.id.anonymous);
        logoutButton = (Button)v.findViewById(R.id.logout);
        // Logout always goes through LogoutConfirmDialog first and never logs out directly from
        // this button.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogoutConfirmDialog dialog = new LogoutConfirmDialog();
                dialog.show(getFragmentManager(), "confirm_logout_dialog");
            }
        });

        usernameEdit = (EditText)v.findViewById(R.id.username);
        // The keyboard chain is: Next on the username moves focus to the password, and Go on the
        // password clicks the login button, so submitting from the keyboard runs the same checks
        // as the button.
        usernameEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        usernameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordEdit.requestFocus();
                    handled = true;
                }
                // Returning false for any other action leaves it to the default editor handling.
                return handled;
            }
        });
        passwordEdit = (EditText)v.findViewById(R.id.password);
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Both fields are prefilled from UserSession's saved values each time the view is created.
        usernameEdit.setText(UserSession.getSavedInfo1());
        passwordEdit.setText(UserSession.getSavedInfo2());

        registerButton = (Button)v.findViewById(R.id.button_register);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the click only shows a toast and returns, before
                // any field is read.
                if (!FensaTorApplication.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
                    return;
                }

                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();

                // The checks run in order and only the first failure shows a toast: an empty
                // username, then a username that does not match Patterns.EMAIL_ADDRESS, then an
                // empty password. For example "bob" with any password gives msg_invalid_email.
                if(username.length() < 1) {
                    Toast.makeText(getActivity(), getString(R.string.msg_short_email), Toast.LENGTH_SHORT).show();
                } else if(!isValidEmail(username)) {
                    Toast.makeText(getActivity(), getString(R.string.msg_invalid_email), Toast.LENGTH_SHORT).show();
                } else if(password.length() < 1) {
                    Toast.makeText(getActivity(), getString(R.string.msg_short_password), Toast.LENGTH_SHORT).show();
                } else {
                    // The progress dialog is shown before its task starts; the task reports back
                    // to this instance through a weak reference.
                    RegisterProgressFragment regFrag = new RegisterProgressFragment();
                    regFrag.show(getFragmentManager(), "registering_progress_fragment");
                    // The username is passed as both the first name and the email.
                    regFrag.startRegistration(username, username, password);
                }
            }

            public boolean isValidEmail(String email) {
                return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
            }
        });
        loginButton = (Button)v.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!FensaTorApplication.isNetworkAvailable()) {
                    Toast.makeText(getActivity(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The saved values are cleared before validation, so even an attempt rejected
                // below leaves nothing saved; the text fields keep their contents.
                UserSession.clearSavedInfo();

                String username = usernameEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                // Login checks only that both fields are non-empty; unlike register, it does not
                // check the email format.
                if(username.length() < 1) {
                    Toast.makeText(getActivity(), getString(R.string.msg_short_username), Toast.LENGTH_SHORT).show();
                } else if(password.length() < 1) {
                    Toast.makeText(getActivity(), getString(R.string.msg_short_password), Toast.LENGTH_SHORT).show();
                } else {
                    LoginProgressFragment loginFrag = new LoginProgressFragment();
                    loginFrag.show(getFragmentManager(), "logging_progress_fragment");
                    loginFrag.startLogin(username, password);
                }
            }
        });

        return v;
    }

    /**
     * The waiting flag lives in the retained instance, so onStart can reapply it to the views that
     * are inflated again after recreation.
     */
    protected View contentView;
    protected View progressView;
    protected boolean waiting = false;

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the waiting state to the views that were just created.
        updateWaitingView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up session changes made while the dialog was hidden,
        // for example after a login.
        refreshProfile();
    }

    @Override
    public void onDestroyView() {
        // Keeps a retained dialog from being dismissed when its view is destroyed
        Dialog dialog = getDialog();
        // getRetainInstance is checked so that a dialog that is not retained is still dismissed
        // normally.
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * May be called before the view exists; the flag is stored and then applied in onStart.
     */
    protected void setWaiting(boolean waiting) {
        this.waiting = waiting;
        updateWaitingView();
    }

    protected void updateWaitingView() {
        // Only progressView is tested because onCreateView assigns it together with contentView.
        if (progressView != null) {
            if (waiting) {
                contentView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A non-cancelable progress dialog that owns one RegisterTask. It shows a spinner and "please
     * wait" until the task delivers, then either closes at once or shows the server message with
     * OK. Because it is retained, a stored result survives recreation and onStart shows it again.
     */
    public static class RegisterProgressFragment extends AppCompatDialogFragment {
        private RegisterTask task;
        private TextView statusText;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private LinearLayout buttonLayout;
        private Button cancelButton, okButton;

        /**
         * Null while the task runs; it is set only when a message is shown to the user.
         */
        WebGateway.ServerResult result = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_progress_bar, container);

            statusText = (TextView)view.findViewById(R.id.statusText);
            progressLayout = (RelativeLayout)view.findViewById(R.id.progressLayout);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            buttonLayout = (LinearLayout)view.findViewById(R.id.buttonLayout);
            cancelButton = (Button)view.findViewById(R.id.cancelButton);
            okButton = (Button)view.findViewById(R.id.okButton);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndNotify();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndNotify();
                }
            });

            progressBar.setIndeterminate(true);
            // The button row stays hidden until showResult replaces the spinner with it.
            buttonLayout.setVisibility(View.GONE);
            statusText.setText(R.string.please_wait);

            getDialog().setTitle(getString(R.string.register));

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Both the dialog and the fragment are made non-cancelable, so back and outside
            // touches cannot close it while the request runs.
            dialog.setCancelable(false);

            setCancelable(false);

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            // After recreation the views are new, so a stored result must be written into them
            // again.
            if (result != null)
                showResult(result);
        }

        @Override
        public void onDestroyView() {
            // Keeps a retained dialog from being dismissed when its view is destroyed
            Dialog dialog = getDialog();
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);
            super.onDestroyView();
        }

        /**
         * The argument order must match register, which reads params[0] as the first name,
         * params[1] as the email and params[2] as the password.
         */
        public void startRegistration(String firstName, String email, String password) {
            task = new RegisterTask(this);
            task.execute(firstName, email, password);
        }

        private void showResult(WebGateway.ServerResult result) {
            // When the result is null or has no message, the dialog closes at once without storing
            // the result.
            if (result == null || result.message == null) {
                dismissAndNotify();
            } else {
                this.result = result;
                progressLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                statusText.setText(this.result.message);
            }
        }

        /**
         * dismissAllowingStateLoss lets this run even after the activity has saved its state. The
         * activity is notified when no result is stored or the stored result succeeded; a failed
         * result shown with OK closes silently.
         */
        private void dismissAndNotify() {
            dismissAllowingStateLoss();
            if (result == null || result.success) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof UserSession.LoginCallback) {
                    UserSession.LoginCallback loginCallback = (UserSession.LoginCallback)activity;
                    // Reports the REGISTERED source and whether the session is now a non-guest
                    // one.
                    loginCallback.onLicenseChanged(UserSession.LoginSource.REGISTERED, !UserSession.isGuest());
                }
            }
        }
    }

    /**
     * Holds the dialog only weakly, so a running request does not keep a closed dialog alive.
     * register runs in doInBackground, and deliverResult runs in onPostExecute on the main thread.
     */
    protected static class RegisterTask extends AsyncTask<String, Void, WebGateway.ServerResult>{
        protected WeakReference<DialogFragment> fragmentRef = null;

        public RegisterTask(DialogFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * The access token is found by walking from the progress dialog to its activity, then to
         * the profile dialog by tag. If any link in that chain is missing, the token stays null
         * and the request is still sent.
         */
        protected WebGateway.ServerResult register(String... params) {
            String accessToken = null;
            Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    Fragment frag = fm.findFragmentByTag("PROFILE_FRAGMENT_TAG");
                    if (frag != null && frag instanceof ProfileFragment) {
                        ProfileFragment profileFragment = (ProfileFragment)frag;
                        accessToken = profileFragment.getAccessToken();
                    }
                }
            }

            String firstName = params[0];
            String email = params[1];
            String password = params[2];

            WebGateway.ServerResult result = null;
            // Any exception becomes a failed result carrying unknown_error and is logged, so
            // result is never null past this block.
            try {
                result = WebGateway.register(firstName, email, password, accessToken);
            } catch(Exception ex) {
                result = new WebGateway.ServerResult();
                result.success = false;
                result.message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(), ex, "Register error", false, "None");
            }
            // When the result carries an exception with a status code, the code is appended to the
            // tracked label; for example, a failure with code 409 is tracked as "fail [409]" and a
            // plain success as "success".
            String message = "";
            if (result.exception != null) {
                Integer code = result.exception.getStatusCode();
                if (code != null) {
                    message = " [" + code + "]";
                }
            }
            if(result.success){
                FensaTorApplication.getAnalytics().logEvent("Register success", null, null);
            }
            FensaTorApplication.getAnalytics().trackEvent("User", "Register", result.success ? "success" + message : "fail" + message, null, "None", null);
            return result;
        }

        /**
         * If the dialog has already been collected, the result is dropped. The cast assumes the
         * reference points to a RegisterProgressFragment.
         */
        protected void deliverResult(WebGateway.ServerResult result) {
            if (fragmentRef.get() != null) {

                ((RegisterProgressFragment)fragmentRef.get()).showResult(result);
            }
        }

        @Override
        protected WebGateway.ServerResult doInBackground(String... params) {
            return register(params);
        }

        @Override
        protected void onPostExecute(WebGateway.ServerResult result) {
            // onPostExecute runs on the main thread, so showResult can touch the views.
            deliverResult(result);
        }
    }

    /**
     * Mirrors RegisterProgressFragment, but it runs a LoginTask, uses the login title and reports
     * the LOGGED source.
     */
    public static class LoginProgressFragment extends AppCompatDialogFragment {
        private LoginTask task;
        private TextView statusText;
        private RelativeLayout progressLayout;
        private ProgressBar progressBar;
        private LinearLayout buttonLayout;
        private Button cancelButton, okButton;

        WebGateway.ServerResult result = null;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_progress_bar, container);

            statusText = (TextView)view.findViewById(R.id.statusText);
            progressLayout = (RelativeLayout)view.findViewById(R.id.progressLayout);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
            buttonLayout = (LinearLayout)view.findViewById(R.id.buttonLayout);
            cancelButton = (Button)view.findViewById(R.id.cancelButton);
            okButton = (Button)view.findViewById(R.id.okButton);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndNotify();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAndNotify();
                }
            });

            progressBar.setIndeterminate(true);
            buttonLayout.setVisibility(View.GONE);
            statusText.setText(R.string.please_wait);

            getDialog().setTitle(getString(R.string.login));

            return view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.setCancelable(false);

            setCancelable(false);

            return dialog;
        }

        @Override
        public void onStart() {
            super.onStart();
            if (result != null)
                showResult(result);
        }

        @Override
        public void onDestroyView() {
            // Keeps a retained dialog from being dismissed when its view is destroyed
            Dialog dialog = getDialog();
            if ((dialog != null) && getRetainInstance())
                dialog.setDismissMessage(null);
            super.onDestroyView();
        }

        public void startLogin(String username, String password) {
            task = new LoginTask(this);
            // Argument order must match login, which reads params[0] as the username and params[1]
            // as the password.
            task.execute(username, password);
        }

        private void showResult(WebGateway.ServerResult result) {
            // When the result is null or has no message, the dialog closes at once without storing
            // the result.
            if (result == null || result.message == null) {
                dismissAndNotify();
            } else {
                this.result = result;
                progressLayout.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
                okButton.setVisibility(View.VISIBLE);
                statusText.setText(this.result.message);
            }
        }

        private void dismissAndNotify() {
            dismissAllowingStateLoss();
            // The activity is notified when no result is stored or the stored result succeeded; a
            // failed login shown with OK closes without a callback.
            if (result == null || result.success) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof UserSession.LoginCallback) {
                    UserSession.LoginCallback loginCallback = (UserSession.LoginCallback)activity;
                    loginCallback.onLicenseChanged(UserSession.LoginSource.LOGGED, !UserSession.isGuest());
                }
            }
        }
    }

    /**
     * Same flow as RegisterTask, but it calls WebGateway.login, and on failure it also hands the
     * result's exception to AnalyticsTracker.logError.
     */
    protected static class LoginTask extends AsyncTask<String, Void, WebGateway.ServerResult>{
        protected WeakReference<DialogFragment> fragmentRef = null;

        public LoginTask(DialogFragment fragment) {
            super();
            fragmentRef = new WeakReference<>(fragment);
        }

        protected WebGateway.ServerResult login(String... params) {
            String accessToken = null;
            // The token lookup works like RegisterTask.register, so a missing dialog or activity
            // leaves the token null.
            Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    FragmentManager fm = activity.getSupportFragmentManager();
                    Fragment frag = fm.findFragmentByTag("PROFILE_FRAGMENT_TAG");
                    if (frag != null && frag instanceof ProfileFragment) {
                        ProfileFragment profileFragment = (ProfileFragment)frag;
                        accessToken = profileFragment.getAccessToken();
                    }
                }
            }

            final String username = params[0];
            final String password = params[1];

            WebGateway.ServerResult result = null;
            try {
                result = WebGateway.login(username, password, accessToken, false);
            } catch(Exception ex) {
                result = new WebGateway.ServerResult();
                result.success = false;
                result.message = FensaTorApplication.getAppContext().getString(R.string.unknown_error);
                FensaTorApplication.getAnalytics().logException(FensaTorApplication.getAppContext(), ex, "Login error", false, "None");
            }
            // The status code, when present, is appended in brackets to the tracked label, as in
            // RegisterTask.
            String message = "";
            if (result.exception != null) {
                Integer code = result.exception.getStatusCode();
                if (code != null) {
                    message = " [" + code + "]";
                }
            }
            if(result.success){
                FensaTorApplication.getAnalytics().logEvent("Login success", null, null);
            }
            FensaTorApplication.getAnalytics().trackEvent("User", "Login", result.success ? "success" + message : "fail" + message, null, "None", null);
            if(!result.success){
                AnalyticsTracker.logError(result.exception, "None");
            }
            return result;
        }

        protected void deliverResult(WebGateway.ServerResult result) {
            if (fragmentRef.get() != null) {

                ((LoginProgressFragment)fragmentRef.get()).showResult(result);
            }
        }

        @Override
        protected WebGateway.ServerResult doInBackground(String... params) {
            return login(params);
        }

        @Override
        protected void onPostExecute(WebGateway.ServerResult result) {
            deliverResult(result);
        }
    }

    /**
     * Guests see the anonymous section and no logout button, and other users see the reverse. The
     * method then rebuilds four info lines. A line whose value is null is emptied and hidden.
     */
    public void refreshProfile() {
        if (UserSession.isGuest()) {
            anonymousView.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        } else {
            anonymousView.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }

        UserSession session = UserSession.getInstance();
        String email = session.getEmail();

        String status = null;
        UserSession.UserState userState = session.getUserState();
        // MEMBER maps to the member label, and PREMIUM and PREMIUM_IN_APP both map to premium. Any
        // other state leaves status null, so the status line is hidden unless purchases are found
        // below.
        switch(userState) {
            case MEMBER:
                status = getString(R.string.status_member);
                break;
            case PREMIUM:
            case PREMIUM_IN_APP:
                status = getString(R.string.status_premium);
                break;
            default:
                break;
        }

        // For users who are not premium, the status is replaced by one line for each stored in-app
        // purchase, joined with the platform line separator. A separator is written only after an
        // earlier entry, so storing only products 1 and 3 gives status_inapp_headneck, a line
        // break, then status_inapp_msk. When no purchase is stored, the status from the switch is
        // kept.
        if (!UserSession.isPremium()) {
            String crlf = System.getProperty("line.separator");

            StringBuilder tagStatusBuilder = new StringBuilder();
            String tagStatus1 = null, tagStatus2 = null, tagStatus3 = null;

            boolean valid = PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_1);
            if (valid) {
                tagStatus1 = getString(R.string.status_inapp_headneck);
                tagStatusBuilder.append(tagStatus1);
            }

            valid = PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_2);
            if (valid) {
                if (tagStatus1 != null)
                    tagStatusBuilder.append(crlf);
                tagStatus2 = getString(R.string.status_inapp_tap);
                tagStatusBuilder.append(tagStatus2);
            }

            valid = PurchaseVerifier.hasStoredPurchase(UserSession.PRODUCT_ID_3);

            if (valid) {
                if (tagStatus1 != null || tagStatus2 != null)
                    tagStatusBuilder.append(crlf);
                tagStatus3 = getString(R.string.status_inapp_msk);
                tagStatusBuilder.append(tagStatus3);
            }

            if (tagStatusBuilder.length() > 0)
                status = tagStatusBuilder.toString();
        }

        String expires = null;
        Date expire = session.getExpireDate();
        if (expire != null) {
            // Uses the device's locale short date format from android.text.format.DateFormat.
            java.text.DateFormat df = DateFormat.getDateFormat(FensaTorApplication.getAppContext());
            expires = df.format(expire);
        }

        String provider = session.getProvider();

        // Each visible line is formatted through its own resource string, which holds the
        // placeholder for the value.
        if (email == null) {
            emailText.setText("");
            emailText.setVisibility(View.GONE);
        } else {
            emailText.setText(String.format(getString(R.string.email_info), email));
            emailText.setVisibility(View.VISIBLE);
        }

        if (status == null) {
            statusText.setText("");
            statusText.setVisibility(View.GONE);
        } else {
            statusText.setText(String.format(getString(R.string.status_info), status));
            statusText.setVisibility(View.VISIBLE);
        }

        if (expires == null) {
            expiresText.setText("");
            expiresText.setVisibility(View.GONE);
        } else {
            expiresText.setText(String.format(getString(R.string.expire_info), expires));
            expiresText.setVisibility(View.VISIBLE);
        }

        if (provider == null) {
            providerText.setText("");
            providerText.setVisibility(View.GONE);
        } else {
            providerText.setText(String.format(getString(R.string.provider_info), provider));
            providerText.setVisibility(View.VISIBLE);
        }
    }
}
