/*
 * Embeds a map in a registration screen and keeps one marker on it, placed either at the device's
 * location or at a long-pressed point. Each placement also starts a GetAddressAsync lookup for
 * that point. Location flows through requestPermission, then locateMe (after a grant), then either
 * a dialog that offers location settings or getLastKnownLocation, and finally setMyLocationOnMap
 * and setMarker. A transparent overlay image switches the host's scroll view interception on touch
 * so map gestures reach the map. The fragment in containerFL is treated as the host
 * RegBecomeCyveTixFragment, supplying the scroll parent, the looked-up address, the settings
 * launcher and the manual-location flag.
 */
package com.cyvetix.fragment.profile.registration;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.asynctask.GetAddressAsync;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.RegProfileCountry;
import com.cyvetix.utility.Utils;

import java.util.HashMap;

public class MapFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener,RegProfileCountry.PassCountryData {

    private GoogleMap mMap;
    /**
     * Set true just before the GPS dialog is shown and back to false when either dialog button is
     * pressed.
     */
    public boolean mIsLocationDialogShowing = false;
    private Dialog mLocationDialog;

    private View mView;
    private Geocoder mGeoCoder;
    private ImageView mTransparentImageIV;
    private Fragment mRegProfile;
    private int mContainerID = R.id.containerFL;
    private boolean mIsEdit = false;
    private boolean mIsMainActivity;
    private Marker mMarker;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_map, null);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mIsEdit = bundle.getBoolean("isEdit");
            mIsMainActivity = bundle.getBoolean("is_main_activity");
        }

        // Both branches assign the same id as the field's initial value, so the host is always
        // looked up in containerFL.
        if (mIsEdit) {
            mContainerID = R.id.containerFL;
        } else if (mIsMainActivity) {
            mContainerID = R.id.containerFL;
        }

        // Looks up the host fragment; the touch and marker handlers later cast it to
        // RegBecomeCyveTixFragment without an instanceof check.
        mRegProfile = getActivity().getSupportFragmentManager().findFragmentById(mContainerID);
        mGeoCoder = new Geocoder(getActivity());
        initUI(mView);
        // The map arrives later through onMapReady, so mMap stays null until that callback runs.
        SupportMapFragment mSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mSupportMapFragment.getMapAsync(this);
        return mView;
    }

    private void initUI(View mView) {
        mTransparentImageIV = (ImageView) mView.findViewById(R.id.transparentImageIV);
        ImageView locateMeIV = (ImageView) mView.findViewById(R.id.locateMeIV);
        locateMeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // Touch forwarding and long-press placement are always wired; the automatic location request
        // runs only when a location permission is already granted; otherwise only the locate button
        // can start the flow.
        boolean hasLocationPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager
                .PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager
                        .PERMISSION_GRANTED;
            // ACTION_DOWN stops the parent scroll view from intercepting, so drags move the map;
            // ACTION_UP gives interception back. Returning false lets the touch carry on to the
            // map under the overlay.
            mTransparentImageIV.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mRegProfile != null) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            ((RegBecomeCyveTixFragment) mRegProfile).getScrollViewParent().requestDisallowInterceptTouchEvent(false);
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            ((RegBecomeCyveTixFragment) mRegProfile).getScrollViewParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    v.onTouchEvent(event);
                    return false;
                }
            });

            // A long press moves the single marker to the pressed point and starts an address
            // lookup there.
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng latLng) {
                    setMyLocationOnMap(latLng);
                }
            });

            // Editing keeps the stored place; there only the locate button finds the device.
            if (!mIsEdit && hasLocationPermission)
                requestPermission();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * Clears every marker, including the one mMarker still refers to.
     */
    public void clearMap() {
        if (mMap != null) {
            mMap.clear();
        }
    }

    /**
     * Removing the previous marker keeps at most one on the map. The address lookup starts whether
     * or not the map is ready. With no map yet, setMarker is retried once after 2000 ms on a
     * Handler bound to the calling thread's looper; if the map is still missing then, no marker is
     * placed.
     */
    public void setMyLocationOnMap(final LatLng latLng) {
        if(mMarker != null){
            mMarker.remove();
        }
        new GetAddressAsync(latLng, mGeoCoder, getActivity(), false).execute();
        if (mMap == null) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setMarker(latLng);
                }
            }, 2000);
        } else {

            setMarker(latLng);

        }

    }

    public void setMarker(LatLng latLng){

        if (mMap != null) {


            // The marker can be dragged, but the drag callbacks above do nothing, so a dragged
            // position is not passed anywhere.
            mMarker = mMap.addMarker(new MarkerOptions()
                    .draggable(true)
                    .position(latLng)
                    .visible(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker)));

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Shows the host's looked-up address as the marker's info window only when it
                    // is non-empty. Returning true consumes the click, so the map's default
                    // marker-click handling does not run.
                    if(((RegBecomeCyveTixFragment)mRegProfile).mAddress != null && !((RegBecomeCyveTixFragment)mRegProfile).mAddress.isEmpty()){

                        mMarker.setTitle(((RegBecomeCyveTixFragment)mRegProfile).mAddress);
                        mMarker.showInfoWindow();
                    }

                    return true;
                }


            });

            mMap.setOnMarkerDragListener(MapFragment.this);
            // Zoom level 15 is used for every placement, whether from GPS or a long press.
            CameraUpdate cU = CameraUpdateFactory.newLatLngZoom(latLng, 15);
            mMap.animateCamera(cU);
        }

    }

    /**
     * The result reaches the map through setMyLocationOnMap. Provider order: the best provider
     * from an empty Criteria (limited to enabled ones when the argument is true), then GPS,
     * network and passive. With no best provider nothing happens at all.
     */
    public Location getLastKnownLocation(final boolean enabledProvidersOnly) {
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, enabledProvidersOnly);
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

        }
        if (bestProvider != null) {


            location = locationManager.getLastKnownLocation(bestProvider);

            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // Looked up once so both the immediate path and the delayed listener can update the
            // same host.
            final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.containerFL);
            if (location != null) {


                // Both the immediate and the delayed path mark the location as not manual and save
                // "is_location_from_gps" before placing the marker.
                if (fragment instanceof RegBecomeCyveTixFragment) {
                    ((RegBecomeCyveTixFragment) fragment).mIsManualLocation = false;
                }
                Utils.getInstance().saveBool("is_location_from_gps", true);
                setMyLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
            } else {
                // With no cached fix, one fresh update is requested from the best provider. The
                // null looper makes the callback run on the calling thread's looper.
                locationManager.requestSingleUpdate(bestProvider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (fragment instanceof RegBecomeCyveTixFragment) {
                            ((RegBecomeCyveTixFragment) fragment).mIsManualLocation = false;
                        }

                        Utils.getInstance().saveBool("is_location_from_gps", true);
                        setMyLocationOnMap(new LatLng(location.getLatitude(), location.getLongitude()));
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {

                    }

                    @Override
                    public void onProviderEnabled(String provider) {

                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                }, null);

            }
        }
        return null;
    }

    public void locateMe() {
        LocationManager mManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // When Utils reports GPS as unavailable, the user is offered location settings instead of
        // a lookup.
        if (!Utils.getInstance().isGPSAvailable(mManager)) {
            showEnableLocationAlert(getActivity(), mContainerID);
        } else {
            getLastKnownLocation(true);
        }
    }

    /**
     * The dialog is kept in AppData.mDialogsList through a DialogOpened entry. Both buttons clear
     * wasVisible on the entries holding this exact dialog instance. Because it is not cancelable,
     * only the two buttons close it.
     */
    public void showEnableLocationAlert(Context mContext, int id) {
        // Registers the dialog created below in the app-wide list.
        final DialogOpened dialogOpened = new DialogOpened();
        mLocationDialog = new Dialog(getActivity());
        dialogOpened.dialog = mLocationDialog;
        ((AppData) getActivity().getApplicationContext()).mDialogsList.add(dialogOpened);
        mLocationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mLocationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        mLocationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mLocationDialog.setContentView(R.layout.dialog_internet_not_avail);
        TextView titleTV, bodyTV;
        titleTV = (TextView) mLocationDialog.findViewById(R.id.dialogTitleTV);
        bodyTV = (TextView) mLocationDialog.findViewById(R.id.dialogMessageTV);
        titleTV.setText(mContext.getString(R.string.gps_disabled));
        bodyTV.setText(mContext.getString(R.string.enable_gps));
        Button yesBT = (Button) mLocationDialog.findViewById(R.id.yesBT);
        Button noBT = (Button) mLocationDialog.findViewById(R.id.noBT);
        yesBT.setText(getString(R.string.enable));
        noBT.setText(getString(R.string.cancel));
        yesBT.setVisibility(View.VISIBLE);
        noBT.setVisibility(View.VISIBLE);
        mLocationDialog.setCancelable(false);
        // The host is looked up with the id passed in; for this fragment's own calls that is
        // mContainerID.
        final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(id);
        yesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationDialog.dismiss();
                for (DialogOpened dialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened1.dialog == mLocationDialog) {
                        dialogOpened1.wasVisible = false;
                    }
                }
                // Any failure opening the settings, such as the host not being
                // RegBecomeCyveTixFragment, is swallowed so the dialog still closes cleanly.
                try {
                    ((RegBecomeCyveTixFragment) fragment).openLocationSettings();
                } catch (Exception e) {

                }

                mIsLocationDialogShowing = false;
            }
        });

        noBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLocationDialog.dismiss();
                for (DialogOpened dialogOpened1 : ((AppData) getActivity().getApplicationContext()).mDialogsList) {
                    if (dialogOpened1.dialog == mLocationDialog) {
                        dialogOpened1.wasVisible = false;
                    }
                }

                mIsLocationDialogShowing = false;
            }
        });
        // The flags are set before show so they are already in place when the dialog appears.
        mIsLocationDialogShowing = true;
        mAppData.isSettingsOrGalleryOpened = true;
        mLocationDialog.show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission() {
        final String[] mPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ((AppData)getActivity().getApplicationContext()).isSettingsOrGalleryOpened = true;
            getActivity().requestPermissions(mPermissions, 113);
        } else {
            locateMe();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Acts only while the fragment is visible and a result exists. The first entry is enough
        // because a single permission was requested.
        if (isVisible() && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locateMe();

            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Utils.getInstance().showPermissionDialog(getActivity(), mView, mIsMainActivity);
            }
        }
    }


    @Override
    public void getCountryData(HashMap<String, String> data, LatLng latLng) {

        Logger.e("Get Country Data ==>", data.toString());
    }
}
