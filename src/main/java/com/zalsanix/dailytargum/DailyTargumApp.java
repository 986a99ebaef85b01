/*
 * Sets up the application when it starts. It registers the home and location-select activity
 * classes with MilanApp, starts loading the news and sports feeds through the shared
 * DTRssDataManager singleton, and turns on location updates. Under memory pressure it frees one
 * cached list, and on termination it destroys the singleton.
 */
package com.zalsanix.dailytargum;

import com.zalsanix.dailytargum.data.DTRssDataManager;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.api.location.LocationLoader;
import com.zalsanix.milan.ui.activity.radius.RadiusSelectActivity;

public class DailyTargumApp extends MilanApp {

	/**
	 * Each section has two feed URLs: an RSS one, passed as the image feed, and an Atom one
	 * limited to the past year.
	 */
	static final String SPORTS_FEED_IMAGES = "http://www.campusnews.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=sports,sports/*&f=rss";
	static final String NEWS_FEED_IMAGES = "http://www.campusnews.example/search/?q=&t=article&l=10&d=&d1=&d2=&s=start_time&sd=desc&c[]=news,news/*&f=rss";
	
	static final String SPORTS_FEED = "http://www.campusnews.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=sports*&f=atom&altf=iatom";
	static final String NEWS_FEED = "http://www.campusnews.example/search/?q=&t=article&l=10&d=&d1=1+year+ago&d2=&s=start_time&sd=desc&c[]=news*&f=atom&altf=iatom";

	@Override
	public void onCreate() {
		super.onCreate();
		setHomeActivityClass(DTNewsAndSportsActivity.class);	
		setLocationSelectClass(RadiusSelectActivity.class);	
		
		
		// Each load gets its feed URL and matching image-feed URL; the last two arguments are null
		// for both.
		DTRssDataManager.getInstance().startGetNews(NEWS_FEED, NEWS_FEED_IMAGES, getApplicationContext(), null, null);
		DTRssDataManager.getInstance().startGetSports(SPORTS_FEED, SPORTS_FEED_IMAGES, getApplicationContext(), null, null);

		LocationLoader.getInstance(getApplicationContext()).enableLocationManager(true);
	}
	
	@Override
	public void onLowMemory(){
		super.onLowMemory();
		// A true or missing "News" setting drops the sports list, and false drops the news list.
		if (getSharedPreferences("DailyTargumSettings", MODE_PRIVATE).getBoolean("News", true)){
			DTRssDataManager.getInstance().destroySportsList();
		}
		else {
			DTRssDataManager.getInstance().destroyNewsList();
		}
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
		DTRssDataManager.destroyInstance();
		
	}

}
