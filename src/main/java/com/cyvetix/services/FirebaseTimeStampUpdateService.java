/*
 * Writes each OnlineStatusData entry received in the "list" extra to Firebase Realtime Database at
 * online_status/<chatRoomID>/<signed-in user's uid>, one entry at a time. A Handler runs the
 * runnable, and each write's completion posts the next run after 10 ms, so writes go out in
 * sequence rather than in parallel. mCounter is the index into the list and mRunning keeps a
 * second chain from starting. A new intent carrying a list replaces the current one and resets the
 * index. The chain ends, and the service stops itself, when the index passes the end of the list
 * or nobody is signed in.
 */
package com.cyvetix.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.cyvetix.data.OnlineStatusData;

import java.util.ArrayList;

public class FirebaseTimeStampUpdateService extends Service {

    private FirebaseDatabase firebaseDatabase;
    private DatabaseReference databaseReference;

    private Handler mHandler;

    private ArrayList<OnlineStatusData> mOnlineStatusDataList;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (intent.hasExtra("list")) {
                // Replacing the list while a write is in flight is expected; the completion
                // callback detects it by reference and restarts from index 0.
                mOnlineStatusDataList = intent.getParcelableArrayListExtra("list");
                mCounter = 0;
            }
        }
        firebaseDatabase = FirebaseDatabase.getInstance();
        // With no list held, for example after a restart with a null intent, nothing is scheduled.
        if (mOnlineStatusDataList != null) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            // Repeated starts while a chain is active only swap the list; posting again would run
            // two chains over one counter.
            if (!mRunning) {
                mRunning = true;
                mHandler.postDelayed(runnable, 10);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private int mCounter = 0;

    private boolean mRunning = false;

    // Writes one status entry at a time; a failed write is not repeated
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mCounter < mOnlineStatusDataList.size() && FirebaseAuth.getInstance().getCurrentUser() != null) {
                // Captures the list in use for this write so the callback can tell whether a new
                // intent replaced it meanwhile.
                final ArrayList<OnlineStatusData> list = mOnlineStatusDataList;
                databaseReference = firebaseDatabase.getReference("online_status").child(mOnlineStatusDataList.get(mCounter).chatRoomID);
                databaseReference.child(FirebaseAuth.getInstance().getCurrentUser().getUid()).setValue(mOnlineStatusDataList.get(mCounter))
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Reference comparison, not equals: only a newly delivered list
                                // counts as a change, and then the counter stays at the 0 set by
                                // onStartCommand.
                                if (list == mOnlineStatusDataList) {
                                    mCounter += 1;
                                    mHandler.postDelayed(runnable, 10);
                                } else {
                                    mHandler.postDelayed(runnable, 10);
                                }
                            }
                        });
            } else {
                // Clears any run still queued so nothing fires after the service stops.
                mHandler.removeCallbacks(this);
                mRunning = false;
                stopSelf();
            }
        }
    };
}
