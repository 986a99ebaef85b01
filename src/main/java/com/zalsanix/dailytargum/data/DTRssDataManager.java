/*
 * Holds the news and sports feed data in one shared instance and loads each feed with two
 * AsyncTasks: one parses the feed into items, the other collects image URLs from a second feed.
 * startGetNews and startGetSports store the caller's listeners, then start each task unless it is
 * already running. Each task writes its result into this manager's fields from the background
 * thread, then on the UI thread sets the matching has-flag and notifies whichever listener is
 * stored at that moment. Callers read the has-flags and getters after that callback.
 * destroyInstance clears everything and drops the shared instance, so the next getInstance creates
 * a fresh one.
 */
package com.zalsanix.dailytargum.data;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zalsanix.milan.api.taskrunners.MilanTaskRunnerManager;

import java.util.ArrayList;

public class DTRssDataManager{

	/**
	 * Items from the news feed; null until a news parse succeeds, and again after destroyNewsList
	 * or destroyLists.
	 */
	private ArrayList<DT_RssItem> newsList;
	
	/**
	 * Image URLs from the news images feed, one string per feed item, filled by
	 * LoadNewsImagesTask.
	 */
	private ArrayList<String> newsImages;
	
	private ArrayList<DT_RssItem> sportsList;
	
	private ArrayList<String> sportsImages;
	
	/**
	 * True only when the last finished news load left a non-null, non-empty newsList; written on
	 * the UI thread in onPostExecute.
	 */
	private boolean _hasNewsList;
	
	private boolean _hasNewsImages;
	
	private boolean _hasSportsList;
	
	private boolean _hasSportsImages;
	
    /**
     * The current task for each load is kept so a later start call can see whether it is still
     * running, since a finished AsyncTask cannot be executed again and must be replaced.
     */
    private LoadNewsTask loadNewsTask;
    
    private LoadNewsImagesTask loadNewsImagesTask;
    
    private LoadSportsTask loadSportsTask;
    
    private LoadSportsImagesTask loadSportsImagesTask;
    
    /**
     * Tasks read these fields when a callback fires, not when they start, so replacing or removing
     * a listener here changes who a running task notifies.
     */
    private MilanTaskRunnerManager.LoadingDataListener loadingNewsListener;
    
    private MilanTaskRunnerManager.LoadingDataListener loadingNewsImagesListener;
    
    private MilanTaskRunnerManager.LoadingDataListener loadingSportsListener;
    
    private MilanTaskRunnerManager.LoadingDataListener loadingSportsImagesListener;
	
	/**
	 * Private so that getInstance is the only way to obtain a manager.
	 */
	private DTRssDataManager() {
		
	}
	
	private static DTRssDataManager instance = null;
	
	/**
	 * Creates the instance lazily on the first call, and again after destroyInstance has set it to
	 * null.
	 */
	public static DTRssDataManager getInstance() {
		
		if (DTRssDataManager.instance == null) {
			DTRssDataManager.instance = new DTRssDataManager();
		} 
		
		return DTRssDataManager.instance;
	}
	
	public void setLoadingNewsListener (MilanTaskRunnerManager.LoadingDataListener listener) {
		this.loadingNewsListener = listener;
	}
	
	public void setLoadingSportsListener (MilanTaskRunnerManager.LoadingDataListener listener) {
		this.loadingSportsListener = listener;
	}

	public void setLoadingNewsImagesListener(MilanTaskRunnerManager.LoadingDataListener loadingNewsImagesListener) {
		this.loadingNewsImagesListener = loadingNewsImagesListener;
	}

	public void setLoadingSportsImagesListener(MilanTaskRunnerManager.LoadingDataListener loadingSportsImagesListener) {
		this.loadingSportsImagesListener = loadingSportsImagesListener;
	}

	/**
	 * After this the news task still runs and still sets its flag, but it reports to no one until
	 * a new listener is set.
	 */
	public void removeLoadingNewsListener () {
		this.loadingNewsListener = null;
	}
	
	public void removeLoadingSportsListener () {
		this.loadingSportsListener = null;
	}
	
	/**
	 * The has-flags change only in onPostExecute on the UI thread, so they stay false while a
	 * first load is still in progress.
	 */
	public boolean hasNewsList() { return this._hasNewsList; }
	
	public boolean hasSportsList() { return this._hasSportsList; }
	
	public boolean hasNewsImages() { return this._hasNewsImages; }
	
	public boolean hasSportsImages() { return this._hasSportsImages; }

	/**
	 * Returns the stored list itself, not a copy; it is null before a successful load or after a
	 * destroy call.
	 */
	public ArrayList<DT_RssItem> getNewsList() {
		return newsList;
	}

	public ArrayList<DT_RssItem> getSportsList() {
		return sportsList;
	}

	public ArrayList<String> getNewsImages() {
		return newsImages;
	}

	public ArrayList<String> getSportsImages() {
		return sportsImages;
	}

