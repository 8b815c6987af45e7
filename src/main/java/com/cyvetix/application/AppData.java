package com.cyvetix.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.appsflyer.AppsFlyerLib;
import com.facebook.stetho.Stetho;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.cyvetix.R;
import com.cyvetix.adapter.CyveTixListPagerAdapter;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.AvailabilityTimeSlotData;
import com.cyvetix.data.DatumListData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.EditMediaData;
import com.cyvetix.data.FilterKeyData;
import com.cyvetix.data.LanguageData;
import com.cyvetix.data.TimeSlotDateData;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.utility.FontsOverride;
import com.cyvetix.utility.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Application subclass holding process-wide state shared by screens; every public field lives as
 * long as the process and is reached by casting getApplicationContext() to AppData.
 */
public class AppData extends Application {

	/**
	 * Set in onCreate, so it is null until the application has been created.
	 */
	public static Context context;
	// To get the gps co-ordinates
	public LatLng mLatlng;
	//Instance of Date
	public Date date;
	// Id of the current chat
	public String mChatId;
	// Boolean to entertain if notification dialog is showing
	public boolean mIsNotificationDialogShowing, isSettingsOrGalleryOpened, changeLocationDialogHiddenByPasscode, isManualLocationHiddenByPasscode, isEnableGPSHiddenByPasscode;
	// TimeSlots data passed
	public ArrayList<AvailabilityTimeSlotData> mAvailabilityTimeSlotData = new ArrayList<>();
	// Holds the language array list obtained from master api
	public ArrayList<LanguageData> mLanguageData = new ArrayList<>();
	// Media arraylist for holding the edited media information
	public ArrayList<EditMediaData> mMediaDatas = new ArrayList<>();
	// Date time slot data
	public ArrayList<TimeSlotDateData> mTimeslotDatas = new ArrayList<>();
	// Filter key data
	public ArrayList<FilterKeyData> filterKeyDatas = new ArrayList<>();
	/**
	 * Kept as a separate list from filterKeyDatas.
	 */
	public ArrayList<FilterKeyData> selectedFilterData = new ArrayList<>();
	// Holds user is verification
	public boolean is_verified = false;
	public String email, phone;
	public int age, gender;
	// List of datum
	public List<Datum> datum;
	// Store list of adapters of specice x list fragment
	public ArrayList<CyveTixListPagerAdapter> adaptersArray = new ArrayList<>();

	/**
	 * Created eagerly, so callers get an instance rather than null.
	 */
	public DatumListData datumListData = new DatumListData();
	// Holds dialogs opened within the app
	public ArrayList<DialogOpened> mDialogsList = new ArrayList<>();
	// AM Date Time Slots
	public ArrayList<TimeSlotDateData> amDateData = new ArrayList<>();
	// PM Date Time Slots
	public ArrayList<TimeSlotDateData> pmDateData = new ArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the libraries below start, so anything they trigger that reads
		// AppData.context finds it set.
		context = this;
		Stetho.initializeWithDefaults(this);

		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Bariol_Regular.otf");
		AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        // BASE_URL comes from resources at startup, so network code must not run before onCreate
        // has assigned it.
        Constants.BASE_URL = getResources().getString(R.string.BASE_URL);

		// Instabug dev key
		new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
				.setInvocationEvent(InstabugInvocationEvent.SHAKE)
				.build();

        // Logs the uncaught exception and crash
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Logs the throwable, then passes it on to the previous default handler.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Logger.e("The App is crashed =====> ", "" + e.toString());
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        });
	}

	/* Get Tracker to set the event in Google Analytics */
	public Tracker mTracker;

	/**
	 * Synchronized so concurrent first calls create a single tracker; later calls return the
	 * cached instance.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
		}
		return mTracker;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex must be installed in attachBaseContext, before onCreate, so classes in
		// secondary dex files can load.
		MultiDex.install(this);
	}

}
