/*
 * Carries the bookmark ids in the fragment arguments, so they survive the dialog being recreated,
 * and reads them back when the dialog is built. The positive button deletes first and notifies
 * second, so the host is told about ids that are already gone from the database. The negative
 * button only dismisses the dialog.
 */
package fensator.library.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import fensator.library.R;
import fensator.library.application.FensaTorApplication;
import fensator.library.storage.tables.BookmarkTable;

/**
 * Dialog fragment that asks to confirm deleting the selected bookmarks. On confirmation it deletes
 * them from the user database and tells the host activity, a
 * {@link BookmarkListFragment.DeleteListener}, which ids are gone.
 */
public class DeleteBookmarksDialog extends AppCompatDialogFragment {

    /**
     * Shows the confirmation for the bookmarks with the given ids.
     */
    public static void showDialog(FragmentManager fm, long[] ids) {
        DeleteBookmarksDialog fragment = new DeleteBookmarksDialog();
        Bundle bundle = new Bundle();
        // Arguments rather than a field, because the system restores them when it recreates the
        // fragment.
        bundle.putLongArray("bundle_bookmark_ids", ids);
        fragment.setArguments(bundle);
        fragment.show(fm, "DeleteBookmarksDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        final long[] ids = getArguments().getLongArray("bundle_bookmark_ids");
        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.delete_bookmarks_title)
            .setMessage(R.string.delete_bookmarks_confirm)
            .setPositiveButton(R.string.delete,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes from the user database on the UI thread, before the host is
                        // told.
                        BookmarkTable.deleteBookmarks(FensaTorApplication.getSecondaryDatabase(), ids);
                        FragmentActivity activity = getActivity();
                        // The activity is read at click time; if it is null or not a listener it
                        // is simply not told, but the deletion has already happened.
                        if (activity instanceof BookmarkListFragment.DeleteListener) {
                            ((BookmarkListFragment.DeleteListener) activity).onDelete(ids);
                        }
                    }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
}
