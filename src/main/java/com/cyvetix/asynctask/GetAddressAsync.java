/*
 * Reverse-geocodes one LatLng on a background thread and, back on the main thread, turns the first
 * result into a display address, a country and city name, and a currency symbol and code.
 * onPreExecute can show a progress dialog first. doInBackground stores the geocoder result in
 * mAddressList, and onPostExecute reads the same list both through its parameter and through that
 * field. When a result exists, the values are saved as strings through Utils and passed as a map,
 * together with the original coordinates, to RegProfileCountry; with no result nothing is saved or
 * passed on.
 */
package com.cyvetix.asynctask;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.io.IOException;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class GetAddressAsync extends AsyncTask<Void, Void, List<Address>> {
    private Context mContext;
    private Geocoder mGeocoder;
    private List<Address> mAddressList;
    private boolean mShowLocationLoader;
    private LatLng mLatLng;

    /**
     * The caller supplies the Geocoder. The context is used only to show the progress dialog, and
     * only when showLoader is true.
     */
    public GetAddressAsync(LatLng latLng, Geocoder geocoder, Context context, boolean showLoader) {
        mLatLng = latLng;
        mGeocoder = geocoder;
        mContext = context;
        mShowLocationLoader = showLoader;

    }

    @Override
    protected void onPreExecute() {
        if (mShowLocationLoader) {
            Utils.getInstance().customProgressDialog(mContext);
        }
    }

    @Override
    protected List<Address> doInBackground(Void... params) {
        try {
            // Asks for at most one result. An IOException leaves mAddressList null, so
            // onPostExecute skips all of its work.
            mAddressList = mGeocoder.getFromLocation(mLatLng.latitude, mLatLng.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mAddressList;
    }

    @Override
    protected void onPostExecute(List<Address> addresses) {
        super.onPostExecute(addresses);

        // A null or empty result list ends the task without saving anything or calling
        // RegProfileCountry.
        if (addresses != null && addresses.size() > 0) {

            String address = "";
            String mCountryName;
            String mCityName;
            String mCurrencySymbol, mCurrencyCode = "USD";

            // The address starts with the feature name. Each later part is appended after ", "
            // unless the text built so far already starts with it. Example: feature "London" and
            // locality "London" gives just "London", while feature "12" with locality "London"
            // gives "12, London". With no feature name, the text starts empty, so the first
            // appended part begins with ", ".
            if (addresses.get(0).getFeatureName() != null && !addresses.get(0).getFeatureName().isEmpty()) {
                address = addresses.get(0).getFeatureName();
            }
            if (addresses.get(0).getSubLocality() != null && !addresses.get(0).getSubLocality().isEmpty()) {
                if (!address.startsWith(addresses.get(0).getSubLocality())) {
                    address += ", " + addresses.get(0).getSubLocality();
                }
            }
            if (addresses.get(0).getLocality() != null && !addresses.get(0).getLocality().isEmpty()) {
                if (!address.startsWith(addresses.get(0).getLocality())) {
                    address += ", " + addresses.get(0).getLocality();
                }
            }
            if (addresses.get(0).getAdminArea() != null && !addresses.get(0).getAdminArea().isEmpty()) {
                if (!address.startsWith(addresses.get(0).getAdminArea())) {
                    address += ", " + addresses.get(0).getAdminArea();
                }
            }
            if (addresses.get(0).getCountryName() != null && !addresses.get(0).getCountryName().isEmpty()) {
                if (!address.startsWith(addresses.get(0).getCountryName())) {
                    address += ", " + addresses.get(0).getCountryName();
                }
            }

            // mAddressList is the same list as addresses. Either name may be null and is stored as
            // it is.
            mCountryName = mAddressList.get(0).getCountryName();
            mCityName = mAddressList.get(0).getLocality();


            // Uses the address's language with its country code, because Currency.getInstance
            // needs a locale that has a country. An unknown or missing country code throws here.
            // The symbol then falls back to "$" and the code stays "USD".
            try {
                Locale locale = new Locale(mAddressList.get(0).getLocale().getLanguage(), mAddressList.get(0).getCountryCode());
                Currency currency = Currency.getInstance(locale);

                // getSymbol() formats for the device's default locale. A currency with no local
                // symbol can therefore come back as its ISO code or as a prefixed form such as
                // "US$", and the chain below handles those forms.
                mCurrencySymbol = currency.getSymbol();
                mCurrencyCode = currency.getCurrencyCode();

            } catch (Exception e) {
                mCurrencySymbol = "$";
            }

            HashMap<String, String> data = new HashMap<>();
            data.put("address", address);
            data.put("country_name", mCountryName);
            data.put("city_name", mCityName);
            // Maps listed codes and prefixed dollar forms to shorter symbols. For example, "COP"
            // or "CA$" becomes "$", "GTQ" becomes "Q" and "CZK" becomes "Kč". Any other value is
            // kept as it is.
            if (mCurrencySymbol.equals("PAB")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("COP")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("CRC")) {
                mCurrencySymbol = "\u20a1";
            } else if (mCurrencySymbol.equals("US$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("GTQ")) {
                mCurrencySymbol = "Q";
            } else if (mCurrencySymbol.equals("MX$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("MX$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("ARS")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("CLP")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("A$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("NZ$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("US$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("SGD")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("CA$")) {
                mCurrencySymbol = "$";
            } else if (mCurrencySymbol.equals("CZK")) {
                mCurrencySymbol = "Kč";
            } else if (mCurrencySymbol.equals("CZK")) {
                mCurrencySymbol = "Kč";
            }

            data.put("currency_symbol", mCurrencySymbol);
            // If the currency lookup threw, this stays at "USD", which pairs with the "$" fallback
            // symbol.
            data.put("currency_code", mCurrencyCode);

            // Coordinates are stored as decimal strings made by string concatenation, under the
            // keys "lat" and "long".
            Utils.getInstance().saveString("lat", mLatLng.latitude + "");
            Utils.getInstance().saveString("long", mLatLng.longitude + "");
            Utils.getInstance().saveString("country_name", mCountryName);
            Utils.getInstance().saveString("city_name", mCityName);
            Utils.getInstance().saveString("currency_symbol", mCurrencySymbol);
            Utils.getInstance().saveString("currency_code", mCurrencyCode);

            RegProfileCountry.getInstance().setPassCountryData(data, mLatLng);
        }
    }
}
