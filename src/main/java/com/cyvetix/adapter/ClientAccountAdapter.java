/*
 * Binds each entry of an AccountResponse's data list to a list_item_account row, showing its
 * title, price, currency and date. Rows are recycled: a new view gets a holder stored in its tag,
 * and a reused view takes that holder back instead of looking its children up again.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvetix.R;
import com.cyvetix.response.account.AccountResponse;
import com.cyvetix.response.account.Datum;

/**
 * The client's account rows: one per chat package bought, with its title, price, currency and
 * date.
 */
public class ClientAccountAdapter extends BaseAdapter {

    private Context mContext;
    private AccountResponse mAccountResponse;

    public ClientAccountAdapter(Context context, AccountResponse accountResponse) {
        this.mContext = context;
        this.mAccountResponse = accountResponse;
    }

    @Override
    public int getCount() {
        // A null data list counts as zero rows, so a response without data shows an empty list
        // instead of failing here.
        return mAccountResponse.getData() == null ? 0 : mAccountResponse.getData().size();
    }

    @Override
    public Object getItem(int position) {
        return mAccountResponse.getData().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays tied to a row only while the list order
        // does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AccountHolder accountHolder;
        // Only a new view is inflated and given a holder; a recycled view already carries its
        // holder in the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_account, parent, false);
            accountHolder = new AccountHolder(convertView);
            convertView.setTag(accountHolder);
        } else {
            accountHolder = (AccountHolder) convertView.getTag();
        }

        Datum datum = mAccountResponse.getData().get(position);
        accountHolder.txtViewChatTitle.setText(datum.getTitle());
        // String.valueOf turns the price into text, so setText receives a string rather than a
        // number.
        accountHolder.txtViewPrice.setText(String.valueOf(datum.getPrice()));
        accountHolder.txtViewCurrency.setText(datum.getCurrency());
        accountHolder.txtViewDate.setText(datum.getDate());
        return convertView;
    }
}
