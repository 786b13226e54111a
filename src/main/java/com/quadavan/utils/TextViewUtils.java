package com.quadavan.utils;

import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains helper methods to manipulate with TextView for different use cases
 *
 */
public class TextViewUtils {
    /**
     * This method is responsible in adding maximum length to edittext which it receives
     *
     * @param mEditText
     * @param maxLength
     */
    public static void setMaxLength(EditText mEditText, int maxLength) {
        if (mEditText != null) {
            List<InputFilter> filters = new ArrayList<InputFilter>();
            // The existing filters are kept and the length filter is added last, so calling this
            // twice stacks two limits and the smaller one applies.
            filters.addAll(Arrays.asList(mEditText.getFilters()));
            filters.add(new InputFilter.LengthFilter(maxLength));
            InputFilter[] fArray = new InputFilter[filters.size()];
            int index = 0;
            for (InputFilter filter : filters) {
                fArray[index++] = filter;
            }
            mEditText.setFilters(fArray);
        } else {
            // A null view is only logged, never thrown.
            BKUtilLogger.showErrorLog("bk_test", "editText id null, can't set max length");
        }
    }

    /**
     * This method is responsible in adding html text to a textview
     *
     * @param textView
     * @param message
     */
    @SuppressWarnings("deprecation")
    public static void setHtmlText(TextView textView, String message) {
        if (textView != null && message != null) {
            // LinkMovementMethod makes links in the HTML clickable; without it the links would
            // show but not respond to taps.
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            // The deprecated single-argument fromHtml is used, hence the warning suppression. A
            // null view or message leaves the view unchanged.
            textView.setText(Html.fromHtml(message));
        }
    }
}
