/*
 * Browses the file system one directory at a time through a FolderModel. Tapping a folder row
 * enters it, the back label moves up, and the name label opens a dialog for typing a path; each
 * move restarts the loader to reload the list. A text filter, shown when its preference is on,
 * narrows the rows. After each load, the header shows the directory path and the list scrolls to
 * the last browsed item, the last played song or the last video, unless a play queue is being
 * picked.
 */
package org.taltalix.romulus.meridian.fragment.medialist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.chain.MChain;
import org.taltalix.romulus.meridian.core.Resumer;
import org.taltalix.romulus.meridian.core.StorageUtils;
import org.taltalix.romulus.meridian.fragment.Upable;
import org.taltalix.romulus.meridian.fragment.medialist.model.AbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel;
import org.taltalix.romulus.meridian.fragment.medialist.model.FolderModel;
import org.taltalix.romulus.meridian.playq.PlayQPicker;

public class FolderFragment extends MediaListFragment<AlmightyAbsMediaModel.AlmightyMediaInfo> implements Upable{
	public static final String EXTRA_DIR = "dir_path";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View root = inflater.inflate(R.layout.folder_list, container, false);
		final EditText filter = (EditText)root.findViewById(R.id.filter);
		// The filter preference defaults to on; when it is off, the whole filter row is hidden and
		// no listener is attached.
		if(ApplicationInstance.getSharedPreferences().getBoolean("pref_use_filter_key", true)){
			root.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
			filter.addTextChangedListener(new TextWatcher(){
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count){
					// Text typed before the model exists is not applied as a filter.
					if(mModel != null){
						setFilterString(s);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after){
				}

				@Override
				public void afterTextChanged(Editable s){
				}
			});
			root.findViewById(R.id.clear_filter).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					// Clearing the text fires onTextChanged with an empty string, which resets the
					// filter.
					filter.setText("");
				}
			});
		}else{
			root.findViewById(R.id.filter_container).setVisibility(View.GONE);
		}
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		final ImageView backLabel = (ImageView)getView().findViewById(R.id.label_back);
		final TextView listNameLabel = (TextView)getView().findViewById(R.id.label_listname);

		// If the layout lacks either label, no navigation listeners or text filtering are set up.
		if((backLabel == null) || (listNameLabel == null)){
			return;
		}

		//Set click listener for back button
		View.OnClickListener backClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				up(getActivity());
			}
		};

		//Set click listener to show folder choosing dialog
		View.OnClickListener chooseDirOnClickListener = new View.OnClickListener(){
			@Override
			public void onClick(View v){
				setDir();
			}
		};

		//Set touch listener to change background color
		View.OnTouchListener navTouchListener = new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// Highlights the label while pressed and restores its background on release;
				// returning false lets the click listener still get the tap.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					v.setBackgroundColor(android.graphics.Color.rgb(170, 170, 40));
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					v.setBackgroundResource(R.drawable.text_background);
				}
				return false;
			}
		};

		listNameLabel.setOnClickListener(chooseDirOnClickListener);
		backLabel.setOnClickListener(backClickListener);
		listNameLabel.setOnTouchListener(navTouchListener);
		backLabel.setOnTouchListener(navTouchListener);
		getListView().setTextFilterEnabled(true);
	}

	@Override
	protected AbsMediaModel createModel(){
		// Starts in the last browsed directory, or in the default storage directory when none was
		// saved.
		String lastDir = Resumer.getLastDirBrowsed(StorageUtils.getDefaultStorageDirectory().getPath());
		File dir = new File(lastDir);
		return new FolderModel(getActivity(), dir);
	}

	@Override
	protected FolderModel getModel(){
		return (FolderModel)mModel;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		AbsMediaModel.MediaCursor<?> cursor = (AbsMediaModel.MediaCursor<?>)mModel.getAdapter().getItem(position);
		Uri uri = Uri.parse(cursor.getString(AlmightyAbsMediaModel.INDEX_URI));
		// The row's URI path goes through the storage workaround before the directory check.
		String path = StorageUtils.getPathWorkAround(uri.getPath());
		File f = new File(path);
		if(f.isDirectory()){
			// Remembering the entered folder lets a later listing that contains it scroll back to
			// its row.
			Resumer.setLastItemBrowsed(uri);
			getModel().setDir(f);
			getLoaderManager().restartLoader(getLoaderId(), null, this);
		}else{
			// Choosing a file clears the browsed marker, so the next load scrolls to the last
			// played song or video instead; the base class then handles the file.
			Resumer.setLastItemBrowsed(Uri.EMPTY);
			super.onListItemClick(l, v, position, id);
		}
	}

	@Override
	public Loader<AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo>> onCreateLoader(int id, Bundle args){
		return super.onCreateLoader(id, args);
	}

	@Override
	public void onLoadFinished(Loader<AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo>> loader, AbsMediaModel.MediaCursor<AlmightyAbsMediaModel.AlmightyMediaInfo> data){
		super.onLoadFinished(loader, data);
		TextView listNameLabel = (TextView)getView().findViewById(R.id.label_listname);
		// The header shows the full directory path, whereas the chain name uses only its last
		// segment.
		listNameLabel.setText(getModel().getDir().getPath());

		//when no PlayQ is being picked, scroll to the position browsed last
		if(!PlayQPicker.isPicking()){
			//Check LastBrowsed first, then the last played audio, then the last video; scroll to the first found
			// Positions are looked up among all rows, folders included, as the list shows them.
			ArrayList<Uri> rows = new ArrayList<Uri>();
			for(AbsMediaModel.AbsMediaInfo info : getModel().getLoader().getInfoList()){
				rows.add(info.getUri());
			}
			// indexOf compares with equals, so only an exact URI match counts; -1 moves on to the
			// next source.
			int pos = rows.indexOf(Resumer.getLastItemBrowsed());
			if(pos < 0){
				pos = rows.indexOf(MChain.getLastPlayedUri());
			}
			if(pos < 0){
				// Uri.EMPTY is passed as the fallback when no video URI was saved.
				pos = rows.indexOf(Resumer.getLastVideoUri(Uri.EMPTY));
			}

			if(pos >= 0){
				getListView().requestFocusFromTouch();
				getListView().setSelection(pos);
			}
		}
	}

	@Override
	public void up(Activity activity){
		// The model moves up first, and then the restart reloads the rows for the new directory.
		getModel().up();
		getLoaderManager().restartLoader(getLoaderId(), null, this);
	}

	/**
	 * Opens a one-line dialog prefilled with the current path; only an OK button is given.
	 */
	private void setDir(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.single_line_input, null);
		final EditText input = (EditText)view.findViewById(R.id.input);
		input.setText(getModel().getDir().getPath());
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				String path = input.getText().toString();
				// The typed text becomes the directory as entered, and the loader is restarted to
				// list it.
				getModel().setDir(new File(path));
				getLoaderManager().restartLoader(getLoaderId(), null, FolderFragment.this);
			}
		});
		builder.setView(view);
		builder.setTitle(R.string.open);
		builder.show();
	}

	@Override
	protected Uri generateChainUri(){
		// Scheme "folder" with the full directory path as the scheme-specific part.
		return Uri.fromParts("folder", getModel().getDir().getPath(), null);
	}

	@Override
	protected String generateChainName(){
		// Only the last path segment is shown: directory /storage/music/rock gives the folder
		// string, then ": ", then "rock".
		return getString(R.string.folder) + ": " + getModel().getDir().getName();
	}
}
