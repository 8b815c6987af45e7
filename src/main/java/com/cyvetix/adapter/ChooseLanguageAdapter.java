/*
 * Lists languages, each with a checkbox that shows its selection state, read from a shared
 * LanguageData list. When the list is empty the adapter still reports one row and draws it as a
 * red not-found message with the checkbox hidden. The row holder keeps the text view's original
 * colours so language rows can restore them.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.data.LanguageData;

import java.util.ArrayList;

public class ChooseLanguageAdapter extends BaseAdapter
{
    private Context mContext;
    private ArrayList<LanguageData> mLanguageDataList;

    public ChooseLanguageAdapter(Context context, ArrayList<LanguageData> languageDataList)
    {
        mContext = context;
        mLanguageDataList = languageDataList;

    }

    public int getCount()
    {
        // An empty list reports one row so the not-found message is drawn; three languages report
        // three rows.
        return (mLanguageDataList.size() == 0) ? 1 : mLanguageDataList.size();
    }

    /**
     * The position is used directly as the list index, so this only works when the list is
     * non-empty.
     */
    public Object getItem(int position) {
        return mLanguageDataList.get(position);
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        LanguageHolder mLanguageHolder;
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_language, null);
            mLanguageHolder = new LanguageHolder();
            mLanguageHolder.mLanguageCB = (CheckBox) convertView.findViewById(R.id.languageCB);
            mLanguageHolder.mLanguageTV = (TextView)  convertView.findViewById(R.id.languageTV);
            // Captured once from the freshly inflated view, before any red is applied, so it holds
            // the layout's own colours.
            mLanguageHolder.mDefaultTextColors = mLanguageHolder.mLanguageTV.getTextColors();
            convertView.setTag(mLanguageHolder);
        }
        else
        {
            mLanguageHolder = (LanguageHolder) convertView.getTag();
        }
        // The red colour set here is undone for language rows, so a recycled row does not keep
        // it after the list fills.
        if(mLanguageDataList.size() == 0)
        {
            mLanguageHolder.mLanguageTV.setText(mContext.getText(R.string.language_not_found));
            mLanguageHolder.mLanguageTV.setTextColor(ContextCompat.getColor(mContext, R.color.red));
            // INVISIBLE hides the checkbox but keeps its space in the row.
            mLanguageHolder.mLanguageCB.setVisibility(View.INVISIBLE);
        }
        else
        {
            // Made visible again because a recycled not-found row had it hidden.
            mLanguageHolder.mLanguageCB.setVisibility(View.VISIBLE);
            mLanguageHolder.mLanguageTV.setTextColor(mLanguageHolder.mDefaultTextColors);
            mLanguageHolder.mLanguageTV.setText(mLanguageDataList.get(position).mLanguage);
            // The checkbox only mirrors mIsSelected; this adapter does not write clicks back to
            // the list.
            mLanguageHolder.mLanguageCB.setChecked(mLanguageDataList.get(position).mIsSelected);
        }

        return convertView;
    }

    class LanguageHolder
    {
        public CheckBox mLanguageCB;
        public TextView mLanguageTV;
        public ColorStateList mDefaultTextColors;
    }
}
