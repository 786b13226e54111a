/*
 * Turns a push payload Bundle into a posted Android notification built from custom RemoteViews
 * layouts, with action buttons, colours and click intents that open BKPushRedirectionActivity.
 * showActivityNotification either shows a plain push or finds a per-activity folder, downloading
 * and unzipping it on a new thread when it is absent. loadNotificationData then reads json.txt and
 * routes by layoutType to showSimpleNotification, showNotification or a GIF notification. The
 * static appContext, notificationManager and activityDirPath are shared by all instances, while
 * layoutType, buttonCount and unitData carry state between calls. addActionButtons must run before
 * populateNotificationViews, which reads buttonCount, and the display paths end in
 * finishNotification.
 */
package com.quadavan.push.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

import com.quadavan.AuthManager;
import com.quadavan.R;
import com.quadavan.activity.inappmessage.BitmapUtils;
import com.quadavan.core.log.CoreLogger;
import com.quadavan.core.network.FileDownloader;
import com.quadavan.core.util.CoreUtils;
import com.quadavan.core.util.JsonUtils;
import com.quadavan.core.util.StreamUtils;
import com.quadavan.core.util.ZipUtils;
import com.quadavan.inbox.InboxManager;
import com.quadavan.push.BKPushRedirectionActivity;
import com.quadavan.push.NotificationDispatcher;
import com.quadavan.utils.BKUtilLogger;
import com.quadavan.utils.UiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationBuilder {

	/**
	 * The push payload. applyTextColor, applyBackgroundColor, setHeaderAndSummary and the carousel
	 * code read this field even when a method was handed a different bundle parameter.
	 */
	private final Bundle bundleData;
	/**
	 * Static, and overwritten by every constructor call, so all instances and the static helpers
	 * use the context of the most recently built instance.
	 */
	public static Context appContext;
	/**
	 * Stays empty when the bundle has no "alert" key; used as the plain content text of every
	 * builder.
	 */
	private String alertText = "";
	/**
	 * Defaults to an empty JSON object; it is forwarded unchanged as the "appData" extra of every
	 * redirect intent.
	 */
	private String appDataJson = "{}";// appData payload json
	/**
	 * Set by loadNotificationData from the unit's "layoutType", and forced to "simple-push" by
	 * showSimpleNotification when no image is given. Other methods compare it to choose views,
	 * line counts and click targets.
	 */
	private String layoutType = "";// layout
	/**
	 * Written by addActionButtons and read by populateNotificationViews to choose maximum text
	 * lines, so buttons must be added first.
	 */
	private int buttonCount = 0;
	/**
	 * Stays null when the package icon cannot be found or decoded; setHeaderAndSummary then leaves
	 * the header icon unchanged.
	 */
	private Bitmap appIconBitmap;
	/**
	 * Static; reassigned from appContext each time a notification is shown.
	 */
	public static NotificationManagerCompat notificationManager;
	/**
	 * Static folder that image and json.txt names are resolved against. showActivityNotification
	 * assigns it only after its containment check passes, and the value persists across instances
	 * until the next assignment.
	 */
	private static String activityDirPath = "";// directory of the extracted push activity files
	/**
	 * The parsed "Unit" object from json.txt, or null for a push without a zip;
	 * showSimpleNotification passes it to addActionButtons as the fallback button source.
	 */
	private JSONObject unitData;

	/*
	 * constructor
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public PushNotificationBuilder(Context context, Bundle data) {
		this.bundleData = data;
		appContext = context;
		PackageManager packageManager = context.getPackageManager();
		try {
			// On API 26 and above the icon comes from BitmapUtils.AppIcon; below that the icon
			// resource id is decoded directly, and decodeResource returns null when that resource
			// is not a bitmap.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				appIconBitmap = BitmapUtils.AppIcon.getBitmap(packageManager, context.getPackageName());
			else {
				appIconBitmap = BitmapFactory.decodeResource(appContext.getResources(),
						packageManager.getApplicationInfo(context.getPackageName(), 0).icon);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// With a null bundle the defaults above stay in place.
		if (bundleData != null) {
			if (bundleData.containsKey("alert")) {
				alertText = bundleData.getString("alert");
			}
			if (bundleData.containsKey("appData")) {
				appDataJson = bundleData.getString("appData");
			}
		}
	}

	/**
	 * Returns true only when the key exists with a non-empty string that is not "null" in any
	 * letter case; for example "NULL" and "" both give false. Any exception, such as a null
	 * bundle, also gives false.
	 */
	private boolean hasValue(Bundle bundle, String key) {
		boolean status = false;
		try {
			if (bundle.containsKey(key) && !TextUtils.isEmpty(bundle.getString(key))
					&& !bundle.getString(key).toLowerCase().equals("null"))
				status = true;
		} catch (Exception e) {

		}
		return status;
	}

	/**
	 * Compares canonical paths, which resolve ".." segments and symbolic links. A separator is
	 * appended to the base so that "/x/act" does not count as inside "/x/ac". The base folder
	 * itself is not inside itself: "/x/ac" does not start with "/x/ac/", so it returns false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			// A path that cannot be canonicalised is treated as outside.
			return false;
		}
	}

	/**
	 * Makes taps on the big image and on the main layout open the redirect activity with no button
	 * action.
	 */
	private void bindClickIntent(int notificationId, RemoteViews remoteViews, String actIdDirName) {

		Intent openAppIntent = createRedirectIntent(actIdDirName, notificationId, appContext, bundleData);

		// A fresh request code per PendingIntent keeps it distinct, since PendingIntent matching
		// ignores extras and FLAG_UPDATE_CURRENT would otherwise overwrite the extras of an
		// earlier intent with the same target.
		PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
				PushNotificationUtils.nextRequestCode(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		remoteViews.setOnClickPendingIntent(R.id.push_image, openAppPendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.main_push_layout, openAppPendingIntent);
	}

	/**
	 * The container is made visible first so that counts 1 to 4 show it; count 0 then hides it
	 * again. Counts above 4 fall to default and leave each button's visibility as setButtonContent
	 * set it.
	 */
	private void setButtonVisibility(RemoteViews remoteViews, int buttonCount) {
		remoteViews.setViewVisibility(R.id.main_buttons_layout, View.VISIBLE);
		switch (buttonCount) {
		case 0:
			remoteViews.setViewVisibility(R.id.main_buttons_layout, View.GONE);
			break;
		case 1:
			remoteViews.setViewVisibility(R.id.button1_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button2_layout, View.GONE);
			// Buttons 3 and 4 sit in the second row, so hiding the row hides them without touching
			// them one by one.
			remoteViews.setViewVisibility(R.id.second_row_button_layout, View.GONE);
			break;
		case 2:
			remoteViews.setViewVisibility(R.id.button1_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button2_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.second_row_button_layout, View.GONE);
			break;
		case 3:
			remoteViews.setViewVisibility(R.id.button1_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button2_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.second_row_button_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button3_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button4_layout, View.GONE);
			break;
		case 4:
			remoteViews.setViewVisibility(R.id.button1_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button2_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.second_row_button_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button3_layout, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.button4_layout, View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the body-tap intent; the action extra is empty here and createButtonIntent replaces
	 * it. The "bk" and "bk_mdata" strings are copied as they are and may be null when absent.
	 */
	private Intent createRedirectIntent(String actIdDirName, int notificationId, Context context, Bundle bundle) {
		String bundleStr = bundle.getString("bk");
		Intent intent = new Intent(context, BKPushRedirectionActivity.class);
		intent.putExtra("appData", appDataJson);
		intent.putExtra("action", "");
		intent.putExtra("bundle", bundleStr);
		intent.putExtra("layoutType", layoutType);
		intent.putExtra("notifId", notificationId);
		intent.putExtra("actIdDirName", actIdDirName);
		String bkMetaDataVal = bundle.getString("bk_mdata");
		intent.putExtra("bkMetadata", bkMetaDataVal);
		// "isLocal" is forwarded as true whenever the key exists, whatever its value.
		if (bundle.containsKey("isLocal"))
			intent.putExtra("isLocal", true);
		return intent;
	}

	private Intent createButtonIntent(String actIdDirName, int notificationId, Context context, Bundle bundle,
			String buttonAction, String buttonId) {
		// Reuses every redirect extra, then overwrites "action" with the button's action and adds
		// its id.
		Intent intent = createRedirectIntent(actIdDirName, notificationId, context, bundle);
		intent.putExtra("action", buttonAction);
		intent.putExtra("buttonId", buttonId);		return intent;
	}

	/*
	 * get sound uri of the raw sound resource, default notification sound if it is missing
	 */
	private Uri getSoundUri(String sound, Context context) {
		Uri soundUri = null;
		if (sound != null) {
			int soundId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
			CoreLogger.debug("Sound file" + sound + " Uri:" + soundUri);
			if (soundId == 0) {
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/"
						+ soundId);
			}
		}
		return soundUri;

	}

	/**
	 * With title "Shop" and "sTxt" "Sale" this returns "Shop . Sale"; without a usable "sTxt" it
	 * returns "Shop". The same string is used as the group key, so pushes with equal title and
	 * "sTxt" share a group.
	 */
	private String buildSummaryText(String title, Bundle bundle) {
		if (hasValue(bundle, "sTxt"))
			return String.format("%1$s . %2$s", title, bundle.getString("sTxt"));
		return title;
	}

	/**
	 * Like bindClickIntent, but only the banner image gets the tap intent.
	 */
	private void setBannerClick(int notificationId, RemoteViews remoteViews, String actIdDirName) {
		Intent openAppIntent = createRedirectIntent(actIdDirName, notificationId, appContext, bundleData);
		PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
				PushNotificationUtils.nextRequestCode(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.push_image, openAppPendingIntent);
		CoreLogger.debug("prepareBannerNotification notify ");
	}

	/**
	 * Non-local pushes report their statuses first, and any error there is swallowed so the pool
	 * still advances. The bundle is then removed from the dispatcher pool and the next pooled push
	 * is shown.
	 */
	private void finishNotification(Bundle bundle) {
		if (!bundle.containsKey("isLocal")) {
			try {
				AuthManager authManager = new AuthManager(appContext);
				authManager.sendLocalPushStatuses(appContext, true);
			} catch (Exception e) {
			}
		}
		NotificationDispatcher.removeFromPool(bundle);
		NotificationDispatcher.showPooledNotification(appContext);
	}

	private static void applySmallIcon(Bundle bundle, Context context, NotificationCompat.Builder builder) {
		try {
			int iconId = NotificationDispatcher.pushHandler.resolveIconId(bundle, context);
			// Integer.MIN_VALUE means the handler has no icon for this push, so the default icon
			// is used instead. Errors from the handler are ignored and leave the icon unset.
			if (iconId == Integer.MIN_VALUE) {
				builder.setSmallIcon(PushNotificationUtils.getDefaultIcon(context));
			} else {
				builder.setSmallIcon(iconId);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Integer.MIN_VALUE from the handler means no accent colour, leaving the builder's colour
	 * unset; the caller runs this only on API 21 and above.
	 */
	private static void applyAlternateColor(Bundle bundle, NotificationCompat.Builder builder) {
		int accentColor = NotificationDispatcher.pushHandler.resolveColor(bundle, appContext);
		if (accentColor != Integer.MIN_VALUE)
			builder.setColor(accentColor);
	}

	/*
	 * set notification values
	 */
	private void populateNotificationViews(Bundle bundle, NotificationCompat.Builder builder, RemoteViews collapsedRemoteViews,
			RemoteViews remoteViews, Bitmap appIconBitmap, PendingIntent openAppPendingIntent) {

		// Plain title and alert text are the defaults. A non-empty "etitle" or "emsg" replaces
		// them and switches that field to HTML rendering.
		String notificationTextTitle = PushNotificationUtils.getTitle(bundle, appContext);
		String notificationText = alertText;
		boolean enableHtmlTitle = false;
		boolean enableHtmlMessage = false;
		// use Html values
		if (bundle.containsKey("etitle") && !bundle.getString("etitle").isEmpty()) {
			notificationTextTitle = bundle.getString("etitle");
			enableHtmlTitle = true;
		}
		if (bundle.containsKey("emsg") && !bundle.getString("emsg").isEmpty()) {
			notificationText = bundle.getString("emsg");
			enableHtmlMessage = true;
		}
		// Text goes to both the bordered and the borderless text views, because the "border" check
		// further down decides which container is visible.
		setTextOrHtml(collapsedRemoteViews, R.id.push_title_text, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(collapsedRemoteViews, R.id.push_msg_text, notificationText, enableHtmlMessage);
		setTextOrHtml(collapsedRemoteViews, R.id.push_title_text_border, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(collapsedRemoteViews, R.id.push_msg_text_border, notificationText, enableHtmlMessage);

		// pending intent for click action
		collapsedRemoteViews.setOnClickPendingIntent(R.id.base_layout, openAppPendingIntent);

		// set text color
		applyTextColor(collapsedRemoteViews, R.id.push_title_text_border, "tColor");
		applyTextColor(collapsedRemoteViews, R.id.push_msg_text_border, "mColor");
		applyTextColor(collapsedRemoteViews, R.id.push_title_text, "tColor");
		applyTextColor(collapsedRemoteViews, R.id.push_msg_text, "mColor");

		// set background
		applyBackgroundColor(collapsedRemoteViews, R.id.base_layout);

		// set colors and text for expanded view
		setTextOrHtml(remoteViews, R.id.push_title_text, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(remoteViews, R.id.push_msg_text, notificationText, enableHtmlMessage);

		setTextOrHtml(remoteViews, R.id.push_title_text_border, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(remoteViews, R.id.push_msg_text_border, notificationText, enableHtmlMessage);

		// pending intent for click action
		remoteViews.setOnClickPendingIntent(R.id.base_layout, openAppPendingIntent);

		// set text color
		applyTextColor(remoteViews, R.id.push_title_text_border, "tColor");
		applyTextColor(remoteViews, R.id.push_msg_text_border, "mColor");
		applyTextColor(remoteViews, R.id.push_title_text, "tColor");
		applyTextColor(remoteViews, R.id.push_msg_text, "mColor");

		// set background
		applyBackgroundColor(remoteViews, layoutType.equals("carousel") ? R.id.carousel_data_layout : R.id.base_layout);
		try {
			// Line limits depend on layout and button count, and 0 leaves the layout's own limit.
			// For example simple-push with no buttons gets a two-line title and an untouched
			// message, and big-image with three buttons gets one line each.
			int maxTitleLines = 0;
			int maxMsgLines = 0;
			if (layoutType.equals("inline-image")) {
				// inline image uses the same lines for every button count
				maxTitleLines = 1;
				maxMsgLines = 2;
			} else if (layoutType.equals("simple-push") || layoutType.equals("icon")) {
				// setting maxlines for simple and icon layout
				switch (buttonCount) {
				case 0:
					maxTitleLines = 2;
					maxMsgLines = 0;
					break;
				case 1:
					maxTitleLines = 2;
					maxMsgLines = 3;
					break;
				case 2:
					maxTitleLines = 2;
					maxMsgLines = 3;
					break;
				default:
					maxTitleLines = 1;
					maxMsgLines = 2;
					break;
				}
			} else {
				// other layouts
				if (buttonCount > 2) {
					maxTitleLines = 1;
					maxMsgLines = 1;
				} else {
					maxTitleLines = 1;
					maxMsgLines = 2;
				}
			}

			if (maxTitleLines != 0) {
				remoteViews.setInt(R.id.push_title_text, "setMaxLines", maxTitleLines);
				remoteViews.setInt(R.id.push_title_text_border, "setMaxLines", maxTitleLines);
			}
			if (maxMsgLines != 0) {
				remoteViews.setInt(R.id.push_msg_text, "setMaxLines", maxMsgLines);
				remoteViews.setInt(R.id.push_msg_text_border, "setMaxLines", maxMsgLines);
			}
		} catch (Exception e) {
			BKUtilLogger.showExceptionLog(e);
		}

		// setting maxlines for collapsed view
		collapsedRemoteViews.setInt(R.id.push_title_text, "setMaxLines", 1);
		collapsedRemoteViews.setInt(R.id.push_title_text_border, "setMaxLines", 1);
		collapsedRemoteViews.setInt(R.id.push_msg_text, "setMaxLines", 1);
		collapsedRemoteViews.setInt(R.id.push_msg_text_border, "setMaxLines", 1);

		// heads-up view settings
		RemoteViews headsUpRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.collapsed_push_layout);
		setTextOrHtml(headsUpRemoteViews, R.id.push_title_text, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(headsUpRemoteViews, R.id.push_msg_text, notificationText, enableHtmlMessage);

		setTextOrHtml(headsUpRemoteViews, R.id.push_title_text_border, notificationTextTitle, enableHtmlTitle);
		setTextOrHtml(headsUpRemoteViews, R.id.push_msg_text_border, notificationText, enableHtmlMessage);

		// pending intent for click action
		headsUpRemoteViews.setOnClickPendingIntent(R.id.base_layout, openAppPendingIntent);
		// setting maxlines for heads-up view
		headsUpRemoteViews.setInt(R.id.push_title_text, "setMaxLines", 1);
		headsUpRemoteViews.setInt(R.id.push_title_text_border, "setMaxLines", 1);
		headsUpRemoteViews.setInt(R.id.push_msg_text, "setMaxLines", 1);
		headsUpRemoteViews.setInt(R.id.push_msg_text_border, "setMaxLines", 1);
		headsUpRemoteViews.setViewVisibility(R.id.main_push_header_layout, View.GONE);
		headsUpRemoteViews.setViewVisibility(R.id.bottom_icon_image, View.GONE);
		headsUpRemoteViews.setViewVisibility(R.id.text_content_border_less, View.VISIBLE);
		headsUpRemoteViews.setViewVisibility(R.id.text_content_border, View.GONE);

		applyTextColor(headsUpRemoteViews, R.id.push_title_text_border, "tColor");
		applyTextColor(headsUpRemoteViews, R.id.push_msg_text_border, "mColor");
		applyTextColor(headsUpRemoteViews, R.id.push_title_text, "tColor");
		applyTextColor(headsUpRemoteViews, R.id.push_msg_text, "mColor");
		applyBackgroundColor(headsUpRemoteViews, R.id.base_layout);

		// set category and alternate color
		if (Build.VERSION.SDK_INT >= 21) {
			// "msg" is the value of Notification.CATEGORY_MESSAGE.
			builder.setCategory("msg");
			applyAlternateColor(bundle, builder);
		}
		applySmallIcon(bundle, appContext, builder);
		NotificationChannelHelper.configure(appContext, builder);
		// The custom collapsed, expanded and heads-up views replace the standard notification
		// template.
		if (Build.VERSION.SDK_INT >= 16) {
			builder.setCustomContentView(collapsedRemoteViews);
			builder.setCustomBigContentView(remoteViews);
			builder.setCustomHeadsUpContentView(headsUpRemoteViews);
		}
		boolean noBorder = false;
		try {
			// Only a "border" value that parses to 1 turns the system-drawn frame on; a value that
			// does not parse lands in the catch and keeps the custom header.
			if (bundle.containsKey("border")
					&& Integer.parseInt(bundle.getString("border")) == 1) {
				if (Build.VERSION.SDK_INT >= 16)
					noBorder = true;
			}

		} catch (Exception e) {
			noBorder = false;
			BKUtilLogger.showExceptionLog(e);
		}

		// set app icon unless the layout shows its own icon
		if (!layoutType.equalsIgnoreCase("icon") && !layoutType.equalsIgnoreCase("inline-image")) {
			collapsedRemoteViews.setImageViewBitmap(R.id.app_icon_image, appIconBitmap);
			remoteViews.setImageViewBitmap(R.id.app_icon_image, appIconBitmap);
		}
		// hide top layout if border is 1
		if (noBorder) {
			collapsedRemoteViews.setViewVisibility(R.id.main_push_header_layout, View.GONE);
			collapsedRemoteViews.setViewVisibility(R.id.bottom_icon_image, View.GONE);

			remoteViews.setViewVisibility(R.id.main_push_header_layout, View.GONE);
			remoteViews.setViewVisibility(R.id.bottom_icon_image, View.GONE);

			collapsedRemoteViews.setViewVisibility(R.id.text_content_border_less, View.GONE);
			collapsedRemoteViews.setViewVisibility(R.id.text_content_border, View.VISIBLE);

			remoteViews.setViewVisibility(R.id.text_content_border, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.text_content_border_less, View.GONE);

			// DecoratedCustomViewStyle makes the system draw its own header around the custom
			// views, which is why the custom header and bottom icon are hidden in this branch.
			builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

		} else {
			// show top layout
			collapsedRemoteViews.setViewVisibility(R.id.bottom_icon_image, View.VISIBLE);
			collapsedRemoteViews.setViewVisibility(R.id.text_content_border_less, View.VISIBLE);
			collapsedRemoteViews.setViewVisibility(R.id.text_content_border, View.GONE);

			remoteViews.setViewVisibility(R.id.text_content_border, View.GONE);
			remoteViews.setViewVisibility(R.id.text_content_border_less, View.VISIBLE);

			// Without the system frame, the custom header shows the app icon and the app name plus
			// any "sTxt".
			setHeaderAndSummary(collapsedRemoteViews, appIconBitmap);
			setHeaderAndSummary(remoteViews, appIconBitmap);
		}

	}

	/*
	 * apply background color
	 */
	private void applyBackgroundColor(RemoteViews remoteViews, int viewId) {
		// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name like
		// "red"; an unparsable value is logged and the layout keeps its background.
		if (hasValue(bundleData, "bgColor")) {
			try {
				remoteViews.setInt(viewId, "setBackgroundColor",
						Color.parseColor(bundleData.getString("bgColor")));
			} catch (Exception e) {
				BKUtilLogger.showExceptionLog(e);
			}
		}
	}

	/*
	 * apply text color
	 */
	private void applyTextColor(RemoteViews remoteViews, int viewId, String key) {
		// The key is "tColor" for titles and "mColor" for messages; a missing or unparsable value
		// leaves the layout's text colour.
		if (hasValue(bundleData, key)) {
			try {
				remoteViews.setInt(viewId, "setTextColor", Color.parseColor(bundleData.getString(key)));
			} catch (Exception e) {
				BKUtilLogger.showExceptionLog(e);
			}
		}
	}

	/*
	 * set text or html
	 */
	private void setTextOrHtml(RemoteViews remoteViews, int viewId, String textString, boolean enableHtml) {
		// The text is cut to the length of the trimmed plain string while the styled spans are
		// kept; for example "<p>Hi</p>" renders as "Hi" followed by newlines and is cut to its
		// first 2 characters.
		if (enableHtml) {
			remoteViews.setTextViewText(viewId,
					Html.fromHtml(textString).subSequence(0, Html.fromHtml(textString).toString().trim().length()));
		} else {
			remoteViews.setTextViewText(viewId, textString);
		}
	}

	/*
	 * set header and summary text
	 */
	private void setHeaderAndSummary(RemoteViews remoteViews, Bitmap appIconBitmap) {
		if (appIconBitmap != null) {
			remoteViews.setImageViewBitmap(R.id.header_icon_image, appIconBitmap);
		}
		// The summary uses the app name as its title, so it reads like "AppName . sTxt" when
		// "sTxt" is set.
		remoteViews.setTextViewText(R.id.push_summary_text,
				buildSummaryText(CoreUtils.getAppName(appContext), bundleData));
	}

	/*
	 * button style
	 */
	private void styleButton(RemoteViews remoteViews, String buttonTextColor, String bgColor, int viewId,
			int textViewId, String align) {

		try {
			// The background and gravity go on the button's layout, and the text colour on its
			// text view; an unparsable colour only skips that one setting.
			remoteViews.setInt(viewId, "setBackgroundColor", Color.parseColor(bgColor));// background
		} catch (Exception e) {
			BKUtilLogger.showExceptionLog(e);
		}
		// "left" and "right" align the button content, and any other value, including the "center"
		// default, centres it.
		int textGravity = Gravity.CENTER;
		if (align.equals("left")) {
			textGravity = Gravity.LEFT;
		} else if (align.equals("right")) {
			textGravity = Gravity.RIGHT;
		}
		remoteViews.setInt(viewId, "setGravity", textGravity);
		try {
			remoteViews.setInt(textViewId, "setTextColor", Color.parseColor(buttonTextColor));// text color
		} catch (Exception e) {
			BKUtilLogger.showExceptionLog(e);
		}
	}

	/*
	 * add carousel images
	 */
	private void addCarouselImages(RemoteViews expandedRemoteViews, JSONObject jsonObject, int notificationId) {

		// With "android_deeplink" in the bundle, each slide's link is read from the
		// "android_deeplink" field of the attachment at the same index; otherwise every slide gets
		// an empty action.
		JSONArray androidDeeplinkArray = null;
		if (bundleData.containsKey("android_deeplink")) {
			androidDeeplinkArray = jsonObject.optJSONArray("attachments");
		}
		JSONArray jsonAttachmentsArray = jsonObject.optJSONArray("attachments");
		if (jsonAttachmentsArray != null) {

			Bitmap image = null;
			RemoteViews childRemoteViews;
			int size = jsonAttachmentsArray.length();
			int count;
			// An attachment becomes a slide only when its file lies inside activityDirPath, exists
			// and decodes; any other attachment, or one that throws, is skipped after logging.
			for (int index = 0; index < size; index++) {
				try {
					JSONObject object = jsonAttachmentsArray.getJSONObject(index);
					String imageName = object.getString("imageName");
					File imageFile = new File(activityDirPath + File.separator + imageName);
					if (isInsideDir(new File(activityDirPath), imageFile) && imageFile.exists()) {
						image = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
						if (image != null) {
							childRemoteViews = new RemoteViews(appContext.getPackageName(),
									R.layout.push_carousel_notification_image);
							childRemoteViews.setImageViewBitmap(com.quadavan.R.id.imageView, image);
							// Each slide carries its own row of dots, one per attachment, with the
							// dot at the slide's own index white. With three attachments the
							// second slide shows grey, white, grey.
							for (count = 0; count < size; ++count) {
								final RemoteViews dotRemoteViews = new RemoteViews(appContext.getPackageName(),
										R.layout.push_carousel_notification_dot_image);
								final int dotColor = (count == index) ? Color.WHITE : Color.parseColor("#552a2a30");
								dotRemoteViews.setImageViewBitmap(R.id.bk_carousel_dot_iv,
										UiUtils.createColorBitmap(dotColor, appContext));
								childRemoteViews.addView(R.id.pagination_view_container, dotRemoteViews);
							}
							expandedRemoteViews.addView(com.quadavan.R.id.viewFlipper, childRemoteViews);
							String redirectLink = "";
							if (androidDeeplinkArray != null) {
								try {
									redirectLink = androidDeeplinkArray.getJSONObject(index).optString("android_deeplink");
								} catch (Exception e) {
									BKUtilLogger.showExceptionLog(e);
								}
							}
							// A slide tap sends its link as the action and its index as the button
							// id, for example "1" for the second attachment.
							Intent openAppIntent = createButtonIntent(activityDirPath, notificationId, appContext, bundleData,
									redirectLink, "" + index);
							PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
									PushNotificationUtils.nextRequestCode(), openAppIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);

							childRemoteViews.setOnClickPendingIntent(com.quadavan.R.id.imageView,
									openAppPendingIntent);
						}
					}
				} catch (Exception e) {
					BKUtilLogger.showExceptionLog(e);
				}
			}

		}

	}

	/*
	 * loadNotificationData
	 */
	private void loadNotificationData(String actIdDirName) {

		// json.txt must contain a "Unit" object with "layoutType" and "imageName". getJSONObject
		// and getString throw instead of returning null, so a missing key is logged and layoutType
		// keeps its earlier value, "" on a new instance.
		String jsonfilepath = activityDirPath + File.separator + "json.txt";
		String bigImage = "";
		JSONObject unitJson = null;

		File jsonFile = new File(jsonfilepath);
		CoreLogger.debug("notification data:::" + activityDirPath + ":" + jsonfilepath + ":" + jsonFile.exists());
		if (jsonFile.exists()) {
			try {
				JSONObject json = JsonUtils.toJsonObject(StreamUtils.readStream(new FileInputStream(jsonFile)));
				if (json != null) {
					CoreLogger.debug("notification data:::" + json);
					JSONObject unit = json.getJSONObject("Unit");
					if (unit != null) {
						CoreLogger.debug("notification unit data:::" + unit);
						unitJson = unit;
						layoutType = unit.getString("layoutType");
						bigImage = unit.getString("imageName");
					}

				}
			} catch (FileNotFoundException e) {
				CoreLogger.error("Exception::", e);
			} catch (JSONException e) {
				CoreLogger.error("Exception::", e);
			}

		}

		// The icon and inline-image layouts show their image when it lies inside the activity
		// directory and decodes; otherwise the push is shown as a simple push. unitData must be set
		// first, because showSimpleNotification reads it for the action buttons.
		unitData = unitJson;
		if (layoutType.equals("icon") || layoutType.equals("inline-image")) {
			File imageFile = new File(activityDirPath + File.separator + bigImage);
			Bitmap bitimage = null;
			if (isInsideDir(new File(activityDirPath), imageFile) && imageFile.exists()) {
				bitimage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			}
			showSimpleNotification(bundleData, appContext, bitimage, actIdDirName);// simple
																// push
			// showSimpleNotification has called finishNotification (and may have changed layoutType).
			return;
		}
		// Any layoutType without a branch below, such as "" after a missing json.txt, posts
		// nothing here and only reaches finishNotification.
		RemoteViews remoteViews = null;
		if (layoutType.equals("simple-push")) {
			// simple-push posts without an image or a folder name, and that call already finishes
			// the push, hence the return.
			showSimpleNotification(bundleData, appContext,null,"");// simple
			return;
		} else if (layoutType.equals("big-image")) {
			remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.big_image_all_buttons);
		} else if (layoutType.equals("banner")) {
			remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.push_banner_layout);
		} else if (layoutType.equals("carousel")) {
			remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.push_carousel_layout);
		}

		// A banner or big-image push is still posted when its image is missing, outside the folder
		// or fails to decode; push_image then keeps the layout's content.
		if (layoutType.equals("banner") || layoutType.equals("big-image")) {
			try {
				File imageFile = new File(activityDirPath + File.separator + bigImage);// image name in the zip
				if (isInsideDir(new File(activityDirPath), imageFile) && imageFile.exists()) {
					Bitmap bitimage = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
					if (bitimage != null) {
						if (remoteViews != null) {
							remoteViews.setImageViewBitmap(R.id.push_image, bitimage);
						}
						CoreLogger.debug("remote views set bitmap");
					} else {
						CoreLogger.debug("remote views set bitmap status::");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			showNotification(unitJson, remoteViews, layoutType, actIdDirName);
		} else if (layoutType.equals("carousel")) {
			showNotification(unitJson, remoteViews, layoutType, actIdDirName);
		} else if (layoutType.equals("animated-msg")) {
			// An anonymous AbstractGifNotification supplies the view layout and builds each
			// notification, while the GIF is loaded from the unzipped folder.
			notificationManager = NotificationManagerCompat.from(appContext);
			CoreLogger.debug("remote views animated");
			String image = activityDirPath + File.separator + bigImage; // image name in the zip
			// A final copy is needed for the anonymous class to read the unit data.
			final JSONObject animatedUnitJson = unitJson;
			AbstractGifNotification gifNotification = new AbstractGifNotification(notificationManager) {
				@Override
				protected Notification buildNotification(RemoteViews remoteViews, int ongoingGifNotifsCount) {
					// Setup notification
					String sound = bundleData.getString("sound");
					String bundleStr = bundleData.getString("bk");
					Intent intent = new Intent(appContext, BKPushRedirectionActivity.class);
					intent.putExtra("appData", appDataJson);
					intent.putExtra("action", "");
					intent.putExtra("bundle", bundleStr);
					intent.putExtra("layoutType", "animated-msg");
					intent.putExtra("notificationId", ongoingGifNotifsCount);
					intent.putExtra("notifId", ongoingGifNotifsCount);
					String bkMetaData = bundleData.getString("bk_mdata");
					intent.putExtra("bkMetadata", bkMetaData);
					if (bundleData.containsKey("isLocal"))
						intent.putExtra("isLocal", true);
					PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
							PushNotificationUtils.nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					remoteViews.setOnClickPendingIntent(R.id.base_layout, openAppPendingIntent);

					String title = PushNotificationUtils.getTitle(bundleData, appContext);
					// This builder is created without a channel id, and priority 1 is the high
					// priority level.
					NotificationCompat.Builder notification = new NotificationCompat.Builder(appContext)
							.setAutoCancel(true).setContentIntent(openAppPendingIntent)
							.setContentTitle(title).setContentText(alertText)
							.setWhen(0)
							.setSound(getSoundUri(sound, appContext))
							.setGroup(buildSummaryText(title, bundleData))
							.setDeleteIntent(PushNotificationUtils.createDeleteIntent("gifDelete", ongoingGifNotifsCount, appContext));
					if (Build.VERSION.SDK_INT >= 16)
						notification.setPriority(1);// high priority

					RemoteViews collapsedRemoteViews = new RemoteViews(appContext.getPackageName(),
							R.layout.collapsed_push_layout);
					// Buttons are added before populateNotificationViews so that buttonCount
					// already matches this unit.
					addActionButtons(animatedUnitJson, ongoingGifNotifsCount, notification.build(), remoteViews, actIdDirName);
					populateNotificationViews(bundleData, notification, collapsedRemoteViews, remoteViews, appIconBitmap, openAppPendingIntent);

					return notification.build();
				}

				@Override
				protected RemoteViews createRemoteViews() {
					return new RemoteViews(appContext.getPackageName(),R.layout.icon_push_layout);
				}
			};

			try {
				// The GIF is shown only when its path lies inside the activity folder; a missing
				// file is logged.
				if (isInsideDir(new File(activityDirPath), new File(image))) {
					gifNotification.showGifFromFile(image, R.id.app_icon_image);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Reached by banner, big-image, carousel, animated-msg and unknown layouts; the icon,
		// inline-image and simple-push paths returned earlier after finishing through
		// showSimpleNotification.
		finishNotification(bundleData);
	}

	private void setButtonContent(String buttonName, int buttonIndex, RemoteViews expandedRemoteViews,
			String imagePath) {
		Bitmap bitmapimage = null;
		try {
			// A file inside activityDirPath is tried first. When that gives no bitmap, imagePath
			// is passed to Glide, whose get() blocks until a 48x48 bitmap loads; Glide rejects
			// this call on the main thread, and any failure is logged, leaving the button without
			// an image.
			if(!TextUtils.isEmpty(imagePath)) {
				File imageFilePath = new File(activityDirPath + File.separator + imagePath);
				if (isInsideDir(new File(activityDirPath), imageFilePath) && imageFilePath.exists())
					bitmapimage = BitmapFactory.decodeFile(imageFilePath.getAbsolutePath());
				if (bitmapimage == null) {
					bitmapimage = com.bumptech.glide.Glide.with(appContext).asBitmap().load(imagePath).submit(48, 48).get();
				}
			}
		}
		catch (Exception e){
			BKUtilLogger.showExceptionLog(e);
		}

		// Indices 0 to 3 map to the four button slots, and higher indices are ignored. The second
		// and fourth buttons also show the separator before them.
		switch (buttonIndex) {
			case 0:

				expandedRemoteViews.setViewVisibility(R.id.button1_layout, View.VISIBLE);
				if (bitmapimage != null)
					expandedRemoteViews.setImageViewBitmap(R.id.button1, bitmapimage);
				expandedRemoteViews.setTextViewText(R.id.button1_text, buttonName);
				break;
			case 1:
				expandedRemoteViews.setViewVisibility(R.id.first_row_separator, View.VISIBLE);
				expandedRemoteViews.setViewVisibility(R.id.button2_layout, View.VISIBLE);
				if (bitmapimage != null)
					expandedRemoteViews.setImageViewBitmap(R.id.button2, bitmapimage);
				expandedRemoteViews.setTextViewText(R.id.button2_text, buttonName);
				break;
			case 2:
				expandedRemoteViews.setViewVisibility(R.id.button3_layout, View.VISIBLE);
				if (bitmapimage != null)
					expandedRemoteViews.setImageViewBitmap(R.id.button3, bitmapimage);
				expandedRemoteViews.setTextViewText(R.id.button3_text, buttonName);
				break;
			case 3:
				expandedRemoteViews.setViewVisibility(R.id.second_row_separator, View.VISIBLE);
				expandedRemoteViews.setViewVisibility(R.id.button4_layout, View.VISIBLE);
				if (bitmapimage != null)
					expandedRemoteViews.setImageViewBitmap(R.id.button4, bitmapimage);
				expandedRemoteViews.setTextViewText(R.id.button4_text, buttonName);
				break;
			default:
				break;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addActionButtons(JSONObject unitJson, int notificationId, Notification notification,
			RemoteViews expandedRemoteViews, String actIdDirName) {

		// Parallel lists whose positions match button positions; btnIdList decides how many
		// buttons count.
		List<String> btnActionIdList = new ArrayList<String>();
		List<String> btnIdList = new ArrayList<String>();
		List<String> btnTextColorList = new ArrayList<String>();
		List<String> btnBgColorList = new ArrayList<String>();
		List<String> btnTextAlignList = new ArrayList<String>();

		try {
			JSONArray actionButtonJsons = null;
			// Buttons from the bundle's "cta" JSON array take precedence. An unparsable or empty
			// array falls back to the unit's "actionButtons".
			if (bundleData.containsKey("cta")) {
				try {
					actionButtonJsons = new JSONArray(bundleData.getString("cta"));
				} catch (JSONException e) {
					BKUtilLogger.showExceptionLog(e);
				}
			}
			if (actionButtonJsons == null || actionButtonJsons.length() == 0) {
				if (unitJson != null) {
					// getJSONArray throws when "actionButtons" is missing; the outer catch then
					// leaves the lists empty, so buttonCount becomes 0 and the button row is
					// hidden.
					actionButtonJsons = unitJson.getJSONArray("actionButtons");
				}
			}
			if (actionButtonJsons == null || actionButtonJsons.length() == 0) {
				expandedRemoteViews.setViewVisibility(R.id.main_buttons_include_layout, View.GONE);
				expandedRemoteViews.setViewVisibility(R.id.main_buttons_layout, View.GONE);
				return;
			} else {
				expandedRemoteViews.setViewVisibility(R.id.main_buttons_include_layout, View.VISIBLE);
			}
			for (int index = 0; index < actionButtonJsons.length(); index++) {

				JSONObject json = actionButtonJsons.getJSONObject(index);

				// "buttonName" and "btnId" are required, and a missing one ends the loop through
				// the outer catch. "Action", the colours and "bTxtAlign" fall back to "",
				// "#ffffff", "#458bba" and "center".
				String buttonName = json.getString("buttonName");
				String buttonAction;
				try {
					buttonAction = json.getString("Action");
				} catch (Exception e) {
					BKUtilLogger.showExceptionLog(e);
					buttonAction = "";
				}
				String imagePath = json.optString("imageName");

				String buttonTextColor;
				try {
					buttonTextColor = json.getString("buttonTextColor");
				} catch (Exception e) {
					buttonTextColor = "#ffffff";
				}
				btnTextColorList.add(buttonTextColor);

				String buttonBgColor;
				try {
					buttonBgColor = json.getString("bgColor");
				} catch (Exception e) {
					buttonBgColor = "#458bba";
				}
				btnBgColorList.add(buttonBgColor);

				String buttonTextAlign;
				try {
					buttonTextAlign = json.getString("bTxtAlign");
				} catch (Exception e) {
					buttonTextAlign = "center";
				}
				btnTextAlignList.add(buttonTextAlign);

				String buttonId = json.getString("btnId");
				setButtonContent(buttonName, index, expandedRemoteViews, imagePath);

				btnActionIdList.add(buttonAction);
				btnIdList.add(buttonId);
				CoreLogger.debug("buttonName:" + buttonName + "  buttonAction" + buttonAction);
			}

		} catch (JSONException e) {
			BKUtilLogger.showExceptionLog(e);
		}

		// buttons read before a parse error are still shown
		buttonCount = btnIdList.size();
		// Only the first four entries get styling and their own click intents, each with a
		// separate request code.
		setButtonVisibility(expandedRemoteViews, buttonCount);
		if (btnActionIdList.size() > 0) {
			String buttonTextColor = btnTextColorList.get(0);
			String bgColor = btnBgColorList.get(0);
			styleButton(expandedRemoteViews, buttonTextColor, bgColor, R.id.button1_layout, R.id.button1_text,
					btnTextAlignList.get(0));
			Intent openAppIntent1 = createButtonIntent(actIdDirName, notificationId, appContext, bundleData,
					btnActionIdList.get(0),btnIdList.get(0));
			PendingIntent openAppPendingIntent1 = PendingIntent.getActivity(appContext,
					PushNotificationUtils.nextRequestCode(), openAppIntent1,
					PendingIntent.FLAG_UPDATE_CURRENT);
			expandedRemoteViews.setOnClickPendingIntent(R.id.button1_layout, openAppPendingIntent1);

		}
		if (btnActionIdList.size() > 1) {
			String buttonTextColor = btnTextColorList.get(1);
			String bgColor = btnBgColorList.get(1);
			styleButton(expandedRemoteViews, buttonTextColor, bgColor, R.id.button2_layout, R.id.button2_text,
					btnTextAlignList.get(1));
			Intent openAppIntent1 = createButtonIntent(actIdDirName, notificationId, appContext, bundleData,
					btnActionIdList.get(1), btnIdList.get(1));
			PendingIntent openAppPendingIntent1 = PendingIntent.getActivity(appContext,
					PushNotificationUtils.nextRequestCode(), openAppIntent1,
					PendingIntent.FLAG_UPDATE_CURRENT);
			expandedRemoteViews.setOnClickPendingIntent(R.id.button2_layout, openAppPendingIntent1);

		}
		if (btnActionIdList.size() > 2) {
			String buttonTextColor = btnTextColorList.get(2);
			String bgColor = btnBgColorList.get(2);
			styleButton(expandedRemoteViews, buttonTextColor, bgColor, R.id.button3_layout, R.id.button3_text,
					btnTextAlignList.get(2));
			Intent openAppIntent1 = createButtonIntent(actIdDirName, notificationId, appContext, bundleData,
					btnActionIdList.get(2), btnIdList.get(2));
			PendingIntent openAppPendingIntent1 = PendingIntent.getActivity(appContext,
					PushNotificationUtils.nextRequestCode(), openAppIntent1,
					PendingIntent.FLAG_UPDATE_CURRENT);
			expandedRemoteViews.setOnClickPendingIntent(R.id.button3_layout, openAppPendingIntent1);
		}
		if (btnActionIdList.size() > 3) {
			String buttonTextColor = btnTextColorList.get(3);
			String bgColor = btnBgColorList.get(3);
			styleButton(expandedRemoteViews, buttonTextColor, bgColor, R.id.button4_layout, R.id.button4_text,
					btnTextAlignList.get(3));
			Intent openAppIntent1 = createButtonIntent(actIdDirName, notificationId, appContext, bundleData,
					btnActionIdList.get(3), btnIdList.get(3));
			PendingIntent openAppPendingIntent1 = PendingIntent.getActivity(appContext,
					PushNotificationUtils.nextRequestCode(), openAppIntent1,
					PendingIntent.FLAG_UPDATE_CURRENT);
			expandedRemoteViews.setOnClickPendingIntent(R.id.button4_layout, openAppPendingIntent1);
		}

	}

	/*
	 * show push notification
	 */
	@SuppressLint("NewApi")
	public void showNotification(JSONObject unitJson, RemoteViews expandedRemoteViews, String layoutType,
			String actIdDirName) {
		// Each call takes a new notification id, so one builder instance may post several
		// notifications.
		notificationManager = NotificationManagerCompat.from(appContext);
		int notificationId = PushNotificationUtils.nextNotificationId();
		Intent openAppIntent = createRedirectIntent(actIdDirName, notificationId, appContext, bundleData);
		PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
				PushNotificationUtils.nextRequestCode(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		String sound = bundleData.getString("sound");
		String title = PushNotificationUtils.getTitle(bundleData, appContext);
		// The channel id is the first element of the value from
		// NotificationChannelHelper.getChannel.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NotificationChannelHelper.getChannel().first);
		builder.setAutoCancel(true).setContentIntent(openAppPendingIntent)
				.setContentTitle(title).setContentText(alertText).setSound(getSoundUri(sound, appContext))
				.setDeleteIntent(PushNotificationUtils.createDeleteIntent("", notificationId, appContext))
				.setGroup(buildSummaryText(title, bundleData)).setOngoing(false);
		// This view is passed to populateNotificationViews as the collapsed content.
		RemoteViews headsUpRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.collapsed_push_layout);
		addActionButtons(unitJson, notificationId, builder.build(), expandedRemoteViews, actIdDirName);
		populateNotificationViews(bundleData, builder, headsUpRemoteViews, expandedRemoteViews, appIconBitmap, openAppPendingIntent);

		// Layout-specific slides and tap targets are added after the shared setup and before the
		// notification is built and posted.
		if (layoutType.equals("carousel")) {
			addCarouselImages(expandedRemoteViews, unitJson, notificationId);
		} else if (layoutType.equals("big-image")) {
			bindClickIntent(notificationId, expandedRemoteViews, actIdDirName);
		} else if (layoutType.equals("banner")) {
			setBannerClick(notificationId, expandedRemoteViews, actIdDirName);
		}
		notificationManager.notify(notificationId, builder.build());

	}

	/*
	 * show simple notification
	 */
	public void showSimpleNotification(Bundle bundle, Context context, Bitmap bitimage, String actIdDirName) {
		// This local shadows the static field; the helpers called below still read the static
		// appContext.
		Context appContext = context.getApplicationContext();
		CoreLogger.debug("entered notify");
		notificationManager = NotificationManagerCompat.from(appContext);
		int notificationId = PushNotificationUtils.nextNotificationId();

		Intent openAppIntent = createRedirectIntent(actIdDirName, notificationId, appContext, bundle);
		PendingIntent openAppPendingIntent = PendingIntent.getActivity(appContext,
				PushNotificationUtils.nextRequestCode(), openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		String sound = bundle.getString("sound");
		String title = PushNotificationUtils.getTitle(bundle, appContext);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, NotificationChannelHelper.getChannel().first);
		builder.setAutoCancel(true).setContentIntent(openAppPendingIntent)
			 	.setContentTitle(title).setContentText(alertText).setSound(getSoundUri(sound, appContext))
				.setDeleteIntent(PushNotificationUtils.createDeleteIntent("", notificationId, appContext))
				.setGroup(buildSummaryText(title, bundle)).setOngoing(false);
		// "badge" becomes the notification count.
		if (bundle.containsKey("badge")) {
			builder.setNumber(Integer.parseInt(bundle.getString("badge")));
		}
		// The collapsed_push_layout view is passed to populateNotificationViews as the collapsed
		// content, and the icon or simple layout as the big content that gets the buttons.
		RemoteViews expandedRemoteViews = new RemoteViews(appContext.getPackageName(), R.layout.collapsed_push_layout);
		RemoteViews headsUpRemoteViews = new RemoteViews(appContext.getPackageName(), layoutType.equals("inline-image") ? R.layout.icon_push_layout
				: R.layout.simple_push_layout);
		if (bitimage != null) {
			expandedRemoteViews.setImageViewBitmap(R.id.app_icon_image, bitimage);
			headsUpRemoteViews.setImageViewBitmap(R.id.app_icon_image, bitimage);
		}

		// Without an image the push is treated as simple-push for line limits and the app icon;
		// the field keeps that value afterwards.
		if (bitimage == null) {
			layoutType = "simple-push";// If image is not downloaded set layout
										// as simple-Push
		}
		// unitData is set only for a push from a zip, so a plain push gets its buttons from "cta".
		addActionButtons(unitData, notificationId, builder.build(), headsUpRemoteViews, actIdDirName);

		populateNotificationViews(bundle, builder, expandedRemoteViews, headsUpRemoteViews, appIconBitmap, openAppPendingIntent);
		notificationManager.notify(notificationId, builder.build());
		CoreLogger.debug("prepare simple Notification notify " + notificationId + appContext.getPackageName());
		finishNotification(bundle);

	}

	/**
	 * When both arguments are empty the push is shown plainly with no folder name.
	 */
	public void showActivityNotification(final String actId, String urlString) {
		if (actId.isEmpty() && urlString.isEmpty()){
			showSimpleNotification(bundleData, appContext,null,null);
		} else {
			String appDirPath = InboxManager.getAppStorageDirectory(appContext);
			// Activity folders live under "bkEnhancedPush" in the app storage directory, one per
			// actId.
			String activityDirPath1 = appDirPath + File.separator + "bkEnhancedPush";
			File activityDir = new File(activityDirPath1);
			if (!activityDir.exists()) {
				CoreLogger.debug("file directory status:::" + activityDir.mkdirs());
			}
			String actDirPath = activityDirPath1 + File.separator + actId;
			// An actId such as "../x" resolves outside the base folder and is shown plainly. An
			// empty actId with a URL also lands here, because the path "base/" canonicalises to
			// the base itself, which isInsideDir does not count as inside.
			if (!isInsideDir(activityDir, new File(actDirPath))) {
				CoreLogger.debug("activity directory outside of base directory:" + actId);
				showSimpleNotification(bundleData, appContext, null, null);
				return;
			}
			activityDirPath = actDirPath;
			CoreLogger.debug("activityDirpath:" + activityDirPath);
			final String zipFilePath = activityDirPath + ".zip";
			File activityDir1 = new File(activityDirPath);

			// An already extracted folder is reused without downloading.
			if (activityDir1.exists() && activityDir1.isDirectory()) {
				loadNotificationData(actId);
			} else {
				// download zip
				ZipDownloadTask task = new ZipDownloadTask(urlString, zipFilePath, activityDirPath1, actId,
						"json.txt") {
					@Override
					public void onExtractComplete() {
						CoreLogger.debug(" zip extracted");
						loadNotificationData(actId);
					}

					@Override
					public void onExtractFailed() {
						// Without the zip the push is shown plainly, which also advances the pool.
						showSimpleNotification(bundleData, appContext, null, null);
					}
				};
				Thread thread = new Thread(task, actId);
				thread.start();
			}
		}

	}

	/**
	 * A FileDownloader that is its own listener and turns download results into onExtractComplete
	 * or onExtractFailed.
	 */
	private static abstract class ZipDownloadTask extends FileDownloader
			implements FileDownloader.DownloadListener {
		private final String extractDir;

		public ZipDownloadTask(String url, String filePath, final String extractDir, final String actId,
				final String jsonTextFileName) {
			super(url, filePath);
			this.extractDir = extractDir;
			setDownloadListener(this);
		}

		@Override
		public void onDownloadCompleted(String tempFilePath, String blurredImageFilePath) {
			CoreLogger.debug("onDownloadCompleted");
			try {
				ZipInputStream inputStream = new ZipInputStream(new FileInputStream(blurredImageFilePath));
				ZipUtils.unzip(inputStream, extractDir);
				new File(blurredImageFilePath).delete();
				onExtractComplete();
			} catch (IOException e) {
				e.printStackTrace();
				onExtractFailed();
			}
			CoreLogger.debug("ZipDownloaderTask completed");

		}

		@Override
		public void onDownloadError(Exception exception) {
			CoreLogger.debug("onDownload onError =" + exception.getLocalizedMessage());
			this.onExtractFailed();
		}

		public abstract void onExtractComplete();

		public abstract void onExtractFailed();

		@Override
		public void onDownloadProgress(String s, int downloaded, int contentLen) {
			CoreLogger.debug("onDownloadProgress: downloaded=" + downloaded + " contentLen=" + contentLen);

		}

		@Override
		public void onDownloadStarted(String s, boolean cancellable) {
			CoreLogger.debug("onDownloadStarted");

		}

	}

}