	/**
	 * Starts the news list load and the news images load independently. Both listeners are
	 * replaced even when a task is already running, so that running task reports to the new
	 * listener.
	 */
	public void startGetNews (String apiUrl, String imagesUrl, Context theContext, 
			MilanTaskRunnerManager.LoadingDataListener listener,
			MilanTaskRunnerManager.LoadingDataListener imagesListener) {
		this.loadingNewsListener = listener;
		this.loadingNewsImagesListener = imagesListener;
		
		// A task in PENDING or FINISHED state is replaced by a new one, because an AsyncTask can
		// be executed only once; a running task is left alone, so the same feed is not fetched
		// twice at once.
		if (loadNewsTask != null) {
			if (loadNewsTask.getStatus() != AsyncTask.Status.RUNNING) {
				loadNewsTask = new LoadNewsTask(apiUrl, theContext);
				loadNewsTask.execute();
			}
		} else {
			loadNewsTask = new LoadNewsTask(apiUrl, theContext);
			loadNewsTask.execute();
		}
		
		if (loadNewsImagesTask != null) {
			if (loadNewsImagesTask.getStatus() != AsyncTask.Status.RUNNING) {
				loadNewsImagesTask = new LoadNewsImagesTask(imagesUrl, theContext);
				loadNewsImagesTask.execute();
			}
		} else {
			loadNewsImagesTask = new LoadNewsImagesTask(imagesUrl, theContext);
			loadNewsImagesTask.execute();
		}
	}
	
	/**
	 * Sports counterpart of startGetNews, with the same rule for tasks that are already running.
	 */
	public void startGetSports (String apiUrl, String imagesUrl, Context theContext, MilanTaskRunnerManager.LoadingDataListener listener, MilanTaskRunnerManager.LoadingDataListener imagesListener) {
		this.loadingSportsListener = listener;
		this.loadingSportsImagesListener = imagesListener;
		
		if (loadSportsTask != null) {
			if (loadSportsTask.getStatus() != AsyncTask.Status.RUNNING) {
				loadSportsTask = new LoadSportsTask(apiUrl, theContext);
				loadSportsTask.execute();
			}
		} else {
			loadSportsTask = new LoadSportsTask(apiUrl, theContext);
			loadSportsTask.execute();
		}
		
		if (loadSportsImagesTask != null) {
			if (loadSportsImagesTask.getStatus() != AsyncTask.Status.RUNNING) {
				loadSportsImagesTask = new LoadSportsImagesTask(imagesUrl, theContext);
				loadSportsImagesTask.execute();
			}
		} else {
			loadSportsImagesTask = new LoadSportsImagesTask(imagesUrl, theContext);
			loadSportsImagesTask.execute();
		}
	}
	
