/*
 * Lists chat packages from a BuyChatsResponse, one row per entry in its data list, each showing a
 * chat count and a USD price. Rows come from a layout resource chosen by the caller, and each
 * row's background depends on whether it is the first, a middle or the last entry.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.response.buychatsresponse.BuyChatsResponse;
import com.cyvetix.response.buychatsresponse.Datum;

public class ChatPackageAdapter extends BaseAdapter
{
    private Context mContext;
    private BuyChatsResponse chatPackageDataModels;
    private LayoutInflater mInflator;
    /**
     * Layout resource id passed by the caller; it must contain chatPackageRL, chatQuantityTV and
     * chatPriceTV.
     */
    private int mResource;

    public ChatPackageAdapter(Context context, int resource, BuyChatsResponse dataModels)
    {
        this.chatPackageDataModels = dataModels;
        this.mContext = context;
        this.mResource = resource;
        mInflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount()
    {
        // The count and items read getData() on every call, so the response must hold a non-null
        // list.
        return chatPackageDataModels.getData().size();
    }

    @Override
    public Object getItem(int position)
    {
        return chatPackageDataModels.getData().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder mViewHolder;
        if (convertView == null)
        {
            // Inflated without a parent, so the root layout attributes of the row layout are not
            // applied to it.
            convertView = mInflator.inflate(mResource, null);
            mViewHolder = new ViewHolder();
            mViewHolder.mChatPackageRL = (RelativeLayout) convertView.findViewById(R.id.chatPackageRL);
            mViewHolder.mChatQuantityTV = (TextView) convertView.findViewById(R.id.chatQuantityTV);
            mViewHolder.mChatPriceTV = (TextView) convertView.findViewById(R.id.chatPriceTV);
            convertView.setTag(mViewHolder);
        }
        else
        {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // With three packages, position 0 gets the first background, 1 the middle one and 2 the
        // bottom one. With a single package, position 0 matches the first branch and never gets
        // the bottom background.
        if (position == 0)
        {
            mViewHolder.mChatPackageRL.setBackgroundResource(R.drawable.layer_list_chat_package_first);
        }
        else if (position > 0 && position < chatPackageDataModels.getData().size() - 1)
        {
            mViewHolder.mChatPackageRL.setBackgroundResource(R.drawable.layer_list_chat_package_mid);
        }
        else if (position == chatPackageDataModels.getData().size() - 1)
        {
            mViewHolder.mChatPackageRL.setBackgroundResource(R.drawable.layer_list_chat_package_bottom);
        }

        // Each element is cast to Datum, so the list must hold Datum objects; the text is the
        // count, a space and the R.string.chats text.
        mViewHolder.mChatQuantityTV.setText(((Datum) chatPackageDataModels.getData().get(position)).getChatsCount()+ " " +mContext.getString(R.string.chats));
        // The price is shown as returned, after "USD" and two spaces, with no formatting.
        mViewHolder.mChatPriceTV.setText("USD  " + ((Datum) chatPackageDataModels.getData().get(position)).getPrice());

        return convertView;
    }

    class ViewHolder
    {
        public TextView mChatPriceTV;
        public TextView mChatQuantityTV;
        public RelativeLayout mChatPackageRL;
    }
}
