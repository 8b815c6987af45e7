/*
 * Lets the user tick one or more languages from a searchable list and hands the choice back.
 * onCreateView copies the app-wide list from AppData into mLanguageDataList. When no entry there
 * is ticked, it loads the languages string array with nothing ticked instead. The view is built
 * once and reused on later calls. Typing filters into mSearchedData, which holds the same
 * LanguageData objects, so ticks made while searching also land in the full list. Done writes
 * copies back to AppData and reports to the target fragment, but only if at least one language is
 * ticked; the back button leaves AppData unchanged.
 */
package com.cyvetix.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.adapter.ChooseLanguageAdapter;
import com.cyvetix.application.AppData;
import com.cyvetix.data.LanguageData;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooseLanguageFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private EditText mSearchTV;
    private ListView mLanguageLV;
    private LinearLayout mBackIV;
    private TextView mDoneBT;
    private ArrayList<LanguageData> mLanguageDataList;
    private ChooseLanguageAdapter mChooseLanguageAdapter;
    private ArrayList<LanguageData> mSearchedData;
    /**
     * Scratch list for onTextChanged, holding each language's prefix at that language's index; it
     * is emptied after every pass.
     */
    ArrayList<String> trimTextCont = new ArrayList<>();
    private String mTrimText = "";
    private AppData mAppData;
    /**
     * True while mChooseLanguageAdapter over the full list is the installed adapter, so
     * setLanguageAdapter can notify it instead of replacing it; every switch to a filtered adapter
     * sets it false.
     */
    private boolean mIsAdapterSet;
    /**
     * First visible row, updated by the scroll listener and used to restore the scroll position
     * when a new full-list adapter is installed.
     */
    private int firstItem = 0;
    private View mView, mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and lists are built only the first time, so coming back to this fragment keeps
        // the earlier ticks and search state.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_language_select, null);
            mSearchedData = new ArrayList<>();
            mRootView = mView;
            mAppData = (AppData) getActivity().getApplicationContext();

            // Copies each entry rather than sharing the objects, so ticks made here do not reach
            // AppData until returnLanguages runs.
            mLanguageDataList = new ArrayList<>();
            if (mAppData.mLanguageData.size() > 0) {
                for (int i = 0; i < mAppData.mLanguageData.size(); i++) {
                    LanguageData languageData = new LanguageData();
                    languageData.mIsSelected = mAppData.mLanguageData.get(i).mIsSelected;
                    languageData.mLanguage = mAppData.mLanguageData.get(i).mLanguage;
                    mLanguageDataList.add(languageData);
                }
            }

            initEmptyLanguageList();
            initUI(mView);
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setTracker(mAppData.getDefaultTracker(), "Choose Language Screen");
        // A new adapter is installed on every resume, over the filtered list while the search box
        // has text, and otherwise over the full list, which setLanguageAdapter() then only notifies.
        if (mSearchTV.getText().toString().length() > 0) {
            mIsAdapterSet = false;
            mLanguageLV.setAdapter(new ChooseLanguageAdapter(getActivity(), mSearchedData));
        } else {
            mIsAdapterSet = true;
            mChooseLanguageAdapter = new ChooseLanguageAdapter(getActivity(), mLanguageDataList);
            mLanguageLV.setAdapter(mChooseLanguageAdapter);
        }
        mLanguageLV.deferNotifyDataSetChanged();
    }

    /**
     * Checks every AppData entry; when none is ticked, including when AppData holds no entries,
     * the copied list is discarded and rebuilt from R.array.languages with all entries unticked.
     */
    private void initEmptyLanguageList() {
        boolean isNothingSelected = true;
        int i;
        for (i = 0; i < mAppData.mLanguageData.size(); i++) {
            if (mAppData.mLanguageData.get(i).mIsSelected) {
                isNothingSelected = false;
            }
        }

        if (isNothingSelected) {
            mLanguageDataList.clear();
            List<String> mLanguageList = Arrays.asList(getResources().getStringArray(R.array.languages));
            for (i = 0; i < mLanguageList.size(); i++) {
                LanguageData data = new LanguageData();
                data.mIsSelected = false;
                data.mLanguage = mLanguageList.get(i);
                mLanguageDataList.add(data);
            }
        }
    }

    private void initUI(View mView) {
        mSearchTV = (EditText) mView.findViewById(R.id.searchTV);
        mLanguageLV = (ListView) mView.findViewById(R.id.languageLV);
        mBackIV = (LinearLayout) mView.findViewById(R.id.backLL);
        mDoneBT = (TextView) mView.findViewById(R.id.doneTV);

        mSearchTV.addTextChangedListener(this);
        mSearchTV.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        mDoneBT.setOnClickListener(this);
        mBackIV.setOnClickListener(this);

        // mIsAdapterSet is still false here, so this installs the first full-list adapter and
        // selects row 1.
        setLanguageAdapter(1);
        mLanguageLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                firstItem = firstVisibleItem;

            }
        });

        mLanguageLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // While searching, position indexes mSearchedData; otherwise it indexes
                // mLanguageDataList.
                if (mSearchTV.getText().toString().length() > 0) {

                    if (mSearchedData.size() > 0) {
                        if (mSearchedData.get(position).mIsSelected) {
                            mSearchedData.get(position).mIsSelected = false;
                        } else {
                            mSearchedData.get(position).mIsSelected = true;
                        }

                        // Marks the installed adapter as not the full-list one, so the next
                        // full-list update installs a fresh adapter.
                        mIsAdapterSet = false;
                        mLanguageLV.setAdapter(new ChooseLanguageAdapter(getActivity(), mSearchedData));
                    }
                } else {
                    // With an empty box the filter keeps every entry in its original order, so a
                    // row position here matches mLanguageDataList even when a filtered adapter is
                    // still shown.
                    if (mLanguageDataList.get(position).mIsSelected) {
                        mLanguageDataList.get(position).mIsSelected = false;
                    } else {
                        mLanguageDataList.get(position).mIsSelected = true;
                    }

                    // Notifies the existing full-list adapter, or, after a filtered adapter,
                    // installs a new one scrolled back to the first visible row.
                    setLanguageAdapter(firstItem);
                }
            }
        });
    }

    /**
     * The position argument is used only when a new adapter is installed; a plain notify keeps the
     * current scroll.
     */
    private void setLanguageAdapter(int position) {
        if (mIsAdapterSet) {
            mChooseLanguageAdapter.notifyDataSetChanged();
        } else {
            mIsAdapterSet = true;
            mChooseLanguageAdapter = new ChooseLanguageAdapter(getActivity(), mLanguageDataList);
            mLanguageLV.setAdapter(mChooseLanguageAdapter);
            mLanguageLV.setSelection(position);
        }
    }

    @Override
    public void onBackPressed() {
        getActivity().getSupportFragmentManager()
                .popBackStack();
    }

    /**
     * Replaces AppData's list with fresh copies of the current ticks. It then passes
     * mLanguageDataList itself, with RESULT_OK and the target request code, to the target fragment
     * when that target is a BaseFragment.
     */
    private void returnLanguages() {
        mAppData.mLanguageData.clear();
        for (int i = 0; i < mLanguageDataList.size(); i++) {
            LanguageData languageData = new LanguageData();
            languageData.mIsSelected = mLanguageDataList.get(i).mIsSelected;
            languageData.mLanguage = mLanguageDataList.get(i).mLanguage;
            mAppData.mLanguageData.add(languageData);
        }
        if (getTargetFragment() instanceof BaseFragment) {
            BaseFragment targetFragment = (BaseFragment) getTargetFragment();
            targetFragment.onFragmentResult(getTargetRequestCode(), Activity.RESULT_OK, mLanguageDataList);
        }
    }

    /**
     * Scans the whole list; returns true if any entry is ticked, and false for an empty list.
     */
    private boolean anyLangSelected() {
        boolean isAnyLangSelected = false;
        for (int i = 0; i < mLanguageDataList.size(); i++) {
            if (mLanguageDataList.get(i).mIsSelected) {
                isAnyLangSelected = true;
            }
        }
        return isAnyLangSelected;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneTV:
                // Done is refused with a snackbar while nothing is ticked; otherwise the selection
                // is saved before the fragment is popped.
                if (!anyLangSelected()) {
                    Utils.getInstance()
                            .showSnackBar(mRootView, getString(R.string.Please_select_at_least_one_language));
                } else {
                    returnLanguages();
                    getActivity().getSupportFragmentManager()
                            .popBackStack();
                }
                break;
            // Pops without calling returnLanguages, so AppData keeps its earlier selection.
            case R.id.backLL:
                getActivity().getSupportFragmentManager()
                        .popBackStack();
                break;
        }
    }

    @Override
    public void popBackStack() {
        // Same guard as Done, but leaving through onBackPressed saves nothing to AppData.
        if (!anyLangSelected()) {
            Utils.getInstance().showSnackBar(mRootView, getString(R.string.Please_select_at_least_one_language));
        } else {
            onBackPressed();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Matches case-insensitively on prefix: for each language at least as long as the query, its
     * first s.length() characters are compared with the query. For "en", "English" gives "En" and
     * matches, while "Spanish" gives "Sp" and does not. A language shorter than the query yields
     * "" and fails. An empty query makes every prefix "" and keeps all languages.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mLanguageDataList != null) {
            String changedText = s + "";
            mSearchedData.clear();
            for (int i = 0; i < mLanguageDataList.size(); i++) {
                for (int j = 0; j < s.length(); j++) {
                    if (mLanguageDataList.get(i).mLanguage.length() >= s.length()) {
                        mTrimText = mTrimText + mLanguageDataList.get(i).mLanguage.charAt(j);
                    }
                }

                trimTextCont.add(i, mTrimText);
                mTrimText = "";

                if (trimTextCont.get(i).equalsIgnoreCase(changedText)) {
                    // Adds the same object, not a copy, so toggling it in the filtered list
                    // changes mLanguageDataList too.
                    mSearchedData.add(mLanguageDataList.get(i));
                }
            }

            trimTextCont.clear();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mSearchedData != null) {
            mIsAdapterSet = false;
            mLanguageLV.setAdapter(new ChooseLanguageAdapter(getActivity(), mSearchedData));
        }
    }
}
