package com.cyvetix.adapter;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.database.DBHelper;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.fragment.MyChatsWithCyveTixFragment;
import com.cyvetix.fragment.MyDatesWithCyveTixFragment;
import com.cyvetix.fragment.ReviewCyveTixFragment;
import com.cyvetix.response.chatwithspicex.ChatWithCyvetix;
import com.cyvetix.response.chatwithspicex.Datum;
import com.cyvetix.utility.RoundedImageView;
import com.cyvetix.utility.Utils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * My chat list client fragment adapter containing status.
 */

public class MyChatsWithCyveTixAdapter extends RecyclerView.Adapter<MyChatsWithCyveTixAdapter.ChatHolder> {

	private Context mContext;
	private ChatWithCyvetix mChatWithCyvetix;
	private Dialog mNotificationDialog;
	private Fragment currentFrag;
	private View mView;
	private String mChatID;
	private int mMessageCount;
	private final DBHelper dbHelper;
	// Each accepted chat's expiry on the elapsed-time clock, so a countdown restarted on a new bind
	// keeps time for the rows whose timer was cancelled while they were off screen.
	private final Map<Datum, Long> mExpireAt = new HashMap<>();

	/**
	 * constructor
	 *
	 * @param mContext         : context object
	 * @param mChatWithCyvetix  : list item of data classes.
	 * @param layoutBottomView : bottom layout view
	 */

	public MyChatsWithCyveTixAdapter(Context mContext, ChatWithCyvetix mChatWithCyvetix, View layoutBottomView,String chatID,int messageCount, DBHelper dbHelper) {
		this.mContext = mContext;
		this.mChatWithCyvetix = mChatWithCyvetix;
		currentFrag = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
		mView = layoutBottomView;
		mChatID = chatID;
		mMessageCount = messageCount;
		this.dbHelper = dbHelper;
	}

