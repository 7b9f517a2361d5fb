package fensator.library.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import fensator.library.R;
import fensator.library.activities.ViewerActivity;
import fensator.library.application.FensaTorApplication;
import fensator.library.database.DatabaseGateway;
import fensator.library.storage.tables.BookmarkTable;

/**
 * Customized AlertDialog which allows user entering the title of bookmark viewing data
 */
public class BookmarkDialog extends AppCompatDialogFragment {
    /**
     * Displays a name-bookmark dialog for the given bookmark and name.
     * 
     * @param manager The fragment manager used to display the dialog.
     * @param bookmark The bookmark to name.
     * @param title The name of the bookmark.
     */
    public static void show(FragmentManager manager, BookmarkTable.Bookmark bookmark, String title) {
        BookmarkDialog bookmarkDialog = new BookmarkDialog();
        // The fields are set directly instead of through fragment arguments. They survive activity
        // recreation only because onCreate retains the instance.
        bookmarkDialog.bookmark = bookmark;
        bookmarkDialog.title = title;
        bookmarkDialog.show(manager, "BookmarkDialog");
    }

    public BookmarkTable.Bookmark bookmark = null;
    public String title = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Without retaining, a recreated fragment would come back with bookmark and title null.
        setRetainInstance(true); // keeps the instance after the activity is recreated
        super.onCreate(savedInstanceState);
    }

    /**
     * Creates an alert dialog.
     *
     * @param savedInstanceState The state saved by onSaveInstanceState.
     * @return An alert dialog.
     */
    @Override @SuppressLint("InflateParams")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_bookmark_title, null, false);
        final EditText editText = (EditText)view.findViewById(R.id.bookmark_edit_title);
	// The hint shows the suggested title if the field is cleared, and the field starts out holding
	// that same title.
	editText.setHint(title);
        editText.setText("");
	editText.append(title);
	return new AlertDialog.Builder(getActivity())
	  .setTitle(R.string.bookmark_fragment_title)
	  .setView(view)
	  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialogInterface, int id) {
		  String dialogTxt = editText.getText().toString();
		  // Blank or whitespace-only input falls back to the title passed to show. The stored
		  // title and the toast then use that value.
		  if (dialogTxt.trim().equals("")) dialogTxt = title;
		  bookmark.setTitle(dialogTxt);
		  DatabaseGateway secondaryDatabase = FensaTorApplication.getSecondaryDatabase();
		  BookmarkTable.insertBookmark(secondaryDatabase, bookmark);
		  String format = getString(R.string.bookmark_success);
		  Toast.makeText(getActivity(), String.format(format, dialogTxt), Toast.LENGTH_LONG).show();
		  String slice = bookmark.getModuleCode() + " (" + bookmark.getSliceSortOrder() + ")";
		  FensaTorApplication.getAnalytics().trackEvent("Navigation", "AddBookmark", slice, null, bookmark.getModuleCode(), null);

		  // The activity may be gone by the time OK is tapped. Only a ViewerActivity has a
		  // bookmark row to refresh.
		  FragmentActivity activity = getActivity();
		  if ((activity != null) && (activity instanceof ViewerActivity)) {
              ((ViewerActivity)activity).updateBookmarkRow();
		  }
		  dialogInterface.cancel();
		}
	      })
	  .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
		@Override public void onClick(DialogInterface dialogInterface, int i) {
		  dialogInterface.cancel();
		}
	      })
	  .create();
    }

    /**
     * Clears the dismiss message of a retained dialog before its view is destroyed.
     */
    @Override public void onDestroyView() {
        Dialog dialog = getDialog();
        // If the message is not cleared, the dialog of a retained fragment is dismissed when its
        // view is torn down on recreation, and the fragment is removed.
        if (dialog != null && getRetainInstance())
            dialog.setDismissMessage(null);
        super.onDestroyView();
    }
}
