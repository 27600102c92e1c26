/*
 * Owns one shared Equalizer for an audio session and keeps its settings in the default shared
 * preferences. start builds it when the equalizer preference is on and the session id is positive,
 * then applies the saved preset or, when the saved preset number is at least the preset count, the
 * saved custom band levels. recordCustomized saves the current band levels and stores the preset
 * count as the preset number, which start later reads as custom. setBandLevel, usePreset and
 * recordCustomized use the instance and context that start set.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import org.taltalix.romulus.meridian.ApplicationInstance;

import tw.norlara.common.SLog;

public class EqualizerManager{
    private static Equalizer sEqualizer;
    private static Context ctx = null;

    public static Equalizer getInstance(){
        return sEqualizer;
    }

    public static void start(Context cx, int sessionId){
        SharedPreferences prefs = ApplicationInstance.getSharedPreferences();

        if(!prefs.getBoolean("pref_equalizer_key", true)){
            SLog.i("Equalizer is turned off.");
            return;
        }

        try{
            ctx = cx;

            // A session id of zero or less returns without touching sEqualizer, so an earlier
            // instance stays in place.
            if(sessionId <= 0){
                SLog.w("Equalizer is not available.");
                return;
            }

            sEqualizer = new Equalizer(0, sessionId);
            sEqualizer.setEnabled(true);

            final short preset = (short)PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_eq_preset_key", 0);
            if(preset < sEqualizer.getNumberOfPresets()){
                try{
                    sEqualizer.usePreset(preset);
                }catch(Exception e){
                    // A preset the device rejects is reset to 0 in preferences for the next start.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_eq_preset_key", 0).commit();
                }
            }else{
                for(short n = 0; n < sEqualizer.getNumberOfBands(); n++){
                    // Keys run pref_eq_custband_0_key, pref_eq_custband_1_key and so on, with
                    // level 0 for a band never saved.
                    final short level = (short)PreferenceManager.getDefaultSharedPreferences(ctx).getInt("pref_eq_custband_" + n + "_key", 0);
                    sEqualizer.setBandLevel(n, level);
                }
            }
        }catch(Exception e){
            SLog.w("Load equalizer failed.", e);
            sEqualizer = null;
        }
    }

    public static void stop(){
        if(sEqualizer != null) sEqualizer.release();
        sEqualizer = null;
    }

    public static void setBandLevel(final short band, final short level){
        sEqualizer.setBandLevel(band, level);
    }

    public static void usePreset(final short preset){
        sEqualizer.usePreset(preset);

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_eq_preset_key", (int)preset).commit();
    }

    public static void recordCustomized(){
        // write physical band settings
        for(short n = 0; n < sEqualizer.getNumberOfBands(); n++){
            short level = sEqualizer.getBandLevel(n);
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_eq_custband_" + n + "_key", (int)level).commit();
        }

        // record pseudo preset number
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_eq_preset_key", sEqualizer.getNumberOfPresets()).commit();
    }
}
