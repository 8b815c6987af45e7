/*
 * Bottom sheet for a date with reschedule, block and cancel rows. The block label is the "block"
 * string followed by the username from the arguments. Reschedule sends action code 5 and block
 * sends action code 3 to BottomSheetCallback, while cancel sends nothing. Each case closes the
 * sheet itself after setting its action.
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

public class ClientDateBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView mTextViewRescheduleDate, mTextViewBlockCyvetix, mTextViewCancel;
    private String mUsername, mChatID, mOtherID;
    private static final String TAG = ClientBottomSheetNoExtend.class.getCanonicalName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_client_date, null);

        Bundle bundle = getArguments();

        // Arguments are optional. Missing keys leave the fields null, and a null username then
        // appears as "null" in the block label.
        if (null != bundle) {

            mUsername = bundle.getString("username");
            mChatID = bundle.getString("chat_id");
            mOtherID = bundle.getString("other_id");
        }

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mTextViewRescheduleDate = (TextView) view.findViewById(R.id.textViewRescheduleDate);
        mTextViewBlockCyvetix = (TextView) view.findViewById(R.id.textViewBlockCyvetix);

        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);

        // getActivity() must be non-null here, so this runs only while the fragment is attached.
        String blockStr = getActivity().getString(R.string.block);

        blockStr += " " + mUsername;

        mTextViewBlockCyvetix.setText(blockStr);
        setListeners();
    }

    private void setListeners() {
        mTextViewRescheduleDate.setOnClickListener(this);
        mTextViewBlockCyvetix.setOnClickListener(this);
        mTextViewCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each case sets its action before dismissing. isVisible() guards dismiss so it runs
            // only while the sheet is shown.
            case R.id.textViewRescheduleDate:

                BottomSheetCallback.getInstance().setAction(5);

                if (isVisible()) {
                    dismiss();
                }
                break;
            case R.id.textViewCancelDate:
                BottomSheetCallback.getInstance().setAction(4);

                if (isVisible()) {
                    dismiss();
                }
                break;
            case R.id.textViewBlockCyvetix:
                BottomSheetCallback.getInstance().setAction(3);

                if (isVisible()) {
                    dismiss();

                }
                break;
            // Closes the sheet without sending any action code.
            case R.id.textViewCancel:
                if (isVisible()) {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }


}
