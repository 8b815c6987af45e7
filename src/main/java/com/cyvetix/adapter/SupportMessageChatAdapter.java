/*
 * Shows support chat messages as bubbles, reusing each row's SupportChatHolder through the view
 * tag. getView takes the bubble side and background from the message's user name, with admin
 * messages on the left and the user's own on the right, and a saved preference chooses the color
 * of the user's bubble. It then turns the UTC creation time into local time and shows only hours,
 * minutes and AM/PM.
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
import com.cyvetix.response.supportmessage.Datum;
import com.cyvetix.utility.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SupportMessageChatAdapter extends BaseAdapter {

    private Context mContext;
    private List<Datum> mChatList;
    private TextView mTxtViewDateTime;

    public SupportMessageChatAdapter(Context mContext, List<Datum> chatData, TextView txtViewDateTime) {
        this.mContext = mContext;
        this.mChatList = chatData;
        this.mTxtViewDateTime = txtViewDateTime;
    }

    @Override
    public int getCount() {
        return mChatList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChatList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Datum item = (Datum) getItem(position);
        SupportChatHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(this.mContext).inflate(R.layout.list_item_support_message, null);

            holder = new SupportChatHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (SupportChatHolder) convertView.getTag();
        }
        // User names other than these two leave the background and layout params unchanged, which
        // on a recycled row means those of the previous message.
        if(item.getUserName().equals("admin")){
            holder.frmLayout.setBackgroundResource(R.drawable.bg_other_chat_bubble_gray);
            // New params are built on each bind, so the alignment rule and margin of a previous
            // message do not carry over.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The 250 pixel end margin keeps admin bubbles from spanning the whole width.
                params.setMarginEnd(250);
                holder.frmLayout.setLayoutParams(params);
            holder.frmLayout.requestLayout();
        }
        else if(item.getUserName().equals("me")){
            // A stored my_choice of 3 gives a gray bubble; any other value, red.
            if(Utils.getInstance().getInt("my_choice")==3){
                holder.frmLayout.setBackgroundResource(R.drawable.bg_my_chat_bubble_gray);
            }
            else{
                holder.frmLayout.setBackgroundResource(R.drawable.bg_my_chat_bubble_red);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.setMarginStart(250);
            holder.frmLayout.setLayoutParams(params);
            holder.frmLayout.requestLayout();
        }
        // Message times arrive in UTC and are shown in local time
        SimpleDateFormat simDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            // On a ParseException, setTime never runs and the calendar keeps the current time from
            // getInstance, so the row shows the time of binding.
            calendar.setTime(simDateFormat.parse(item.getCreatedAt()));
            calendar.setTimeInMillis(Utils.getInstance().UTCToLocal(calendar.getTimeInMillis()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // No locale is given here, so the AM/PM marker follows the device default, while parsing
        // uses Locale.US.
        SimpleDateFormat msgTiming = new SimpleDateFormat("hh:mm a");
        holder.chatMessageTV.setText(item.getMessage());
        holder.txtTime.setText(msgTiming.format(calendar.getTime()).toString());

        return convertView;
    }
}
