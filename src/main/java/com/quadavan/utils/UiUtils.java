package com.quadavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadavan.BKSdk;
import com.quadavan.BKUIPrefComponents;
import com.quadavan.R;
import com.quadavan.activity.ActivityUtils;
import com.quadavan.activitymanager.BKActivityTypes;
import com.quadavan.uicomponents.BKUIAbsRatingBar;
import com.quadavan.uicomponents.BKUIEmojiBar;
import com.quadavan.uicomponents.BKUIRatingBar;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class contains different views creation or ui utilities functions.
 *
 */
public class UiUtils {

    /**
     * Utility method to determine button height to show based on button type.
     *
     * @param context
     * @param fullList<br>
     *            true to use the flow button height, false to use the action
     *                        button height
     *
     * @return returns button height
     */
    public static int getButtonHeight(Context context, boolean fullList) {
        // getDimension returns pixels as a float, and the cast truncates toward zero, so a
        // dimension of 47.9px becomes 47.
        return (int) (fullList ? context.getResources().getDimension(R.dimen.bk_action_flow_button_height)
                : context.getResources().getDimension(R.dimen.bk_action_button_height));
    }

    /**
     * Draws a filled oval 8dp square in the given color, e.g. 24x24 pixels at density 3.0, or 8x8
     * at 1.0. Any exception is printed and null is returned, so callers must handle null.
     */
    public static Bitmap createColorBitmap(int colorCode, Context context) {
        try {
            int alphaValue = Color.alpha(colorCode);
            float[] hsvColor = new float[3];
            Color.colorToHSV(colorCode, hsvColor);

            // The HSV results are not stored, so these brightness adjustments do not change the
            // drawn color; only colorCode reaches the drawable.
            hsvColor[2] = (float) (hsvColor[2] - .1);
            Color.HSVToColor(alphaValue, hsvColor);

            hsvColor[2] = (float) (hsvColor[2] + .3);
            Color.HSVToColor(alphaValue, hsvColor);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.OVAL);
            gradientDrawable.setColor(colorCode);

            StateListDrawable drawable = new StateListDrawable();
            // WILD_CARD matches every view state, so the same oval is shown whatever the state.
            drawable.addState(StateSet.WILD_CARD, gradientDrawable);
            float density = context.getResources().getDisplayMetrics().density;
            // Math.round keeps the size at least 1 pixel for densities of 0.0625 and up; a smaller
            // density gives 0 and createBitmap throws, which ends in the null return.
            Bitmap bitmap = Bitmap.createBitmap(Math.round(8 * density), Math.round(8 * density), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method is responsible in creating circle type drawable according to parameters
     * passed
     *
     * @param bgColor
     * @param colorStroke
     * @param needStroke  <br>
     *                    if true will create drawable with border, otherwise creates drawable
     *                    without color for border
     *
     * @return Drawable which is circle type
     */
    public static Drawable createCircleDrawable(int bgColor, int colorStroke, boolean needStroke) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.OVAL);
        gradientDrawable.setColor(bgColor);
        if (needStroke) {
            // The stroke width is 1 raw pixel, not dp, so it looks thinner on high-density
            // screens.
            gradientDrawable.setStroke(1, colorStroke);
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(StateSet.WILD_CARD, gradientDrawable);

        return drawable;
    }

    /**
     * This method is responsible in creating rectangle type drawable according to parameters
     * passed
     *
     * @param bgColor
     * @param colorStroke
     * @param needStroke  <br>
     *                    if true will create drawable with border, otherwise creates drawable
     *                    without color for border
     *
     * @return Drawable which is rectangle type
     */
    public static Drawable createRectDrawable(int bgColor, int colorStroke, boolean needStroke,
                                              BKActivityTypes activityTypes) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(bgColor);
        if (needStroke) {
            gradientDrawable.setStroke(1, colorStroke);
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(StateSet.WILD_CARD, gradientDrawable);

        return drawable;
    }

    /**
     * Utility method to convert string type to BKActivityType
     *
     * @param activityType <br>
     *                     ordinal of the activity type as string
     *
     * @return the matching activity type
     */
    public static BKActivityTypes parseActivityType(String activityType) {
        // The string must be a decimal ordinal. Non-numeric input throws NumberFormatException,
        // and a value outside 0..values().length-1 throws ArrayIndexOutOfBoundsException before
        // the switch is reached, so the default branch only catches constants not listed.
        int value = Integer.parseInt(activityType);
        switch (BKActivityTypes.values()[value]) {
            case ACTIVITY_ANY:
                return BKActivityTypes.ACTIVITY_ANY;
            case ACTIVITY_SURVEY:
                return BKActivityTypes.ACTIVITY_SURVEY;
            case ACTIVITY_RATINGS:
                return BKActivityTypes.ACTIVITY_RATINGS;
            case ACTIVITY_BANNER_AD:
                return BKActivityTypes.ACTIVITY_BANNER_AD;
            case ACTIVITY_FULLSCREEN_AD:
                return BKActivityTypes.ACTIVITY_FULLSCREEN_AD;
            case ACTIVITY_CUSTOM_AD:
                return BKActivityTypes.ACTIVITY_CUSTOM_AD;
            case ACTIVITY_OPINION_POLL:
                return BKActivityTypes.ACTIVITY_OPINION_POLL;
            case ACTIVITY_TUTORIAL:
                return BKActivityTypes.ACTIVITY_TUTORIAL;
            case ACTIVITY_IN_APP_MESSAGE:
                return BKActivityTypes.ACTIVITY_IN_APP_MESSAGE;
            case ACTIVITY_BADGES:
                return BKActivityTypes.ACTIVITY_BADGES;
            case ACTIVITY_SCREEN_TIPS:
                return BKActivityTypes.ACTIVITY_SCREEN_TIPS;
            case ACTIVITY_TRIVIA:
                return BKActivityTypes.ACTIVITY_TRIVIA;
            case ACTIVITY_WEB_COMPONENT:
                return BKActivityTypes.ACTIVITY_WEB_COMPONENT;
            case ACTIVITY_MINI_GAMES:
                return BKActivityTypes.ACTIVITY_MINI_GAMES;
            default:
                return BKActivityTypes.ACTIVITY_ANY;
        }

    }

    /**
     * This method joins two strings and returns joined string
     *
     * @param s1
     * @param s2
     *
     * @return the joined string
     */
    public static String concatStrings(String s1, String s2) {
        // A null argument appears as the text "null", e.g. ("a", null) gives "anull".
        return s1 + s2;
    }

    /**
     * Returns "" for a null or empty message. Only keys starting with "@" are replaced; other keys
     * are ignored.
     */
    public static String replacePlaceholders(String message, Map<String, Object> placeHolders) {
        String outMsg = "";

        if (message != null && message.length() != 0) {
            outMsg = message;
            if (placeHolders != null) {
                Set<String> keys = placeHolders.keySet();
                for (String key : keys) {
                    if (key.startsWith("@") && outMsg.contains(key)) {
                        // Key and value are taken literally. A null value throws
                        // NullPointerException.
                        outMsg = outMsg.replace(key, placeHolders.get(key).toString());
                    }
                }
            }
        }

        return outMsg;
    }

    /**
     * This method join all strings in the list data structure with comma and
     * returns resultant joined string. Example input ["a","b","c"] Example
     * output "a,b,c"
     *
     * @param stringList
     *
     * @return the joined string, or an empty string for a null or empty list
     */
    public static String joinWithComma(List<String> stringList) {
        String joinedString = "";

        if (stringList == null || stringList.size() == 0) {
            return joinedString;
        }

        StringBuilder str = new StringBuilder();

        // The comma goes after every element but the last, e.g. ["a","b"] gives "a,b". Null
        // elements are written as "null".
        for (int i = 0; i < stringList.size(); i++) {
            if (i == stringList.size() - 1) {
                str.append(stringList.get(i));
            } else {
                str.append(stringList.get(i));
                str.append(",");
            }
        }
        joinedString = str.toString();

        return joinedString;
    }

    /**
     * This method loads image from drawable resource folder
     *
     * @param context
     * @param resId
     * @param imageView
     * @param isGlideTransform
     */
    public static void loadResourceImage(Context context, int resId, ImageView imageView, boolean isGlideTransform) {

            if (isGlideTransform) {
                // When isGlideTransform is true, the library request option noTransformation() is applied
                // before loading into the view.
                Glide.with(context).load(resId).apply(com.bumptech.glide.request.RequestOptions.noTransformation()).into(imageView);
            } else {
                Glide.with(context).load(resId).into(imageView);
            }

    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void loadImageUri(Context context, String uri, ImageView imageView, boolean isGlideTransform) {
        if (isGlideTransform) {
            // Uri.parse throws NullPointerException on a null uri string.
            Glide.with(context).load(Uri.parse(uri)).apply(com.bumptech.glide.request.RequestOptions.noTransformation()).into(imageView);
        } else {
            Glide.with(context).load(Uri.parse(uri)).into(imageView);
        }
    }

    /**
     * This method returns true/false based on app storage is enabled or not
     *
     * @param context
     *
     * @return true if app memory storage is enabled
     */
    public static boolean isAppMemoryStorageEnabled(Context context) {
        // The preference defaults to true when it has never been stored.
        return AppPreferences.getInstance(context).getBoolean("bkStorageAppMemory", true);
    }

    /**
     * True when the SDK's files (the push zips among them) go to external storage, which needs
     * the storage permission: InboxManager.getAppStorageDirectory picks it when app memory storage is enabled.
     */
    public static boolean requiresStoragePermission(Context context) {
        return isAppMemoryStorageEnabled(context);
    }

    /**
     * Checks if is advertisement.
     *
     * @param activityType the activity type
     *
     * @return true, if is advertisement..
     */
    public static boolean isBannerOrCustomAd(BKActivityTypes activityType) {
        boolean isAdvertisement = false;
        if (activityType == BKActivityTypes.ACTIVITY_BANNER_AD || activityType == BKActivityTypes.ACTIVITY_CUSTOM_AD) {
            isAdvertisement = true;
        }
        return isAdvertisement;
    }

    /**
     * The frame of the dialog-like screens: a dimmed full-screen layout with the card (vertical,
     * padded, white and rounded) centred on it, 85% of the screen wide.
     */
    public static RelativeLayout createDimmedCardLayout(Context context, LinearLayout card) {
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.setBackgroundColor(0x99000000);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) ActivityUtils.dpToPx(16, context);
        card.setPadding(padding, padding, padding, padding);
        card.setBackground(createRoundedRectDrawable(Color.WHITE, Color.LTGRAY, true));
        RelativeLayout.LayoutParams cardParams = new RelativeLayout.LayoutParams(
                ActivityUtils.getScreenSizePx(true, 85, context), ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(card, cardParams);
        return root;
    }

    /**
     * The close button at the top right of a card; with an activity type, the host's UI
     * preferences style it as that screen's skip button.
     */
    public static void addCloseButton(Context context, LinearLayout card, View.OnClickListener listener,
                                      BKActivityTypes styledAs) {
        ImageButton close = new ImageButton(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(listener);
        if (styledAs != null && BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForImageButton(close, styledAs,
                    BKUIPrefComponents.BKActivityImageButtonTypes.BKACTIVITY_SKIP_BUTTON);
        }
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.gravity = Gravity.END;
        card.addView(close, closeParams);
    }

    /**
     * A centred black text of a card, padded above and below; with an activity type, the host's UI
     * preferences style it as that screen's text of the given type.
     */
    public static TextView createCardText(Context context, String text, int sizeSp, BKActivityTypes styledAs,
                                          BKUIPrefComponents.BKActivityTextViewTypes type) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) ActivityUtils.dpToPx(8, context);
        textView.setPadding(0, padding, 0, padding);
        if (styledAs != null && BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setPreferencesForTextView(textView, styledAs, type);
        }
        return textView;
    }

    private static final int[] EMOJI_COLORS = {0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF7CB342, 0xFF2E7D32};

    /**
     * The star bar, or with emoji the five-emoji bar, of a screen: the images come from the host's
     * UI preferences (one pair for stars, five for emojis), otherwise plain circles sizeDp wide:
     * gold and grey stars, or one colour per emoji position with grey for the positions not chosen.
     */
    public static BKUIAbsRatingBar createRatingBar(Context context, BKActivityTypes activityType, boolean emoji, int sizeDp) {
        List<Bitmap> on = new ArrayList<>();
        List<Bitmap> off = new ArrayList<>();
        if (BKSdk.getInstance().uiPreferences != null) {
            BKSdk.getInstance().uiPreferences.setRatingSelectorResource(on, off, activityType, emoji
                    ? BKUIPrefComponents.BKActivityRatingTypes.BKACTIVITY_EMOJI_RATING
                    : BKUIPrefComponents.BKActivityRatingTypes.BKACTIVITY_STAR_RATING);
        }
        int needed = emoji ? 5 : 1;
        if (on.size() < needed || off.size() < needed) {
            on.clear();
            off.clear();
            int size = (int) ActivityUtils.dpToPx(sizeDp, context);
            for (int i = 0; i < needed; i++) {
                on.add(createCircle(emoji ? EMOJI_COLORS[i] : 0xFFFFB300, size));
                off.add(createCircle(Color.LTGRAY, size));
            }
        }
        if (emoji) {
            return new BKUIEmojiBar(context, on, off);
        }
        return new BKUIRatingBar(context, on.get(0), off.get(0));
    }

    private static Bitmap createCircle(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f - 2, paint);
        return bitmap;
    }

