package com.cyvetix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvetix.constants.Constants;
import com.cyvetix.utility.Logger;

/**
 * This class is users to manage all local database operations
 */
public class DBHelper extends SQLiteOpenHelper {

    public final String TAG = DBHelper.class.getCanonicalName();

    public final String mCreateDBQuery = "create table table_message_count (sr_no"
            + " INTEGER PRIMARY KEY ,"
            + "chat_id TEXT ,"
            + "message_count INTEGER,"
            + "user_type_toggle INTEGER,"
            + "chat_type INTEGER,"
            + Constants.NOTIFICATION_CHAT + " INTEGER,"
            + Constants.NOTIFICATION_DATE + " INTEGER" +
            ")";

    public DBHelper(Context context, String databaseName) {
        super(context, databaseName, null, 1);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        /**
         * Create New Table according to the creation statement declared at above
         */
        db.execSQL(mCreateDBQuery);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        /**
         * Drop the older table first
         */
        db.execSQL("DROP TABLE IF EXIST");
        /**
         * Recreate the new database
         */
        onCreate(db);
    }

    /**
     * Get All Message Count Value
     */
    public Cursor getMessageCount(String _mTempChatId, int key_type) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count "
                + "WHERE "
                + "chat_id=?"
                + " AND "
                + "user_type_toggle=" + key_type, new String[]{String.valueOf(_mTempChatId)});
        return mCursor;
    }

    /**
     * Drop Table
     */
    public void dropTable() {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.delete("table_message_count", null, null);
    }

    /**
     * Update the Value
     *
     * @param _mTempChatId  - ID of Temp Chat
     * @param _messageCount - count to add to the stored message count
     */
    public void updateMessageCount(String _mTempChatId,
                                   int _messageCount, int key_type, int chat_type) {

        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();

        Cursor mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                + "table_message_count WHERE chat_id=?"
                + " AND chat_type=" + chat_type, new String[]{String.valueOf(_mTempChatId)});

        if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToNext()) {
            updateKeyValue(_mTempChatId, _messageCount + mCursor.getInt(mCursor.getColumnIndexOrThrow("message_count")));
        } else {
            ContentValues mContentValues = new ContentValues();
            mContentValues.put("chat_id", _mTempChatId);
            mContentValues.put("message_count", _messageCount);
            mContentValues.put("user_type_toggle", key_type);
            mContentValues.put("chat_type", chat_type);
            newChatID(mContentValues);
        }
    }

    /**
     * Update the Key Value according to the ID
     *
     * @param _mClientChatId -
     * @param _messageCount  -
     */
    public void updateKeyValue(String _mClientChatId, int _messageCount) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                + "SET message_count=" + _messageCount + " "
                + "WHERE chat_id=?", new Object[]{String.valueOf(_mClientChatId)});
    }

    public int[] getUserUnReadMessage() {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor;
        int[] mReturnData = new int[2];
        int mCount = 0;

        mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count " +
                "WHERE user_type_toggle=3" +
                " AND chat_type=1", null);

        if (mCursor != null && mCursor.getCount() != 0) {
            while (mCursor.moveToNext()) {
                mCount = mCount + mCursor.getInt(mCursor.getColumnIndexOrThrow("message_count"));
            }
            mReturnData[0] = mCount;
        } else {
            mReturnData[0] = 0;
        }

        mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count " +
                "WHERE user_type_toggle=3" +
                " AND chat_type=2", null);
        if (mCursor != null && mCursor.getCount() != 0) {
            mCount = 0;
            while (mCursor.moveToNext()) {
                mCount = mCount + mCursor.getInt(mCursor.getColumnIndexOrThrow("message_count"));
            }
            mReturnData[1] = mCount;
        } else {
            mReturnData[1] = 0;
        }
        return mReturnData;
    }

    /**
     * Insert the Notification Count
     *
     * @param _mTempChatId
     * @param keyType
     * @param chatNotiCount
     * @param dateNotiCount
     */
    public void updateChatDateNotification(String _mTempChatId, int keyType, int chatNotiCount, int dateNotiCount) {
        int _messageCount = 0;
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count " +
                "WHERE chat_id=?", new String[]{String.valueOf(_mTempChatId)});
        if (mCursor != null && mCursor.getCount() > 0 && mCursor.moveToNext()) {
            updateChatDateNotificationValue(_mTempChatId, chatNotiCount, dateNotiCount, keyType);
        } else {
            ContentValues mContentValues = new ContentValues();
            mContentValues.put("chat_id", _mTempChatId);
            mContentValues.put("message_count", _messageCount);
            mContentValues.put("user_type_toggle", keyType);
            if (chatNotiCount != 2)
                mContentValues.put(Constants.NOTIFICATION_CHAT, chatNotiCount);

            if (dateNotiCount != 2)
                mContentValues.put(Constants.NOTIFICATION_DATE, dateNotiCount);

            newChatID(mContentValues);
        }
    }

    /**
     * Counter to clear all Conversation Notification from client account
     */
    public void clearClientNotificationCounter(int typetab) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor;
        switch (typetab) {
            case 1:
                mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                        + "table_message_count "
                        + "WHERE user_type_toggle=3 "
                        + "AND " + Constants.NOTIFICATION_CHAT + ">0", null);

                if (mCursor != null && mCursor.getCount() != 0) {
                    Logger.e(TAG, "Found some existing notifications for client CHAT " + "==>Count ==> " + mCursor.getCount());
                    while (mCursor.moveToNext()) {
                        String chat_id = mCursor.getString(mCursor.getColumnIndexOrThrow("chat_id"));
                        Logger.e(TAG, "CLEAR THE CLIENT CHAT NOTIFICATION" + " FOR CHAT ID ==> " + chat_id);
                        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                                + "SET " + Constants.NOTIFICATION_CHAT + "=" + "0" + " "
                                + "WHERE chat_id=?", new Object[]{String.valueOf(chat_id)});
                    }

                } else {
                    Logger.e(TAG, "No Basic Notifications found for client chat");
                }
                break;
            case 2:
                mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                        + "table_message_count "
                        + "WHERE user_type_toggle=3 "
                        + "AND " + Constants.NOTIFICATION_DATE + ">0", null);

                if (mCursor != null && mCursor.getCount() != 0) {
                    Logger.e(TAG, "Found some existing notifications for client in date ==>" + " Count ==> " + mCursor.getCount());
                    while (mCursor.moveToNext()) {
                        String chat_id = mCursor.getString(mCursor.getColumnIndexOrThrow("chat_id"));
                        Logger.e(TAG, "CLEAR THE CLIENT DATE NOTIFICATION" + " FOR CHAT ID ==> " + chat_id);
                        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                                + "SET " + Constants.NOTIFICATION_DATE + "=" + "0" + " "
                                + "WHERE chat_id=?", new Object[]{String.valueOf(chat_id)});
                    }

                } else {
                    Logger.e(TAG, "No Basic Notifications found for client in date");
                }

                break;
        }
    }

    /**
     * Counter to clear all Conversation Notification from Cyvetix account
     */
    public void clearCyvetixNotificationCounter(int typetab) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor;
        switch (typetab) {
            case 1:
                mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                        + "table_message_count "
                        + "WHERE user_type_toggle=4 "
                        + "AND " + Constants.NOTIFICATION_CHAT + ">0", null);

                if (mCursor != null && mCursor.getCount() != 0) {
                    Logger.e(TAG, "Found some existing notifications for Cyvetix CHAT " + "==>Count ==> " + mCursor.getCount());
                    while (mCursor.moveToNext()) {
                        String chat_id = mCursor.getString(mCursor.getColumnIndexOrThrow("chat_id"));
                        Logger.e(TAG, "CLEAR THE CYVETIX CHAT NOTIFICATION" + " FOR CHAT ID ==> " + chat_id);
                        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                                + "SET " + Constants.NOTIFICATION_CHAT + "=" + "0" + " "
                                + "WHERE chat_id=?", new Object[]{String.valueOf(chat_id)});
                    }

                } else {
                    Logger.e(TAG, "No Basic Notifications found for Cyvetix chat");
                }
                break;
            case 2:
                mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                        + "table_message_count "
                        + "WHERE user_type_toggle=4 "
                        + "AND " + Constants.NOTIFICATION_DATE + ">0", null);

                if (mCursor != null && mCursor.getCount() != 0) {
                    Logger.e(TAG, "Found some existing notifications for Cyvetix in date ==>" + " Count ==> " + mCursor.getCount());
                    while (mCursor.moveToNext()) {
                        String chat_id = mCursor.getString(mCursor.getColumnIndexOrThrow("chat_id"));
                        Logger.e(TAG, "CLEAR THE CYVETIX DATE NOTIFICATION" + " FOR CHAT ID ==> " + chat_id);
                        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                                + "SET " + Constants.NOTIFICATION_DATE + "=" + "0" + " "
                                + "WHERE chat_id=?", new Object[]{String.valueOf(chat_id)});
                    }

                } else {
                    Logger.e(TAG, "No Basic Notifications found for Cyvetix in date");
                }

                break;
        }
    }

    public void moveChatNotificationToDate(String _mTempChatId) {

    }

    /**
     * Update Chat or Date Notification Value
     *
     * @param _mTempChatId
     * @param chatNotiCount
     * @param dateNotiCount
     * @param keyType
     */
    private void updateChatDateNotificationValue(String _mTempChatId, int chatNotiCount, int dateNotiCount, int keyType) {
        String toExecute = "";
        if (chatNotiCount != 2 && dateNotiCount != 2) {
            toExecute = "UPDATE table_message_count SET "
                    + Constants.NOTIFICATION_CHAT + "=" + chatNotiCount + ","
                    + Constants.NOTIFICATION_DATE + "=" + dateNotiCount + ","
                    + "user_type_toggle=" + keyType + " "
                    + "WHERE chat_id=?";
        } else if (chatNotiCount == 2 && dateNotiCount != 2) {
            toExecute = "UPDATE table_message_count SET "
                    + Constants.NOTIFICATION_DATE + "=" + dateNotiCount + ","
                    + "user_type_toggle"
                    + "=" + keyType + " "
                    + "WHERE chat_id=?";
        } else if (chatNotiCount != 2 && dateNotiCount == 2) {
            toExecute = "UPDATE table_message_count SET "
                    + Constants.NOTIFICATION_CHAT + "=" + chatNotiCount + ","
                    + "user_type_toggle=" + keyType + " "
                    + "WHERE chat_id=?";
        }
        // The chat id is bound only when a statement was built
        Object[] bindArgs = toExecute.isEmpty() ? new Object[0] : new Object[]{String.valueOf(_mTempChatId)};
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.execSQL(toExecute, bindArgs);
    }

    /**
     * Move Message to Date Tab
     *
     * @param _mTempChatId
     */
    public void moveMessagesToDate(String _mTempChatId) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.execSQL("UPDATE table_message_count "
                + "SET chat_type=2 "
                + "WHERE chat_id=?", new Object[]{String.valueOf(_mTempChatId)});
    }

    /**
     * Get Cyvetix Total Unread Message Count
     *
     * @return int[]
     * mReturnData[0] -> Chat Count
     * mReturnData[1] -> Date Count
     */
    public int[] getCyvetixUnReadMessage() {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor = null;
        int[] mReturnData = new int[2];
        int mCount = 0;

        try {
            mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count " +
                    "WHERE user_type_toggle=4" +
                    " AND chat_type=1", null);
        } catch (SQLiteException mSqLiteException) {
            Log.e(TAG, mSqLiteException.toString());
        }

        if (mCursor != null && mCursor.getCount() != 0) {
            while (mCursor.moveToNext()) {
                mCount = mCount + mCursor.getInt(mCursor.getColumnIndexOrThrow("message_count"));
            }
            mReturnData[0] = mCount;
        } else {
            mReturnData[0] = 0;
        }

        mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM table_message_count " +
                "WHERE user_type_toggle=4" +
                " AND chat_type=2", null);
        if (mCursor != null && mCursor.getCount() != 0) {
            mCount = 0;
            while (mCursor.moveToNext()) {
                mCount = mCount + mCursor.getInt(mCursor.getColumnIndexOrThrow("message_count"));
            }
            mReturnData[1] = mCount;
        } else {
            mReturnData[1] = 0;
        }
        return mReturnData;
    }

    /**
     * Get Chat Date Notification Count
     *
     * @return int[]
     * mReturnData[0] -> Chat Count
     * mReturnData[1] -> Date Count
     */
    public int[] getCyvetixChatDateNotification() {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                + "table_message_count WHERE "
                + "user_type_toggle"
                + "=4"
                + " AND " +
                "(" + Constants.NOTIFICATION_CHAT + "=1"
                + " OR " + Constants.NOTIFICATION_DATE + "=1)", null);
        int[] mReturnValue = new int[2];
        if (mCursor == null || mCursor.getCount() == 0) {
            mReturnValue[0] = 0;
            mReturnValue[1] = 0;
            return mReturnValue;
        } else {
            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    if (mCursor.getInt(
                            mCursor.getColumnIndexOrThrow(Constants.NOTIFICATION_CHAT)) == 1) {
                        mReturnValue[0] = 1;
                    }
                    if (mCursor.getInt(mCursor.getColumnIndexOrThrow(Constants.NOTIFICATION_DATE)) == 1) {
                        mReturnValue[1] = 1;
                    }
                }
            }
        }
        return mReturnValue;
    }

    /**
     * Get Client Unread Notification for Chat & Date
     * int[]
     * -> [0] Chat Basic
     * ->[1] Date Basic
     */
    public int[] getUserChatDateNotification() {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        Cursor mCursor = mSqLiteDatabase.rawQuery("SELECT * FROM "
                + "table_message_count WHERE " +
                "user_type_toggle=3" + "  AND ("
                + Constants.NOTIFICATION_CHAT + "=1"
                + " OR " + Constants.NOTIFICATION_DATE + "=1)", null);
        int[] mReturnValue = new int[2];
        if (mCursor == null || mCursor.getCount() == 0) {
            mReturnValue[0] = 0;
            mReturnValue[1] = 0;
            return mReturnValue;
        } else {
            if (mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    if (mCursor.getInt(
                            mCursor.getColumnIndexOrThrow(Constants.NOTIFICATION_CHAT)) == 1) {
                        mReturnValue[0] = 1;
                    }
                    if (mCursor.getInt(mCursor.getColumnIndexOrThrow(Constants.NOTIFICATION_DATE)) == 1) {
                        mReturnValue[1] = 1;
                    }
                }
            }
        }
        return mReturnValue;
    }

    /**
     * Reset Message Count
     *
     * @param mClientChatId
     * @param mType
     * @param mChatType
     */
    public void resetMessageCount(String mClientChatId, int mType, int mChatType) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.execSQL("UPDATE " +
                "table_message_count SET "
                + "message_count"
                + "=0 WHERE "
                + "chat_id=?", new Object[]{String.valueOf(mClientChatId)});
    }

    /**
     * Insert Data into Table
     *
     * @param _mContentValues
     */
    public void newChatID(ContentValues _mContentValues) {
        SQLiteDatabase mSqLiteDatabase = this.getWritableDatabase();
        mSqLiteDatabase.insert("table_message_count", null, _mContentValues);
    }
}
