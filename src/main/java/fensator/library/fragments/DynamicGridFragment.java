package fensator.library.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fensator.library.R;
import fensator.library.views.DynamicGridView;

/**
 * Fragment containing a dynamic layout similar to {@link android.widget.GridView}. Implements common methods and
 * behaviour for inherited classes.
 */
public abstract class DynamicGridFragment extends Fragment {
    /**
     * Interface for the host activity to tell the fragment whether dragging grid items is enabled
     */
    public interface ResumeStateProvider {
        /**
         * @return {@code true} to enable drag and drop on grid items
         */
        boolean isDragEnabled();
    }

    protected DynamicGridView gridView = null;
    protected View emptyView = null;
    protected TextView emptyText = null;
    protected View contentView = null;
    protected ProgressBar progressBar = null;
    protected boolean dragEnabled = false;
    /**
     * Posts run on the thread that created the fragment. setLoading(false) clears every pending
     * post on this handler, including delayed setLoading calls and the reload check.
     */
    protected Handler handler = new Handler();
    /**
     * Limits the automatic reload to once per loading cycle. Only setLoading(false) clears it.
     */
    protected boolean reloadTriggered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dynamic_grid, container, false);
        gridView = (DynamicGridView) view.findViewById(R.id.dynamic_grid);
        contentView = view.findViewById(R.id.dynamic_grid_content);
        progressBar = (ProgressBar) view.findViewById(R.id.progressbar_loading);
        emptyView = view.findViewById(R.id.dynamic_grid_empty_view);
        emptyText = (TextView) view.findViewById(R.id.dynamic_grid_empty_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        // Drag state changes only when the host implements ResumeStateProvider. Otherwise
        // dragEnabled keeps its previous value.
        if (activity != null && activity instanceof ResumeStateProvider) {
            if (((ResumeStateProvider) activity).isDragEnabled()) {
                enableDrag();
            } else {
                disableDrag();
            }
        }
    }

    /**
     * Enables drag and drop on items
     */
    public void enableDrag() {
        dragEnabled = true;
    }

    /**
     * Disables drag and drop on items
     */
    public void disableDrag() {
        dragEnabled = false;
    }

    /**
     * Shows or hides the loading indicator, after waiting a given delay.
     *
     * @param loading {@code true} to show loading status, {@code false} to show content
     * @param delay   in milliseconds before applying the change; if not positive, applied instantly
     */
    public void setLoadingDelayed(final boolean loading, int delay) {
        if (delay > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLoading(loading);
                }
            }, delay);
        } else {
            setLoading(loading);
        }
    }

    /**
     * Shows or hides the loading indicator
     *
     * @param loading {@code true} to show loading status, {@code false} to show content
     */
    public void setLoading(final boolean loading) {
        if (!loading) {
            // This also drops a pending setLoadingDelayed(true) that has not fired yet. A load
            // that ends within the delay therefore never shows the progress bar.
            handler.removeCallbacksAndMessages(null);
            reloadTriggered = false;
        } else if (!reloadTriggered) {
            // If still loading after 5 seconds, reload the data once
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check runs only if the progress bar is still visible after 5000 ms, so a
                    // load that ended in the meantime triggers nothing.
                    if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                        handler.removeCallbacksAndMessages(null);
                        // Set before reloadData(). A setLoading(true) called by reloadData(), at
                        // once or delayed, then finds it true and posts no second reload check.
                        reloadTriggered = true;
                        reloadData();
                    }
                }
            }, 5000);
        }
        // Before onCreateView() these views are null and visibility is left alone. The reload
        // check is still posted.
        if (contentView != null && progressBar != null) {
            if (loading) {
                contentView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets a message displayed when grid view empty state is entered
     *
     * @param message message to display
     */
    public void setEmptyMessage(String message) {
        if (emptyText != null) {
            emptyText.setText(message);
        }
    }

    /**
     * Update list empty state UI
     *
     * @param empty Whether grid view is in empty state
     */
    public void setEmptyState(boolean empty) {
        // Both views are needed; if either is missing, nothing changes.
        if (emptyView != null && gridView != null) {
            if (empty) {
                emptyView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reload data in grid
     */
    public abstract void reloadData();

}
