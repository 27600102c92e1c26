/*
 * Builds the index of play queues returned by listNonAudioBookPlayQs. createLoader turns each
 * queue into a PlayQIndexInfo holding a title, a type label, a summary line, a resume line, a uri
 * and an image path. It also stores the loader in mLoader. PlayQIndexAdapter binds these columns
 * by hand through a ViewHolder and tints the type label. It shows the resume line and the image
 * only with the full purchase. Images are looked up by file path in ImageLoader's cache; on a
 * miss, getImage decodes the file off the list and setImage shows it or a fallback drawable.
 */
package org.taltalix.romulus.meridian.fragment.index.model;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.R;
import org.taltalix.romulus.meridian.core.ImageLoader;
import org.taltalix.romulus.meridian.core.PurchaseManager;
import org.taltalix.romulus.meridian.core.Utils;
import org.taltalix.romulus.meridian.playq.AndroidCommonPlayQ;
import org.taltalix.romulus.meridian.playq.AudioBookPlayQ;
import org.taltalix.romulus.meridian.playq.FileStoredMusicPlayQ;
import org.taltalix.romulus.meridian.playq.FileStoredVideoPlayQ;
import org.taltalix.romulus.meridian.playq.GeneratedQEntity;
import org.taltalix.romulus.meridian.playq.MusicPlayQ;
import org.taltalix.romulus.meridian.playq.PlayQ;
import org.taltalix.romulus.meridian.playq.VideoPlayQ;
import org.taltalix.romulus.meridian.playq.playitem.PlayItem;

import tw.norlara.common.SLog;

public class PlayQIndexModel extends IndexModel {
    public static final String _ID = "_id";
    public static final String URI = "uri";
    public static final String TITLE = "title";
    public static final String MODE = "mode";
    public static final String DESC = "desc";
    public static final String IMAGE = "image";
    public static final String DESC2 = "desc2";
    /**
     * The column order must match PlayQIndexInfo.toMatrixValues. MODE carries the type label that
     * bindView compares to choose a colour.
     */
    public static final String[] COLS = { _ID, URI, TITLE, MODE, DESC, IMAGE, DESC2 };

    public static final int INDEX_ID = 0;
    public static final int INDEX_URI = 1;
    public static final int INDEX_TITLE = 2;
    public static final int INDEX_MODE = 3;
    public static final int INDEX_DESC = 4;
    public static final int INDEX_IMAGE = 5;
    public static final int INDEX_DESC2 = 6;

