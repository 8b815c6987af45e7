/*
 * Shows a RecyclerView list of chats and dates with clients from a ChatWithClient response. Each
 * row's status text, expiry countdown, unread badge and delete icon are chosen from its Datum's
 * status number. Unread counts are read from DBHelper on each bind, and a row tap resets that
 * count before acting on the status. The dialogs never call the server themselves: they call
 * service methods on the fragment held in currentFrag, and that call happens only when it is a
 * MyChatsFragmentWithClient or a MyDatesWithClientFragment. Every dialog is built through
 * createDialog, which records it in AppData's list, and dismissDialog clears its wasVisible flag
 * there.
 */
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.cyvetix.R;
import com.cyvetix.activity.MainActivity;
import com.cyvetix.application.AppData;
import com.cyvetix.constants.Constants;
import com.cyvetix.data.DialogOpened;
import com.cyvetix.data.LanguageData;
import com.cyvetix.database.DBHelper;
import com.cyvetix.fragment.ChattingFragment;
import com.cyvetix.fragment.MyChatsFragmentWithClient;
import com.cyvetix.fragment.MyDatesWithClientFragment;
import com.cyvetix.fragment.ReviewClientFragment;
import com.cyvetix.response.chatwithclient.ChatWithClient;
import com.cyvetix.response.chatwithclient.Datum;
import com.cyvetix.utility.RoundedImageView;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The CyveTix's list of chats and dates with clients (MyChatsFragmentWithClient,
 * MyDatesWithClientFragment), the twin of MyChatsWithCyveTixAdapter. A pending chat request opens
 * the chat accept/reject dialog (accept opens the chat, reject asks for a reason), a proposed date
 * or reschedule opens the date accept/reject dialog, a finished date opens the client's review.
 */
public class MyChatsAdapter extends RecyclerView.Adapter<MyChatsAdapter.ChatHolder> {

	/**
	 * The date accept/reject dialog; the list fragments close it when the server has answered.
	 */
	public Dialog mDateAcceptRejectDialog;
	/**
	 * The chat accept/reject dialog, and then the reject reason dialog that replaces it.
	 */
	private Dialog mChatAcceptRejectDialog;
	/**
	 * Must be a MainActivity, because the constructor, each bind, launchFragment and the
	 * countdown's finish all cast it to one.
	 */
	private Context mContext;
	private ChatWithClient mChatWithClient;
	/**
	 * The fragment in containerFL when the adapter was built. It decides which fragment's service
	 * methods the dialogs call, and which flag a reset or an opened chat carries. Nothing updates
	 * it later.
	 */
	private Fragment currentFrag;
	/**
	 * The view that snackbars are shown on, and the view passed to the list reload calls when a
	 * countdown ends.
	 */
	private View mView;
	/**
	 * Starts with the constructor's values, then holds the last pair read from the message-count
	 * cursor. A bind whose cursor has no row keeps the previous pair, and the badge check compares
	 * the chat id, so a count is shown only for the chat it was read for.
	 */
	private String mChatID;
	private int mMessageCount;
	/**
	 * Queried for unread counts on each bind and reset on each row tap.
	 */
	private final DBHelper dbHelper;
	// Each accepted chat's expiry on the elapsed-time clock, so a countdown restarted on a new bind
	// keeps time for the rows whose timer was cancelled while they were off screen.
	private final Map<Datum, Long> mExpireAt = new HashMap<>();

	/**
	 * constructor
	 *
	 * @param mContext         : context object
	 * @param mChatWithClient  : list item of data classes.
	 * @param layoutBottomView : view for snack bars
	 */
	public MyChatsAdapter(Context mContext, ChatWithClient mChatWithClient, View layoutBottomView, String chatID, int messageCount, DBHelper dbHelper) {
		this.mContext = mContext;
		this.mChatWithClient = mChatWithClient;
		// Looked up once, so later replacing the list with a chat screen does not change where the
		// dialog actions go.
		currentFrag = ((MainActivity) this.mContext).getSupportFragmentManager().findFragmentById(R.id.containerFL);
		mView = layoutBottomView;
		mChatID = chatID;
		mMessageCount = messageCount;
		this.dbHelper = dbHelper;
	}

