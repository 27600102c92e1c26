/*
 * Loads images off the main thread through a caller-supplied resolver and shows them in
 * ImageViews. displayImage records which key each view now wants, shows a stub drawable and queues
 * a task. TaskQueue runs one task at a time and keeps waiting tasks on a stack, so the newest
 * request runs next. Each task resolves and caches the image, and it applies the image only if its
 * view still wants that key. Views are held as weak keys, so discarded views drop out of the map.
 */
package tw.norlara.meridian.tagger.core.isolated;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import tw.norlara.meridian.tagger.core.R;

/**
 * Async Image loader. It can be general usage, all you need is implements scheme
 * and give a image resolver - {@link IImageLoaderCallback}. 
 */
public class ImageLoader<KeyType, ImageType> {
	public static class LoadParameter<K> {
		public LoadParameter(K key, ImageView imageView) {
			this.key = key;
			this.imageView = imageView;
		}

		public K key;
		public ImageView imageView;
	}

	private final int stub_id = R.drawable.art_reading;

	private Map<ImageView, KeyType> mImageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, KeyType>());
	private ImageCache<KeyType, ImageType> mCache;
	private IImageLoaderCallback<KeyType, ImageType> mCaller;
	private TaskQueue mTaskQueue = new TaskQueue();

	/**
	 * The Resolver to use to give the specified ImageType.
	 */
	public interface IImageLoaderCallback<K, V> {
		public V getImage(LoadParameter<K> param);

		/**
		 * Applies the loaded image to the view of the given parameter.
		 */
		public void setImage(LoadParameter<K> param, V image);
	}

	class ImageLoadTask extends AsyncTask<Void, Void, ImageType> {
		private LoadParameter<KeyType> param;

		public ImageLoadTask(LoadParameter<KeyType> param) {
			this.param = param;
		}

		@Override
		protected ImageType doInBackground(Void... parameters) {
			ImageType d = mCaller.getImage(param);
			// Cached even when the view has moved on, so a later getCache call for this key can
			// find it.
			mCache.put(param.key, d);
			KeyType tag = mImageViews.get(param.imageView);
			// The view was reused for another key, so the image is dropped; for example, a view
			// asked for key A and then for key B receives only B.
			if (tag == null || !tag.equals(param.key)) {
				d = null;
			}
			return d;
		}

		@Override
		protected void onPostExecute(ImageType result) {
			if (result != null)
				mCaller.setImage(param, result);
			// Called even for a null result, so the queue keeps moving.
			mTaskQueue.doneCallback();
		}
	}

	class TaskQueue {
		private Stack<ImageLoader<KeyType, ImageType>.ImageLoadTask> mTasks = new Stack<ImageLoadTask>();

		private boolean mTaskRunning = false;

		/**
		 * Wipe out dead lone tasks - belongs to imageview already dead or
		 * reused.
		 */
		public void clean(ImageView image) {
			// Removes waiting tasks for the same view; a task already running is not touched, but
			// its result is dropped by the key check.
			int j = 0;
			while (j < mTasks.size()) {
				if (mTasks.get(j).param.imageView == image) {
					mTasks.remove(j);
					continue;
				}
				j++;
			}

		}

		/**
		 * The first task runs at once, and later ones wait until doneCallback starts them.
		 */
		public synchronized void push(ImageLoadTask task) {
			if (mTaskRunning) {
				mTasks.push(task);
				return;
			} else {
				task.execute();
				mTaskRunning = true;
				return;
			}
		}

		public synchronized void doneCallback() {
			try {
				// Stack order means the most recently queued request runs first; on an empty stack
				// the flag is cleared so the next push runs directly.
				ImageLoadTask next = mTasks.pop();
				next.execute();
			} catch (EmptyStackException e) {
				mTaskRunning = false;
			}
		}

	}

	/**
	 * Creates an image loader:
	 * 
	 * @param context
	 * @param caller
	 *            Caller resolver.
	 */
	public ImageLoader(Context context, IImageLoaderCallback<KeyType, ImageType> caller,
			ImageCache<KeyType, ImageType> cache) {
		mCaller = caller;
		mCache = cache;
	}

	public ImageLoader(Context context, IImageLoaderCallback<KeyType, ImageType> caller) {
		this(context, caller, new ImageCache<KeyType, ImageType>());
	}

	public void displayImage(LoadParameter<KeyType> param) {
		mImageViews.put(param.imageView, param.key);
		queueImage(param);
		// Set after queueing; when called on the main thread, onPostExecute runs later, so a
		// loaded image still replaces the stub.
		param.imageView.setImageResource(stub_id);
	}

	private void queueImage(LoadParameter<KeyType> param) {
		mTaskQueue.clean(param.imageView);
		ImageLoadTask task = new ImageLoadTask(param);
		synchronized (mTaskQueue.mTasks) {
			mTaskQueue.push(task);
		}
	}

	public ImageType getCache(KeyType key) {
		return mCache.get(key);
	}
}
