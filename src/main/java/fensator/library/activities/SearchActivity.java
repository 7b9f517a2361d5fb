/*
 * Shows the structure named by a VIEW intent, both when the activity is created and when a new
 * intent reaches an existing instance.
 */
package fensator.library.activities;

import android.content.Intent;
import android.os.Bundle;

import fensator.library.fragments.StructureInfosFragment;

public class SearchActivity extends AbstractTrackedActionBarActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        showStructureFromIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        showStructureFromIntent(intent);
    }

    protected void showStructureFromIntent(Intent intent) {
        // Intents with any other action are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // The data string must be a decimal structure id, or Integer.valueOf throws
            // NumberFormatException. module_id defaults to -1 when absent.
            int structureId = Integer.valueOf(intent.getDataString());
            int moduleId = intent.getIntExtra("module_id", -1);

            StructureInfosFragment.showStructure(SearchActivity.this,
                    moduleId, structureId);
        }
    }

}
