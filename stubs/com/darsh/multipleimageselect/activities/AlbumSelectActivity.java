/*
 * Stand-in for com.darsh.multipleimageselect.activities.AlbumSelectActivity (MultipleImageSelect
 * library, not served). Lists the images of MediaStore, newest first, asking for the storage
 * permission when it is missing; the user ticks up to the "limit" extra (10 if absent) and Done
 * returns them as an ArrayList of Image in the "images" extra with RESULT_OK. Back cancels.
 */
package com.darsh.multipleimageselect.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.darsh.multipleimageselect.models.Image;

import java.util.ArrayList;

/**
 * Unlike the library's activity, which first lists albums and then opens the images of the chosen
 * one, this stub puts every MediaStore image, newest first, in one flat checkable list. Ticks past
 * the limit are undone, and the count above the list shows the checked items against the limit,
 * such as 3/10. Done returns the checked images, each flagged isSelected. If the storage
 * permission is refused, the list stays empty and Done returns an empty list.
 */
public class AlbumSelectActivity extends Activity {

    private static final int REQUEST_PERMISSION = 1000;

    private final ArrayList<Image> mImages = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mImageLV;
    private TextView mCountTV;
    private int mLimit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLimit = getIntent().getIntExtra("limit", 10);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mCountTV = new TextView(this);
        mImageLV = new ListView(this);
        mImageLV.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        mImageLV.setAdapter(mAdapter);
        Button doneBT = new Button(this);
        doneBT.setText(android.R.string.ok);
        root.addView(mCountTV);
        root.addView(mImageLV, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(doneBT);
        setContentView(root);

        mImageLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tick beyond the limit is taken back.
                if (mImageLV.getCheckedItemCount() > mLimit) {
                    mImageLV.setItemChecked(position, false);
                }
                showCount();
            }
        });
        doneBT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> picked = new ArrayList<>();
                for (int i = 0; i < mImages.size(); i++) {
                    if (mImageLV.isItemChecked(i)) {
                        mImages.get(i).isSelected = true;
                        picked.add(mImages.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("images", picked));
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION);
        }
        showCount();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        mImages.clear();
        mAdapter.clear();
        while (cursor.moveToNext()) {
            Image image = new Image(cursor.getLong(0), cursor.getString(1), cursor.getString(2), false);
            mImages.add(image);
            mAdapter.add(image.name);
        }
        cursor.close();
        showCount();
    }

    private void showCount() {
        mCountTV.setText(mImageLV.getCheckedItemCount() + "/" + mLimit);
    }
}
