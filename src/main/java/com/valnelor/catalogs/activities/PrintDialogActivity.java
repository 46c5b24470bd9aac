/*
 * Shows the page image whose URI is the intent's data in an ImageView that fills the screen, with
 * no other controls.
 */
package com.valnelor.catalogs.activities;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows the page image named in the intent data, where the system has no print framework.
 */
public class PrintDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        // The image is loaded straight from the data URI; with no data the view stays empty.
        imageView.setImageURI(getIntent().getData());
        setContentView(imageView);
    }
}
