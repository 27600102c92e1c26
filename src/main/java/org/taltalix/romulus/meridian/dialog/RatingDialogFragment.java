/*
 * Shows a star rating dialog and reports the chosen value, with an id supplied by the caller,
 * through IRatingDialogFragment_Callback.onRating. newInstance stores the id, starting rating,
 * message and checkbox flag in the arguments, and onCreateView reads them back, so a rebuilt
 * dialog needs only its bundle. The checkbox writes the show-unrated preference straight to shared
 * preferences on each toggle, apart from the OK and reset buttons.
 */
package org.taltalix.romulus.meridian.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;

public class RatingDialogFragment extends DialogFragment {
    /**
     * Id echoed back in every onRating call; it is copied from the arguments at the end of
     * onCreateView, before any button can be clicked.
     */
    private int mId;

    /**
     * Receiver of the result; it is held only as a field, so after recreation it is null until
     * onCreateView looks it up again.
     */
    private IRatingDialogFragment_Callback mCaller;

    public interface IRatingDialogFragment_Callback {
        /**
         * rating is the whole number of stars chosen, or 0 when the reset button was pressed.
         */
        void onRating(int id, int rating);
    }

    /**
     * Everything except the callback goes into the arguments bundle. showCheckbox decides whether the
     * show-unrated checkbox is visible. A fragment caller is also kept as the target fragment, so
     * a recreated dialog finds it again.
     */
    public static RatingDialogFragment newInstance(int id, int rating, String message, boolean showCheckbox, IRatingDialogFragment_Callback caller) {
        RatingDialogFragment f = new RatingDialogFragment();
        f.mCaller = caller;
        if (caller instanceof Fragment) {
            f.setTargetFragment((Fragment) caller, 0);
        }

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("rating", rating);
        args.putString("message", message);
        args.putBoolean("checkbox", showCheckbox);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rating_dialog, container, false);

        final Bundle args = getArguments();

        // A dialog recreated by the system (e.g. after rotation) reports to its target fragment,
        // or else to its activity.
        if (mCaller == null) {
            // If neither the target fragment nor the activity implements the callback, this cast
            // throws ClassCastException.
            mCaller = (IRatingDialogFragment_Callback) (getTargetFragment() != null ? getTargetFragment() : getActivity());
        }

        final RatingBar ratingBar = v.findViewById(R.id.rating_stars);
        ratingBar.setRating(args.getInt("rating"));

        Button btnOK = v.findViewById(R.id.rating_OK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float star value is truncated, e.g. 3.5 becomes 3.
                mCaller.onRating(mId, (int) ratingBar.getRating());
                dismiss();
            }
        });
        Button btnReset = v.findViewById(R.id.rating_reset);
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCaller.onRating(mId, 0);
                dismiss();
            }
        });

        ((TextView) v.findViewById(R.id.rating_message)).setText(
                args.getString("message"));

        CheckBox showUnrated = v.findViewById(R.id.show_unrated);
        SharedPreferences prefs = ApplicationInstance.getSharedPreferences();
        // Defaults to true when the preference has never been written.
        showUnrated.setChecked(prefs.getBoolean("pref_show_unrated_key", true));
        showUnrated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = ApplicationInstance.getSharedPreferences();
                // commit writes synchronously on the UI thread, so the new value is stored before
                // the listener returns.
                prefs.edit()
                        .putBoolean("pref_show_unrated_key", isChecked)
                        .commit();
            }
        });
        // A hidden checkbox is still bound to the preference above; only its visibility depends on
        // the flag.
        showUnrated.setVisibility(args.getBoolean("checkbox") ? View.VISIBLE : View.GONE);

        mId = args.getInt("id");

        return v;
    }

}
