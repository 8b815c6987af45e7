/*
 * Caches one reject-reason row's label and checkbox, which it finds through the ids of the
 * language list item.
 */
package com.cyvetix.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvetix.R;

class RejectHolder {

    public TextView rejectReasonTV;
    public CheckBox rejectSelectCB;

    public RejectHolder(View view) {
        this.rejectReasonTV = (TextView) view.findViewById(R.id.languageTV);
        this.rejectSelectCB = (CheckBox) view.findViewById(R.id.languageCB);
    }
}
