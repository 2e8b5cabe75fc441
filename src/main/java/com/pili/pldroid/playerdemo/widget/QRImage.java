/*
 * Image view that, when built with attributes, shows a 500×500 QR code of a fixed link drawn by
 * ZXingUtils, and opens that link with an ACTION_VIEW intent on long press.
 */
package com.pili.pldroid.playerdemo.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.pili.pldroid.playerdemo.utils.ZXingUtils;

public class QRImage extends AppCompatImageView {
    private String link = "http://203.0.113.10:8088/?gbook=";

    public QRImage(Context context) {
        super(context);
    }

    public QRImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageBitmap(ZXingUtils.createQRImage(link, 500, 500));
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the intent.
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }
        });
    }


}
