/*
 * Shows the splash logo, then routes the user from stored flags. With a signed-in user whose
 * profile is done, it starts MainActivity; otherwise it swaps a sign-in or BecomeCyveTix fragment
 * into containerFL. The arguments can skip the splash delay or jump straight to the chats. The
 * order matters: onAttach stores the context that initUI needs to load animations, and
 * onCreateView reads the arguments before initUI. onResume then posts the delayed routing.
 */
package com.cyvetix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.activity.SplashActivity;
import com.cyvetix.utility.Utils;

/**
 * A simple {@link Fragment} subclass.
 */
public class SplashFragment extends BaseFragment {

    /**
     * Captured in onAttach, which runs before onCreateView, so initUI and the animation listener
     * can load animations from it.
     */
    private Context mContext;

    private ImageView splashLogoIV;

    /**
     * Defaults to true, so without arguments the logo animates and routing waits 3000 ms.
     * Bundle.getBoolean returns false for a missing key, so a bundle passed without "mShowSplash"
     * skips both.
     */
    private boolean mShowSplash = true;

    public SplashFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_splash, null);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mShowSplash = bundle.getBoolean("mShowSplash");

            // The fragment keeps building its view after finish() is requested, so onResume still
            // runs and posts the delayed routing below, which then skips a finishing activity.
            if (bundle.getBoolean("redirect_to_my_chats") && Utils.getInstance().containtsKey("auth_token")) {
                /**
                 * Open the chats directly in MainActivity when signed in; otherwise the splash
                 * routes as on any start
                 * */
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("redirect_to_my_chats", true);
                startActivity(intent);
                getActivity().finish();
            }
        }

        // Must follow the argument read, because initUI only animates the logo when mShowSplash is
        // still true.
        initUI(mView);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setTracker(mAppData.getDefaultTracker(), "Splash Screen");
        // Created on the main thread in onResume, so the posted routing also runs on the main
        // thread. Each resume posts a fresh routing runnable.
        Handler mHandler = new Handler();

        int splashTimeout;
        // A zero delay still goes through the message queue, so routing happens after onResume
        // returns rather than inside it.
        if (mShowSplash) {
            splashTimeout = 3000;
        } else {
            splashTimeout = 0;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may be detached by the time this runs, so getActivity() can be
                // null; the null, isFinishing and isDestroyed checks guard against routing from a
                // finishing or dead activity.
                SplashActivity splashActivity = (SplashActivity) getActivity();

                if (splashActivity != null && !splashActivity.isFinishing() && !splashActivity.isDestroyed()) {
                    // The decision tree works like this. Token plus is_profile_done true opens
                    // MainActivity. Token with no is_profile_done key goes to SigninFragment. A
                    // token with is_profile_done false, or no token at all, falls back to the
                    // tutorial check: is_tut_done true goes to sign-in, and false or missing goes
                    // to BecomeCyveTixFragment.
                    if (Utils.getInstance().containtsKey("auth_token")) {
                        if (Utils.getInstance().containtsKey("is_profile_done")) {
                            if (Utils.getInstance().getBool("is_profile_done")) {
                                Intent intent = new Intent(getActivity(), MainActivity.class);
                                // Passes the stored "my_choice" value through to MainActivity
                                // unchanged.
                                intent.putExtra("my_choice", Utils.getInstance().getInt("my_choice"));
                                startActivity(intent);
                                getActivity().finish();
                            } else {
                                // A missing is_tut_done key is handled the same as false and shows
                                // the BecomeCyveTix screen.
                                if (Utils.getInstance().containtsKey("is_tut_done")) {
                                    if (Utils.getInstance().getBool("is_tut_done")) {
                                        launchFragment(new SigninFragment(), false);
                                    } else {
                                        launchFragment(new BecomeCyveTixFragment(), false);
                                    }
                                } else {
                                    launchFragment(new BecomeCyveTixFragment(), false);
                                }
                            }
                        } else {
                            launchFragment(new SigninFragment(), false);
                        }
                    } else {
                        if (Utils.getInstance().containtsKey("is_tut_done")) {
                            if (Utils.getInstance().getBool("is_tut_done")) {
                                launchFragment(new SigninFragment(), false);
                            } else {
                                launchFragment(new BecomeCyveTixFragment(), false);
                            }
                        } else {
                            launchFragment(new BecomeCyveTixFragment(), false);
                        }
                    }
                }
            }
        }, splashTimeout);
    }

    /**
     * Replace the Fragment in containerFL
     *
     * @param fragment,isAddToBackStack
     */
    private void launchFragment(Fragment fragment, boolean isAddToBackStack) {
        // Relies on getActivity() being non-null; the only callers are inside the runnable after
        // its activity checks.
        FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.
                setCustomAnimations(R.anim.anim_transition_enter_fade_in, R.anim.anim_transition_exit_fade_out).
                replace(R.id.containerFL, fragment);

        if (isAddToBackStack)
            mFragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets the delayed routing commit even if the activity has already
        // saved its state. Every caller passes false, so the splash is not kept on the back stack.
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * @param mView Init UI with listeners
     */
    private void initUI(View mView) {
        splashLogoIV = (ImageView) mView.findViewById(R.id.splashLogoIV);

        if (mShowSplash) {
            // Two animations are chained: the fade-in's end callback assigns the zoom-in, so the
            // logo fades in before it zooms.
            Animation animation1 = AnimationUtils.loadAnimation(mContext, R.anim.anim_dragsort_fadein);

            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation animation2 = AnimationUtils.loadAnimation(mContext, R.anim.anim_zoomin);
                    splashLogoIV.setAnimation(animation2);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            splashLogoIV.setAnimation(animation1);
        }
    }
}
