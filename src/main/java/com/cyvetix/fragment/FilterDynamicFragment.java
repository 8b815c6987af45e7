/*
 * Builds, in code, one card of selectable filter values for a single filter key passed as the data
 * argument. The card is a title followed by rows of pill-shaped TextViews, and a pill moves to a
 * new row when the screen width runs out. Tapping a pill toggles its id in the shared
 * AppData.filterKeyDatas list, restyles it red or gray, and mirrors the choice into selectedDatum,
 * which getSelectedData returns. Ids the argument lists as selected are marked when the pills are
 * created. resetAll removes this key's entries and greys every pill.
 */
package com.cyvetix.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.data.FilterKeyData;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.response.filter.key.values.Value;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;

public class FilterDynamicFragment extends BaseFragment implements View.OnClickListener {

    private LinearLayout mRootView;
    /**
     * keyData is the filter key with all its values; selectedDatum carries the same key but only
     * the values currently chosen on this card.
     */
    private Datum keyData, selectedDatum;
    private AppData mAppData;
    private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    private final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a data argument holding a Datum, because keyData.getKey() is called a few lines
        // below.
        keyData = (Datum) getArguments().getSerializable("data");
        selectedDatum = new Datum();
        // AppData is the application object, so filterKeyDatas is the same list for every instance
        // of this card.
        mAppData = (AppData) getActivity().getApplicationContext();
        selectedDatum.setKey(keyData.getKey());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The parent is built even when keyData is null, which gives an empty card.
        createParent();
        if (keyData != null) {
            addChilds();
        }
        return mRootView;
    }

    private void createParent() {
        // PARENT
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Margins and padding here are raw pixels, not dp, so their visual size changes with
        // screen density.
        parentParams.setMargins(0, 15, 0, 0);
        mRootView = new LinearLayout(getActivity());
        mRootView.setLayoutParams(parentParams);
        int PARENT_PADDING = 10;
        mRootView.setPadding(PARENT_PADDING, PARENT_PADDING, PARENT_PADDING, PARENT_PADDING);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackground(getResources().getDrawable(R.drawable.shape_rounded_rectangle));
    }

    private void addChilds() {
        // The title uses the key's display text. As a non-value it gets no tag, no listener and
        // text size 14.
        TextView txtTitle = createTextView(null, keyData.getKey().getVal(), null, keyData.getKey().getVal(), false);
        txtTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        mRootView.addView(txtTitle);

        LinearLayout childLayout = createChildLayout();
        // childLayoutLength is the width still free in the current row, starting at the screen
        // width minus 20.
        int childLayoutLength = getAvailableSpace();
        mRootView.addView(childLayout);
        for (Value value : keyData.getValue()) {
            TextView txtView = createTextView(value.getId(), value.getVal(), R.drawable.layer_list_gray_circular, keyData.getKey().getId(), true);
            // Each pill is measured against the full available width, then 30 px are added as
            // spacing before the result is compared with what is left in the row.
            int childLength = getWidth(txtView, getAvailableSpace());
            childLength = childLength + 30;
            // Example: on a 1080 px screen a row starts with 1060 free. A pill measuring 300
            // leaves 730; a next pill measuring 700 needs 730, which is not less than 730, so it
            // starts a new row. A pill is always placed when its row is empty, even if it is wider
            // than the row.
            if (childLength >= childLayoutLength && childLayout.getChildCount() > 0) {
                childLayout = createChildLayout();
                childLayoutLength = getAvailableSpace();
                mRootView.addView(childLayout);
            }
            childLayout.addView(txtView);
            childLayoutLength -= childLength;
        }
    }

    /**
     * Builds either the title or a value pill. For values, key is the filter key id, and the tag
     * id-key is what onClick splits to recover both.
     */
    private TextView createTextView(String id, String text, Integer drawable, String key, boolean isvalue) {
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        int textViewMargin = 8;
        textViewParams.setMargins(textViewMargin, 0, textViewMargin, 0);

        TextView txtView = new TextView(getActivity());
        txtView.setLayoutParams(textViewParams);
        txtView.setText(text);
        txtView.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
        int setPadding = 15;
        txtView.setPadding(setPadding, 10, setPadding, 10);

        if (isvalue) {
            txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
            txtView.setBackgroundResource(R.drawable.layer_list_gray_circular);
            // Preselects values that the server marked as selected. setDataInList toggles, so it
            // is only called for an id not already present in AppData.
            if (keyData.getSelectedValIds() != null && keyData.getSelectedValIds().size() > 0) {
                for (int i = 0; i < keyData.getSelectedValIds().size(); i++) {
                    if (keyData.getSelectedValIds().get(i).equals(id)) {
                        if (!isIdStored(key, id)) {
                            setDataInList(key, id, txtView);
                        }
                        // Preselected ids are recorded in selectedDatum whether or not AppData
                        // already held them.
                        updateSelectedValue(id, txtView.getText().toString(), true);
                        txtView.setBackgroundResource(R.drawable.octal_back_red);
                        txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
                    }
                }
            }
            txtView.setTag(id + "-" + key);
            txtView.setOnClickListener(this);
        } else {
            int setTextSize = 14;
            txtView.setTextSize(setTextSize);
        }

        return txtView;
    }

    private LinearLayout createChildLayout() {
        LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        childParams.setMargins(15, 20, 0, 20);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(childParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * Screen width in pixels minus 20, ignoring the card's own padding and margins.
     */
    private int getAvailableSpace() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels - 20;
    }

    private int getWidth(View view, int wrapContent) {
        // AT_MOST lets the pill take its natural width up to the limit, and the UNSPECIFIED height
        // puts no vertical limit on the measurement.
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(wrapContent, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredWidth();
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView && view.getTag() != null) {
            // The tag is split on the dash, giving the value id first and the key id second.
            String[] idKey = ((String) view.getTag()).split("-");
            String id = idKey[0];
            String key = idKey[1];
            // setDataInList toggles first, so isIdStored then reports the new state and
            // selectedDatum follows it.
            setDataInList(key, id, view);
            updateSelectedValue(id, ((TextView) view).getText().toString(), isIdStored(key, id));
        }
    }

    /**
     * An id already present under key is removed and greyed, and the key entry is dropped once its
     * list is empty. A known key without the id gets the id appended, and an unknown key gets a
     * new entry. Nothing happens when filterKeyDatas is null.
     */
    private void setDataInList(String key, String id, View view) {
        boolean isDataFound = false;
        boolean isKeyFound = false;
        if (mAppData.filterKeyDatas != null) {
            for (int i = 0; i < mAppData.filterKeyDatas.size(); i++) {
                if (mAppData.filterKeyDatas.get(i).key.equals(key)) {
                    isKeyFound = true;
                    if (mAppData.filterKeyDatas.get(i).id != null) {
                        for (int j = 0; j < mAppData.filterKeyDatas.get(i).id.size(); j++) {
                            if (mAppData.filterKeyDatas.get(i).id.get(j).equals(id)) {
                                isDataFound = true;
                                // deselect item
                                if (mAppData.filterKeyDatas.get(i).id.size() > 0) {
                                    mAppData.filterKeyDatas.get(i).id.remove(j);
                                    ((TextView) view).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
                                    view.setBackgroundResource(R.drawable.layer_list_gray_circular);
                                    if (mAppData.filterKeyDatas.get(i).id.size() == 0) {
                                        mAppData.filterKeyDatas.remove(i);
                                        break;
                                    }
                                } else {
                                    mAppData.filterKeyDatas.remove(i);
                                }
                            }
                        }
                    }
                    // Only the first entry with this key is examined in this pass.
                    break;
                }
            }

            if (!isKeyFound) {
                FilterKeyData filterKeyData = new FilterKeyData();
                filterKeyData.key = key;
                filterKeyData.id = new ArrayList<>();
                filterKeyData.id.add(id);
                // Marks the id as handled so the add pass below is skipped.
                isDataFound = true;
                mAppData.filterKeyDatas.add(filterKeyData);
                selectItem(view);
            }
            // Reached when the key exists but lacks the id; the id is then appended to the entry
            // for that key and the pill turns red.
            if (!isDataFound) {
                if (mAppData.filterKeyDatas.size() > 0) {
                    for (int i = 0; i < mAppData.filterKeyDatas.size(); i++) {
                        if (mAppData.filterKeyDatas.get(i).key.equals(key)) {
                            if (mAppData.filterKeyDatas.get(i).id == null) {
                                mAppData.filterKeyDatas.get(i).id = new ArrayList<>();
                                mAppData.filterKeyDatas.get(i).id.add(id);
                                selectItem(view);
                            } else {
                                mAppData.filterKeyDatas.get(i).id.add(id);
                                selectItem(view);
                            }
                        }
                    }
                }
            }
        }
    }

    private void selectItem(View view) {
        ((TextView) view).setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        view.setBackgroundResource(R.drawable.octal_back_red);
    }

    /**
     * True when any entry for key has a non-null id list containing id.
     */
    private boolean isIdStored(String key, String id) {
        if (mAppData.filterKeyDatas != null) {
            for (FilterKeyData data : mAppData.filterKeyDatas) {
                if (data.key.equals(key) && data.id != null && data.id.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the value list without id, then adds it again at the end if selected. Example:
     * values a, b with b selected gives a, b; with b deselected it gives only a.
     */
    private void updateSelectedValue(String id, String text, boolean selected) {
        ArrayList<Value> values = new ArrayList<>();
        if (selectedDatum.getValue() != null) {
            for (Value value : selectedDatum.getValue()) {
                if (!id.equals(value.getId())) {
                    values.add(value);
                }
            }
        }
        if (selected) {
            values.add(new Value(id, text));
        }
        selectedDatum.setValue(values);
    }

    /**
     * Recurses into nested rows and greys only tagged TextViews, so the untagged title keeps its
     * colour.
     */
    private void disableAllChild(LinearLayout layout) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.getChildAt(i);
                if (view instanceof LinearLayout) {
                    disableAllChild((LinearLayout) view);
                } else if (view instanceof TextView && view.getTag() != null) {
                    ((TextView) view).setTextColor(ContextCompat.getColor(getActivity(), R.color.gray));
                    view.setBackgroundResource(R.drawable.layer_list_gray_circular);
                }
            }
        }
    }

    @Override
    public void resetAll() {
        super.resetAll();
        // Clears the selected filter data and this key's entries in filterKeyDatas, and greys
        // every tagged pill.
        mAppData.selectedFilterData.clear();
        if (mAppData.filterKeyDatas != null) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = mAppData.filterKeyDatas.size() - 1; i >= 0; i--) {
                // Entries are matched by the key id, which is the key that taps and preselection
                // store.
                if (mAppData.filterKeyDatas.get(i).key.equals(keyData.getKey().getId())) {
                    mAppData.filterKeyDatas.remove(i);
                }
            }
        }
        if (mRootView != null) {
            disableAllChild(mRootView);
        }
        // Uses a new empty list rather than null, so later updateSelectedValue calls start from no
        // selection.
        selectedDatum.setValue(new ArrayList<>());
    }

    @Override
    public Datum getSelectedData() {
        return selectedDatum;
    }

    @Override
    public ArrayList<FilterKeyData> getSelectedList() {
        return mAppData.filterKeyDatas;
    }
}
