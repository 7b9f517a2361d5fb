package net.ixrivan.fensator.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import net.ixrivan.fensator.classes.IxrivanApp;

/**
 * Base class of the application's activities
 */
public class IxrivanActivity extends FragmentActivity {

	/**
	 * Native heap figures, read again on creation and on every resume.
	 */
	private long nativeHeapAllocated;
	private long nativeHeapSize;

	/**
	 * Reads the native heap size and finishes the activity when the
	 * application asks for it to be closed
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
		nativeHeapSize = Debug.getNativeHeapSize();
		String nativeHeapAllocatedString = String.valueOf(nativeHeapAllocated);
		String nativeHeapSizeString = String.valueOf(nativeHeapSize);

		// Every subclass is finished right after creation while the application reports itself
		// active, though the subclass onCreate still runs unless it checks too.
		if (IxrivanApp.getInstance().isActive()) {
			Log.e("IxrivanActivity", "Force close activity : " + getLocalClassName());
			this.finish();
		}
	}

	/**
	 * onResume, we get the heap size again
	 */
	@Override
	protected void onResume() {
		super.onResume();

		nativeHeapAllocated = Debug.getNativeHeapAllocatedSize();
		nativeHeapSize = Debug.getNativeHeapSize();

		String nativeHeapAllocatedString = String.valueOf(nativeHeapAllocated);
		String nativeHeapSizeString = String.valueOf(nativeHeapSize);
	}

	public void onHomeClick(View target) {
		// Clears activities above an existing HomeActivity, then resets the ready flag and the
		// selection.
		Intent intent = (new Intent(getBaseContext(), HomeActivity.class))
		.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		IxrivanApp.getInstance().setReady(false);
		IxrivanApp.getInstance().setSelectedIndices(null);
	}
}
