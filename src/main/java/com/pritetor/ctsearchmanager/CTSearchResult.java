/*
 * Holds one catalog record parsed from the service's JSON. Each volume is a JSON object whose
 * first key is its display label and whose value under that key is the volume id.
 */
package com.pritetor.ctsearchmanager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CTSearchResult {
    public String title;
    public String recordId;
    public String author;
    public String material;
    public String publisher;
    public String location;
    public String callNumber;
    public String coverImage;
    public String reserveId;
    public String link;
    public String isbn;
    public String upc;
    public String edition;
    public List<JSONObject> volumes = new ArrayList<>();

    public boolean isRequestable = true;
    public boolean isDigital = false;

    /**
     * Labels come back in the same order as volumes, so the index of a label can be passed to
     * getVolumeId.
     */
    public ArrayList<String> getVolumeLabels() {
        ArrayList<String> volumeLabels = new ArrayList<>();

        for (int i = 0; i < volumes.size(); i++) {
            JSONObject volume = volumes.get(i);

            try {
                volumeLabels.add(volume.names().getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return volumeLabels;
    }

    /**
     * For the volume {"v.2":"987"} this returns "987". It returns an empty string when the key
     * cannot be read.
     */
    public String getVolumeId(int position) {
        JSONObject volume = volumes.get(position);

        try {
            String label = volume.names().getString(0);
            return volume.getString(label);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }
}
