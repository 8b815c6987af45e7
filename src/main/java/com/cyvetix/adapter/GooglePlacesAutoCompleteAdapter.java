/*
 * Fetches place suggestions for text typed into an autocomplete field. The Filter's
 * performFiltering calls autocomplete on the filter's worker thread. autocomplete sends the text
 * as the input query to the address read from R.string.PLACES_URL, reads the JSON answer and
 * collects each prediction's description. publishResults then swaps in the new list and refreshes
 * the view. getCount and getItem read only mResultList, never the ArrayAdapter's own storage, so
 * rows appear only through a published result.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.cyvetix.R;
import com.cyvetix.utility.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Place suggestions for an AutoCompleteTextView: while the user types, the text is sent to the
 * places address (R.string.PLACES_URL) and each prediction's description becomes a row.
 */
public class GooglePlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String TAG = GooglePlacesAutoCompleteAdapter.class.getName();
    private final String mPlacesUrl;
    /**
     * Replaced as a whole by each published result rather than changed in place; it starts empty,
     * so getCount is 0 before the first answer.
     */
    private ArrayList<String> mResultList = new ArrayList<>();

    /**
     * @param textViewResourceId : row layout whose root is a TextView
     */
    public GooglePlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // Read once at construction; each request appends "?input=" and the encoded text to this
        // value.
        mPlacesUrl = context.getString(R.string.PLACES_URL);
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public String getItem(int index) {
        return mResultList.get(index);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            /**
             * Runs on the filter's own thread, so the request is made here synchronously.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, as when the field is cleared, leaves count 0 and values null,
                // which publishResults treats as no results.
                if (constraint != null) {
                    ArrayList<String> resultList = autocomplete(constraint.toString());
                    filterResults.values = resultList;
                    filterResults.count = resultList.size();
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When a result has no rows, mResultList keeps the previous list and only
                // notifyDataSetInvalidated is called.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Asks for the predictions of input; an unreachable server or an unreadable answer gives an
     * empty list.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = new ArrayList<>();
        HttpURLConnection connection = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // The text is URL-encoded as UTF-8, so typing New York sends input=New+York.
            URL url = new URL(mPlacesUrl + "?input=" + URLEncoder.encode(input, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int read;
            // Reads in chunks of up to 1024 characters until the stream ends; append uses only the
            // count just read, so a short last chunk adds no leftover characters from the buffer.
            while ((read = reader.read(buffer)) != -1) {
                jsonResults.append(buffer, 0, read);
            }
            reader.close();

            // A missing predictions key throws before any row is added, while a prediction without
            // a description stops the loop and keeps the rows collected so far.
            JSONArray predictions = new JSONObject(jsonResults.toString()).getJSONArray("predictions");
            for (int i = 0; i < predictions.length(); i++) {
                resultList.add(predictions.getJSONObject(i).getString("description"));
            }
        } catch (IOException e) {
            // Errors are only logged, so the caller gets an empty or partial list and never an
            // exception.
            Logger.e(TAG, "Error connecting to the places address " + e);
        } catch (JSONException e) {
            Logger.e(TAG, "Cannot process the places answer " + e);
        } finally {
            // Runs on success and on failure; connection is still null only when building the URL
            // or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultList;
    }
}
