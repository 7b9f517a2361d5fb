/*
 * Shows a dialog before premium content opens and offers a choice to subscribe or to continue.
 * showIfNotOwned skips the dialog and opens the viewer directly when the bundle's module_id is
 * non-negative and UserSession reports it free. Otherwise it creates the fragment, hands it the
 * bundle through the moduleArguments field and shows it under TAG. Each button dismisses the
 * dialog: one opens SubscribeFragment and the other passes the bundle to openViewer. With a null
 * bundle the dialog shows the premium-functionality message and a skip button instead.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.session.UserSession;

/**
 * Dialog to warn user they are going to view premium content.
 *
 * The user can either subscribe or continue.
 *
 */
public class PremiumContentDialogFragment extends AppCompatDialogFragment {

	public static String TAG = "PremiumContentAlertFragment";
	/**
	 * Set directly by showIfNotOwned rather than through fragment arguments, so it lives only as
	 * long as this instance. A null value turns the continue button into a plain dismiss, because
	 * openViewer ignores a null bundle.
	 */
	Bundle moduleArguments = null;

	public static void showIfNotOwned(Context context, FragmentManager fm, Bundle moduleBundleParam) {

		if (fm.findFragmentByTag(TAG) != null)
			return; // avoid duplicate dialog fragments

		if (moduleBundleParam != null) {
			// The -1 default marks a missing id, so a bundle without module_id always falls
			// through to the dialog.
			int moduleId = moduleBundleParam.getInt("module_id", -1);
			if ((moduleId >= 0) && UserSession.isFreeDocument(moduleId)) {
				openViewer(context, moduleBundleParam);
				return;
			}
		}

		PremiumContentDialogFragment alert = new PremiumContentDialogFragment();
		alert.moduleArguments = moduleBundleParam;
		alert.show(fm, TAG);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.LoginFragmentTheme);
		// Retaining the instance keeps moduleArguments, which is never written to a saved-state
		// Bundle, across activity recreation; onDestroyView checks this flag.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if(getDialog() != null)
			getDialog().setTitle(getString(R.string.alert_premium_content_title));

		View root = inflater.inflate(R.layout.fragment_alert_premium_content, container, false);

		((Button) root.findViewById(R.id.button_subscribe)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubscribeFragment.show(getActivity());
				dismiss();
			}
		});

		Button skipOrTryModule = (Button) root.findViewById(R.id.button_continue);
		skipOrTryModule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openViewer(getActivity(), moduleArguments);
				dismiss();
			}
		});

		// Without a module there is nothing to try, so the text and the continue label are swapped
		// for the generic premium message and "skip".
		if (moduleArguments == null) {
			((TextView) root.findViewById(R.id.information_text)).setText(R.string.alert_premium_functionality_msg);
			skipOrTryModule.setText(R.string.skip);
		}


		return root;
	}

	@Override
	public void onDestroyView() {
		Dialog dialog = getDialog();

		// keep the retained dialog from being dismissed when its view is destroyed
		if ((dialog != null) && getRetainInstance())
			dialog.setDismissMessage(null);

		super.onDestroyView();
	}


	/**
	 * Does nothing when the bundle is null. Otherwise it forwards all the bundle's extras to
	 * ViewerActivity and sends module_code as the third argument of the navigation event.
	 */
	protected static void openViewer(Context context, Bundle moduleArgs) {
		if (moduleArgs != null) {
			Intent intent = new Intent(context, ViewerActivity.class);
			intent.putExtras(moduleArgs);
			context.startActivity(intent);

			// specific analytics event
			String selectedThumb = moduleArgs.getString("module_code");
			FensaTorApplication.getAnalytics().trackEvent("Navigation", "SelectModule", selectedThumb, null, "None", null);
		}
	}
}
