/*
 * Shows a chat conversation in a ListView and keeps it in step with a Firebase database location
 * by listening for added children. Each added child becomes a ChatModel. Text and media messages
 * are appended and scrolled to. Children matching a message already in the list only update its
 * task id and upload state, and typing entries toggle the typing label. getView draws each row as
 * a right or left bubble depending on whether the signed-in user sent it, and sets its time,
 * colour and delete highlight, taking date and padding help from the hosting ChattingFragment.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.data.ChatModel;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.utility.RoundedCornersTransformation;
import com.cyvetix.utility.RoundedImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class ChatAdapter extends BaseAdapter implements ChildEventListener
{
    private Context mContext;
    private ArrayList<ChatModel> mChatList;
    private ListView mChatListView;
    /**
     * Signed-in user, fetched once; its uid decides which side each message sits on and filters
     * out messages this user deleted.
     */
    private FirebaseUser mUser;
    /**
     * Fragment found in containerFL at construction; getView checks its visibility and, when it is
     * a ChattingFragment, uses it for the date header and zero padding.
     */
    private Fragment mMyChatsFragment;
    private TextView mTextViewTypingStatus;
    /**
     * One date header for the whole list, so every getView call overwrites it with the date of the
     * row just drawn.
     */
    private TextView mTxtViewDateTime;

    /**
     * Swaps which side gets the gray bubble and which gets the red one.
     */
    private final boolean mIsClient;

    /**
     * The context is cast to MainActivity, so it must be one. The adapter registers itself as a
     * child listener at once, and Firebase then reports every existing child through onChildAdded.
     */
    public ChatAdapter(boolean isClient, Context context, ArrayList<ChatModel> chatList, ListView chatListView, TextView textViewTypingStatus, TextView txtViewDateTime, DatabaseReference firebaseRef)
    {
        this.mContext = context;
        this.mChatList = chatList;
        this.mChatListView = chatListView;
        mIsClient = isClient;
        mTextViewTypingStatus = textViewTypingStatus;
        mTxtViewDateTime = txtViewDateTime;
        mMyChatsFragment = ((MainActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
        mUser = FirebaseAuth.getInstance().getCurrentUser();
        firebaseRef.addChildEventListener(this);
    }

    @Override
    public int getCount()
    {
        return mChatList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mChatList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // While the fragment is hidden a recycled view is returned as given; a missing row is
        // still built.
        if (mMyChatsFragment.isVisible() || convertView == null)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_chat, null);
                holder.chatMessageTV = (TextView) convertView.findViewById(R.id.chatMessageTV);
                holder.txtTime = (TextView) convertView.findViewById(R.id.txtTime);
                holder.txtTimeImage = (TextView) convertView.findViewById(R.id.txtTimeImage);
                holder.progressBarPB = (ProgressBar) convertView.findViewById(R.id.progressBarPB);
                holder.imageLL = (LinearLayout) convertView.findViewById(R.id.imageLL);
                holder.lnrImage = (LinearLayout) convertView.findViewById(R.id.lnrImage);
                holder.imageViewImageMessage = (RoundedImageView) convertView.findViewById(R.id.imageViewImageMessage);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // The timestamp is taken as epoch milliseconds and read in the device's default time
            // zone.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(mChatList.get(position).timeStamp);
            cal.setTimeZone(TimeZone.getDefault());

            // If the host fragment is not a ChattingFragment these stay null, and the
            // concatenation below renders them as "null".
            String dateText = null;
            String hour = null;
            String min = null;

            // need to cast fragment
            if (mMyChatsFragment instanceof ChattingFragment)
            {
                dateText = ((ChattingFragment) mMyChatsFragment).getDatetime(position);
                // Calendar.HOUR is 0 to 11, so hour 0 is shown as 12 before padding.
                hour = ((ChattingFragment) mMyChatsFragment).appendZero(cal.get(Calendar.HOUR) == 0 ? 12 : cal.get(Calendar.HOUR));
                min = ((ChattingFragment) mMyChatsFragment).appendZero(cal.get(Calendar.MINUTE));
            }
            String AM_PM = null;
            // For 13:07 local time, HOUR is 1 and AM_PM is PM, so the label joins the padded 1,
            // the padded 7 and "PM".
            switch (cal.get(Calendar.AM_PM))
            {
                case Calendar.AM:
                    AM_PM = "AM";
                    break;
                case  Calendar.PM:
                    AM_PM = "PM";
                    break;
                default:
                    break;
            }

            // Text rows show this label; image rows hide it and show the same time in txtTimeImage
            // instead.
            holder.txtTime.setText(hour + ":" + min + " " + AM_PM);

            // A null or empty date hides the shared header with INVISIBLE, which keeps its space
            // in the layout.
            if(dateText != null && !dateText.isEmpty())
            {
                mTxtViewDateTime.setVisibility(View.VISIBLE);
                mTxtViewDateTime.setText(dateText);
            }
            else
            {
                mTxtViewDateTime.setVisibility(View.INVISIBLE);
            }

            // highlight messages selected for deletion
            if (mChatList.get(position).isSelectedForDelete)
            {
                convertView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.light_red));
            }
            else
            {
                // Set to transparent explicitly because a recycled row may still carry the red
                // highlight.
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // Text takes priority: a message with non-empty text is drawn as text even when media
            // is true.
            if (mChatList.get(position) != null && mChatList.get(position).message != null && !mChatList.get(position).message.isEmpty())
            {
                holder.chatMessageTV.setVisibility(View.VISIBLE);
                holder.lnrImage.setVisibility(View.GONE);
                holder.txtTime.setVisibility(View.VISIBLE);
                // Own messages, whose sender uid equals the signed-in uid, go right and others go
                // left. setBubbleBackground must follow setLayoutToRight or setLayoutToLeft
                // because it edits the RelativeLayout params those calls install.
                if (mUser.getUid().equals(mChatList.get(position).fromUserID))
                {
                    setLayoutToRight(holder.imageLL);
                    setBubbleBackground(holder.imageLL, true);
                }
                else
                {
                    setLayoutToLeft(holder.imageLL);
                    setBubbleBackground(holder.imageLL, false);
                }
                holder.chatMessageTV.setText(mChatList.get(position).message);
            }
            else if (mChatList.get(position).media && mChatList.get(position).image_path != null)
            {
                // Image rows hide the text view and its time, and show the time inside the image
                // block instead.
                holder.chatMessageTV.setVisibility(View.GONE);
                holder.lnrImage.setVisibility(View.VISIBLE);
                holder.txtTime.setVisibility(View.GONE);

                if (mUser.getUid().equals(mChatList.get(position).fromUserID))
                {
                    // The time gravity is opposite to the bubble side: left for own, right-aligned
                    // bubbles and right for others.
                    holder.txtTimeImage.setGravity(Gravity.LEFT);
                    setLayoutToRight(holder.imageLL);
                    setBubbleBackground(holder.imageLL, true);
                }
                else
                {
                    holder.txtTimeImage.setGravity(Gravity.RIGHT);
                    setLayoutToLeft(holder.imageLL);
                    setBubbleBackground(holder.imageLL, false);
                }

                holder.txtTimeImage.setText(hour + ":" + min + " " + AM_PM);
                holder.imageViewImageMessage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // A radius of 20 matches the radius passed to the Glide transformation below.
                holder.imageViewImageMessage.setCornerRadius(20);

                // Glide loads the path asynchronously into this recycled ImageView and shows the
                // placeholder until the image arrives.
                Glide.with(mContext).load(mChatList.get(position).image_path)
                        .asBitmap()
                        .centerCrop()
                        .transform(new RoundedCornersTransformation(mContext, 20, 0))
                        .placeholder(R.drawable.ic_cyvetix_placeholder)
                        .into(holder.imageViewImageMessage);

                // isUploaded stays false until onChildAdded sees a database child with the same
                // timestamp, so the spinner marks images that are still uploading.
                if(!mChatList.get(position).isUploaded)
                {
                    holder.progressBarPB.setVisibility(View.VISIBLE);
                    holder.progressBarPB.bringToFront();
                }
                else
                {
                    holder.progressBarPB.setVisibility(View.INVISIBLE);
                }
            }
            // Applied to every row that is drawn, in scaled pixels.
            holder.chatMessageTV.setTextSize(16);
        }
        return convertView;
    }

    class ViewHolder
    {
        public TextView chatMessageTV;
        public TextView txtTime;
        public TextView txtTimeImage;
        public LinearLayout imageLL;
        public LinearLayout lnrImage;
        public RoundedImageView imageViewImageMessage;
        public ProgressBar progressBarPB;
        int widthFromView;
    }

    /**
     * New params on each call clear any margin left on a recycled bubble before
     * setBubbleBackground adds its own.
     */
    private void setLayoutToRight(LinearLayout imageLL)
    {
        RelativeLayout.LayoutParams params = getRelativeParams(RelativeLayout.ALIGN_PARENT_RIGHT);
        imageLL.setLayoutParams(params);
    }

    private void setLayoutToLeft(LinearLayout imageLL)
    {
        RelativeLayout.LayoutParams params = getRelativeParams(RelativeLayout.ALIGN_PARENT_LEFT);
        imageLL.setLayoutParams(params);
    }

    /**
     * WRAP_CONTENT in both directions, plus one alignment rule such as ALIGN_PARENT_RIGHT.
     */
    private RelativeLayout.LayoutParams getRelativeParams(int align)
    {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(align);
        return params;
    }

    /**
     * Own bubbles are gray for a client and red otherwise, and other people's bubbles are the
     * reverse, so the two sides always differ in colour. A 250-pixel margin on the far side keeps
     * a bubble from spanning the full width.
     */
    private void setBubbleBackground(LinearLayout linearLayout, boolean isMe)
    {
        if (isMe)
        {
            if (mIsClient)
            {
                linearLayout.setBackgroundResource(R.drawable.bg_my_chat_bubble_gray);
            }
            else
            {
                linearLayout.setBackgroundResource(R.drawable.bg_my_chat_bubble_red);
            }

            RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
            // The start side is the left in left-to-right layouts, which is away from the
            // right-aligned bubble.
            parameters.setMarginStart(250);
            linearLayout.setLayoutParams(parameters); //causes layout update
            linearLayout.requestLayout();
        }
        else
        {
            if (mIsClient)
            {
                linearLayout.setBackgroundResource(R.drawable.bg_other_chat_bubble_red);
            }
            else
            {
                linearLayout.setBackgroundResource(R.drawable.bg_other_chat_bubble_gray);
            }
            RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
            parameters.setMarginEnd(250);
            linearLayout.setLayoutParams(parameters); //causes layout update
            linearLayout.requestLayout();
        }
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s)
    {
        // Messages already in the list only get their task id and upload state updated

        ChatModel mChatModel = dataSnapshot.getValue(ChatModel.class);
        // Duplicates are matched by timeStamp alone, so two messages sent in the same millisecond
        // count as one.
        boolean alreadyPresent = false;
        // The loop does not stop at the first match, so every entry with that timestamp is
        // updated.
        for (int i = 0; i < mChatList.size(); i++)
        {
            if (mChatList.get(i).timeStamp == mChatModel.timeStamp)
            {
                alreadyPresent = true;
                if (mChatList.get(i).taskId == null)
                {
                    // Only a missing key is filled; an existing taskId is kept.
                    mChatList.get(i).taskId = dataSnapshot.getKey();
                }
                // A media entry still marked as uploading is flipped when its child appears, and
                // the redraw hides its spinner.
                if (mChatList.get(i).media && !mChatList.get(i).isUploaded)
                {
                    mChatList.get(i).isUploaded = true;
                    notifyDataSetChanged();
                }
            }
        }

        // Skip messages already present or deleted by the current user
        if (alreadyPresent || (mChatModel.deletedByUserID != null && mChatModel.deletedByUserID.contains(mUser.getUid())))
        {
            return;
        }

        // Text is checked first, then media, then typing markers, so a child with text counts as a
        // message even if isTyping is set.
        if (mChatModel.message != null && !mChatModel.message.isEmpty())
        {
            mChatModel.taskId = dataSnapshot.getKey(); //add Task ID
            mChatList.add(mChatModel);
            notifyDataSetChanged();
            // Scrolls to the newly added last row.
            mChatListView.smoothScrollToPosition(mChatList.size() - 1);
        }
        else if (mChatModel.media && (mChatModel.message == null || mChatModel.message.isEmpty()))
        {
            mChatModel.taskId = dataSnapshot.getKey(); //add Task ID
            // Media that arrives from the database is already stored, so it is marked uploaded and
            // shows no spinner.
            mChatModel.isUploaded = true;
            mChatList.add(mChatModel);
            notifyDataSetChanged();
            mChatListView.smoothScrollToPosition(mChatList.size() - 1);
        }
        else if (mChatModel.isTyping && !mUser.getUid().equals(mChatModel.fromUserID))
        {
            // Typing entries from the other party show the label; the user's own typing entries
            // with isTyping true change nothing.
            mTextViewTypingStatus.setVisibility(View.VISIBLE);
        }
        else if (!mChatModel.isTyping)
        {
            // Any non-message child with isTyping false hides the label, whoever sent it.
            mTextViewTypingStatus.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only additions are handled; changes, removals, moves and cancellation are ignored, so edits
     * made elsewhere do not reach the list.
     */
    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s)
    {

    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot)
    {

    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s)
    {

    }

    @Override
    public void onCancelled(DatabaseError databaseError)
    {

    }
}
