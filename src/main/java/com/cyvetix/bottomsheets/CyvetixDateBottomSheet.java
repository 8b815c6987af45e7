/*
 * Shows the CyveTix's options sheet for a date chat and reports the chosen option through the
 * BottomSheetCallback singleton, which hands the number to whichever listener is registered. The
 * username from the arguments is added to the block option's text. Cancel only closes the sheet
 * and reports nothing.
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

/**
 * The CyveTix's sheet in a date chat: cancel date sends 4, block sends 7 (the CyveTix's block,
 * as in CyvetixChatBottomSheet). Each option closes the sheet.
 */
public class CyvetixDateBottomSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    private TextView mTextViewCancelDate, mTextViewBlockCyvetix, mTextViewCancel;
    private String mUsername;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_cyvetix_date, null);

        Bundle bundle = getArguments();

        if (null != bundle) {
            // Without arguments mUsername stays null, and string concatenation then ends the block
            // text with "null".
            mUsername = bundle.getString("username");
        }

        initUI(view);

        return view;
    }

    private void initUI(View view) {
        mTextViewCancelDate = (TextView) view.findViewById(R.id.textViewCancelDate);
        mTextViewBlockCyvetix = (TextView) view.findViewById(R.id.textViewBlockCyvetix);
        mTextViewCancel = (TextView) view.findViewById(R.id.textViewCancel);

        String blockStr = getActivity().getString(R.string.block);

        // With username Alex, the block option reads the block string, a space and Alex.
        blockStr += " " + mUsername;

        mTextViewBlockCyvetix.setText(blockStr);

        mTextViewCancelDate.setOnClickListener(this);
        mTextViewBlockCyvetix.setOnClickListener(this);
        mTextViewCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textViewCancelDate:
                // setAction calls the listener right away, so the chat screen handles the option
                // before the sheet is dismissed.
                BottomSheetCallback.getInstance().setAction(4);
                break;
            case R.id.textViewBlockCyvetix:
                BottomSheetCallback.getInstance().setAction(7);
                break;
            // The cancel option and any other view report nothing and only close the sheet.
            default:
                break;
        }
        // Dismisses only while the sheet is visible, so a tap that arrives after it is hidden does
        // not dismiss it again.
        if (isVisible()) {
            dismiss();
        }
    }
}
