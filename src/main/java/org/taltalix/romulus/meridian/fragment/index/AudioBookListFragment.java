/*
 * Lists audiobook queues with PlayQListFragment behaviour over an AudiobookIndexModel. Once the
 * activity exists, it runs an AutoPlayQScanner and refreshes the list when the scan finishes.
 */
package org.taltalix.romulus.meridian.fragment.index;

import android.os.Bundle;

import org.taltalix.romulus.meridian.fragment.index.model.AudiobookIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;
import org.taltalix.romulus.meridian.playq.AutoPlayQScanner;

public class AudioBookListFragment extends PlayQListFragment {

    @Override
    protected IndexModel createModel() {
        return new AudiobookIndexModel();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The audiobook folder's subfolders become audiobook queues; the list shows them after.
        new AutoPlayQScanner().exec(new Runnable() {
            public void run() {
                // The scan can finish after the fragment has been detached, and isAdded skips the
                // refresh in that case.
                if (isAdded())
                    refresh();
            }
        });
    }

}
