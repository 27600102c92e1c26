/*
 * Wraps a MediaStore cursor over external video files and turns the current row into display
 * records for lists and galleries. Callers advance with moveToNext and, only after it returns
 * true, call one of the make methods, isHidden or isUri on that row, then close. For MP4-family
 * files the detailed records also parse the file with LightMP4Parser for codecs and frame size,
 * and fall back to its duration when the cursor has none.
 */
package org.taltalix.romulus.lp4parser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.fragment.mediainfo.VideoFileInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.AlmightyAbsMediaModel.AlmightyMediaInfo;
import org.taltalix.romulus.meridian.fragment.medialist.model.VideoGalleryModel.VideoGalleryInfo;
import org.taltalix.romulus.meridian.mediainfo.PlayableJudge;

public class VideoInfoManager {
    private Context ctx;
    private Cursor mCursor;

    public VideoInfoManager(Context context, String where, String[] whereArgs, String sortOrder) {
        ctx = context;

        try{
            mCursor = ctx.getContentResolver().query(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, where, whereArgs, sortOrder);
        } catch (SQLiteException e) {
            // A selection or sort order the provider rejects with SQLiteException is retried with
            // no filter and default order; an exception from the retry propagates.
            mCursor = ctx.getContentResolver().query(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null, null, null, null);
        }

    }

    public boolean moveToNext() {
        // ContentResolver.query may return null, which reads here as an empty result.
        if ( mCursor == null ) return false;
        return mCursor.moveToNext();
    }

