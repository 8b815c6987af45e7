/*
 * Chat options sheet with block and cancel rows. The block label is the "block" string followed by
 * the username from the arguments. Block sends action code 7 to BottomSheetCallback, then the
 * sheet closes; cancel only closes it.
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

public class CyvetixChatBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView mTextViewBlockCyvetix, mTextViewCancel;
    private String mUsername, mChatID, mOtherID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_cyvetix_mychats, null);

        Bundle bundle = getArguments();

        // Missing arguments leave the fields null, and a null username is shown as "null" in the
        // label.
        if (null != bundle) {

            mUsername = bundle.getString("username");
            mChatID = bundle.getString("chat_id");
            mOtherID = bundle.getString("other_id");

        }

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mTextViewBlockCyvetix = (TextView) view.findViewById(R.id.textViewBlockCyvetix);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);

        // Requires an attached activity to resolve the string resource.
        String blockStr = getActivity().getString(R.string.block);

        blockStr += " " + mUsername;

        mTextViewBlockCyvetix.setText(blockStr);

        setListeners();
    }

    private void setListeners() {
        mTextViewBlockCyvetix.setOnClickListener(this);
        mTextViewCancel.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewCancel:
                if (isVisible()) {
                    dismiss();
                }
                break;
            case R.id.textViewBlockCyvetix:

                // Sends 7, not the 3 that the client sheets send for their block rows.
                BottomSheetCallback.getInstance().setAction(7);

                if (isVisible()) {
                    dismiss();
                }
                break;
            default:
                break;
        }
    }
}
