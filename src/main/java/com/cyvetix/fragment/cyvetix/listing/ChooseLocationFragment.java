/*
 * Lets the user pick a location on a Google map by searching an autocomplete field, long-pressing
 * the map, dragging the marker or taking the device's last known fix, and then reports that choice
 * to the server. The chosen point is kept in mLatLng, and most paths also copy it into AppData.
 * mIsCurrentLocation records whether the point came from the device. Every path places a marker
 * and starts a GetAddressAsync reverse geocode, and getCountryData writes address text into the
 * search field. While the fragment is visible, Done posts to /current_location and then
 * saveLocationAndExit either posts coordinates to /change_location (settings mode) or replaces the
 * screen with the result list.
 */
package com.cyvetix.fragment.cyvetix.listing;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.adapter.GooglePlacesAutoCompleteAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.fragment.SettingsFragment;
import com.cyvetix.response.willingtospend.WillingToSpendResponse;
import com.cyvetix.services.JSONRequestService;
import com.cyvetix.services.StringRequestServices;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLocationFragment extends BaseFragment implements OnMapReadyCallback, View.OnClickListener,
		GoogleMap.OnMarkerDragListener, RegProfileCountry.PassCountryData
{
	/**
	 * Set from the "is_settings" argument. It decides whether finishing posts the coordinates to
	 * /change_location or opens the result list.
	 */
	private boolean mIsSettings;
	public View mView;
	private AutoCompleteTextView mLocationACTV;
	private GoogleMap mMap;
	/**
	 * The selected point. Done refuses to continue while it is null, and getRequestBody reads it
	 * without a null check.
	 */
	private LatLng mLatLng;
	/**
	 * The single marker on the map. Each placement removes the old marker before adding a new one,
	 * so only one marker is shown.
	 */
	private Marker mMarker;
	private Location mFinalLoc;
	private Geocoder mGeoCoder;
	private final String TAG = ChooseLocationFragment.class.getCanonicalName();
	private AppData mAppData;
	private Dialog mLocationDialog;
	/**
	 * Starts as the saved "is_location_from_gps" preference. It becomes true when a device fix is
	 * read and false after a search pick, a long press or a drag, and it decides what Done saves
	 * and sends.
	 */
	private boolean mIsCurrentLocation;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// The view is inflated only once and reused when the fragment's view is recreated, so the
		// setup below, including listener registration, runs only on the first call.
		if (mView == null)
		{
			mIsCurrentLocation = Utils.getInstance().getBool("is_location_from_gps");
			Bundle bundle = getArguments();
			// Registers this fragment for RegProfileCountry callbacks, which arrive in
			// getCountryData.
			RegProfileCountry.getInstance().setOnDataAvailableListener(this);

			if (bundle != null)
			{
				mIsSettings = bundle.getBoolean("is_settings");
			}
			mView = inflater.inflate(R.layout.fragment_choose_location, null);
			mAppData = (AppData) getActivity().getApplicationContext();
			mGeoCoder = new Geocoder(getActivity());
			initUI(mView);
		}
		return mView;
	}

	/**
	 * Wires up the search field, the clear and locate-me buttons, the drawer toggle and Done, and
	 * asks for the map asynchronously, so mMap stays null until onMapReady runs.
	 */
	private void initUI(final View mView)
	{
		ImageView crossIV = (ImageView) mView.findViewById(R.id.crossIV);
		ImageView mDrawerIndicatorIV = (ImageView) mView.findViewById(R.id.drawerIndicatorIV);
		SupportMapFragment mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
		mLocationACTV = (AutoCompleteTextView) mView.findViewById(R.id.locationACTV);
		TextView mDoneTV = (TextView) mView.findViewById(R.id.doneTV);
		mDoneTV.setOnClickListener(this);

		mSupportMapFragment.getMapAsync(this);

		mDrawerIndicatorIV.setOnClickListener(this);
		crossIV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLocationACTV.setText("");
				mLocationACTV.requestFocus();
			}
		});

		mLocationACTV.setAdapter(new GooglePlacesAutoCompleteAdapter(getActivity(), R.layout.list_item_autocomplete));
		mLocationACTV.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A chosen suggestion counts as a manual location. It is geocoded on the UI thread
				// by Utils.getLatLngFromAddress, and a null result or an IOException both clear
				// the field and show the same error.
				mLocationACTV.dismissDropDown();

				mIsCurrentLocation = false;

				Utils.getInstance().hideKeyBoard(getView().getWindowToken(), getActivity());
				final String address = (String) parent.getItemAtPosition(position);

				try
				{
					LatLng latLng = Utils.getInstance().getLatLngFromAddress(address, getActivity());
					if (latLng != null)
					{
						mLocationACTV.setText(address);
						showMarkerOnMap(latLng);

						mLatLng = latLng;
						mAppData.mLatlng = mLatLng;

						// Only this path saves the point to the "lat"/"long" preferences. They are
						// stored as strings, built by concatenating with an empty string.
						Utils.getInstance().saveString("lat", "" + mLatLng.latitude);
						Utils.getInstance().saveString("long", "" + mLatLng.longitude);

						new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), false).execute();
					} else
					{
						Utils.getInstance().showSnackBar(mView, getString(R.string.error_in_locating));
						mLocationACTV.setText("");
						mLocationACTV.requestFocus();
					}
				} catch (IOException e)
				{
					e.printStackTrace();
					Utils.getInstance().showSnackBar(mView, getString(R.string.error_in_locating));
					mLocationACTV.setText("");
					mLocationACTV.requestFocus();
				}
			}
		});

		ImageView locateMeIV = (ImageView) mView.findViewById(R.id.locateMeIV);
		locateMeIV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestPermission();
			}
		});
	}

	/**
	 * Replaces the marker with a draggable one at latLng and animates the camera to zoom level 15.
	 * It uses mMap directly, so it relies on the map already being ready.
	 */
	private void showMarkerOnMap(LatLng latLng)
	{
		if (mMarker != null)
		{
			mMarker.remove();
		}

		mMarker = mMap.addMarker(new MarkerOptions().visible(true).position(latLng).icon(
				BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
				.draggable(true));

		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 15);
		mMap.animateCamera(cameraUpdate);

	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// Picks the first point to show. It rereads the saved "is_location_from_gps" preference:
		// when that is set it gets a device fix, otherwise it restores the stored point from
		// Utils.getLatlng(). If there is no stored point, the map starts with no marker and
		// mLatLng stays null.
		mMap = googleMap;
		if (Utils.getInstance().getBool("is_location_from_gps"))
		{
			locateMe();
		} else
		{
			LatLng latLng = Utils.getInstance().getLatlng();
			if (latLng != null)
			{
				mLatLng = latLng;
				new GetAddressAsync(latLng, mGeoCoder, getActivity(), false).execute();
				setMyLocationOnMap(latLng);
			}
		}

		// A long press chooses that point as a manual location, but unlike a search pick it does
		// not save the lat/long preferences.
		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
		{
			@Override
			public void onMapLongClick(LatLng latLng)
			{
				mLatLng = latLng;

				mIsCurrentLocation = false;
				mAppData.mLatlng = mLatLng;

				new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), false).execute();

				showMarkerOnMap(latLng);
			}
		});

		mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener()
		{
			@Override
			public void onMarkerDragStart(Marker marker)
			{

			}

			@Override
			public void onMarkerDrag(Marker marker)
			{

			}

			@Override
			public void onMarkerDragEnd(Marker marker)
			{
				// Passes the drag to the fragment's own handler, so drags behave the same whether
				// this listener or the one set in setMarker is active.
				ChooseLocationFragment.this.onMarkerDragEnd(marker);
			}
		});
	}

	/**
	 * Shows a progress dialog and posts the form built by getCurrentLocationBody. Both the success
	 * and the error handler end in saveLocationAndExit, but only while the fragment is visible, so
	 * a reply that arrives after it is hidden changes nothing.
	 */
	private void currentLocationService()
	{

		Utils.getInstance().customLocationProgressDialog(getActivity());
		StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL +
				"/current_location", getCurrentLocationBody(),
				Utils.getInstance().getHeader(), new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				if (isVisible())
				{
					Utils.getInstance().hideDialog();
					Logger.e(TAG, "CURRENT LOCATION Response ==> " + response);

					Gson gson = Utils.getInstance().getGson();
					Type type = new TypeToken<WillingToSpendResponse>()
					{
					}.getType();
					// A null parse result counts as a connection failure. With status 1, the
					// reply's is_current_location overwrites the preferences that onClick saved
					// just before: 0 means a custom location, any other value means a GPS
					// location.
					WillingToSpendResponse willingToSpendResponse = gson.fromJson(response, type);
					if (willingToSpendResponse == null)
					{
						Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
					} else if (willingToSpendResponse.getStatus() == 1)
					{
						if (willingToSpendResponse.getIs_current_location() == 0)
						{
							Utils.getInstance().saveBool("is_custom_location", true);
							Utils.getInstance().saveBool("is_location_from_gps", false);

						} else
						{
							Utils.getInstance().saveBool("is_custom_location", false);
							Utils.getInstance().saveBool("is_location_from_gps", true);

						}
					} else
					{
						Utils.getInstance().showSnackBar(mView, willingToSpendResponse.getMessage());
					}
					// Runs after every branch above, including a failed status, so a server-side
					// rejection still moves on.
					saveLocationAndExit();

				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (isVisible())
				{
					Utils.getInstance().hideDialog();

					Logger.e(TAG, "CURRENT LOCATION Error ==> " + error.toString());

					Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
					saveLocationAndExit();

				}
			}
		});

		// A 10-second timeout, and retry rethrows the error, so Volley makes no second attempt and
		// a timeout goes straight to the error listener.
		stringRequestServices.setRetryPolicy(new RetryPolicy()
		{
			@Override
			public int getCurrentTimeout()
			{
				return 10000;
			}

			@Override
			public int getCurrentRetryCount()
			{
				return 1;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError
			{
				throw error;
			}
		});

		Utils.getInstance().getRequestQueue(getActivity()).add(stringRequestServices);

	}

	/**
	 * Builds a single-entry form body. The is_current_location value is "1" when
	 * mIsCurrentLocation is false and "0" when it is true.
	 */
	private Map<String, String> getCurrentLocationBody()
	{
		Map<String, String> mMap = new HashMap<String, String>();
		if (!mIsCurrentLocation)
		{
			mMap.put("is_current_location", "1");
		} else
		{
			mMap.put("is_current_location", "0");
		}

		Logger.e(TAG, "Request Body==>" + mMap.toString());
		return mMap;
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
			case R.id.drawerIndicatorIV:
				// Casts the host to MainActivity, so this fragment assumes it is hosted there.
				if (((MainActivity) getActivity()).mDrawerLayout.isDrawerOpen(Gravity.LEFT))
				{
					((MainActivity) getActivity()).mDrawerLayout.closeDrawer(Gravity.LEFT);
				} else
				{
					((MainActivity) getActivity()).mDrawerLayout.openDrawer(Gravity.LEFT);
				}
				break;

			case R.id.doneTV:
				if (mLatLng != null)
				{
					// Saves the GPS and custom flags as opposites before the request.
					// currentLocationService may rewrite both from the server's reply.
					Utils.getInstance().saveBool("is_location_from_gps", mIsCurrentLocation);
					Utils.getInstance().saveBool("is_custom_location", !mIsCurrentLocation);
					currentLocationService();
				} else
				{
					Utils.getInstance().showSnackBar(mView, getString(R.string.please_select_location));
				}
				break;
		}
	}

	/**
	 * Settings mode sends the coordinates to /change_location. Otherwise it replaces containerFL
	 * with the result list, using commitAllowingStateLoss because it can be called from a network
	 * callback after state has been saved.
	 */
	private void saveLocationAndExit()
	{

		if (mIsSettings)
		{
			sendLocationToServer();
		} else
		{
			getActivity().getSupportFragmentManager().beginTransaction()
					.replace(R.id.containerFL, new CyvetixResultListFragment()).commitAllowingStateLoss();
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	/**
	 * Posts the JSON from getRequestBody, using the same 10-second, no-retry policy as
	 * currentLocationService. On status 1 it returns to SettingsFragment when in settings mode and
	 * shows a success snackbar. Null parses and failures show their messages and leave the screen
	 * as it is.
	 */
	private void sendLocationToServer()
	{
		Utils.getInstance().customProgressDialog(getActivity());
		JSONRequestService jsonRequestService = new JSONRequestService(Request.Method.POST, Constants.BASE_URL +
				"/change_location", getRequestBody(), Utils.getInstance().getHeader(),
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (isVisible())
						{
							Utils.getInstance().hideDialog();

							Logger.e(TAG, response.toString());

							Gson gson = Utils.getInstance().getGson();
							Type type = new TypeToken<WillingToSpendResponse>()
							{
							}.getType();
							WillingToSpendResponse myResponse = gson.fromJson(response.toString(), type);

							if (myResponse == null)
							{
								Utils.getInstance().showSnackBar(mView, getString(R.string.server_not_responding));
							} else if (myResponse.getStatus() == 1)
							{
								if (mIsSettings)
								{
									launchFragment(getActivity(), R.id.containerFL, new SettingsFragment(), false);
								}
								Utils.getInstance().showSnackBar(mView, getString(R.string.location_updated_succesfully));
							} else
							{
								Utils.getInstance().showSnackBar(mView, myResponse.getMessage());
							}
						}
					}
				}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				if (isVisible())
				{
					Utils.getInstance().hideDialog();
					Utils.getInstance().showSnackBar(mView, getString(R.string.unable_to_connect_to_server));
				}
			}
		});

		jsonRequestService.setRetryPolicy(new RetryPolicy()
		{
			@Override
			public int getCurrentTimeout()
			{
				return 10000;
			}

			@Override
			public int getCurrentRetryCount()
			{
				return 1;
			}

			@Override
			public void retry(VolleyError error) throws VolleyError
			{
				throw error;
			}
		});

		Utils.getInstance().getRequestQueue(getActivity()).add(jsonRequestService);
	}

	private JSONObject getRequestBody()
	{
		// Always sends is_current_location as 0. A JSONException is only printed, so a partly
		// filled object could still be returned.
		JSONObject mainOB = new JSONObject();
		try
		{
			mainOB.put("is_current_location", 0);

			// coordinates are sent as [longitude, latitude]
			JSONArray coordinates = new JSONArray();
			coordinates.put(mLatLng.longitude);
			coordinates.put(mLatLng.latitude);

			mainOB.put("coordinates", coordinates);
			// getLanguage is inherited from BaseFragment.
			mainOB.put("language", getLanguage());

		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return mainOB;
	}

	/**
	 * Asks for fine location with request code 113 when it is not granted, and otherwise goes
	 * straight to locateMe.
	 */
	public void requestPermission()
	{
		String mPermissions[] = {Manifest.permission.ACCESS_FINE_LOCATION};
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermissions(mPermissions, 113);
		} else
		{
			locateMe();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// requestCode is not checked, so any permission result handled here is treated as the
		// location request.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mAppData.isSettingsOrGalleryOpened = true;

		// An empty result array, as when the request is interrupted, is ignored with no prompt.
		if (grantResults.length == 0)
		{
			return;
		}

		if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			locateMe();
		} else if (grantResults[0] == PackageManager.PERMISSION_DENIED)
		{
			// A denial shows the shared permission dialog rather than asking again.
			Utils.getInstance().showPermissionDialog(getActivity(), mView, true);
		}
	}

	/**
	 * Reads a fix only when Utils reports GPS as available. Otherwise it asks the user to turn
	 * location on.
	 */
	public void locateMe()
	{
		LocationManager mManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		if (Utils.getInstance().isGPSAvailable(mManager))
		{
			getLastKnownLocation(true);
		} else
		{
			showEnableLocatioAlert(getActivity());
		}
	}

	/**
	 * Builds a non-cancelable two-button dialog from the internet-not-available layout with GPS
	 * texts. The dialog is added to AppData.mDialogsList, and either button dismisses it and sets
	 * its entry's wasVisible to false. Only "enable" goes on to open the location settings.
	 */
	public void showEnableLocatioAlert(Context mContext)
	{
		mLocationDialog = new Dialog(getActivity());

		DialogOpened dialogOpened = new DialogOpened();
		dialogOpened.dialog = mLocationDialog;
		mAppData.mDialogsList.add(dialogOpened);

		mLocationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		mLocationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLocationDialog.setContentView(R.layout.dialog_internet_not_avail);

		TextView titleTV = (TextView) mLocationDialog.findViewById(R.id.dialogTitleTV);
		TextView bodyTV = (TextView) mLocationDialog.findViewById(R.id.dialogMessageTV);

		titleTV.setText(mContext.getString(R.string.gps_disabled));
		bodyTV.setText(mContext.getString(R.string.enable_gps));

		Button yesBT = (Button) mLocationDialog.findViewById(R.id.yesBT);
		Button noBT = (Button) mLocationDialog.findViewById(R.id.noBT);

		yesBT.setText(getString(R.string.enable));
		noBT.setText(getString(R.string.cancel));

		yesBT.setVisibility(View.VISIBLE);
		noBT.setVisibility(View.VISIBLE);

		yesBT.requestLayout();
		noBT.requestLayout();

		mLocationDialog.setCancelable(false);

		yesBT.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLocationDialog.dismiss();
				// Compares by reference to find this dialog's own entry, because the shared list
				// may hold other dialogs.
				for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList)
				{
					if (dialogOpened.dialog == mLocationDialog)
					{
						dialogOpened.wasVisible = false;
					}
				}
				openLocationSettings();
			}
		});

		noBT.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mLocationDialog.dismiss();
				for (DialogOpened dialogOpened : ((AppData) getActivity().getApplicationContext()).mDialogsList)
				{
					if (dialogOpened.dialog == mLocationDialog)
					{
						dialogOpened.wasVisible = false;
					}
				}
			}
		});

		mAppData.isSettingsOrGalleryOpened = true;
		mLocationDialog.show();
	}

	public void openLocationSettings()
	{
		mAppData.isSettingsOrGalleryOpened = true;
		// Request code 1 pairs with the check in onActivityResult, which calls locateMe again only
		// when the result is RESULT_OK.
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == getActivity().RESULT_OK)
		{
			locateMe();
		}
	}

	/**
	 * Marks the location as coming from the device before anything else, even if it then has to
	 * stop for a permission request or because no provider is found. It continues when either fine
	 * or coarse permission is granted. If getBestProvider returns null, it does nothing.
	 */
	public void getLastKnownLocation(boolean enabledProvidersOnly)
	{
		mIsCurrentLocation = true;
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(getActivity().LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		String bestProvider = locationManager.getBestProvider(criteria, enabledProvidersOnly);
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			requestPermission();
			return;
		}
		if (bestProvider != null)
		{
			// fall back through the providers until one has a cached fix
			Location location = locationManager.getLastKnownLocation(bestProvider);
			// Each provider's cached fix is tried in turn: the best provider, then GPS, network
			// and passive. The first non-null fix is used.
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null)
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

			mFinalLoc = location;
			if (location != null)
			{
				mLatLng = new LatLng(mFinalLoc.getLatitude(), location.getLongitude());
				new GetAddressAsync(mLatLng, mGeoCoder, getActivity(), false).execute();

				setMyLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
			} else
			{
				// With no cached fix anywhere, it waits for one network update. Passing a null
				// Looper delivers the update on the calling thread's looper.
				locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{
						mFinalLoc = location;

						mLatLng = new LatLng(mFinalLoc.getLatitude(), location.getLongitude());
						new GetAddressAsync(mLatLng, mGeoCoder, getActivity(), false).execute();

						setMyLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
					}

					@Override
					public void onStatusChanged(String provider, int status, Bundle extras)
					{

					}

					@Override
					public void onProviderEnabled(String provider)
					{

					}

					@Override
					public void onProviderDisabled(String provider)
					{

					}
				}, null);
			}
		}
	}

	/**
	 * Clears the old marker and starts the reverse geocode at once, but places the new marker
	 * through setMarker.
	 */
	public void setMyLocationOnMap(final LatLng latLng)
	{
		if (mMarker != null)
		{
			mMarker.remove();
		}

		new GetAddressAsync(latLng, mGeoCoder, getActivity(), false).execute();

		// If the map is not ready yet, it tries once more after 2000 ms. If mMap is still null
		// then, setMarker does nothing and no marker is shown.
		if (mMap == null)
		{
			// map not ready yet; retry placing the marker shortly
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					setMarker(latLng);
				}
			}, 2000);
		} else
		{
			setMarker(latLng);
		}
	}

	public void setMarker(LatLng latLng)
	{
		if (mMap != null)
		{
			mMarker = mMap.addMarker(new MarkerOptions().draggable(true).position(latLng).visible(true).icon(
					BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));
			// Makes the fragment itself the drag listener, replacing the anonymous one set in
			// onMapReady. Both listeners end in onMarkerDragEnd.
			mMap.setOnMarkerDragListener(this);
			CameraUpdate cU = CameraUpdateFactory.newLatLngZoom(latLng, 15);
			mMap.animateCamera(cU);
		}
	}

	@Override
	public void onMarkerDragStart(Marker marker)
	{

	}

	@Override
	public void onMarkerDrag(Marker marker)
	{

	}

	/**
	 * A drag makes the dropped position the manual location and geocodes it. showMarkerOnMap then
	 * replaces the dragged marker with a new one at the same spot and recenters the camera at zoom
	 * 15.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker)
	{
		mIsCurrentLocation = false;

		mLatLng = marker.getPosition();
		mAppData.mLatlng = mLatLng;

		new GetAddressAsync(mLatLng, new Geocoder(getActivity()), getActivity(), false).execute();

		showMarkerOnMap(mLatLng);
	}

	/**
	 * Callback from RegProfileCountry. Null data is ignored. Setting the text on the
	 * AutoCompleteTextView can start filtering, so the dropdown is dismissed to stop suggestions
	 * from popping up over the map.
	 */
	@Override
	public void getCountryData(HashMap<String, String> data, LatLng latLng)
	{
		if (data != null)
		{
			mLocationACTV.setText(data.get("address"));
			mLocationACTV.dismissDropDown();
		}
	}
}
