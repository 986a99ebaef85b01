/*
 * Turns up to four kinds of place lists from the intent into rows of one list view, each row a map
 * with name, detail text and coordinates. onCreate reads each extra in turn and calls addPlace,
 * which works out the distance and formats the detail. The click listener later reads the
 * coordinates back from the same row map to open directions. Rows follow the order of the extras:
 * Loc, then GuideLocation, BasicLocation and Offer.
 */
package com.zalsanix.milan.ui.activity.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanix.milan.api.pojo.BasicLocation;
import com.zalsanix.milan.api.pojo.GuideLocation;
import com.zalsanix.milan.api.pojo.Loc;
import com.zalsanix.milan.api.pojo.Offer;
import com.zalsanix.milan.api.utils.LocationUtil;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the places passed to it with their addresses and distances; a tap on one opens the
 * directions to it.<br/>
 * <br/>
 * The places are passed as a list through intent named "com.zalsanix.milan.m_locs" (Loc),
 * "com.zalsanix.milan.m_guide_locs" (GuideLocation), "com.zalsanix.milan.m_basic_locs"
 * (BasicLocation) or "com.zalsanix.milan.m_offers" (Offer), the title through "MapTitle".
 */
public class LocationsMapActivity extends Activity {

	/**
	 * Backs the adapter and is read by position in onPlaceClick, so the row order and the list
	 * order must match.
	 */
	private final ArrayList<Map<String, Object>> places = new ArrayList<Map<String, Object>>();

	public void onClickHome(View v) {
		this.finish();
	}

	/**
	 * On Create Override of Activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.milan_lib_ui_locations_map_release);

		// Without a title extra, the default map text is shown.
		String title = getIntent().getStringExtra("MapTitle");
		((TextView) findViewById(R.id.titleBarTitle)).setText(title != null ? title : getString(R.string.header_button_text_map));
		((ImageButton) findViewById(R.id.header_button_home)).setImageResource(R.drawable.back_arrow);

		// Each extra is optional, and a missing one adds no rows.
		ArrayList<Loc> locs = getIntent().getParcelableArrayListExtra("com.zalsanix.milan.m_locs");
		if (locs != null)
			for (Loc loc : locs)
				addPlace(loc.getName(), loc.getAddress1() + ", " + loc.getCity() + ", " + loc.getState() + " " + loc.getZip(), loc.getLat(), loc.getLng());
		ArrayList<GuideLocation> guideLocs = getIntent().getParcelableArrayListExtra("com.zalsanix.milan.m_guide_locs");
		if (guideLocs != null)
			for (GuideLocation gl : guideLocs)
				addPlace(gl.get_name(), gl.get_address1() + ", " + gl.get_city() + ", " + gl.get_state() + " " + gl.get_zip(), gl.get_lat(), gl.get_lng());
		ArrayList<BasicLocation> basicLocs = getIntent().getParcelableArrayListExtra("com.zalsanix.milan.m_basic_locs");
		if (basicLocs != null)
			for (BasicLocation bl : basicLocs)
				addPlace(bl.get_name(), bl.get_address1() + ", " + bl.get_city() + ", " + bl.get_state() + " " + bl.get_zip(), bl.get_lat(), bl.get_lng());
		// Offers have no address fields here, so their headline fills the detail line instead.
		ArrayList<Offer> offers = getIntent().getParcelableArrayListExtra("com.zalsanix.milan.m_offers");
		if (offers != null)
			for (Offer offer : offers)
				addPlace(offer.getLocation_name(), offer.getHeadline(), offer.getLocation_lat(), offer.getLocation_lng());

		ListView mapView = (ListView) findViewById(R.id.map_view);
		// SimpleAdapter shows only the "name" and "detail" keys. lat and lng stay in each map for
		// the click handler.
		mapView.setAdapter(new SimpleAdapter(this, places, android.R.layout.simple_list_item_2, new String[] { "name", "detail" },
				new int[] { android.R.id.text1, android.R.id.text2 }));
		mapView.setOnItemClickListener(onPlaceClick);
	}

	/**
	 * Adds a row: the name, then the address and the distance in the unit of the locale string.
	 */
	private void addPlace(String name, String address, float lat, float lng) {
		float distance;
		// A locale string of exactly "EN" picks miles, and any other value picks kilometres. The
		// unit label comes from unit_small.
		if (getString(R.string.locale).contentEquals("EN"))
			distance = LocationUtil.getDistanceInMilesToPoint(lat, lng, this);
		else
			distance = LocationUtil.getDistanceInKilometersToPoint(lat, lng, this);

		Map<String, Object> place = new HashMap<String, Object>();
		place.put("name", name);
		// A distance of 1.2345 is shown as "1.23". String.format uses the default locale, so the
		// decimal mark may be a comma.
		place.put("detail", address + "\n" + String.format("%.2f", distance) + " " + getString(R.string.unit_small));
		// Autoboxing stores these as Float, which is what the click handler casts them back to.
		place.put("lat", lat);
		place.put("lng", lng);
		places.add(place);
	}

	AdapterView.OnItemClickListener onPlaceClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes places directly because the adapter shows that list unchanged.
			Map<String, Object> place = places.get(position);
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, UrlUtil.composeMapDirectionsUrl(getApplication(), (Float) place.get("lat"),
						(Float) place.get("lng"))));
			} catch (Exception e) {
				// Directions need the device's own location and an app that shows them.
				Toast.makeText(LocationsMapActivity.this, getString(R.string.warning_error_getting_location), Toast.LENGTH_LONG).show();
			}
		}
	};
}
