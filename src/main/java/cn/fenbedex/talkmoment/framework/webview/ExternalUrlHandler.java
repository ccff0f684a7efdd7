/*
 * Decides whether a URL from a WebView should leave it for another app. handleUrl checks
 * telephone, WTAI, SMS, mail and RTSP prefixes first, then store links, then any scheme outside
 * the web-style set. A true result means the URL was handed to an activity or deliberately
 * consumed; false means the WebView should load it itself. The static lastUrl is shared across all
 * callers and only stops the same store URL from being opened twice in a row.
 */
package cn.fenbedex.talkmoment.framework.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import cn.fenbedex.corelib.core.Logger2;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalUrlHandler {

    /**
     * Most recent store URL handled by handleMarketUrl. It is static, so every WebView in the
     * process shares it.
     */
    private static String lastUrl = "";

    /**
     * Returns true for tel, sms, mailto and rtsp URLs even when no activity could be started, so
     * the WebView never tries to load them.
     */
    public static boolean handleUrl(Context context, WebView view, String url) {

        if (url.startsWith("wtai://")) {
            final String WTAI_MC_PREFIX = "wtai://wp/mc;";
            if (url.length() > WTAI_MC_PREFIX.length()) {
                String phoneNumber = url.substring(WTAI_MC_PREFIX.length());
                dialPhone(context, phoneNumber);
                return true;
            }

        } else if (url.startsWith("tel:")) {
            dialPhone(context, url);
            return true;
        } else if (url.startsWith("sms:")) {
            String phone = null;
            String body = null;
            try {
                // Example: sms:12345?body=hi gives the phone 12345, and gives the body hi when the
                // parsed query is body=hi. Without a ? the whole rest is the phone and the body
                // stays null.
                int sepPos = url.indexOf("?");
                if (sepPos == -1) {
                    phone = url.substring("sms:".length());
                } else {
                    phone = url.substring("sms:".length(), sepPos);
                    String bodyObj = Uri.parse(url).getQuery();
                    if (bodyObj != null && bodyObj.startsWith("body=")) {
                        body = bodyObj.substring("body=".length());
                    }
                }
            } catch (Exception e) {

            }
            // Parsing errors are ignored, so sendSms may receive a null phone or body.
            sendSms(context, phone, body);
            return true;
        } else if (url.startsWith("mailto:")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                context.startActivity(intent);
            } catch (URISyntaxException e) {
            } catch (ActivityNotFoundException e) {
            }
            return true;
        } else if (url.startsWith("rtsp:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        } else if (handleMarketUrl(context, url)) {
            return true;
        } else if (handleIntentScheme(context, url)) {
            return true;
        }
        return false;
    }

    /**
     * Matched with startsWith, so any query or path after these prefixes still counts as a store
     * link.
     */
    private static final String[] marketPrefixes = new String[] {
            "market://",
            "http://market.android.com/search?q=",
            "https://market.android.com/search?q=",
            "http://market.android.com/details?id=",
            "https://market.android.com/details?id=",
            "http://play.google.com/store/search?q=",
            "https://play.google.com/store/search?q=",
            "http://play.google.com/store/apps/details?id=",
            "https://play.google.com/store/apps/details?id="
    };

    private static final Pattern storePattern = Pattern.compile("189store");
    /**
     * Anchored at the start and used with find, so any scheme beginning with one of these words is
     * left to the WebView.
     */
    private static Pattern schemePattern = Pattern.compile(
            "^(http|https|file|javascript|content|about)");

    /**
     * Opens a market URL with a matching app, or searches the market for the
     * intent's package when no app can handle it.
     *
     * @param context
     *          the context of the current app
     * @param url
     *          the url to test
     * @return
     *          true if the url was handled
     */
    private static boolean handleMarketUrl(Context context, String url) {
        boolean applies = false;
        for (String prefix : marketPrefixes) {
            if (url.startsWith(prefix)) {
                applies = true;
                break;
            }
        }

        if (!applies) return false;

        // Skip the market URL that was handled last time
        if (lastUrl.equals(url)) {
            return false;
        } else {
            lastUrl = url;
        }

        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch(URISyntaxException e) {
            Logger2.info("Bad URI " + url + ": " + e.getMessage());
            return false;
        }

        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null) {
            String packageName = intent.getPackage();
            if (packageName != null) {
                Uri uri = Uri.parse("market://search?q=pname:" + packageName);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    return false;
                }
                return true;
            }
            return false;

        } else {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component stops the URL from naming a specific activity; the system
            // picks one that accepts BROWSABLE.
            intent.setComponent(null);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
    }

    /**
     * Handle any other URI scheme that is not recognized.
     */
    private static boolean handleIntentScheme(Context context, String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            Logger2.info("Bad URI " + url + ": " + e.getMessage());
            return false;
        }
        // Empty or web-style schemes return false so the WebView loads them; every other scheme is
        // consumed.
        String scheme = intent.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return false;
        }

        scheme = scheme.toLowerCase();
        Matcher m = schemePattern.matcher(scheme);
        if (m.find()) {
            return false;
        }
        Logger2.info("unknow scheme: " + url);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        // The selector is cleared as well, so the launched intent is matched only through its own
        // fields.
        intent.setSelector(null);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
            Logger2.error(e);
        }
        // Returns true even when no activity was found, so the WebView never loads an unknown
        // scheme.
        return true;
    }

    private static void dialPhone(Context context, String phoneNumber) {
        // Accepts either a bare number or a tel: URL and adds the prefix only when it is missing.
        // NEW_TASK lets a non-activity context start the dialer.
        if (!phoneNumber.startsWith("tel:")) {
            phoneNumber = "tel:" + phoneNumber;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No dialer application
            Logger2.error(ex);
        }
    }


    private static void sendSms(Context context, String toPhone, String body) {
        Uri smsUri = Uri.parse("sms:" + toPhone);
        Intent intent = new Intent(Intent.ACTION_VIEW, smsUri);
        intent.putExtra("sms_body", body);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger2.error(e);
        }
    }

}
