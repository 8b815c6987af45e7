/*
 * Holds the price, currency, chat title, date and delete-icon views of one inflated row so callers
 * can set them without looking them up again.
 */
package com.cyvetix.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvetix.R;

class AccountHolder
{
    public TextView txtViewPrice;
    public TextView txtViewCurrency;
    public TextView txtViewChatTitle;
    public TextView txtViewDate;
    public ImageView deleteIV;

    /**
     * Each lookup searches only the given view's subtree, and a field stays null if the layout has
     * no view with that id.
     */
    public AccountHolder(View view)
    {
        txtViewPrice = (TextView) view.findViewById(R.id.txtViewPrice);
        txtViewCurrency = (TextView) view.findViewById(R.id.txtViewCurrency);
        txtViewChatTitle = (TextView) view.findViewById(R.id.txtViewChatTitle);
        txtViewDate = (TextView) view.findViewById(R.id.txtViewDate);
        deleteIV = (ImageView) view.findViewById(R.id.deleteIV);
    }
}
