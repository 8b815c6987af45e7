/*
 * Bottom sheet with extend, block and cancel rows. Extend sends action code 2 and block sends
 * action code 3 to the shared BottomSheetCallback instance. Every click then closes the sheet. The
 * username, chat id and other id are read from the arguments when they are present.
 */
package com.cyvetix.bottomsheets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.callbacks.BottomSheetCallback;

public class ClientBottomSheetExtend extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView mTextViewExtendDate, mTextViewBlockCyvetix, mTextViewCancel;
    private String mUsername, mChatID, mOtherID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_client_extend, null);

        Bundle bundle = getArguments();

        // Arguments are optional. A missing bundle or key leaves the field null.
        if (null != bundle) {

            mUsername = bundle.getString("username");
            mChatID = bundle.getString("chat_id");
            mOtherID = bundle.getString("other_id");

        }

        init(view);

        return view;
    }

    private void init(View view) {
        mTextViewExtendDate = (TextView) view.findViewById(R.id.textViewExtendDate);
        mTextViewBlockCyvetix = (TextView) view.findViewById(R.id.textViewBlockCyvetix);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);

        // Must run after the three views are found, because setListeners dereferences them.
        setListeners();
    }

    private void setListeners() {
        mTextViewExtendDate.setOnClickListener(this);
        mTextViewBlockCyvetix.setOnClickListener(this);
        mTextViewCancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel sets no action and falls through to the shared dismiss below.
            case R.id.textViewCancel:
                break;
            case R.id.textViewBlockCyvetix:
                BottomSheetCallback.getInstance().setAction(3);
                break;
            case R.id.textViewExtendDate:
                BottomSheetCallback.getInstance().setAction(2);
                break;
            default:
                break;
        }

        // Calls dismiss only while the sheet is showing, whichever row was tapped.
        if (isVisible()) {
            dismiss();
        }
    }
}
