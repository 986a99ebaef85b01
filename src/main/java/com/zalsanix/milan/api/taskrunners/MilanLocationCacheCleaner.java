/*
 * Prunes the shared offer-location cache in the background, keeping only locations that some
 * currently loaded offer still refers to with the same update time. Offers are gathered from the
 * top-ten, limited-time and favorite list managers into one combined list, and each cached
 * location is checked against it.
 */
package com.zalsanix.milan.api.taskrunners;

import android.os.AsyncTask;

import com.zalsanix.milan.api.managers.FavoriteOffersListManager;
import com.zalsanix.milan.api.managers.LimitedTimeOfferListManager;
import com.zalsanix.milan.api.managers.OfferListManager;
import com.zalsanix.milan.api.managers.OfferLocationCacheManager;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;

import java.util.ArrayList;
import java.util.TreeMap;

public class MilanLocationCacheCleaner extends AsyncTask<Void, String, Void>{

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground(Void... params) {
		OfferLocationCacheManager offerManager = OfferLocationCacheManager.getInstance();
		OfferListManager top10OfferManager = OfferListManager.getInstance();
		LimitedTimeOfferListManager limitedOffersManager = LimitedTimeOfferListManager.getInstance();
		FavoriteOffersListManager favoriteOffersManager = FavoriteOffersListManager.getInstance(null, null);
		
		boolean hasId = false;
		// The loop walks a clone, so removals made through offerManager during the loop do not
		// touch the map being iterated.
		TreeMap<Integer, Loc> cachedLocations = (TreeMap<Integer, Loc>) offerManager.getOfferLocations().clone();
		ArrayList<Offer> totalOffers = new ArrayList<Offer>();
		if(top10OfferManager.getHasList() && !top10OfferManager.getOfferList().isEmpty()){
			totalOffers.addAll(top10OfferManager.getOfferList());
		}
		if(limitedOffersManager.getHasList() && !limitedOffersManager.getLimitedTimeOfferList().isEmpty()){
			totalOffers.addAll(limitedOffersManager.getLimitedTimeOfferList());
		}
		if(favoriteOffersManager.getHasList() && !favoriteOffersManager.getOfferList().isEmpty()){
			totalOffers.addAll(favoriteOffersManager.getOfferList());
		}
		
		// A location stays only if one offer matches both its id and its updated_at. For example,
		// cached location 7 is removed when the only offer with location id 7 has a different
		// updated_at. If no list holds offers, every cached location is removed.
		for (Loc loc : cachedLocations.values()) {
			hasId = false;
			for (Offer o : totalOffers) {
				if (loc.getId() == o.getLocation_id()
						&& loc.getUpdated_at() == o.getUpdated_at())
					hasId = true;
			}
			if (!hasId)
				offerManager.removeLocation(loc.getId());
		}
		
		return null;
	}
}
