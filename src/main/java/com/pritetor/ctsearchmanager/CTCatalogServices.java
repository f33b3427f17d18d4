/*
 * Builds GET requests for a library catalog web service, sends them through a Volley queue, and
 * turns the JSON replies into CTSearchResult objects or an HTML string passed to listener
 * callbacks. Callers get the shared instance and call setAPIVersion with a non-empty version and
 * library code. They then assign the listener field that matches the request and call a search,
 * ISBN lookup or item-details method. The three executeWithSearchQuery overloads fill a shared
 * parameter map that performRequest turns into query-string pairs. A completed search replaces the
 * contents of the single cached result list. Requests are asynchronous, so results arrive only
 * through the listener, after the calling method has returned.
 */
package com.pritetor.ctsearchmanager;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTCatalogServices {
    private Context mContext;
    /**
     * The instance handed out by sharedInstance; it is created lazily on the first call and kept
     * in this static field afterwards.
     */
    private static CTCatalogServices catalogServices;
    private String mApiVersion;
    private String mLibraryCode;
    /**
     * Result list reused across searches: each search reply clears it and then appends one entry
     * per parsed result. The same object is passed to the listener and returned by
     * getCachedSearchResults.
     */
    private List<CTSearchResult> searchResults;
    /**
     * Query-string pairs for the next performRequest call. Each executeWithSearchQuery overload
     * clears and rebuilds this map, so values never carry over between searches.
     */
    private Map<String, String> parametersMap;
    /**
     * Created by whichever request method runs first, then shared by all later requests of this
     * instance.
     */
    private RequestQueue queue;

    /**
     * Callback targets are plain public fields that the response handlers call directly, so the
     * matching one must be assigned before that request's reply arrives.
     */
    public CTCatalogServicesSearchListener catalogServicesSearchListener;
    public CTCatalogServicesISBNLookupListener catalogServicesISBNLookupListener;
    public CTCatalogServicesItemDetailsListener catalogServicesItemDetailsListener;

    public CTCatalogServices(Context context) {
        mContext = context;
        searchResults = new ArrayList<>();
        parametersMap = new HashMap<>();
    }

    /**
     * Creates the instance only on the first call. The context passed on later calls is ignored,
     * so the first caller's context is the one used to build the request queue.
     */
    public static CTCatalogServices sharedInstance(Context context) {
        if (catalogServices == null) {
            catalogServices = new CTCatalogServices(context);
        }

        return catalogServices;
    }

    /**
     * @param version - The web service API version used in request URLs.
     * @param code - The library code sent with every request.
     */
    public void setAPIVersion(String version, String code) {
        // Every request method checks that both values have a non-zero length and throws
        // IllegalArgumentException if either one is empty.
        mApiVersion = version;
        mLibraryCode = code;
    }

    public interface CTCatalogServicesListener {
        /**
         * statusCode is the HTTP status of a failed response. It is 200 when a reply arrived but
         * could not be parsed, and 0 when the error carried no usable response.
         */
        void didFailWithError(String errorString, int statusCode);
    }

    public interface CTCatalogServicesSearchListener extends CTCatalogServicesListener {
        void didReceiveResults(List<CTSearchResult> searchResults);
    }

    public interface CTCatalogServicesISBNLookupListener extends CTCatalogServicesListener {
        void didReceiveISBNResult(CTSearchResult searchResult);
        /**
         * Called when the service answers with result set to false, in place of didFailWithError.
         */
        void lookupError(String resultText);
    }

    public interface CTCatalogServicesItemDetailsListener extends CTCatalogServicesListener {
        void didReceiveItemDetails(String htmlDetails);
    }

    /**
     * Searches the catalog with a plain query.
     * @param searchQuery - The text to search for.
     */
    public void executeWithSearchQuery(String searchQuery) {
        // Keys from an earlier search (material, scope or extra parameters) are cleared first.
        parametersMap.clear();
        parametersMap.put("query", searchQuery);
        performRequest();
    }

    /**
     * Searches the catalog with a query and additional search parameters.
     * @param searchQuery - The text to search for.
     * @param searchParameters - Extra parameters appended to the request.
     */
    public void executeWithSearchQuery(String searchQuery, HashMap searchParameters) {
        parametersMap.clear();
        parametersMap.put("query", searchQuery);
        // The entries of searchParameters are added after query, so a key named query in that map
        // replaces the search text.
        parametersMap.putAll(searchParameters);
        performRequest();
    }

    /**
     * Searches the catalog with a query limited by material and scope.
     * @param searchQuery - The text to search for.
     */
    public void executeWithSearchQuery(String searchQuery, String material, String scope) {
        parametersMap.clear();
        parametersMap.put("query", searchQuery);
        parametersMap.put("material", material);
        parametersMap.put("scope", scope);
        performRequest();
    }

    /**
     * Returns cached search results.
     */
    public List<CTSearchResult> getCachedSearchResults() {
        // Returns the same list that the next search clears and refills, not a copy.
        return searchResults;
    }

    /**
     * Requests the details record for one item and passes the html field of the reply to the
     * item-details listener. itemId is appended to the URL as given, without encoding.
     */
    public void retrieveItemDetails(String itemId) {
        if (mApiVersion.length() == 0 || mLibraryCode.length() == 0) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        // One RequestQueue per instance, created on its first request.
        if (queue == null) queue = Volley.newRequestQueue(mContext);
        String strReq = "https://webservices.library-api.example/" + mApiVersion + "/search/details/?code=" + mLibraryCode + "&id=" +
                itemId;
        Log.d("WSUrl", strReq);

        StringRequest strRequest = new StringRequest(Request.Method.GET, strReq,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("retrieveItemDetails", response);
                        try {
                            JSONObject encapsulation = new JSONObject(response);
                            // A reply that is not JSON, or that has no html field, goes to the
                            // catch block below.
                            catalogServicesItemDetailsListener.didReceiveItemDetails(encapsulation.getString("html"));
                        }
                        catch (Exception e) {
                            Log.e("retrieveItemDetails", e.toString());
                            // Status 200 marks a reply that arrived but failed to parse, which
                            // lets callers tell it apart from an HTTP error.
                            catalogServicesItemDetailsListener.didFailWithError(e.toString(), 200);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // A timeout or connection error leaves networkResponse null in Volley.
                            // The resulting exception is caught below and reported as Unknown
                            // Error with status 0.
                            if (error.networkResponse.data != null) {
                                // The error body is decoded as UTF-8 and handed over as the error
                                // text, together with the HTTP status.
                                String errorString = new String(error.networkResponse.data, "UTF-8");
                                catalogServicesItemDetailsListener.didFailWithError(errorString, error.networkResponse.statusCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            catalogServicesItemDetailsListener.didFailWithError("Unknown Error", 0);
                        }
                    }
                }
        );
        // Each attempt may wait up to 30 seconds, using Volley's default retry count and backoff
        // multiplier.
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * Sends the search built from parametersMap, parses the results array into searchResults, and
     * then calls the search listener.
     */
    private void performRequest() {
        if (mApiVersion.length() == 0 || mLibraryCode.length() == 0) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        if (queue == null) queue = Volley.newRequestQueue(mContext);
        String strReq = "https://webservices.library-api.example/" + mApiVersion + "/search/?code=" + mLibraryCode;

        // Each pair is appended as &key=value with only the value percent-encoded, so the query
        // war & peace becomes &query=war%20%26%20peace. Because parametersMap is a HashMap, the
        // pairs may appear in any order.
        for ( String key : parametersMap.keySet() ) {
            strReq += "&" + key + "=" + Uri.encode(parametersMap.get(key));
        }

        // Replaces each backslash-apostrophe sequence, as Uri.encode leaves it in the finished URL,
        // with the percent-encoded UTF-8 right single quotation mark.
        strReq = strReq.replace("%5C\'","%E2%80%99");
        Log.d("WSUrl", strReq);
        StringRequest strRequest = new StringRequest(Request.Method.GET, strReq,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestSearch", response);

                        try {
                            // The list is cleared before parsing, so a reply that fails partway
                            // leaves only the results parsed before the failure in the cached
                            // list.
                            searchResults.clear();
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray results = jsonObject.getJSONArray("results");

                            for (int i = 0; i < results.length(); i++) {
                                JSONObject searchJsonObject = results.getJSONObject(i);
                                CTSearchResult result = new CTSearchResult();
                                // Each listed key must be present. getString throws JSONException
                                // on a missing key, which abandons the whole reply and reports it
                                // through didFailWithError.
                                result.title = searchJsonObject.getString("title");
                                result.recordId = searchJsonObject.getString("recordId");
                                result.author = searchJsonObject.getString("author");
                                result.material = searchJsonObject.getString("material");
                                result.publisher = searchJsonObject.getString("publisher");
                                result.location = searchJsonObject.getString("location");
                                result.callNumber = searchJsonObject.getString("callNumber");
                                result.coverImage = searchJsonObject.getString("coverImage");
                                result.reserveId = searchJsonObject.getString("reserveId");
                                result.link = searchJsonObject.getString("link");
                                result.isbn = searchJsonObject.getString("isbn");
                                result.upc = searchJsonObject.getString("upc");
                                result.edition = searchJsonObject.getString("edition");

                                // Each volume object is appended to the result's volumes list,
                                // which CTSearchResult starts empty.
                                if (searchJsonObject.getJSONArray("volumes") != null) {

                                    for (int j = 0; j < searchJsonObject.getJSONArray("volumes").length(); j++) {
                                        result.volumes.add(searchJsonObject.getJSONArray("volumes").getJSONObject(j));
                                    }

                                }

                                result.isDigital = searchJsonObject.getBoolean("isDigital");
                                result.isRequestable = searchJsonObject.getBoolean("isRequestable");

                                searchResults.add(result);
                            }

                            // The listener receives the cached list itself, not a copy.
                            catalogServicesSearchListener.didReceiveResults(searchResults);
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            catalogServicesSearchListener.didFailWithError(e.toString(), 200);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse.data != null) {
                                String errorString = new String(error.networkResponse.data, "UTF-8");
                                catalogServicesSearchListener.didFailWithError(errorString, error.networkResponse.statusCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            catalogServicesSearchListener.didFailWithError("Unknown Error", 0);
                        }
                    }
                }
        );
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * Looks up one ISBN and reports the outcome to the ISBN listener: a single CTSearchResult, a
     * not-found message through lookupError, or a failure through didFailWithError. isbn is
     * appended to the URL unencoded.
     */
    public void lookupISBN(String isbn) {
        if (mApiVersion.length() == 0 || mLibraryCode.length() == 0) {
            throw new IllegalArgumentException("API version or library code not set.");
        }

        if (queue == null) queue = Volley.newRequestQueue(mContext);
        String strReq = "https://webservices.library-api.example/" + mApiVersion + "/search/isbn/?code=" + mLibraryCode + "&isbn=" +
                isbn;
        Log.d("WSUrl", strReq);

        StringRequest strRequest = new StringRequest(Request.Method.GET, strReq,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("performRequestSearch", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean result = jsonObject.getBoolean("result");

                            // A result of false means the service found no match; the item object
                            // is read only when result is true.
                            if (!result) {
                                catalogServicesISBNLookupListener.lookupError("This ISBN could not be found in our catalog.");
                            } else {
                                JSONObject resultItem = jsonObject.getJSONObject("item");

                                CTSearchResult searchResult = new CTSearchResult();
                                searchResult.title = resultItem.getString("title");
                                searchResult.recordId = resultItem.getString("recordId");
                                searchResult.author = resultItem.getString("author");
                                searchResult.material = resultItem.getString("material");
                                searchResult.publisher = resultItem.getString("publisher");
                                searchResult.location = resultItem.getString("location");
                                searchResult.callNumber = resultItem.getString("callNumber");
                                searchResult.coverImage = resultItem.getString("coverImage");
                                searchResult.reserveId = resultItem.getString("reserveId");
                                searchResult.link = resultItem.getString("link");
                                searchResult.isbn = resultItem.getString("isbn");
                                searchResult.upc = resultItem.getString("upc");
                                searchResult.edition = resultItem.getString("edition");
                                // Unlike the search path, volumes go through getVolumes, which
                                // skips entries that are not objects instead of failing the whole
                                // reply.
                                searchResult.volumes = getVolumes(resultItem.getJSONArray("volumes"));
                                searchResult.isDigital = resultItem.getBoolean("isDigital");
                                searchResult.isRequestable = resultItem.getBoolean("isRequestable");

                                catalogServicesISBNLookupListener.didReceiveISBNResult(searchResult);
                            }
                        } catch (Exception e) {
                            Log.e("performRequestEvents", e.toString());
                            // Parse and network failures go to the ISBN listener's
                            // didFailWithError.
                            catalogServicesISBNLookupListener.didFailWithError(e.toString(), 200);
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (error.networkResponse.data != null) {
                                String errorString = new String(error.networkResponse.data, "UTF-8");
                                catalogServicesISBNLookupListener.didFailWithError(errorString, error.networkResponse.statusCode);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            catalogServicesISBNLookupListener.didFailWithError("Unknown Error", 0);
                        }
                    }
                }
        );
        strRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000 /* 30 seconds */, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(strRequest);
    }

    /**
     * Copies the object entries of the array into a new list and prints the stack trace for any
     * entry that is not a JSON object, skipping it. For example, [{"v.1":"123"}, 7] yields a list
     * with one element.
     */
    private List<JSONObject> getVolumes(JSONArray volumeJSON) {
        List<JSONObject> volumes = new ArrayList<>();

        for(int i = 0; i < volumeJSON.length(); i++){
            try {
                volumes.add(volumeJSON.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return volumes;
    }
}
