/*
 * A progress dialog with no title and no cancel, placed in the horizontal centre, showing the
 * bk_custom_progressbar layout with an optional message line.
 */
package com.quadavan.uicomponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadavan.R;

public class BKUIProgressDialog extends Dialog {

    TextView messageView;

    public BKUIProgressDialog(Context context) {
        super(context);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wlp);
        window.setBackgroundDrawableResource(R.drawable.bk_dialog_shadow);
        setTitle(null);
        // The back key cannot dismiss the dialog, so the code that shows it must also dismiss it.
        setCancelable(false);
        setOnCancelListener(null);
        // The window feature has to be requested before setContentView below, because requesting
        // it after content is added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mView = inflater.inflate(R.layout.bk_custom_progressbar, null);
        messageView = (TextView) mView.findViewById(R.id.progressBarText);
        setContentView(mView);

    }


    public void setMessage(String message, String messageTextColor) {
        if (messageView != null) {
            if (TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.GONE);

            } else {
                messageView.setText(message);
                // messageTextColor must be a string that Color.parseColor accepts, such as
                // "#RRGGBB", or an IllegalArgumentException is thrown.
                messageView.setTextColor(Color.parseColor(messageTextColor));
            }


        }
    }
}
