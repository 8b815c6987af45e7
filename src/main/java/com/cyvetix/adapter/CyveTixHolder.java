/*
 * Caches the views of one list row: a rounded profile image, an info container and three labels.
 */
package com.cyvetix.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetix.utility.RoundedImageView;

class CyveTixHolder {
    RoundedImageView profileImageIV;
    LinearLayout userInfoLL;
    TextView usernameTV;
    TextView distanceTV;
    TextView availablityTV;
}
