/*
 * Shows a confirmation dialog for blocking a named user and hands the decision to a subclass
 * through onConfirmClick. The constructor builds the views, wires the close, yes and no buttons,
 * shows itself and then records itself as visible in the shared AppData.mDialogsList. Every button
 * first marks this dialog's entry in that list as no longer visible and then dismisses. Only the
 * yes button goes on to call onConfirmClick.
 */
package com.cyvetix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DialogOpened;

public abstract class BlockUserDialog extends Dialog {


    private TextView mDialogTitleTV;
    private TextView mDialogMessageTV;
    private Button mYesBT;
    private Button mNoBT;
    private ImageView mCloseBT;

    /**
     * Dialog asking the user to confirm blocking another user.
     *
     * @param mUsername To display user name in message.
     */

    public BlockUserDialog(Context context, boolean isCyvetix, final AppData appData, String mUsername) {
        super(context);
        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The no-title feature has to be requested before setContentView adds content, or the
        // window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_block_user);
        mDialogTitleTV = (TextView) findViewById(R.id.dialogTitleTV);
        mDialogMessageTV = (TextView) findViewById(R.id.dialogMessageTV);

        // With a username of "sam", the title is the block string, a space, then "sam". A null
        // name is appended as the text "null".
        mDialogTitleTV.setText(context.getString(R.string.block) + " " + mUsername);
        mDialogMessageTV.setText(context.getString(R.string.are_you_sure_you_want_to_block) + " " + mUsername);

        mYesBT = (Button) findViewById(R.id.yesBT);
        mNoBT = (Button) findViewById(R.id.noBT);
        mCloseBT = (ImageView) findViewById(R.id.closeBT);

        mCloseBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData != null) {
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        // Entries are matched by identity with this instance, so other dialogs in
                        // the list are untouched. When appData is null, nothing is tracked.
                        if (dialogOpened.dialog == BlockUserDialog.this) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
                if (isShowing())
                    dismiss();
            }
        });

        mYesBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData != null) {
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        if (dialogOpened.dialog == BlockUserDialog.this) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }


                if (isShowing())
                    dismiss();
                // This runs after the dialog has been dismissed, so the subclass acts with the
                // dialog already off the screen.
                onConfirmClick();
            }
        });

        mNoBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData != null) {
                    for (DialogOpened dialogOpened : appData.mDialogsList) {
                        if (dialogOpened.dialog == BlockUserDialog.this) {
                            dialogOpened.wasVisible = false;
                        }
                    }
                }
                if (isShowing())
                    dismiss();
            }
        });

        show();
        // Registration happens only after show() and only when appData is present. Any button
        // tapped later finds this entry and clears wasVisible.
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = this;
        dialogOpened.wasVisible = true;
        if (appData != null) {
            appData.mDialogsList.add(dialogOpened);
        }
    }

    /**
     * Performs the blocking action chosen by the subclass. The close and no buttons never call it.
     */
    public abstract void onConfirmClick();
}
