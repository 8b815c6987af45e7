/*
 * Stand-in for com.afollestad.digitus.FingerprintDialog (Digitus fingerprint library, not served): a
 * dialog that asks for a finger on the device's sensor while it is shown and reports through the
 * Callback that the host activity implements: authenticated (then it closes) or cancelled. Without a
 * sensor or an enrolled finger it says so and can only be cancelled.
 */
package com.afollestad.digitus;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * A dialog that listens to the fingerprint sensor only while resumed and stops in onPause. A match
 * dismisses it and calls onFingerprintDialogAuthenticated, and a failed or erroring touch only
 * changes the message. Cancel or back calls onFingerprintDialogCancelled. Unlike the Digitus
 * dialog, which can move to a password stage, this stub never asks for a password, never calls
 * onFingerprintDialogVerifyPassword and reports only the FINGERPRINT stage.
 */
public class FingerprintDialog extends DialogFragment {

    public enum Stage {
        FINGERPRINT
    }

    public interface Callback {
        void onFingerprintDialogAuthenticated();

        void onFingerprintDialogVerifyPassword(FingerprintDialog dialog, String password);

        void onFingerprintDialogStageUpdated(FingerprintDialog dialog, Stage stage);

        void onFingerprintDialogCancelled();
    }

    private AlertDialog mDialog;

    public static <T extends FragmentActivity & Callback> FingerprintDialog show(T context, String keyName, int requestCode) {
        FingerprintDialog dialog = new FingerprintDialog();
        Bundle args = new Bundle();
        args.putString("key_name", keyName);
        args.putInt("request_code", requestCode);
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), "[DIGITUS_FPDIALOG]");
        return dialog;
    }

    private Callback getCallback() {
        return (Callback) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("key_name"))
                .setMessage(Digitus.getFingerprintManager(getActivity()) != null
                        ? "Touch the fingerprint sensor" : "Fingerprint authentication is not available")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getCallback().onFingerprintDialogCancelled();
                    }
                })
                .create();
        return mDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        getCallback().onFingerprintDialogCancelled();
    }

    @Override
    public void onResume() {
        super.onResume();
        FingerprintManager manager = Digitus.getFingerprintManager(getActivity());
        if (manager != null) {
            listen(manager);
        }
        getCallback().onFingerprintDialogStageUpdated(this, Stage.FINGERPRINT);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void listen(FingerprintManager manager) {
        Digitus.get().startListening(manager, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                    getCallback().onFingerprintDialogAuthenticated();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                mDialog.setMessage("Fingerprint not recognized, try again");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                mDialog.setMessage(errString);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Digitus.get().stopListening();
    }
}
