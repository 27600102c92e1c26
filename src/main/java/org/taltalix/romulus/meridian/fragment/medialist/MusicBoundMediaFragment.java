/*
 * Binds to the music playback service while the fragment is started and builds a service-dependent
 * model once the binder arrives. On each connection the model is either created or given the new
 * service, the adapter is attached, and the list loader is initialized or restarted. If music is
 * playing, the current track's URI is looked up in the loader's info list and that region of the
 * list is selected. Loading is driven by the connection rather than by the base class hooks, so
 * initLoader does nothing and refresh only binds again.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;

import androidx.loader.content.Loader;

import java.util.List;

import org.taltalix.romulus.meridian.MusicPlaybackService;
import org.taltalix.romulus.meridian.core.ServiceBindAgent;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.MusicBoundAbsMediaModel;

import tw.norlara.common.SLog;

/**
 * for {@link MusicPlaybackService} dependent model
 * <p/>
 *
 */
public abstract class MusicBoundMediaFragment<T extends AbsMediaModel.AbsMediaInfo> extends MediaListFragment<T> {

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicPlaybackService boundService = ServiceBindAgent.toService(service);

            // The model outlives rebinds: the first connection builds it through the abstract
            // factory, and later connections only hand the new service to the same model object.
            if (null == mModel) {
                mModel = createModel(boundService);
            } else
            {
                ((MusicBoundAbsMediaModel) mModel).updateService(boundService);
            }

            setListAdapter(mModel.getAdapter());

            Loader<Object> l = getLoaderManager().getLoader(getLoaderId());
            // A loader that is neither reset nor abandoned and is started is restarted so it
            // reloads against the new service. A live loader that is not started is only logged.
            // Otherwise a new loader is created with this fragment as callbacks.
            if (null != l && !l.isReset() && !l.isAbandoned()) {
                if (l.isStarted()) {
                    getLoaderManager().restartLoader(getLoaderId(), null, MusicBoundMediaFragment.this);
                } else {
                    SLog.e("unknown loader state for" + l);
                }
            } else {
                getLoaderManager().initLoader(getLoaderId(), null, MusicBoundMediaFragment.this);
            }
            final AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (am.isMusicActive()) {
                // Uri.EMPTY is the "nothing current" value here and ends the method without
                // selecting anything.
                final Uri uri = ((MusicPlaybackService.MusicServiceBinder) service).getService().getCurrentUri();

                if (uri.equals(Uri.EMPTY)) {
                    return;
                }
                // set selected item
                List<? extends AbsMediaModel.AbsMediaInfo> infos = mModel.getLoader().getInfoList();
                for (int i = 0; i < infos.size(); i++) {
                    AbsMediaModel.AbsMediaInfo aInfo = infos.get(i);
                    if (aInfo != null) {
                        if (uri.equals(aInfo.getUri())) {
                            // Requesting focus from touch lets the selection be applied while the
                            // list is in touch mode.
                            getListView().requestFocusFromTouch();
                            // Selects the row just above the match, so a match at index 3 selects
                            // index 2; a match at index 0 stays at 0.
                            getListView().setSelection(i > 0 ? i - 1 : i);
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Binding in onStart and unbinding in onStop ties the connection to the started state, so
        // a new connection, and with it a reload, happens on every start.
        ServiceBindAgent.bind(getActivity(), mServiceConnection);
    }

    @Override
    public void onStop() {
        ServiceBindAgent.unbind(getActivity(), mServiceConnection);
        super.onStop();
    }

    @Override
    protected void initLoader() {
    }

    @Override
    protected void refresh() {
        ServiceBindAgent.bind(getActivity(), mServiceConnection);
    }

    @Override
    protected MusicBoundAbsMediaModel createModel() {
        // Returns null because models here are built only through
        // createModel(MusicPlaybackService) once a service is bound.
        return null;
    }

    /**
     * Called only on the first connection; later connections reuse the result via updateService.
     */
    protected abstract MusicBoundAbsMediaModel createModel(MusicPlaybackService boundService);
}
