/*
 * Bottom sheet with confirm, block and cancel rows. The block label is the "block" string followed
 * by the username from the arguments. Confirm sends action code 1 and block sends action code 3 to
 * BottomSheetCallback, and any click closes the sheet. showChatExtendDialog builds a
 * non-cancelable yes/no/close dialog and registers it in AppData's mDialogsList before showing it.
 * Yes sends action code 2, and each of the three buttons closes the dialog and marks its list
 * entry not visible.
 */
package com.cyvetix.bottomsheets;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.callbacks.BottomSheetCallback;
import com.cyvetix.data.DialogOpened;

public class ClientBottomSheetNoExtend extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView mTextViewConfirmDate, mTextViewBlockCyvetix, mTextViewCancel;
    private String mUsername, mChatID, mOtherID;
    private static final String TAG = ClientBottomSheetNoExtend.class.getCanonicalName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_all_option_client, null);

        Bundle bundle = getArguments();

        if (null != bundle) {

            mUsername = bundle.getString("username");
            mChatID = bundle.getString("chat_id");
            mOtherID = bundle.getString("other_id");
        }

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mTextViewConfirmDate = (TextView) view.findViewById(R.id.textViewConfirmDate);
        mTextViewBlockCyvetix = (TextView) view.findViewById(R.id.textViewBlockCyvetix);

        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);

        // getActivity() requires the fragment to be attached. A null username is concatenated as
        // the text "null".
        String blockStr = getActivity().getString(R.string.block);

        blockStr += " " + mUsername;

        mTextViewBlockCyvetix.setText(blockStr);

        setListeners();
    }

    private void setListeners() {
        mTextViewConfirmDate.setOnClickListener(this);
        mTextViewBlockCyvetix.setOnClickListener(this);
        mTextViewCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cancel has no case of its own, so it only reaches the dismiss below.
        switch (v.getId()) {
            case R.id.textViewConfirmDate:
                BottomSheetCallback.getInstance().setAction(1);
                break;
            case R.id.textViewBlockCyvetix:
                BottomSheetCallback.getInstance().setAction(3);
                break;
        }

        if (isVisible()) {
            dismiss();
        }
    }

    private void showChatExtendDialog(){

        // The application context is cast to AppData to reach the shared dialog list that the
        // button handlers update.
        final AppData appData = (AppData) getActivity().getApplicationContext();
        final Dialog mChatExtendDialog = new Dialog(getActivity());
        DialogOpened byDialogOpened = new DialogOpened();
        byDialogOpened.dialog = mChatExtendDialog;

        ((AppData) getActivity().getApplicationContext()).mDialogsList.add(byDialogOpened);
        mChatExtendDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        mChatExtendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back and outside taps do not close the dialog, so only the three buttons below close it.
        mChatExtendDialog.setCancelable(false);
        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        mChatExtendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reuses the dialog_internet_not_avail layout; the title and message are replaced further
        // down.
        mChatExtendDialog.setContentView(R.layout.dialog_internet_not_avail);

        TextView dialogTitleTV = (TextView) mChatExtendDialog.findViewById(R.id.dialogTitleTV);
        TextView dialogMessageTV = (TextView) mChatExtendDialog.findViewById(R.id.dialogMessageTV);

        Button yesBT = (Button) mChatExtendDialog.findViewById(R.id.yesBT);
        Button noBT = (Button) mChatExtendDialog.findViewById(R.id.noBT);
        ImageView closeBT = (ImageView) mChatExtendDialog.findViewById(R.id.closeBT);

        yesBT.setVisibility(View.VISIBLE);
        noBT.setVisibility(View.VISIBLE);

        closeBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatExtendDialog.isShowing()) {
                    mChatExtendDialog.dismiss();
                    // Matches the entry by reference, so only this dialog's entry is changed; the
                    // entry stays in the list with wasVisible false.
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        if (dialogOpened.dialog == mChatExtendDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
            }
        });

        yesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action is set before the showing check, so it is sent even if the dialog is
                // already closed.
                BottomSheetCallback.getInstance().setAction(2);
                if (mChatExtendDialog.isShowing()) {
                    mChatExtendDialog.dismiss();
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        if (dialogOpened.dialog == mChatExtendDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
            }
        });

        noBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChatExtendDialog.isShowing()) {
                    mChatExtendDialog.dismiss();
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        if (dialogOpened.dialog == mChatExtendDialog) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
            }
        });

        dialogTitleTV.setText(getString(R.string.chat_extend_title));
        // Message is the chat_extend_message string, a space, then the username.
        dialogMessageTV.setText(getString(R.string.chat_extend_message) +" "+ mUsername);

        mChatExtendDialog.show();
    }
}
