/*
 * Registers a Firebase Auth account from the "email" and "password" extras, then signs in and
 * reports the new uid to the backend. Creation uses the extras, but sign-in and the backend POST
 * use the "email" and "password" values read through Utils. The POST to BASE_URL + "/firebase_id"
 * carries email, password and uid. A response with status 1 sets AppData.is_verified and stops the
 * service. Missing input, failed account creation and network errors also stop it.
 */
package com.cyvetix.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUserCreate extends Service {

    private final String TAG = FirebaseUserCreate.class.getCanonicalName();
    private String mEmail;
    private String mPassword;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The fields persist in the instance, so a null intent reuses the previous email and
        // password.
        if (intent != null) {
            mEmail = intent.getStringExtra("email");
            mPassword = intent.getStringExtra("password");

            Logger.e(TAG, "SERVICE IS STARTED");
        }

        // Both values must be non-null and non-empty; otherwise the service stops without
        // contacting Firebase.
        if (mEmail != null && !mEmail.isEmpty() && mPassword != null && !mPassword.isEmpty()) {
            registerUserInFirebase(mEmail, mPassword);
        } else {
            stopSelf();
        }
        // If the process is killed, the system restarts the service with the last intent, so
        // registration is attempted again.
        return Service.START_REDELIVER_INTENT;
    }

    private void registerUserInFirebase(String email, String password) {
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Logger.e(TAG, "Firebase Registration Successful");
                    // Runs only after creation succeeds; the follow-up reads credentials from
                    // Utils rather than the method arguments.
                    firebaseAuth.signInWithEmailAndPassword(Utils.getInstance().getString("email"), Utils.getInstance().getString("password"))
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Called whatever the sign-in outcome, taking the uid from the
                                    // current Firebase user.
                                    sendFirebaseCredentials(Utils.getInstance().getString("email")
                                            , Utils.getInstance().getString("password"), firebaseAuth.getCurrentUser().getUid());
                                }
                            });
                } else {
                    stopSelf();
                    Logger.e(TAG, "Firebase Registration UnSuccessful");
                    Logger.e(TAG, task.getException().toString());
                }
            }
        });
    }

    private void sendFirebaseCredentials(String mEmail, String mPassword, String mUID) {

        StringRequestServices stringRequestServices = new StringRequestServices(Request.Method.POST, Constants.BASE_URL + "/firebase_id"
                , getFirebaseParams(mEmail, mPassword, mUID), Utils.getInstance().getHeader(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.e(TAG, response);
                Utils.getInstance().hideDialog();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt returns 0 when "status" is missing or not numeric, so only an
                    // explicit 1 marks the user verified and stops the service here; the dialog is
                    // hidden either way.
                    if (jsonObject.optInt("status") == 1) {
                        ((AppData) (getApplicationContext())).is_verified = true;
                        stopSelf();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.getInstance().hideDialog();
                Logger.e(TAG, error.toString());
                stopSelf();
            }
        });
        // Each attempt times out after 10 seconds, and retry() rethrows the error, so Volley gives
        // up after the first failure and calls the error listener.
        stringRequestServices.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 10 * 1000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 1;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;

            }
        });
        Utils.getInstance().getRequestQueue(FirebaseUserCreate.this).add(stringRequestServices);
    }

    /**
     * Builds the form fields for the backend POST.
     */
    private Map<String, String> getFirebaseParams(String mEmail, String mPassword, String mUID) {
        Map<String, String> params = new HashMap<>();
        params.put("firebase_email", mEmail);
        params.put("firebase_id", mUID);
        params.put("firebase_password", mPassword);

        // Only the email and uid are written to the log.
        Logger.e(TAG, "firebase_email=" + mEmail + ", firebase_id=" + mUID);

        return params;
    }

    @Override
    public void onDestroy() {
        Logger.e(TAG, "SERVICE IS DESTROYED");
        super.onDestroy();
    }
}
