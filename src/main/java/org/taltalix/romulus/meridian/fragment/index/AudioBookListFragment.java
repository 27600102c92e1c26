package org.taltalix.romulus.meridian.fragment.index;

import org.taltalix.romulus.meridian.fragment.index.model.AudiobookIndexModel;
import org.taltalix.romulus.meridian.fragment.index.model.IndexModel;

public class AudioBookListFragment extends PlayQListFragment {

    @Override
    protected IndexModel createModel() {
        return new AudiobookIndexModel();
    }

}