    public static Drawable createRoundedRectDrawable(int bgColor, int colorStroke, boolean needStroke) {

        GradientDrawable gradientDrawable = new GradientDrawable();
        // The corner radius is 8 raw pixels, not scaled by density.
        gradientDrawable.setCornerRadius(8.0f);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setColor(bgColor);
        if (needStroke) {
            gradientDrawable.setStroke(1, colorStroke);
        }
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(StateSet.WILD_CARD, gradientDrawable);

        return drawable;
    }

    public static String nullToEmpty(String value) {
        String emptyString = value;
        if (value == null) {
            emptyString = "";
        }
        return emptyString;
    }

    /**
     * Split the string and return as list of strings with separator space.
     * <p>
     * Example input "a b c" is split as ["a","b","c"]
     *
     * @param string input string
     *
     * @return list of strings
     */
    public static List<String> splitWords(String string) {
        List<String> words = new ArrayList<String>();
        // Splits on space, tab, newline, carriage return and form feed, and runs of these give no
        // empty tokens. A null string throws NullPointerException.
        StringTokenizer st = new StringTokenizer(string);
        while (st.hasMoreElements()) {
            words.add(st.nextToken());
        }
        return words;
    }

    /**
     * Utility method to convert list of integers to array of integers
     *
     * @param integers input integer list
     *
     * @return output integer array
     */
    public static int[] toIntArray(List<Integer> integers) {
        // Null or empty input returns a new empty array, never null.
        int[] buttonTextColors = new int[] {};
        if (integers != null && integers.size() != 0) {
            buttonTextColors = new int[integers.size()];
            for (int i = 0; i < integers.size(); i++) {
                // Unboxing throws NullPointerException if the list holds a null element.
                buttonTextColors[i] = integers.get(i);
            }
        }
        return buttonTextColors;
    }
}
