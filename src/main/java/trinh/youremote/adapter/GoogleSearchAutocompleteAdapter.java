/*
 * Supplies search-as-you-type suggestions from Google's suggest endpoint to an autocomplete field.
 * The Filter calls autocomplete from performFiltering, off the UI thread; autocomplete downloads
 * the response and parses a JSON array whose second element holds the suggestion strings.
 * publishResults then swaps that list into resultList on the UI thread and refreshes the dropdown.
 * getCount and getItem read only resultList and return 0 or an empty string when it is null or the
 * index is out of range.
 */
package trinh.youremote.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class GoogleSearchAutocompleteAdapter extends ArrayAdapter
        implements Filterable {
    /**
     * Holds the suggestions currently shown. It is replaced as a whole in publishResults and never
     * changed in place.
     */
    private ArrayList resultList = new ArrayList();
    static final String LOG_TAG = "GoogleSearch";
    public GoogleSearchAutocompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ArrayList autocomplete(String input) {

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The typed text is URL-encoded as UTF-8 and appended as the q parameter.
            String q = "&q=" + URLEncoder.encode(input, "utf8");
            URL url = new URL("https://suggestqueries.google.com/complete/search?client=youtube&ds=yt&client=firefox" + q);


            conn = (HttpURLConnection) url.openConnection();
            // The body is decoded with a fixed ISO-8859-1 charset, not one taken from the response
            // headers.
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "ISO-8859-1");

            // Load the results into a StringBuilder
            int read;
            // Reads 1024 characters at a time until the stream ends.
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            // A null result makes list.size() in performFiltering throw. That is caught, so the
            // count stays 0.
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return null;
        } finally {
            // The finally block also runs on the two early null returns above, so the connection
            // is disconnected on every path.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // On a parse error the suggestions collected so far are returned
        ArrayList resultList = null;
        try {
            // Create a JSON object hierarchy from the results
            JSONArray resArray = new JSONArray(jsonResults.toString());
            // Element 1 holds the suggestions. For example, ["abc",["abc news","abc kids"]] yields
            // a two-item list.
            JSONArray predsJsonArray = resArray.getJSONArray(1);
            // Extract the suggestions from the results
            resultList = new ArrayList(predsJsonArray.length());

            for (int i = 0; i < predsJsonArray.length(); i++) {
                // toString turns entries that are not strings into text as well.
                String suggestion = predsJsonArray.get(i).toString();
                Log.i(LOG_TAG, "restring: " + suggestion);
                resultList.add(suggestion);
            }
            return resultList;
        } catch (Exception e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }

        return resultList;
    }

    @Override
    public int getCount() {
        try {
            // resultList can be null after a failed lookup. The resulting exception is turned into
            // a count of 0.
            return resultList.size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getItem(int index) {
        // Out-of-range indexes and a null list both return "" instead of throwing.
        String result = "";
        try {
            result = (String) resultList.get(index);
        } catch (Exception ignored) {

        }
        return result;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call, so it keeps no state of its own between uses.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint returns empty results with a count of 0, and the network is
                // not touched.
                if (constraint != null) {
                    try {
                        // Retrieve the autocomplete results. resultList itself changes only in
                        // publishResults, on the UI thread.
                        ArrayList list = autocomplete(constraint.toString());
                        // Assign the data to the FilterResults
                        filterResults.values = list;
                        filterResults.count = list.size();
                    } catch (Exception ignored) {
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With a null constraint the old suggestions are kept. Otherwise they are
                // replaced, even by null. A zero count invalidates the list so the dropdown
                // closes.
                if (constraint != null && results != null) resultList = (ArrayList) results.values;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