    public PlayQIndexModel() {
        mAdapter = new PlayQIndexAdapter(null);
        mAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // Reads mLoader.cursor, so a load must have been delivered first. The source
                // cursor's list is reused and the source cursor is closed.
                return new IndexCursor<PlayQIndexInfo>(
                        COLS, (IndexCursor<PlayQIndexInfo>) mLoader.cursor,
                        constraint.toString());
            }
        });
    }

    @Override
    protected IndexLoader<PlayQIndexInfo> createLoader() {
        List<PlayQIndexInfo> list = new ArrayList<PlayQIndexInfo>();
        Context context = ApplicationInstance.getContext();
        Resources res = ApplicationInstance.getContext().getResources();

        for (PlayQ playQ : PlayQ.listNonAudioBookPlayQs()) {
            // Null entries are skipped, so the row count can be smaller than the number of listed
            // queues.
            if (playQ == null) {
                continue;
            }

            String desc = "";
            String desc2 = "";
            String type = "";

            boolean isAndroidCommon = playQ instanceof AndroidCommonPlayQ;
            boolean isGeneratedQ = playQ instanceof GeneratedQEntity.HasGeneratedQEntity;

            // Android-common and generated queues show only an item count. Other queues show size,
            // scope and order. Scope 0 reads as separated and any other value as whole. getOrder
            // indexes order_by_labels, so it must be within that array.
            if (isAndroidCommon || isGeneratedQ) {
                desc = res.getString(R.string.item_count, playQ.size());
            } else {
                desc = res.getString(
                        R.string.playq_desc,
                        playQ.size(),
                        (playQ.getOrderScope() == 0 ?
                                res.getString(R.string.separated) : res
                                .getString(R.string.whole)),
                        res.getStringArray(R.array.order_by_labels)[playQ
                                .getOrder()]);
            }

            // Android-common and generated queues get an empty resume line, which bindView hides.
            // File-stored music shows minutes:seconds plus the last file's name. File-stored video
            // and audiobook queues use the hour format. Any other queue, or one with nothing
            // played, gets the unresumable text.
            if (isAndroidCommon || isGeneratedQ) {
                desc2 = "";
            } else if (playQ.getLastPlayed() != null) {
                if (playQ instanceof FileStoredMusicPlayQ) {
                    desc2 = Utils.MSecToMMSS(playQ.getLastPlayedTime()) + " - "
                            + new File(playQ.getLastPlayed().getPath()).getName();
                } else if ((playQ instanceof FileStoredVideoPlayQ)
                        || (playQ instanceof AudioBookPlayQ)) {
                    desc2 = Utils.MSecToHMMSS(playQ.getLastPlayedTime()) + " - "
                            + new File(playQ.getLastPlayed().getPath()).getName();
                } else {
                    desc2 = context.getString(R.string.unresumable);
                }
            } else {
                desc2 = context.getString(R.string.unresumable);
            }

            // The checks run in order, so a queue matching several classes takes the first label.
            // The literal "Unknown" matches no label in bindView and gets no tint.
            if (playQ instanceof MusicPlayQ) {
                type = res.getString(R.string.audio);
            } else if (playQ instanceof VideoPlayQ) {
                type = res.getString(R.string.video);
            } else if (playQ instanceof AudioBookPlayQ) {
                type = res.getString(R.string.audiobook);
            } else if (isAndroidCommon) {
                type = res.getString(R.string.android_common);
            } else {
                type = "Unknown";
            }

            // The queue name goes to the TITLE column and the type label to the MODE column.
            PlayQIndexInfo pqinfo = new PlayQIndexInfo(playQ.getName(), type,
                    desc, desc2, playQ.getUri(), playQ.getImagePath());
            list.add(pqinfo);
        }

        IndexLoader<PlayQIndexInfo> loader = new IndexLoader<PlayQIndexInfo>(COLS, list);
        mLoader = loader;
        return loader;
    }

    /**
     * A non-static inner class, so each instance holds a reference to its enclosing model.
     */
    public class PlayQIndexInfo extends IndexInfo {
        protected String text;
        protected String text2;
        protected String desc;
        protected String desc2;
        protected Uri uri;
        protected String imagePath;

        public PlayQIndexInfo(String text, String text2, String desc,
                String desc2, Uri uri, String imagePath) {
            this.text = text;
            this.text2 = text2;
            this.desc = desc;
            this.desc2 = desc2;
            this.uri = uri;
            this.imagePath = imagePath;
        }

        @Override
        public Object[] toMatrixValues(long id) {
            // Values follow COLS: text fills TITLE and text2 fills MODE.
            return new Object[] { id, uri, text, text2, desc, imagePath, desc2 };
        }
    }

    public static class PlayQIndexAdapter extends IndexAdapter implements
            ImageLoader.IImageLoaderCallback<String, Bitmap> {
        private ImageLoader<String, Bitmap> mImageLoader;

        public PlayQIndexAdapter(IndexCursor<PlayQIndexInfo> cur) {
            // Empty from/to arrays make SimpleCursorAdapter map nothing; all binding happens in
            // bindView below.
            super(ApplicationInstance.getContext(), R.layout.listitem_playq, cur,
                    new String[] {}, new int[] {}, 0);
            // The adapter is its own ImageLoader callback: getImage decodes and setImage displays.
            mImageLoader = new ImageLoader<String, Bitmap>(
                    ApplicationInstance.getContext(), this);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Caches the view lookups in a holder stored as the tag. The listitem_playq layout
            // must contain these ids.
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();

            vh.image = (ImageView) v.findViewById(R.id.row_image);
            vh.text = (TextView) v.findViewById(R.id.row_text);
            vh.text2 = (TextView) v.findViewById(R.id.row_text2);
            vh.desc = (TextView) v.findViewById(R.id.row_desc);
            vh.desc2 = (TextView) v.findViewById(R.id.row_desc2);

            v.setTag(vh);

            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // The holder is the tag set in newView, so bindView depends on newView having built
            // this view.
            ViewHolder vh = (ViewHolder) v.getTag();
            Context ctx = ApplicationInstance.getContext();
            String value = null;

            value = cursor.getString(INDEX_TITLE);
            // A null title leaves whatever text the view already holds.
            if (null != value) {
                vh.text.setText(value);
            }

            value = cursor.getString(INDEX_MODE);
            if (null != value) {
                vh.text2.setText(value);
                // The label is compared with the same localized strings createLoader wrote. A
                // label that matches none keeps the view's current colour.
                if (value.equals(ctx.getString(R.string.video))) {
                    vh.text2.setTextColor(Color.rgb(220, 150, 170));
                } else if (value.equals(ctx.getString(R.string.audio))) {
                    vh.text2.setTextColor(Color.rgb(150, 170, 220));
                } else if (value.equals(ctx.getString(R.string.audiobook))) {
                    vh.text2.setTextColor(Color.rgb(170, 220, 150));
                } else if (value.equals(ctx.getString(R.string.android_common))) {
                    vh.text2.setTextColor(Color.rgb(200, 200, 140));
                }
            }

            value = cursor.getString(INDEX_DESC);
            // A null value, an empty value or the literal text "null" hides the summary; the else
            // branch only sets text.
            if (null == value || "null".equals(value) || value.length() == 0) {
                vh.desc.setVisibility(View.GONE);
            } else {
                vh.desc.setText(value);
            }

            // Without the full purchase the resume line is always hidden. With it, visibility is
            // reset each bind.
            if (PurchaseManager.isFullPurchased()) {
                value = cursor.getString(INDEX_DESC2);
                if (null == value || "null".equals(value) || value.length() == 0) {
                    vh.desc2.setVisibility(View.GONE);
                } else {
                    vh.desc2.setVisibility(View.VISIBLE);
                    vh.desc2.setText(value);
                }
            } else {
                vh.desc2.setVisibility(View.GONE);
            }

            ImageView imageView = vh.image;
            String imagePath = cursor.getString(INDEX_IMAGE);
            if (null != imagePath && PurchaseManager.isFullPurchased()) {
                imageView.setVisibility(View.VISIBLE);
                // The cache is keyed by file path. On a miss, the path and target view go to
                // ImageLoader, which calls back into getImage and setImage.
                Bitmap bitmap = mImageLoader.getCache(imagePath);
                if (null != bitmap) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    ImageLoader.LoadParameter<String> lp = new ImageLoader.LoadParameter<String>(
                            imagePath, imageView);
                    mImageLoader.displayImage(lp);
                }
            } else {
                imageView.setVisibility(View.GONE);
            }
        }

        @Override
        public Bitmap getImage(ImageLoader.LoadParameter<String> lp) {
            // Decodes the file at lp.key. An IllegalArgumentException or OutOfMemoryError is
            // logged and yields null, which setImage turns into the popup_background drawable.
            Bitmap result = null;

            BitmapFactory.Options bmOptions;
            bmOptions = new BitmapFactory.Options();
            bmOptions.inSampleSize = 1;

            try {
                result = BitmapFactory.decodeFile(lp.key);
            } catch (IllegalArgumentException iae) {
                SLog.w("PlayQ get image failed.");
            } catch (OutOfMemoryError oom) {
                SLog.w("PlayQ get image failed.");
            }
            return result;
        }

        @Override
        public void setImage(ImageLoader.LoadParameter<String> lp, Bitmap image) {
            if (null != image) {
                lp.imageView.setImageBitmap(image);
            } else {
                lp.imageView.setImageResource(R.drawable.popup_background);
            }
        }

        @Override
        protected PlayItem getPlayQItem(Cursor c) {
            // This adapter's bindView does not call IndexAdapter.bindView, so this null item is
            // never used for the in-list marker.
            return null;
        }

        /**
         * Holds the row's views so bindView avoids repeated findViewById calls.
         */
        class ViewHolder {
            ImageView image;
            TextView text;
            TextView text2;
            TextView desc;
            TextView desc2;
        }
    }
}
