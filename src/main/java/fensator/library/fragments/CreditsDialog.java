/*
 * Shows a cancelable alert dialog with fixed credits. A constant HTML string is converted to
 * styled text and placed in the dialog_credits layout, and its anchors are made tappable. The
 * fragment is not retained, so it is rebuilt with its activity.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.session.CompatUtils;

public class CreditsDialog extends AppCompatDialogFragment {
    /**
     * Accented letters are written as HTML entities such as &eacute; rather than raw characters.
     */
    private static final String CREDITS_MESSAGE_HTML =
        "<html><body>" +
            "<b>Creators:</b> Alex Martin, Sam Lefort<br/><br/>" +
            "<b>Programmers:</b> Chris Dupont, Lee Moreau, Dana Roux, Jordan Petit, Morgan Blanc, Taylor Faure</p>" +
            "<p><b>Module designers and testers:</b> Robin Girard, Casey Bonnet, Jamie Lambert, Drew Fontaine<br/><br/>" +
            "<b>Localization Specialists:</b><br/><br />" +
            "Kim Weber (Portuguese,Spanish)<br />" +
            "Ana Ivanova (Russian)<br />" +
            "Tran Van Binh (Vietnamese)<br />" +
            "Eva Schulz (German)<br />" +
            "Ola Nowak (Polish)<br />" +
            "Yui Tanaka (Japanese)<br />" +
            "Mei Chen (Chinese)<br />" +
            "<p><b>References:</b><br/><br/>" +
            "Wikipedia website - Wikipedia: The free encyclopedia. (2004, July 22). FL: Wikimedia Foundation, Inc. Retrieved August 10, 2004, " +
            "from " +
            "<a href=\"http://www.wikipedia.org\">http://www.wikipedia.org</a></p>" +
            "<p>Public domain edition of Gray's Anatomy " +
            "(20th U.S. edition of Gray's Anatomy of the Human Body, " +
            "published in 1918 &ndash; from " +
            "<a href=\"http://www.bartleby.com/107/\">http://www.bartleby.com/107/</a></p>" +
            "<p>Lexique illustr&eacute; d'anatomie Feneis Broch&eacute;, M&eacute;decine Sciences Publications - 2007 de Wolfgang Dauber " +
            "(Auteur), Pierre Bourjat (Traduction)</p>" +
        "</body></html>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With retain off, the dismiss-message branch in onDestroyView never runs, and only the
        // superclass teardown happens.
        setRetainInstance(false);
        super.onCreate(savedInstanceState);
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(true);
        // Inflated without a parent, because AlertDialog's setView attaches the view later.
        View creditsView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_credits, null);
        TextView content = (TextView)creditsView.findViewById(R.id.content);
        // Entities such as &eacute; and &ndash; come out as their characters after conversion.
        content.setText(CompatUtils.fromHtml(CREDITS_MESSAGE_HTML));
        // LinkMovementMethod makes the anchor spans respond to taps and open their targets.
        content.setMovementMethod(new LinkMovementMethod());
	    return new AlertDialog.Builder(getActivity())
    	    .setCancelable(true)
	        .setTitle(R.string.credits)
    	    .setView(creditsView)
    	    .create();
    }

    /**
     * Clears the dismiss message of a retained dialog before its view is destroyed.
     */
    @Override public void onDestroyView() {
        Dialog dialog = getDialog();
        // getRetainInstance is false here, so the message is left as it is.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