	public Dialog getChatAcceptRejectDialog() {
		return mChatAcceptRejectDialog;
	}

	@Override
	public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_client_chat_with_cyvetix, null);
		return new ChatHolder(view);
	}

	@Override
	public void onBindViewHolder(ChatHolder holder, final int position) {
		final Datum datum = mChatWithClient.getData().get(position);

		// Queried for this row's chat id and the activity's current toggle type; the cursor is
		// closed whether or not it held a row.
		Cursor chatCursor = dbHelper.getMessageCount(datum.getChatId(),
				((MainActivity) mContext).mToggleType);
		if (chatCursor != null) {
			if (chatCursor.moveToNext()) {
				mChatID = chatCursor.getString(chatCursor.getColumnIndex("chat_id"));
				mMessageCount = chatCursor.getInt(chatCursor.getColumnIndex("message_count"));
			}
			chatCursor.close();
		}
		int status = datum.getStatus();
		// The badge and the next arrow appear only when the cursor's chat id is this row's, its
		// count is above zero and the status is 8, 6, 11, 2, 4 or 3. For example, status 2 with 5
		// unread shows "5", while status 1 with 5 unread hides the badge.
		if (mChatID != null && mChatID.equals(datum.getChatId()) && mMessageCount > 0
				&& (status == 8 || status == 6 || status == 11 || status == 2 || status == 4 || status == 3)) {
			holder.frmLayoutChatCount.setVisibility(View.VISIBLE);
			// Prefixing an empty string gives setText a String; an int would be taken as a
			// resource id.
			holder.txtViewChatCount.setText("" + mMessageCount);
			holder.imgViewNextIndicator.setVisibility(View.VISIBLE);
		} else {
			holder.frmLayoutChatCount.setVisibility(View.GONE);
			holder.imgViewNextIndicator.setVisibility(View.GONE);
		}

		holder.linearLayoutRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the unread count first, passing 1 when currentFrag is
				// MyChatsFragmentWithClient and 2 otherwise.
				dbHelper.resetMessageCount(datum.getChatId(), ((MainActivity) mContext).mToggleType,
						currentFrag instanceof MyChatsFragmentWithClient ? 1 : 2);

				// Read again at tap time rather than reusing the bound value, so the action
				// follows the Datum's status when it is tapped.
				int status = datum.getStatus();
				// Status 1 opens the chat request dialog, 9 and 10 open the date dialog, and 7
				// opens the client review. A tap on 3, 4, 8, 11 or 13 does nothing, and every
				// other status opens the chat.
				if (status == 1) {
					showChatAcceptRejectDialog(datum, position);
				} else if (status == 9 || status == 10) {
					showDateAcceptRejectDialog(datum, position);
				} else if (status == 7) {
					// The review screen gets the same formatted date and time as the row, with the
					// date contribution passed as price.
					Bundle bundle = new Bundle();
					bundle.putString("username", datum.getUserName());
					bundle.putString("date_time", calculateStartTimeEndTime(position));
					bundle.putInt("distance", datum.getDistance());
					bundle.putInt("price", datum.getDate_contribution());
					bundle.putString("chat_id", datum.getChatId());
					launchFragment(new ReviewClientFragment(), bundle);
				} else if (status != 3 && status != 4 && status != 8 && status != 11 && status != 13) {
					openChat(datum, position);
				}
			}
		});

		holder.deleteIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirmationDialog(datum.getChatId());
			}
		});
		// Clients show no photo, so the placeholder of their gender stands in.
		holder.profileImageIV.setCornerRadius(20);
		// A gender of 2 shows ic_female; null or any other value shows ic_male.
		holder.profileImageIV.setImageResource(datum.getUser_gender() != null && datum.getUser_gender() == 2 ? R.drawable.ic_female : R.drawable.ic_male);
		holder.dateTimeTV.setText(calculateStartTimeEndTime(position));
		holder.distanceTV.setText(datum.getDistance() + " Km");
		holder.usernameTV.setText(datum.getUserName());
		// Hidden first because the holder may be recycled from another row; only statuses 2 and 4
		// show it again below.
		holder.txtViewExpiresIn.setVisibility(View.INVISIBLE);
		// A recycled holder may still run the timer of the row it showed before. Cancelling it
		// stops that timer from writing into this row's text, and clearing the tag leaves nothing
		// for a later bind to cancel twice.
		Object previousTimer = holder.txtViewExpiresIn.getTag();
		if (previousTimer instanceof CountDownTimer) {
			((CountDownTimer) previousTimer).cancel();
			holder.txtViewExpiresIn.setTag(null);
		}

		// A status outside these cases, such as 12, leaves the status text and delete icon as the
		// recycled view last had them.
		switch (status) {
			case 1:
				holder.textViewChatStatus.setText(mContext.getString(R.string.pending));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 2:
				holder.txtViewExpiresIn.setVisibility(View.VISIBLE);
				// Only status 2 runs a countdown; each tick passes an empty message and the blue
				// colour to countDownText.
				startCountDown(holder.txtViewExpiresIn, datum, "",
						ContextCompat.getColor(mContext, R.color.chat_icon_back_blue));
				holder.textViewChatStatus.setText(mContext.getString(R.string.accepted));
				holder.deleteIV.setVisibility(View.GONE);
				break;
			case 3:
				holder.textViewChatStatus.setText(mContext.getString(R.string.rejected));
				holder.deleteIV.setVisibility(View.VISIBLE);
				break;
			case 4:
				// Status 4 shows a fixed timeout text in red instead of a countdown.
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

	/**
	 * Opens the chat on the CyveTix's side. is_popup comes from the server: with 1 the chat screen
	 * shows the initiate dialog and reports the chat as started (/chat_initiate).
	 */
	private void openChat(Datum datum, int position) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_chat", true);
		bundle.putString("username", datum.getUserName());
		bundle.putString("distance", datum.getDistance() + " Km");
		bundle.putFloat("rating", datum.getRating());
		bundle.putLong("expire_time", datum.getExpire_time());
		bundle.putBoolean("is_client", false);
		// user_gender is put only when the server sent one, so otherwise the chat screen finds no
		// such key.
		if (datum.getUser_gender() != null)
			bundle.putInt("user_gender", datum.getUser_gender());
		bundle.putString("chat_id", datum.getChatId());
		bundle.putString("date_time", calculateStartTimeEndTime(position));
		bundle.putBoolean("is_my_chats", currentFrag instanceof MyChatsFragmentWithClient);
		// The dates list passes the date contribution as price, and the chats list passes is_popup
		// instead, so a chat opened from the dates list carries no is_popup.
		if (currentFrag instanceof MyDatesWithClientFragment) {
			bundle.putInt("price", datum.getDate_contribution());
		} else
			bundle.putInt("is_popup", datum.getIs_popup());
		bundle.putString("other_id", datum.getFirebase_id());
		// Only status 5 adds is_chat_extend_pending.
		if (datum.getStatus() == 5) {
			bundle.putBoolean("is_chat_extend_pending", true);
		}
		bundle.putString("chatroom_id", datum.getChatroom_id());
		bundle.putInt("review_count", datum.getReview());
		launchFragment(new ChattingFragment(), bundle);
	}

	private void launchFragment(Fragment fragment, Bundle bundle) {
		// Replaces the list in containerFL and adds the change to the back stack, so Back returns
		// to the list. commitAllowingStateLoss lets the change go through even after the activity
		// has saved its state, where commit would throw.
		fragment.setArguments(bundle);
		((MainActivity) mContext).getSupportFragmentManager().
				beginTransaction().
				setCustomAnimations(R.anim.anim_transition_enter_fade_in,
						R.anim.anim_transition_exit_fade_out).
				replace(R.id.containerFL, fragment).addToBackStack(null).
				commitAllowingStateLoss();
	}

	/**
	 * Builds a dialog the way the app's other dialogs are built and records it in AppData's list.
	 */
	private Dialog createDialog(int layout) {
		// The dialog is added to AppData's mDialogsList as soon as it is built, before it is
		// shown.
		Dialog dialog = new Dialog(mContext);
		DialogOpened dialogOpened = new DialogOpened();
		dialogOpened.dialog = dialog;
		((AppData) mContext.getApplicationContext()).mDialogsList.add(dialogOpened);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Window features must be requested before content is set, so this call has to come before
		// setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	/**
	 * Dismisses only a dialog that is showing, then sets wasVisible to false on each AppData entry
	 * that holds this same dialog instance.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		for (DialogOpened dialogOpened : ((AppData) mContext.getApplicationContext()).mDialogsList) {
			if (dialogOpened.dialog == dialog)
				dialogOpened.wasVisible = false;
		}
	}

	/**
	 * Fills the accept/reject dialog layout with a request's title, amount, duration, time and date.
	 */
	private Dialog createAcceptRejectDialog(String title, String amountLabel, String amount, String duration, String time, String date) {
		// Callers attach their own listeners to buttonChat, relabelled accept here, and
		// buttonReject; the cross only closes the dialog.
		final Dialog dialog = createDialog(R.layout.dialog_accept_reject_chat);
		((TextView) dialog.findViewById(R.id.txtViewTitle)).setText(title);
		((TextView) dialog.findViewById(R.id.txtViewEstimateTime)).setText(amountLabel);
		((TextView) dialog.findViewById(R.id.textViewSpend)).setText(amount);
		((TextView) dialog.findViewById(R.id.textViewDuration)).setText(duration + " " + mContext.getString(R.string.hours));
		((TextView) dialog.findViewById(R.id.textViewTime)).setText(time);
		((TextView) dialog.findViewById(R.id.textViewDate)).setText(date);
		((Button) dialog.findViewById(R.id.buttonChat)).setText(mContext.getString(R.string.accept));
		dialog.findViewById(R.id.crossTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(dialog);
			}
		});
		return dialog;
	}

	/**
	 * A client's chat request: accept opens the chat, reject asks for the reason.
	 */
	private void showChatAcceptRejectDialog(final Datum datum, final int position) {
		mChatAcceptRejectDialog = createAcceptRejectDialog(mContext.getString(R.string.chat_request),
				mContext.getString(R.string.willing_to_spend), datum.getWillingSpend(), datum.getDuration(), datum.getTime(), datum.getDate());
		final Dialog dialog = mChatAcceptRejectDialog;
		dialog.findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accept closes the dialog and opens the chat; no server call is made here.
				dismissDialog(dialog);
				openChat(datum, position);
			}
		});
		dialog.findViewById(R.id.buttonReject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(dialog);
				// The reason dialog then replaces the field, so getChatAcceptRejectDialog returns
				// the reason dialog from then on.
				showRejectReasonDialog(datum.getChatId());
			}
		});
		dialog.show();
	}

	/**
	 * The reasons to pick from before a chat request is rejected (/chat_reject); the fragment
	 * closes this dialog, through getChatAcceptRejectDialog, once the server has answered.
	 */
	private void showRejectReasonDialog(final String chatId) {
		mChatAcceptRejectDialog = createDialog(R.layout.dialog_reject_reason);
		final Dialog dialog = mChatAcceptRejectDialog;
		ListView listViewRejectReason = (ListView) dialog.findViewById(R.id.listViewRejectReason);
		final ArrayList<LanguageData> reasons = new ArrayList<>();
		// Each reason string becomes an unselected LanguageData row, whose flag marks the picked
		// reason and whose text is the reason sent.
		for (String reason : mContext.getResources().getStringArray(R.array.reject_reason_list)) {
			LanguageData languageData = new LanguageData();
			languageData.mIsSelected = false;
			languageData.mLanguage = reason;
			reasons.add(languageData);
		}
		final RejectReasonAdapter rejectReasonAdapter = new RejectReasonAdapter(reasons, mContext);
		listViewRejectReason.setAdapter(rejectReasonAdapter);
		Utils.getInstance().setListViewHeightBasedOnChildren(listViewRejectReason, reasons.size());
		listViewRejectReason.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// All flags are cleared before the tapped one is set, so at most one reason is
				// selected.
				for (LanguageData reason : reasons) {
					reason.mIsSelected = false;
				}
				reasons.get(position).mIsSelected = true;
				rejectReasonAdapter.notifyDataSetChanged();
			}
		});
		dialog.findViewById(R.id.crossTV).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(dialog);
			}
		});
		dialog.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Takes the selected reason's text; with none selected, a snackbar asks for one
				// and nothing is sent.
				String rejectReason = null;
				for (LanguageData reason : reasons) {
					if (reason.mIsSelected)
						rejectReason = reason.mLanguage;
				}
				if (rejectReason == null) {
					Utils.getInstance().showSnackBar(mView, mContext.getString(R.string.please_select_one_reason));
					return;
				}
				Map<String, String> requestBody = new HashMap<>();
				requestBody.put("chat_id", chatId);
				requestBody.put("reject_reason", rejectReason);
				// language is the app's stored "lang" value, read through Utils.
				requestBody.put("language", Utils.getInstance().getString("lang"));
				// If currentFrag is neither list type, nothing is sent, and this dialog stays open
				// either way.
				if (currentFrag instanceof MyChatsFragmentWithClient) {
					((MyChatsFragmentWithClient) currentFrag).hitAcceptChatService(Request.Method.POST, Constants.BASE_URL + "/chat_reject", requestBody);
				} else if (currentFrag instanceof MyDatesWithClientFragment) {
					((MyDatesWithClientFragment) currentFrag).hitAcceptChatService(Request.Method.POST, Constants.BASE_URL + "/chat_reject", requestBody);
				}
			}
		});
		dialog.show();
	}

	/**
	 * A client's date proposal or reschedule: accept sends 1 and reject 2 to /date_status/.
	 */
	private void showDateAcceptRejectDialog(Datum datum, final int position) {
		// The amount joins currency and estimated price with a space, so EUR and 50 read "EUR 50".
		// This dialog uses the start time and start date, where the chat dialog uses time and
		// date.
		mDateAcceptRejectDialog = createAcceptRejectDialog(mContext.getString(R.string.date_request),
				mContext.getString(R.string.date_contribution), datum.getCurrency() + " " + datum.getEstimated_price(),
				datum.getDuration(), datum.getStart_time(), datum.getStart_date());
		mDateAcceptRejectDialog.findViewById(R.id.buttonChat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Neither button closes the dialog here; both pass the row position with 1 or 2 to
				// the list fragment's service.
				acceptRejectDate(1, position);
			}
		});
		mDateAcceptRejectDialog.findViewById(R.id.buttonReject).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptRejectDate(2, position);
			}
		});
		mDateAcceptRejectDialog.show();
	}

	private void acceptRejectDate(int action, int position) {
		if (currentFrag instanceof MyChatsFragmentWithClient) {
			((MyChatsFragmentWithClient) currentFrag).acceptRejectDateService(action, position);
		} else if (currentFrag instanceof MyDatesWithClientFragment) {
			((MyDatesWithClientFragment) currentFrag).acceptRejectDateService(action, position);
		}
	}

	private void showDeleteConfirmationDialog(final String chatId) {
		// Reuses the dialog_internet_not_avail layout, with its close icon hidden and yes/no
		// buttons showing delete texts. It is not cancelable, so only yes or no closes it.
		final Dialog mDeleteConfirmDialog = createDialog(R.layout.dialog_internet_not_avail);
		mDeleteConfirmDialog.setCancelable(false);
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
				// Closes the dialog first, then asks the list fragment to delete; if currentFrag
				// is neither list type, nothing is deleted.
				dismissDialog(mDeleteConfirmDialog);
				if (currentFrag instanceof MyChatsFragmentWithClient) {
					((MyChatsFragmentWithClient) currentFrag).deleteChatService(chatId);
				} else if (currentFrag instanceof MyDatesWithClientFragment) {
					((MyDatesWithClientFragment) currentFrag).deleteChatService(chatId);
				}
			}
		});
		noBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissDialog(mDeleteConfirmDialog);
			}
		});
		mDeleteConfirmDialog.show();
	}

	/**
	 * Counts an accepted chat down to its expiry, then reloads the list that shows it.
	 */
	private void startCountDown(final TextView txtViewMessage, final Datum datum, final String message, final int color) {
		// The first bind for a Datum fixes its expiry as the current elapsed time plus
		// expire_time. For example, expire_time 600000 at elapsed 1000000 stores 1600000, and a
		// rebind at 1300000 restarts the timer with 300000 left.
		if (!mExpireAt.containsKey(datum)) {
			mExpireAt.put(datum, SystemClock.elapsedRealtime() + datum.getExpire_time());
		}
		// If the stored expiry has already passed, the length is zero or less, and CountDownTimer
		// calls onFinish right away, which reloads the list.
		CountDownTimer countDownTimer = new CountDownTimer(mExpireAt.get(datum) - SystemClock.elapsedRealtime(), 1000) {
			@Override
			public void onTick(long millis) {
				// The remaining time is written back to the Datum, so an opened chat's expire_time
				// bundle value is the time still left.
				datum.setExpire_time(millis);
				txtViewMessage.setText(MyChatsWithCyveTixAdapter.countDownText(message, millis, color));
			}

			@Override
			public void onFinish() {
				// Looks the fragment up again rather than using currentFrag, so only a list still
				// on screen is reloaded; after moving to a chat screen, neither check matches and
				// nothing reloads.
				Fragment currentFragment = ((MainActivity) mContext).getSupportFragmentManager()
						.findFragmentById(R.id.containerFL);
				if (currentFragment instanceof MyChatsFragmentWithClient) {
					((MyChatsFragmentWithClient) currentFragment).getMyChatsService(mView);
				} else if (currentFragment instanceof MyDatesWithClientFragment) {
					((MyDatesWithClientFragment) currentFragment).getMyDatesService(mView);
				}
			}
		};
		// Kept in the tag so the next bind of this holder can cancel it.
		txtViewMessage.setTag(countDownTimer);
		countDownTimer.start();
	}

	/**
	 * Reads the row at position and passes its date, time and duration to
	 * MyChatsWithCyveTixAdapter's formatter. The same text is used for the row, the chat bundle
	 * and the review bundle.
	 */
	private String calculateStartTimeEndTime(int position) {
		Datum datum = mChatWithClient.getData().get(position);
		return MyChatsWithCyveTixAdapter.startTimeEndTime(datum.getDate(), datum.getTime(), datum.getDuration());
	}

	@Override
	public int getItemCount() {
		// getData must not be null here, since its size is taken directly.
		return mChatWithClient.getData().size();
	}

	/**
	 * Finds each row child once when the holder is built; linearLayoutRoot is the rootLL
	 * RelativeLayout that takes the row tap.
	 */
	class ChatHolder extends RecyclerView.ViewHolder {
		TextView textViewChatStatus, usernameTV, dateTimeTV, distanceTV, txtViewExpiresIn, txtViewChatCount;
		RoundedImageView profileImageIV;
		ImageView deleteIV, imgViewNextIndicator;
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
			profileImageIV = (RoundedImageView) itemView.findViewById(R.id.profileImageIV);
			deleteIV = (ImageView) itemView.findViewById(R.id.deleteIV);
			imgViewNextIndicator = (ImageView) itemView.findViewById(R.id.imgViewNextIndicator);
			linearLayoutRoot = (RelativeLayout) itemView.findViewById(R.id.rootLL);
			frmLayoutChatCount = (LinearLayout) itemView.findViewById(R.id.frmLayoutChatCount);
		}
	}
}
