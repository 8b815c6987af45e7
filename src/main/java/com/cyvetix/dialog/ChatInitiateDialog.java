/*
 * Shows a non-cancelable congratulation notice with a single OK button and a message whose second
 * sentence is red and underlined. The dialog registers itself in the application's
 * AppData.mDialogsList before building the window and shows itself at the end of the constructor.
 * On OK it dismisses, marks its list entry as no longer visible and calls the subclass's
 * onDismiss. The close icon is hidden, so OK is the only way out.
 */
package com.cyvetix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DialogOpened;

public abstract class ChatInitiateDialog extends Dialog {

    public ChatInitiateDialog(@NonNull final Context mContext) {
        super(mContext);

        // The application context is cast to AppData, so the constructor succeeds only when the
        // app runs with that Application class.
        DialogOpened dialogOpened = new DialogOpened();
        dialogOpened.dialog = this;
        ((AppData) mContext.getApplicationContext()).mDialogsList.add(dialogOpened);

        getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_simple_notification_single_button);

        Button btnOk = (Button) findViewById(R.id.btnOk);
        TextView txtViewMessage = (TextView) findViewById(R.id.txtViewMessage);
        ImageView crossTV = (ImageView) findViewById(R.id.crossTV);

        TextView txtViewTitle = (TextView) findViewById(R.id.txtViewTitle);
        btnOk.setText(mContext.getString(R.string.ok));
        txtViewTitle.setText(mContext.getString(R.string.congratulation));

        SpannableString spannableString = new SpannableString(mContext.getString(R.string.contact_directly) + ". " + mContext.getString(R.string.contact_directly_full));
        // The span starts one past the length of the first string, at the space after the period,
        // and ends at the full text length. For a first string "Hi" and a second string "Call",
        // the text is "Hi. Call" (8 chars) and the span covers indexes 3 to 8, that is " Call".
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.red)), mContext.getString(R.string.contact_directly).length() + 1, mContext.getString(R.string.contact_directly_full).length() + mContext.getString(R.string.contact_directly).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), mContext.getString(R.string.contact_directly).length() + 1, mContext.getString(R.string.contact_directly_full).length() + mContext.getString(R.string.contact_directly).length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txtViewMessage.setText(spannableString);

        crossTV.setVisibility(View.INVISIBLE);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the dialog is dismissed before wasVisible is cleared and onDismiss is
                // called, the subclass callback runs with the dialog already closed.
                if (isShowing())
                    dismiss();
                for (DialogOpened dialogOpened : ((AppData) mContext.getApplicationContext()).mDialogsList) {
                    if (dialogOpened.dialog == ChatInitiateDialog.this) {
                        dialogOpened.wasVisible = false;
                    }
                }
                onDismiss();
            }
        });
        show();
    }

    public abstract void onDismiss();
}
