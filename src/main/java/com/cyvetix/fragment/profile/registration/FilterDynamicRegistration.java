/*
 * Builds, in code, a rounded vertical panel for the single Datum passed in the arguments under
 * "data". The panel has a title line, then one tappable chip per value, wrapped into horizontal
 * rows by comparing each chip's measured width with the row space left. Selection is
 * single-choice. A tap clears the highlight on every chip in every row, marks the tapped chip red,
 * and stores the choice in two places: selectedDatum's value and the app-wide
 * datumListData.valueHolderList, which keeps one entry per key id. A value whose id equals the
 * first of keyData's selected ids is selected while the chips are built. resetAll removes the
 * highlight and empties selectedDatum's value.
 */
package com.cyvetix.fragment.profile.registration;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.R;
import com.cyvetix.application.AppData;
import com.cyvetix.data.DatumListData;
import com.cyvetix.data.DatumValueHolder;
import com.cyvetix.fragment.BaseFragment;
import com.cyvetix.response.filter.key.values.Datum;
import com.cyvetix.response.filter.key.values.Value;
import com.cyvetix.utility.Logger;
import com.cyvetix.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterDynamicRegistration extends BaseFragment implements View.OnClickListener {

    private Datum keyData;
    private final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT, MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
    private LinearLayout mRootView;
    private Datum selectedDatum;
    private AppData mAppData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keyData = (Datum) getArguments().getSerializable("data");
        // selectedDatum holds the same key as keyData from the start; its value list is filled
        // only when a chip is selected.
        selectedDatum = new Datum();
        mAppData = (AppData) getActivity().getApplicationContext();
        selectedDatum.setKey(keyData.getKey());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        createParent();
        if (keyData != null) {
            addChilds();
            Logger.e("LIST ONCREATE", "true");
        }
        return mRootView;
    }

    private void createParent() {
        LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        parentParams.setMargins(0, 15, 0, 0);
        mRootView = new LinearLayout(getActivity());
        mRootView.setLayoutParams(parentParams);

        int PARENT_PADDING = 10;
        mRootView.setPadding(PARENT_PADDING, PARENT_PADDING, PARENT_PADDING, PARENT_PADDING);
        mRootView.setOrientation(LinearLayout.VERTICAL);
        mRootView.setBackground(getResources().getDrawable(R.drawable.shape_rounded_rectangle));
    }

    private void addChilds() {
        // The title uses the key's val as both text and keyID, with a null id and no listener. It
        // can never match a preselected id and gets no tag, so disableAllChild leaves its black
        // colour alone.
        TextView txtTitle = createTextView(null, keyData.getKey().getVal(), null, keyData.getKey().getVal(), false);
        txtTitle.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        mRootView.addView(txtTitle);
        txtTitle.setSingleLine(true);
        LinearLayout childLayout = createChildLayout();
        // childLayoutLength is the width still free in the current row. It starts at the full
        // available width and shrinks by each chip's width plus spacing.
        int childLayoutLength = getAvailableSpace();
        mRootView.addView(childLayout);
        for (Value value : keyData.getValue()) {
            TextView txtView = createTextView(value.getId(), value.getVal(), R.drawable.layer_list_gray_circular, keyData.getKey().getId(), true);
            // Each chip is measured against the whole available width with AT_MOST, so a very long
            // value is capped at one row's width.
            int childLength = getWidth(txtView, getAvailableSpace());
            // account for the item's horizontal margins and padding
            childLength = childLength + 10 + 20;
            // A new row starts only when the chip does not fit and the current row already holds a
            // chip, so an oversized chip still sits alone in a row. Example on a 1080-pixel
            // screen: 1060 is free; chips measuring 300 each count as 330, and after three chips
            // 70 is left. The fourth chip (330 >= 70) opens a new row with 1060 free again.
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
     * Builds one single-line TextView with 10-pixel side margins and 20/10 padding. These are the
     * 10 and 20 added per chip in the row-wrapping step.
     */
    private TextView createTextView(String id, String text, Integer drawable, String keyID, boolean setListener) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.setMargins(10, 0, 10, 0);
        TextView txtView = new TextView(getActivity());
        txtView.setLayoutParams(params);
        txtView.setText(text);
        txtView.setSingleLine(true);

        txtView.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
        txtView.setPadding(20, 10, 20, 10);
        if (keyData != null) {
            // Preselection compares only the first entry of getSelectedValIds. When it matches,
            // the choice is also written to the app-wide list during view creation, not only on a
            // tap.
            if (id != null && keyData.getSelectedValIds() != null && keyData.getSelectedValIds().size() > 0 && keyData.getSelectedValIds().get(0).equals(id)) {
                selectedDatum.setValue(Arrays.asList(new Value(id, txtView.getText().toString())));
                setDataInList(keyID, id, txtView);
                // selectItem resets only chips already added to the panel; this chip is not
                // attached yet, so it keeps the red highlight.
                selectItem(txtView);
                txtView.setBackgroundResource(R.drawable.octal_back_red);
            } else if (drawable != null) {
                txtView.setBackground(getResources().getDrawable(drawable));
            }
        }
        txtView.setTypeface(Utils.getInstance().getTypeFaceRegular(getActivity()));
        if (setListener) {
            // The tag "id-keyID" is the only way onClick recovers both ids, and disableAllChild
            // treats any tagged TextView as a chip. The split assumes neither part contains a
            // hyphen.
            txtView.setTag(id + "-" + keyID);
            txtView.setOnClickListener(this);
        } else {
            // Only the non-clickable title gets the fixed text size of 14.
            txtView.setTextSize(14);
        }
        return txtView;
    }

    private LinearLayout createChildLayout() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(5, 10, 0, 10);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(params);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return linearLayout;
    }

    /**
     * Screen width in pixels minus 20, the parent panel's 10-pixel padding on each side; all sizes
     * here are raw pixels.
     */
    private int getAvailableSpace() {
        return (int) (getResources().getDisplayMetrics().widthPixels - (10 + 10));
    }

    private int getWidth(View view, int parentWidth) {
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Height is UNSPECIFIED, so only the width result is used. A single-line chip reports its
        // text width plus padding, up to parentWidth.
        view.measure(widthMeasureSpec, heightMeasureSpec);
        return view.getMeasuredWidth();
    }

    @Override
    public void onClick(View v) {
        // Only tagged TextViews, meaning chips, react. The title has no tag.
        if (v instanceof TextView) {
            if (v.getTag() != null) {
                selectItem(v);
                // For example a tag "12-5" gives id "12" and keyID "5".
                String[] idKey = ((String) v.getTag()).split("-");
                String id = idKey[0];
                String keyID = idKey[1];
                // selectItem runs first so the other chips are reset before this one is recorded
                // and highlighted.
                setDataInList(keyID, id, v);
                selectedDatum.setValue(Arrays.asList(new Value(id, ((TextView) v).getText().toString())));
            }
        }
    }

    /**
     * Nothing is recorded when valueHolderList is null. Otherwise the first entry with the same
     * keyId is replaced by a fresh holder, or a new one is appended, so each key keeps at most one
     * chosen value.
     */
    private void setDataInList(String keyID, String id, View v) {
        boolean isDataFound = false;
        DatumValueHolder value;
        if (mAppData.datumListData.valueHolderList != null) {
            for (int i = 0; i < mAppData.datumListData.valueHolderList.size(); i++) {
                if (mAppData.datumListData.valueHolderList.get(i).keyId.equals(keyID)) {
                    value = new DatumValueHolder();
                    value.id = id;
                    value.keyId = keyID;
                    value.value = ((TextView) v).getText().toString();
                    mAppData.datumListData.valueHolderList.set(i, value);
                    isDataFound = true;
                    break;
                }
            }
            if (!isDataFound) {
                value = new DatumValueHolder();
                value.id = id;
                value.keyId = keyID;
                value.value = ((TextView) v).getText().toString();
                mAppData.datumListData.valueHolderList.add(value);
            }
        }
    }

    private void selectItem(View view) {
        // Resets every chip in every row before highlighting the given view, which keeps at most
        // one chip red.
        disableAllChild(mRootView);
        ((TextView) view).setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        view.setBackgroundResource(R.drawable.octal_back_red);
    }

    /**
     * Recurses into the row layouts. Only tagged TextViews are restored to gray, so the title
     * keeps its own colour.
     */
    private void disableAllChild(LinearLayout layout) {
        if (layout != null) {
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                if (child instanceof LinearLayout) {
                    disableAllChild((LinearLayout) child);
                } else {
                    if (child instanceof TextView && child.getTag() != null) {
                        ((TextView) child).setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_gray));
                        child.setBackgroundResource(R.drawable.layer_list_gray_circular);
                    }
                }
            }
        }
    }

    @Override
    public void resetAll() {
        super.resetAll();
        disableAllChild(mRootView);
        // Only the on-screen highlight and selectedDatum's value are cleared here.
        selectedDatum.setValue(new ArrayList<Value>());
    }

    @Override
    public Datum getSelectedData() {
        return selectedDatum;
    }

    @Override
    public DatumListData getSelectedList() {
        // Returns the shared application-wide object, not a copy owned by this fragment.
        return mAppData.datumListData;
    }
}
