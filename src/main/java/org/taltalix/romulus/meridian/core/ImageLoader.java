/*
 * Loads images off the main thread for ImageViews and shows each only if the view still wants it.
 * displayImage records the key each view wants, shows a stub and queues a task; TaskQueue runs one
 * AsyncTask at a time and keeps waiting tasks on a stack, so the newest request runs next. Each
 * task gets the image from the caller's getImage, caches it, and passes it to setImage only when
 * the view's recorded key still matches. The view map uses weak keys, so it does not keep views
 * alive.
 */
package org.taltalix.romulus.meridian.core;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import org.taltalix.romulus.meridian.R;

public class ImageLoader<KeyType, ImageType>{
    private IImageLoaderCallback<KeyType, ImageType> mCaller;
    private ImageCache<KeyType, ImageType> mCache;
    private Map<ImageView, KeyType> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, KeyType>());
    private TaskQueue mTaskQueue = new TaskQueue();

    private final int stub_id = R.drawable.art_reading;

    public ImageLoader(Context ctx, IImageLoaderCallback<KeyType, ImageType> caller){
        this(ctx, caller, new ImageCache<KeyType, ImageType>());
    }

    public ImageLoader(Context ctx, IImageLoaderCallback<KeyType, ImageType> caller, ImageCache<KeyType, ImageType> cache){
        mCaller = caller;
        mCache = cache;
    }

    public void displayImage(LoadParameter<KeyType> param){
        // Recording the key before queueing lets a task already running for this view see that its
        // result is stale.
        mImageViews.put(param.imageView, param.key);
        queueImage(param);

        param.imageView.setImageResource(stub_id);
    }

    private void queueImage(LoadParameter<KeyType> param){
        // Drops waiting tasks for this view so only its latest request loads; a running one
        // finishes, but its result is discarded.
        mTaskQueue.clean(param.imageView);
        ImageLoadTask fileTask = new ImageLoadTask(param);

        synchronized(mTaskQueue.mTasks){
            mTaskQueue.push(fileTask);
        }
    }

    public ImageType getCache(KeyType key){
        return mCache.get(key);
    }

    class ImageLoadTask extends AsyncTask<Void, Void, ImageType>{
        private LoadParameter<KeyType> param;

        public ImageLoadTask(LoadParameter<KeyType> params){
            param = params;
        }

        @Override
        protected ImageType doInBackground(Void... params){
            ImageType img = mCaller.getImage(param);
            // The image is cached even when the view has moved on, so getCache can return it
            // later.
            mCache.put(param.key, img);

            KeyType key = mImageViews.get(param.imageView);
            return ((key == null || !key.equals(param.key)) ? null : img);
        }

        @Override
        protected void onPostExecute(ImageType bitmap){
            if(bitmap != null) mCaller.setImage(param, bitmap);

            // Called even when the image was dropped, so the next waiting task still starts.
            mTaskQueue.doneCallback();
        }
    }

    public static class LoadParameter<K>{
        public K key;
        public ImageView imageView;
        /**
         * w and h stay 0 when the two-argument constructor is used.
         */
        public int w, h;

        public LoadParameter(K key, ImageView imageView){
            this.key = key;
            this.imageView = imageView;
        }

        /**
         * @param key       key of the image
         * @param w         width to resize
         * @param h         height to resize
         */
        public LoadParameter(K key, ImageView imageView, int w, int h){
            this.key = key;
            this.imageView = imageView;
            this.w = w;
            this.h = h;
        }
    }

    /**
     * Implements those methods to asyn-ly load an image and set it into
     * {@link ImageView} in {@link ImageLoadTask#onPostExecute}
     */
    public interface IImageLoaderCallback<K, V>{
        /**
         * Load the image described by param
         *
         * @return  an image object
         */
        public V getImage(LoadParameter<K> param);

        /**
         * Call setImageBitmap(image) or setImageDrawable(image) to asyn-ly render image
         */
        public void setImage(LoadParameter<K> param, V image);
    }

    class TaskQueue{
        private Stack<ImageLoadTask> mTasks = new Stack<ImageLoadTask>();
        private boolean mTaskRunning = false;

        public void clean(ImageView imageView){
            for(int i = 0; i < mTasks.size(); ){
                // i advances only when nothing was removed, since a removal shifts the next task
                // into place i.
                if(mTasks.get(i).param.imageView == imageView) mTasks.remove(i);
                else i++;
            }
        }

        public synchronized void push(ImageLoadTask task){
            if(mTaskRunning){
                mTasks.push(task);
            }else{
                task.execute();
                mTaskRunning = true;
            }
        }

        public synchronized void doneCallback(){
            try{
                // Pops the newest waiting task, e.g. with A running and B then C queued, C runs
                // before B. An empty stack clears the running flag so the next push starts at
                // once.
                mTasks.pop().execute();
            }catch(EmptyStackException e){
                mTaskRunning = false;
            }
        }
    }
}
