/*
 * Lists reject reasons, each held in a LanguageData entry, as rows with a label and a checkbox,
 * reusing the language list item layout. getView recycles rows through a RejectHolder stored in
 * the view tag, then sets the text from mLanguage and the checked state from mIsSelected.
 */
package com.cyvetix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyvetix.R;
import com.cyvetix.data.LanguageData;

import java.util.ArrayList;

public class RejectReasonAdapter extends BaseAdapter{

    private ArrayList<LanguageData> languageDatas;
    private Context mContext;

    public RejectReasonAdapter(ArrayList<LanguageData> language, Context mContext){
        this.languageDatas=language;
        this.mContext=mContext;
    }

    @Override
    public int getCount() {
        return languageDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return languageDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's position doubles as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RejectHolder rejectHolder;

        // Recycled rows keep their holder in the view tag, so findViewById runs only once for each
        // row view.
        if (convertView==null){
            convertView= LayoutInflater.from(mContext).inflate(R.layout.list_item_language,null);
            rejectHolder=new RejectHolder(convertView);
            convertView.setTag(rejectHolder);
        }else {
            rejectHolder= (RejectHolder) convertView.getTag();
        }

        rejectHolder.rejectReasonTV.setText(languageDatas.get(position).mLanguage);
        rejectHolder.rejectSelectCB.setChecked(languageDatas.get(position).mIsSelected);

        return convertView;
    }

}