	@Override
	public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_client_chat_with_cyvetix, null);
		return new ChatHolder(view);
	}

	@Override
	public void onBindViewHolder(ChatHolder holder, final int position) {
		final Datum datum = mChatWithCyvetix.getData().get(position);

		Cursor chatCursor = dbHelper.getMessageCount(datum.getChatId(),
				((MainActivity) mContext).mToggleType);
		if (chatCursor != null) {
			if (chatCursor.moveToNext()) {
				mChatID = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));
				mMessageCount = chatCursor.getInt(chatCursor.getColumnIndex("message_count"));
			}
			chatCursor.close();
		}
		if (mChatID!=null && mChatID.equals(datum.getChatId())) {
			if(mMessageCount>0){
				if(datum.getStatus() == 8 || datum.getStatus() == 6 || datum.getStatus() == 11
						|| datum.getStatus() == 2|| datum.getStatus() == 4|| datum.getStatus() == 3){ 							holder.frmLayoutChatCount.setVisibility(View.VISIBLE);
					holder.txtViewChatCount.setText("" + mMessageCount);
					holder.imgViewNextIndicator.setVisibility(View.VISIBLE);
				}else {
					holder.frmLayoutChatCount.setVisibility(View.GONE);
					holder.imgViewNextIndicator.setVisibility(View.GONE);
				}
			}else {
				holder.frmLayoutChatCount.setVisibility(View.GONE);
				holder.imgViewNextIndicator.setVisibility(View.GONE);
			}
		} else {
			holder.frmLayoutChatCount.setVisibility(View.GONE);
			holder.imgViewNextIndicator.setVisibility(View.GONE);
		}

		holder.linearLayoutRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if(currentFrag instanceof MyChatsWithCyveTixFragment) {
					dbHelper.resetMessageCount(datum.getChatId(),
							((MainActivity) mContext).mToggleType, 1);
				}else
					dbHelper.resetMessageCount(datum.getChatId(),
							((MainActivity) mContext).mToggleType, 2);

				if (mChatWithCyvetix.getData().get(position).getStatus() == 1) {
					showNotificationDialog(mContext.getString(R.string.connection_request_pending),
							mContext.getString(R.string.user_has_not_answered_yet),
							mContext.getString(R.string.ok),
							mChatWithCyvetix.getData().get(position));
				} else if (mChatWithCyvetix.getData().get(position).getStatus() == 3) {
					showNotificationDialog(null,
							mContext.getString(R.string.rejected_reason) + mChatWithCyvetix.getData().get(position)
									.getReject_reason(),
							mContext.getString(R.string.back), null);
				} else if (mChatWithCyvetix.getData().get(position).getStatus() == 4) {
					showNotificationDialog(null,
							mContext.getString(R.string.rejected_reason) + mContext.getString(R.string.timeout),
							mContext.getString(R.string.back), null);
				}else if(mChatWithCyvetix.getData().get(position).getStatus() == 9){
					Utils.getInstance().showSnackBar(mView, mContext.getString(R.string.please_wait_for_cyvetix_to_accept_date_request));
				}else if(mChatWithCyvetix.getData().get(position).getStatus() == 10){
					Utils.getInstance().showSnackBar(mView,mContext.getString(R.string.please_wait_for_cyvetix_to_accept_reschedule_request));
				} else if (mChatWithCyvetix.getData().get(position).getStatus() == 7) {
					Bundle bundle = new Bundle();
					bundle.putString("username", datum.getUserName());
					bundle.putString("date_time", calculateStartTimeEndTime(position));
					bundle.putInt("price", datum.getDate_contribution());
					bundle.putString("chat_id", datum.getChatId());
					bundle.putInt("distance", datum.getDistance());
					bundle.putInt("review", datum.getReview());
					bundle.putFloat("rating", datum.getRating());
					Fragment fragment = new ReviewCyveTixFragment();
					fragment.setArguments(bundle);
					((MainActivity) mContext).getSupportFragmentManager().
							beginTransaction().
							setCustomAnimations(R.anim.anim_transition_enter_fade_in,
									R.anim.anim_transition_exit_fade_out).
							replace(R.id.containerFL, fragment). addToBackStack(null).
							commitAllowingStateLoss();
				} else if ((mChatWithCyvetix.getData().get(position).getStatus() != 1
						)&&(mChatWithCyvetix.getData().get(position).getStatus()!=3)&&(mChatWithCyvetix.getData().get(position).getStatus()!=11)&&(mChatWithCyvetix.getData().get(position).getStatus()!=4)&&(mChatWithCyvetix.getData().get(position).getStatus()!=8) && (mChatWithCyvetix.getData().get(position).getStatus() != 13)  && (mChatWithCyvetix.getData().get(position).getStatus()!=9)) {
					String newDate = mChatWithCyvetix.getData().get(position).getDate().replace("/", ".");
					Bundle bundle = new Bundle();
					bundle.putBoolean("is_chat", true);
					bundle.putString("username", mChatWithCyvetix.getData().get(position).getUserName());
					bundle.putString("distance", datum.getDistance() + " Km");
					bundle.putFloat("rating", mChatWithCyvetix.getData().get(position).getRating());
					bundle.putLong("expire_time", mChatWithCyvetix.getData().get(position).getExpire_time());
					bundle.putBoolean("is_client", true);
					if (mChatWithCyvetix.getData().get(position).getUser_gender() != null)
						bundle.putInt("user_gender", mChatWithCyvetix.getData().get(position).getUser_gender());
					bundle.putString("chat_id", mChatWithCyvetix.getData().get(position).getChatId());
					bundle.putString("date_time", newDate + " - " + mChatWithCyvetix.getData().get(position).getTime());
					bundle.putString("profile_image", mChatWithCyvetix.getData().get(position).getImage());
					bundle.putBoolean("is_my_chats", currentFrag instanceof MyChatsWithCyveTixFragment);
					if(currentFrag instanceof MyDatesWithCyveTixFragment) {
						bundle.putInt("price", mChatWithCyvetix.getData().get(position).getDate_contribution());
					} else
						bundle.putInt("is_popup",datum.getIs_popup());
					bundle.putString("other_id", mChatWithCyvetix.getData().get(position).getFirebase_id());

					if (mChatWithCyvetix.getData().get(position).getStatus() == 5) {
						bundle.putBoolean("is_chat_extend_pending", true);
					}
					bundle.putString("chatroom_id", mChatWithCyvetix.getData().get(position).getChatroom_id());
					bundle.putInt("review_count", mChatWithCyvetix.getData().get(position).getReview());
					bundle.putString("other_email", mChatWithCyvetix.getData().get(position).getEmail());
					Fragment fragment = new ChattingFragment();
					fragment.setArguments(bundle);
					((MainActivity) mContext).getSupportFragmentManager().
							beginTransaction().
							setCustomAnimations(R.anim.anim_transition_enter_fade_in,
									R.anim.anim_transition_exit_fade_out).
							replace(R.id.containerFL, fragment). addToBackStack(null).
							commitAllowingStateLoss();
				}
			}
		});

		holder.deleteIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirmationDialog(position);
			}
		});
		holder.profileImageIV.setCornerRadius(20);
		Glide.with(mContext)
				.load(mChatWithCyvetix.getData().get(position).getImage())
				.asBitmap()
				.centerCrop()
				.placeholder(R.drawable.ic_cyvetix_placeholder)
				.into(holder.profileImageIV);
		holder.profileImageIV.setCornerRadius(20);
		createDateTimeAndSetData(holder.dateTimeTV,position);
		holder.distanceTV.setText(mChatWithCyvetix.getData().get(position).getDistance() + " Km");
		holder.usernameTV.setText(mChatWithCyvetix.getData().get(position).getUserName());


		if (holder.txtViewExpiresIn.getTag() instanceof CountDownTimer) {
			((CountDownTimer) holder.txtViewExpiresIn.getTag()).cancel();
			holder.txtViewExpiresIn.setTag(null);
			holder.txtViewExpiresIn.setText("");
		}
		switch (mChatWithCyvetix.getData().get(position).getStatus()) {
			case 1:
				holder.textViewChatStatus.setText(mContext.getString(R.string.pending));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 2:
				startCountDown(holder.txtViewExpiresIn, mChatWithCyvetix.getData().get(position), "",
						ContextCompat.getColor(mContext, R.color.chat_icon_back_blue));
				holder.textViewChatStatus.setText(mContext.getString(R.string.accepted));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 3:
				holder.textViewChatStatus.setVisibility(View.VISIBLE);
				holder.txtViewExpiresIn.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				holder.txtViewExpiresIn.setVisibility(View.VISIBLE);
				holder.txtViewExpiresIn.setText(mChatWithCyvetix.getData().get(position).getReject_reason());
				holder.textViewChatStatus.setText(mContext.getString(R.string.rejected));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
			case 4:
				holder.txtViewExpiresIn.setTextColor(ContextCompat.getColor(mContext, R.color.red));
				holder.txtViewExpiresIn.setVisibility(View.VISIBLE);
				holder.txtViewExpiresIn.setText(mContext.getString(R.string.timeout));
				holder.textViewChatStatus.setText(mContext.getString(R.string.rejected));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
			case 5:
				holder.textViewChatStatus.setText(mContext.getString(R.string.expired));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
			case 6:
				holder.textViewChatStatus.setText(mContext.getString(R.string.date));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 7:
				holder.textViewChatStatus.setText(mContext.getString(R.string.pending_review));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 8:
				holder.textViewChatStatus.setText(mContext.getString(R.string.canceled));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
			case 9:
				holder.textViewChatStatus.setText(mContext.getString(R.string.date_proposed));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 10:
				holder.textViewChatStatus.setText(mContext.getString(R.string.reschedule));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 11:
				holder.textViewChatStatus.setText(mContext.getString(R.string.reviewed));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;

			case 13:
				holder.textViewChatStatus.setText(mContext.getString(R.string.closed));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
		}
	}

	private void showDeleteConfirmationDialog(final int position) {
		final Dialog mDeleteConfirmDialog = new Dialog(mContext);
		DialogOpened dialog = new DialogOpened();
		dialog.dialog = mDeleteConfirmDialog;
		((AppData) mContext.getApplicationContext()).mDialogsList.add(dialog);
		mDeleteConfirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mDeleteConfirmDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		mDeleteConfirmDialog.setCancelable(false);
		mDeleteConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDeleteConfirmDialog.setContentView(R.layout.dialog_internet_not_avail);
		Button noBT = (Button) mDeleteConfirmDialog.findViewById(R.id.noBT);
		Button yesBT = (Button) mDeleteConfirmDialog.findViewById(R.id.yesBT);
		TextView dialogMessageTV = (TextView) mDeleteConfirmDialog.findViewById(R.id.dialogMessageTV);
		ImageView closeBT = (ImageView) mDeleteConfirmDialog.findViewById(R.id.closeBT);
		TextView dialogTitleTV = (TextView) mDeleteConfirmDialog.findViewById(R.id.dialogTitleTV);
		closeBT.setVisibility(View.INVISIBLE);
		yesBT.setVisibility(View.VISIBLE);
		noBT.setVisibility(View.VISIBLE);
		dialogMessageTV.setText(mContext.getString(R.string.confirm_delete_this_chat));
		dialogTitleTV.setText(mContext.getString(R.string.delete_chat));

		yesBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteConfirmDialog.isShowing()) {
					mDeleteConfirmDialog.dismiss();
					for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
						if (dialog.dialog == mDeleteConfirmDialog)
							dialog.wasVisible = false;
					}
				}
				if (currentFrag instanceof MyChatsWithCyveTixFragment) {
					((MyChatsWithCyveTixFragment) currentFrag).deleteChatService(mChatWithCyvetix.getData().get(position).getChatId());
				} else if (currentFrag instanceof MyDatesWithCyveTixFragment) {
					((MyDatesWithCyveTixFragment) currentFrag).deleteChatService(mChatWithCyvetix.getData().get(position).getChatId());
				}
			}
		});
		noBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDeleteConfirmDialog.isShowing()) {
					mDeleteConfirmDialog.dismiss();
					for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
						if (dialog.dialog == mDeleteConfirmDialog)
							dialog.wasVisible = false;
					}
				}
			}
		});
		mDeleteConfirmDialog.show();
	}

	private void showChatExtendDialog(final Datum datum) {
		final Dialog mChatExtendDialog = new Dialog(mContext);
		DialogOpened dialog = new DialogOpened();
		dialog.dialog = mChatExtendDialog;
		((AppData) mContext.getApplicationContext()).mDialogsList.add(dialog);
		mChatExtendDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		mChatExtendDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mChatExtendDialog.setCancelable(false);
		mChatExtendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mChatExtendDialog.setContentView(R.layout.dialog_internet_not_avail);
		TextView dialogTitleTV = (TextView) mChatExtendDialog.findViewById(R.id.dialogTitleTV);
		TextView dialogMessageTV = (TextView) mChatExtendDialog.findViewById(R.id.dialogMessageTV);
		Button yesBT = (Button) mChatExtendDialog.findViewById(R.id.yesBT);
		Button noBT = (Button) mChatExtendDialog.findViewById(R.id.noBT);
		ImageView closeBT = (ImageView) mChatExtendDialog.findViewById(R.id.closeBT);
		yesBT.setVisibility(View.VISIBLE);
		noBT.setVisibility(View.VISIBLE);
		closeBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChatExtendDialog.isShowing()) {
					mChatExtendDialog.dismiss();
					for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
						if (dialog.dialog == mChatExtendDialog)
							dialog.wasVisible = false;
					}
				}
			}
		});

		yesBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentFrag instanceof MyChatsWithCyveTixFragment) {
					((MyChatsWithCyveTixFragment) currentFrag).extendChatService(datum.getChatId());
				} else if (currentFrag instanceof MyDatesWithCyveTixFragment) {
					((MyDatesWithCyveTixFragment) currentFrag).extendChatService(datum.getChatId());
				}
				if (mChatExtendDialog.isShowing()) {
					mChatExtendDialog.dismiss();
					for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
						if (dialog.dialog == mChatExtendDialog)
							dialog.wasVisible = false;
					}
				}
			}
		});

		noBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChatExtendDialog.isShowing()) {
					mChatExtendDialog.dismiss();
					for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
						if (dialog.dialog == mChatExtendDialog)
							dialog.wasVisible = false;
					}
				}
			}
		});
		dialogTitleTV.setText(mContext.getString(R.string.chat_extend_title));
		dialogMessageTV.setText(mContext.getString(R.string.chat_extend_message) + " " + datum.getUserName());
		mChatExtendDialog.show();
	}

	private void showNotificationDialog(String title, String message, String btnText, final Datum datum) {
		mNotificationDialog = new Dialog(mContext);
		DialogOpened dialog = new DialogOpened();
		dialog.dialog = mNotificationDialog;
		((AppData) mContext.getApplicationContext()).mDialogsList.add(dialog);
		mNotificationDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		mNotificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mNotificationDialog.setContentView(R.layout.dialog_simple_notification_single_button);
		mNotificationDialog.setCancelable(false);
		Button btnOk = (Button) mNotificationDialog.findViewById(R.id.btnOk);
		TextView txtViewTitle = (TextView) mNotificationDialog.findViewById(R.id.txtViewTitle);
		TextView txtViewMessage = (TextView) mNotificationDialog.findViewById(R.id.txtViewMessage);
		ImageView crossTV = (ImageView) mNotificationDialog.findViewById(R.id.crossTV);
		btnOk.setText(btnText);
		txtViewMessage.setText(message);
		if (title != null && !title.isEmpty()) {
			txtViewTitle.setText(title);
			startCountDown(txtViewMessage, datum, message, ContextCompat.getColor(mContext, R.color.red));

		}
		crossTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNotificationDialog.isShowing()) {
					mNotificationDialog.dismiss();
				}
				for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
					if (dialog.dialog == mNotificationDialog)
						dialog.wasVisible = false;
				}
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNotificationDialog.isShowing()) {
					mNotificationDialog.dismiss();
				}
				for (DialogOpened dialog : ((AppData) mContext.getApplicationContext()).mDialogsList) {
					if (dialog.dialog == mNotificationDialog)
						dialog.wasVisible = false;
				}
			}
		});

		mNotificationDialog.show();

	}

	private void startCountDown(final TextView txtViewMessage, final Datum datum, final String message, final int color) {
		if (!mExpireAt.containsKey(datum)) {
			mExpireAt.put(datum, SystemClock.elapsedRealtime() + datum.getExpire_time());
		}
		CountDownTimer countDownTimer = new CountDownTimer(mExpireAt.get(datum) - SystemClock.elapsedRealtime(), 1000) {
			@Override
			public void onTick(long millis) {
				datum.setExpire_time(millis);
				txtViewMessage.setText(countDownText(message, millis, color));
			}

			@Override
			public void onFinish() {
				Fragment currentFragment = ((MainActivity) mContext).getSupportFragmentManager()
						.findFragmentById(R.id.containerFL);
				if (currentFragment instanceof MyChatsWithCyveTixFragment) {
					((MyChatsWithCyveTixFragment) currentFragment).getMyChatsService(mView);
				}

			}
		};
		txtViewMessage.setTag(countDownTimer);
		countDownTimer.start();
	}

	/**
	 * "message hh:mm:ss", the time left in the given colour; also used by MyChatsAdapter.
	 */
	static Spannable countDownText(String message, long millis, int color) {
		long hours = TimeUnit.MILLISECONDS.toHours(millis);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) -
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
		long secs = TimeUnit.MILLISECONDS.toSeconds(millis) -
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));

		String countDownTimer = message + " " + (hours < 10 ? "0" + hours : hours)
				+ ":"
				+ (minutes < 10 ? "0" + minutes : minutes)
				+ ":"
				+ (secs < 10 ? "0" + secs : secs);

		Spannable spannable = new SpannableString(countDownTimer);
		spannable.setSpan(new ForegroundColorSpan(color),
				message.length() + 1,
				countDownTimer.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // set color
		return spannable;
	}

	private void createDateTimeAndSetData(TextView dateTimeTV, int position) {

		dateTimeTV.setText(calculateStartTimeEndTime(position));
	}

	private String calculateStartTimeEndTime(int position) {
		Datum datum = mChatWithCyvetix.getData().get(position);
		return startTimeEndTime(datum.getDate(), datum.getTime(), datum.getDuration());
	}

	/**
	 * "date - start time - end time am/pm", the end being the start plus the duration (h:mm);
	 * also used by MyChatsAdapter, the list of chats with clients.
	 */
	static String startTimeEndTime(String date, String time, String durationTime) {
		// get user date and time by user
		// calculate end time
		String newDate = date.replace("/", ".");
		String[] timeArray = time.split(":");
		String[] tempAMArray = timeArray[1].split(" ");
		String[] durationArray = durationTime.split(":");
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR runs 0-11, so 12 am and 12 pm both map to 0
		calendar.set(Calendar.HOUR, (Integer.parseInt(timeArray[0])==12 ? 0 : Integer.parseInt(timeArray[0])));
		calendar.set(Calendar.MINUTE, Integer.parseInt(tempAMArray[0]));
		calendar.set(Calendar.AM_PM, (tempAMArray[1].equalsIgnoreCase("am") ? Calendar.AM : Calendar.PM));
		calendar.add(Calendar.HOUR, Integer.parseInt(durationArray[0]));
		calendar.add(Calendar.MINUTE, Integer.parseInt(durationArray[1]));
		String am_pm = calendar.get(Calendar.AM_PM)==Calendar.AM ? "am":"pm";
		int hour = calendar.get(Calendar.HOUR)==0 ? 12:calendar.get(Calendar.HOUR);
		String endTime = hour<10 ? ("0" + hour) : (""+ hour);
		int minut = calendar.get(Calendar.MINUTE);
		endTime += ":"+(minut<10 ? ("0" + minut) : (""+minut));
		return newDate+" - " + time + " - "
				+endTime+" "+am_pm;
	}

	@Override
	public int getItemCount() {
		return mChatWithCyvetix.getData().size();
	}

	class ChatHolder extends RecyclerView.ViewHolder {
		TextView textViewChatStatus, usernameTV, dateTimeTV, distanceTV, txtViewExpiresIn,txtViewChatCount;
		RoundedImageView profileImageIV;
		ImageView deleteIV, imgViewNextIndicator;
		RelativeLayout container;
		public RelativeLayout linearLayoutRoot;

		LinearLayout frmLayoutChatCount;

		public ChatHolder(View itemView) {
			super(itemView);
			textViewChatStatus = (TextView) itemView.findViewById(R.id.textViewChatStatus);
			usernameTV = (TextView) itemView.findViewById(R.id.usernameTV);
			dateTimeTV = (TextView) itemView.findViewById(R.id.dateTimeTV);
			distanceTV = (TextView) itemView.findViewById(R.id.distanceTV);
			txtViewExpiresIn = (TextView) itemView.findViewById(R.id.txtViewExpiresIn);
			txtViewChatCount = (TextView) itemView.findViewById(R.id.txtViewChatCount);
			profileImageIV=(RoundedImageView)itemView.findViewById(R.id.profileImageIV);
			deleteIV = (ImageView) itemView.findViewById(R.id.deleteIV);
			imgViewNextIndicator = (ImageView) itemView.findViewById(R.id.imgViewNextIndicator);
			container = (RelativeLayout) itemView.findViewById(R.id.container);
			linearLayoutRoot = (RelativeLayout) itemView.findViewById(R.id.rootLL);
			frmLayoutChatCount = (LinearLayout) itemView.findViewById(R.id.frmLayoutChatCount);

		}
	}
}
