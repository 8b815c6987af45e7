/*
 * Caches the bubble layout, time and message views of one support chat row, looked up once from
 * the view passed to the constructor.
 */
package com.cyvetix.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.R;

class SupportChatHolder {
    TextView chatMessageTV;
    TextView txtTime;
    LinearLayout frmLayout;

    public SupportChatHolder(View view) {
        frmLayout = (LinearLayout) view.findViewById(R.id.frmLayout);
            txtTime = (TextView) view.findViewById(R.id.txtTime);
        chatMessageTV = (TextView) view.findViewById(R.id.chatMessageTV);
    }
}
