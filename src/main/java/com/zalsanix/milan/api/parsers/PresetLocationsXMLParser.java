/*
 * Reads a preset-locations XML feed into nested maps: each state name maps to a map of area names,
 * and each area name maps to the list of city names inside it. parse() wires android.sax listeners
 * for states/state and its name, areas/area and its name, and cities/city. Those listeners fill
 * the current* fields as elements close, moving each finished city list into its area and each
 * finished area map into its state. LinkedHashMap keeps states and areas in document order.
 */
package com.zalsanix.milan.api.parsers;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public class PresetLocationsXMLParser extends BaseFeedParser {

    // names
    private static final String STATES = "states";
    private static final String STATE = "state";
    private static final String AREAS = "areas";
    private static final String AREA = "area";
    private static final String CITIES = "cities";
    private static final String CITY = "city";
    private static final String NAME = "name";

    private ArrayList<String> currentCities;
    private String currentState;
    private String currentArea;
    private String currentCity;

    private Map currentAreas;
    private Map returnPresetLocations;
    /**
     * Set from a city's default attribute as each city starts: true only when that attribute is
     * exactly "true"; a city with no attributes leaves the previous value.
     */
    private boolean _isDefault;

    public PresetLocationsXMLParser(String feedUrl, Context context, String loginName, String loginPassword) {
        super(feedUrl, context, loginName, loginPassword);
    }

    @SuppressWarnings("unchecked")
    public Map parse() {
        returnPresetLocations = Collections.synchronizedMap(new LinkedHashMap());
        currentAreas = Collections.synchronizedMap(new LinkedHashMap());
        currentCities = new ArrayList();
        currentArea = "";
        currentState = "";
        currentCity = "";

        RootElement root = new RootElement(STATES);
        Element state = root.getChild(STATE);
        state.setEndElementListener(new EndElementListener() {
            public void end() {
                // A state listed twice replaces the earlier areas map under that name but keeps
                // its first position, since LinkedHashMap order does not change on re-insertion.
                returnPresetLocations.put(currentState, currentAreas);
                currentAreas = new LinkedHashMap();
            }
        });
        state.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentState = body;
            }
        });

        Element area = state.getChild(AREAS).getChild(AREA);
        area.setEndElementListener(new EndElementListener() {
            public void end() {
                currentAreas.put(currentArea, currentCities);
                currentCities = new ArrayList();
            }
        });
        area.getChild(NAME).setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentArea = removeParens(body);
            }
        });

        Element cities = area.getChild(CITIES);
        cities.setEndElementListener(new EndElementListener() {
            public void end() {

            }
        });

        Element city = cities.getChild(CITY);
        city.setStartElementListener(new StartElementListener() {
            @Override
            public void start(Attributes attributes) {
                if (attributes.getLength() > 0) {
                    if (attributes.getIndex("default") > -1) {
                        _isDefault = attributes.getValue(attributes.getIndex("default")).contentEquals("true") ? true
                                : false;
                    } else {
                        _isDefault = false;
                    }
                }
            }
        });

        city.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                currentCities.add(body);
            }
        });

        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return returnPresetLocations;
    }

    // Cuts the name at the first full-width opening parenthesis, unless that shorter name is already taken
    private String removeParens(String area) {
        try {
            if (area.contains("（")) {
                // For example, an area named "North（Old）" is stored as "North".
                String new_area = area.substring(0, area.indexOf("（"));
                // currentAreas holds only the areas already closed in the current state, so the
                // shorter name is checked against that state alone.
                if (!currentAreas.containsKey(new_area)) {
                    area = new_area;
                }
            }
        }
        catch (Exception x) {

        }
        return area;
    }

}