	/**
	 * True only while the current news task is in AsyncTask's RUNNING state; false before any
	 * start call.
	 */
	public boolean isLoadNewsRunning() {
		return (loadNewsTask != null && loadNewsTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public boolean isLoadSportsRunning() {
		return (loadSportsTask != null && loadSportsTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public boolean isLoadNewsImagesRunning() {
		return (loadNewsImagesTask != null && loadNewsImagesTask.getStatus() == AsyncTask.Status.RUNNING);
	}
	
	public boolean isLoadSportsImagesRunning() {
		return (loadSportsImagesTask != null && loadSportsImagesTask.getStatus() == AsyncTask.Status.RUNNING);
	}

	/**
	 * Resets data and flags for both feeds but leaves tasks and listeners in place, so a task
	 * still running can refill a list afterwards.
	 */
	public void destroyLists () {
		DTRssDataManager.instance.newsList = null;
		DTRssDataManager.instance.sportsList = null;
		DTRssDataManager.instance.newsImages = null;
		DTRssDataManager.instance.sportsImages = null;
		DTRssDataManager.instance._hasNewsImages = false;
		DTRssDataManager.instance._hasSportsImages = false;
		DTRssDataManager.instance._hasNewsList = false;
		DTRssDataManager.instance._hasSportsList = false;
	}
	
	public void destroyNewsList () {
		DTRssDataManager.instance.newsList = null;
		DTRssDataManager.instance.newsImages = null;
		DTRssDataManager.instance._hasNewsList = false;
		DTRssDataManager.instance._hasNewsImages = false;
	}
	
	public void destroySportsList () {
		DTRssDataManager.instance.sportsList = null;
		DTRssDataManager.instance.sportsImages = null;
		DTRssDataManager.instance._hasSportsList = false;
		DTRssDataManager.instance._hasSportsImages = false;
	}
	
	/**
	 * Cancels a running news or sports list task with interruption, clears all lists and the two
	 * list listeners, then drops the shared instance. It reaches fields through instance directly,
	 * so getInstance must have been called before it.
	 */
	public static void destroyInstance () {
		if (DTRssDataManager.instance.loadNewsTask != null) {
			if (DTRssDataManager.instance.loadNewsTask.getStatus() == AsyncTask.Status.RUNNING) {
				DTRssDataManager.instance.loadNewsTask.cancel(true);
			}
			DTRssDataManager.instance.loadNewsTask = null;
		}
		
		if (DTRssDataManager.instance.loadSportsTask != null) {
			if (DTRssDataManager.instance.loadSportsTask.getStatus() == AsyncTask.Status.RUNNING) {
				DTRssDataManager.instance.loadSportsTask.cancel(true);
			}
			DTRssDataManager.instance.loadSportsTask = null;
		}
		
		DTRssDataManager.instance.destroyLists();
		DTRssDataManager.instance.loadingNewsListener = null;
		DTRssDataManager.instance.loadingSportsListener = null;
		
		// Set last, because every step above reaches its fields through instance.
		DTRssDataManager.instance = null;
	}
	
	/**
	 * Loads and parses the news feed; onPreExecute and onPostExecute run on the UI thread before
	 * and after doInBackground.
	 */
	private class LoadNewsTask extends AsyncTask<Void, String, Void> {

		private String _url;
		private Context _context;
		
		public LoadNewsTask (String apiUrl, Context context) {
			_url = apiUrl;
			_context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list tasks forward onPreExecute. The image tasks report completion only.
			if (loadingNewsListener != null) {
				loadingNewsListener.onPreExecute();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Assigned from the background thread. If the parse throws, the previous list
				// stays in place, so onPostExecute may still see an older non-empty list.
				newsList = DTRssXmlPullParser.parse(_url);
			} catch (Exception e) {
				// publishProgress hands the message to the UI thread, where onProgressUpdate can
				// show a Toast; an exception with no message produces the text "Error: null".
				publishProgress("Error: " + e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (values[0].contains("Error: ")) {
				Toast.makeText(_context, values[0], Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A null result and an empty one both count as no news; for example, a feed whose
			// entries all have empty titles gives size 0 and the flag false.
			if (newsList != null && newsList.size() > 0) {
				_hasNewsList = true;
			} else {
				_hasNewsList = false;
			}
			
			// Called after the flag is set, so the listener can read hasNewsList and getNewsList
			// directly.
			if (loadingNewsListener != null) {
				loadingNewsListener.onPostExecute();
			}
		}
	}
	
	/**
	 * Runs alongside LoadNewsTask with no ordering between them, so either list can finish first;
	 * each has its own flag and listener.
	 */
	private class LoadNewsImagesTask extends AsyncTask<Void, String, Void> {

		private String _url;
		private Context _context;
		
		public LoadNewsImagesTask (String apiUrl, Context context) {
			_url = apiUrl;
			_context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Parse XML for image URLs
			try {
				// A new parser for each run; it gets the Context so it can read login settings
				// from resources.
				DTRssXmlParser imagesParser = new DTRssXmlParser(_url, _context);
				newsImages = imagesParser.parse();
			} catch (Exception e) {
				publishProgress("Error: " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (values[0].contains("Error: ")) {
				Toast.makeText(_context, values[0], Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Same rule as the list task: a null or empty result sets the flag to false.
			if (newsImages != null && newsImages.size() > 0) {
				_hasNewsImages = true;
			} else {
				_hasNewsImages = false;
			}
			
			if (loadingNewsImagesListener != null) {
				loadingNewsImagesListener.onPostExecute();
			}
		}
	}
	
	/**
	 * Sports counterpart of LoadNewsImagesTask, filling sportsImages and reporting to the sports
	 * images listener.
	 */
	private class LoadSportsImagesTask extends AsyncTask<Void, String, Void> {

		private String _url;
		private Context _context;
		
		public LoadSportsImagesTask (String apiUrl, Context context) {
			_url = apiUrl;
			_context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			//Parse XML for image URLs
			try {
				DTRssXmlParser imagesParser = new DTRssXmlParser(_url, _context);
				sportsImages = imagesParser.parse();
			} catch (Exception e) {
				publishProgress("Error: " + e.getMessage());
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (values[0].contains("Error: ")) {
				Toast.makeText(_context, values[0], Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (sportsImages != null && sportsImages.size() > 0) {
				_hasSportsImages = true;
			} else {
				_hasSportsImages = false;
			}
			
			if (loadingSportsImagesListener != null) {
				loadingSportsImagesListener.onPostExecute();
			}
		}
	}
	
	/**
	 * Sports counterpart of LoadNewsTask.
	 */
	private class LoadSportsTask extends AsyncTask<Void, String, Void> {

		private String _url;
		private Context _context;
		
		public LoadSportsTask (String apiUrl, Context context) {
			_url = apiUrl;
			_context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (loadingSportsListener != null) {
				loadingSportsListener.onPreExecute();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Same failure rule as the news task: on an exception, sportsList keeps its old
				// value.
				sportsList = DTRssXmlPullParser.parse(_url);
			} catch (Exception e) {
				publishProgress("Error: " + e.getMessage());
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (values[0].contains("Error: ")) {
				Toast.makeText(_context, values[0], Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// A null or empty result sets the flag to false before the listener is told.
			if (sportsList != null && sportsList.size() > 0) {
				_hasSportsList = true;
			} else {
				_hasSportsList = false;
			}
			
			if (loadingSportsListener != null) {
				loadingSportsListener.onPostExecute();
			}
		}
	}
	
}
