/*
 * Shows a full-screen tutorial image and records that it has been shown. It closes on a tap or
 * after five seconds, whichever comes first, and calls the subclass's onDismiss on that close.
 */
package com.cyvetix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyvetix.R;
import com.cyvetix.utility.Utils;

import java.util.Locale;

public abstract class ConfirmDateTutorial extends Dialog {
    public ConfirmDateTutorial(@NonNull final Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.dialog_confirm_date);
        ImageView imageViewConfirmDate = (ImageView) findViewById(R.id.imageViewConfirmDate);

        // The Spanish image is used only when the default locale's display language exactly equals
        // "español". Every other language keeps the image from the layout.
        if (Locale.getDefault().getDisplayLanguage().equals("español")) {
            imageViewConfirmDate.setBackground(ContextCompat.getDrawable(context, R.drawable.tutorial_confirm_date_es));
        }

        // The Handler posts to the looper of the thread that builds the dialog. If a tap or back
        // press has already closed the dialog, the isShowing check makes the timer do nothing, so
        // onDismiss runs at most once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                    onDismiss();
                }
            }
        }, 5000);

        // The flag is saved as soon as the dialog is built, before it is shown or dismissed.
        Utils.getInstance().saveBool("is_confirm_date_tut_shown", true);

        imageViewConfirmDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowing()) {
                    dismiss();
                    onDismiss();
                }
            }
        });
        show();
    }

    public abstract void onDismiss();
}