    public AlmightyMediaInfo makeMediaInfo() {
        String path = mCursor.getString(mCursor.getColumnIndex(
                MediaStore.Video.Media.DATA));
        // The trailing braces create an anonymous subclass of AlmightyMediaInfo.
        AlmightyMediaInfo cc = new AlmightyMediaInfo(Utils.pathToUri(path), new File(path).getName()) {};
        cc.line1L = mCursor.getString(mCursor.getColumnIndex(
                MediaStore.Video.Media.TITLE));
        cc.line1LColor = VideoFileInfo.COLOR_VIDEO;

        long sizeLong = mCursor.getLong(
                mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
        // A missing or zero size column falls back to the file length on disk.
        if ( sizeLong <= 0 ) {
            sizeLong = new File(path).length();
        }
        String sizeStr = Utils.parseFilesize(sizeLong);
        String extension = Utils.getExtension(path);

        // WMV rows get bitrate from cursor data only, without running the MP4 parser.
        if ( extension.equalsIgnoreCase("wmv") ) {
            int dura = (int)(mCursor.getLong(
                    mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            if ( dura <= 0 ) {
                cc.line1R = "";
                cc.line2R = "";
            } else {
                // Bytes times 8 over milliseconds is bits per millisecond, i.e. kilobits per
                // second: 1,000,000 bytes over 10,000 ms gives 800kbps.
                cc.line2R = (sizeLong*8)/dura + "kbps";
            }
            cc.line2L = "Windows Media Video " + sizeStr;
            cc.line3L = "";
            return cc;
        } else if ( extension.equalsIgnoreCase("mp4") ||
                    extension.equalsIgnoreCase("m4v") ||
                    extension.equalsIgnoreCase("m4a") ||
                    extension.equalsIgnoreCase("3gp") ||
                    extension.equalsIgnoreCase("3gpp") ||
                    extension.equalsIgnoreCase("m4p") ||
                    extension.equalsIgnoreCase("3g2") ||
                    extension.equalsIgnoreCase("mp4v") ) {
            // Opens and reads the file on each call; a failed parse shows blank or null codecs and
            // 0x0 in the text.
            MP4Information mp4i = LightMP4Parser.parse(path);

            int dura
                    = (int)(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
            if ( dura <= 0 ) {
                // The cursor duration is in milliseconds while the parser reports seconds, hence
                // the factor of 1000.
                dura = mp4i.duration * 1000;
            }
            if ( dura > 0 ) {
                cc.line2R = (sizeLong*8)/dura + "kbps";
                cc.line1R = Utils.MSecToHMMSS(dura);
            } else {
                cc.line2R = "";
                cc.line1R = "";
            }

            String bkm = "";
            // getColumnIndexOrThrow fails with IllegalArgumentException if the provider has no
            // bookmark column.
            int bkmI = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
            // A positive bookmark position appends a suffix of ", @" plus its formatted time.
            if ( bkmI > 0 ) bkm = ", @" + Utils.MSecToHMMSS(bkmI);

            cc.line2L  = mp4i.codec_v + "/" + mp4i.codec_a + " codec";
            cc.line2L += ", " + mp4i.width + "x" + mp4i.height + " " + sizeStr;
            cc.line3L = PlayableJudge.judgeMP4(path, mp4i) + bkm;
            return cc;
        }

        // Other extensions use only cursor data and leave line3L unset.
        int dura = (int)(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
        if ( dura <= 0 ) {
            cc.line1R = "";
            cc.line2R = "";
        } else {
            cc.line2R = (sizeLong * 8) / dura + "kbps";
        }

        cc.line2L = "Device-supporting Video " + sizeStr;
        return cc;
    }


    /**
     * Builds a list record from cursor columns only, without opening the file, showing the file
     * name instead of the title.
     */
    public AlmightyMediaInfo makeRapidInfo() {
        String path = mCursor.getString(mCursor.getColumnIndex(
                android.provider.MediaStore.Video.Media.DATA));
        AlmightyMediaInfo cc = new AlmightyMediaInfo(Utils.pathToUri(path), new File(path).getName()) {};
        cc.line1L = new File(path).getName();

        String bkm = "";
        int duraI = (int)(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
        if ( duraI <= 0 ) {
            cc.line1R = "";
            cc.line2R = "";
        } else {
            cc.line1R = Utils.MSecToHMMSS(duraI);
            long size = mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
            // Integer division runs before the multiply: size 1,000,000 and duration 9,999 give
            // 1,000,000 / 10,000 = 100, times 8 = 800kbps.
            cc.line2R = size / (duraI + 1) * 8 + "kbps";
        }

        int bkmI = mCursor.getInt(
                mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
        if ( bkmI > 0 ) bkm = ", @" + Utils.MSecToHMMSS(bkmI);

        cc.line2L = Utils.parseFilesize(mCursor.getLong(
                mCursor.getColumnIndex(MediaStore.Video.Media.SIZE)));
        cc.line3L = mCursor.getString(mCursor.getColumnIndex(
                android.provider.MediaStore.Video.Media.MIME_TYPE)) + bkm;
        cc.line1LColor = Color.rgb(255, 175, 220);
        return cc;
    }


    /**
     * Gallery tile data: duration text and a label combining codecs, bitrate, frame size, file
     * size and bookmark; for WMV the duration stays empty and the label holds only the size.
     */
    public VideoGalleryInfo makeGalleryInfo() {
            long id = mCursor.getLong(
                    mCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
            String path = mCursor.getString(
                    mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

            long sizeLong = mCursor.getLong(
                    mCursor.getColumnIndex(MediaStore.Video.Media.SIZE));
            if ( sizeLong <= 0 ) sizeLong = new File(path).length();
            String sizeStr = Utils.parseFilesize(sizeLong);

            String dura = "";
            String bitrate = "";
            String label = "";
            // The WMV test is a case-sensitive suffix check for wmv or WMV only; every other path
            // is parsed as MP4, whatever its extension.
            if ( (path.endsWith("wmv") || path.endsWith("WMV")) ) {
                label = "Windows Media, " + sizeStr;
            } else {
                MP4Information mp4i = LightMP4Parser.parse(path);
                int duration = (int)(mCursor.getLong(mCursor.getColumnIndex(MediaStore.Video.Media.DURATION)));
                if ( duration <= 0 ) duration = mp4i.duration * 1000;

                if ( duration > 0 ) {
                    bitrate = sizeLong * 8 / duration + "kbps";
                    dura = Utils.MSecToHMMSS(duration);
                }

                int bkmI = 0;
                String bkm = "";
                bkmI = mCursor.getInt(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BOOKMARK));
                if ( bkmI > 0 ) bkm = ", @" + Utils.MSecToHMMSS(bkmI);

                label = mp4i.codec_v + "/" + mp4i.codec_a + " " + bitrate;
                label += ", " + mp4i.width + "x" + mp4i.height;
                label += ", " + sizeStr + bkm;
            }

            // The Uri is built from the DATA column again, the same value as path.
            return new VideoGalleryInfo(
                    Utils.pathToUri(mCursor.getString(mCursor.getColumnIndex(MediaStore.Video.Media.DATA))),
                    id,
                    mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)),
                    dura,
                    label);
    }


    public boolean isHidden() {
        String path = mCursor.getString(mCursor.getColumnIndex(
                MediaStore.Video.Media.DATA));
        // Prefix test of the stored path against the directory Utils reports as hidden.
        return path.startsWith(Utils.getHiddenDir(), 0);
    }


    public boolean isUri(Uri uri) {
        if ( uri == null || uri.getPath() == null ) return false;

        String path = mCursor.getString(mCursor.getColumnIndex(
                MediaStore.Video.Media.DATA));
        // Compares the stored path string exactly with the Uri's path component.
        if ( path.equals(uri.getPath()) ) {
            return true;
        } else {
            return false;
        }
    }


    public void close() {
        // Skips closing when the query produced no cursor.
        if ( mCursor != null ) mCursor.close();
    }
}
