/*
 * Shares an image through another app with an ACTION_SEND intent and builds the list of share
 * targets to offer. getShareTargets checks each known package with isPackageInstalled, adds four
 * extra entries first when the default locale language is Chinese, orders all of them by a use
 * count read from PrefUtils, and appends a final "more" entry. shareImage takes one chosen package
 * name, or null for no fixed target, and its boolean result tells whether the intent was launched.
 * The package name constants serve both paths and are also the PrefUtils keys for the use counts.
 */
package com.zalvilor.android.hicamera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.zalvilor.android.cameralib.utils.PackeInfoBean;
import com.zalvilor.android.cameralib.utils.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShareHelper {
    /**
     * instagramPackage and facebookPackage must be final because shareImage uses them as switch
     * case labels, which have to be compile-time constants.
     */
    public static final String instagramPackage = "com.instagram.android";
    public static final String facebookPackage = "com.facebook.katana";
    public static String messengerPackage ="com.facebook.orca";
    public static String twitterPackage ="com.twitter.android";
    public static String whatsappPackage ="com.whatsapp";
    public static String linePackage ="jp.naver.line.android";
    public static String snapchatPackage ="com.snapchat.android";
    public static String tumblrPackage ="com.tumblr";
    public static String pinterestPackage ="com.pinterest";
    public static String linkedinPackage ="com.linkedin.android";
    public static String pathPackage ="com.path";
    public static String googlePlusPackage ="com.google.android.apps.plus";
    public static String skypePackage ="com.skype.raider";
    public static String wechatPackage ="com.tencent.mm";
    public static String weiboPackage ="com.sina.weibo";
    public static String qqPackage ="com.tencent.mobileqq";
    public static String qzonePackage ="com.qzone";

    /**
     * Returns false without launching anything when imageUri is null, when a given package is not
     * installed, or when building or starting the intent throws, for example when no activity can
     * handle it. True only means startActivity returned normally. With a null packageName the
     * intent stays implicit, so the system resolves the receiver; subject is still sent as
     * EXTRA_TITLE, but textBody is not attached.
     */
    public static boolean shareImage(Activity activity, String packageName, String subject, String textBody, Uri imageUri) {
        if (imageUri == null) {
            return false;
        }
        try {

            if(packageName!=null&&!isPackageInstalled(activity,packageName)){
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.putExtra(Intent.EXTRA_TITLE, subject);
            // textBody and the target package are attached only for a named package, and for
            // Instagram and Facebook the caller's textBody is replaced by a fixed tag line.
            if (packageName != null) {
                switch (packageName) {
                    case instagramPackage:
                        textBody= "#photoapp @photoapp_official";
                        // For Instagram the same tag line is also put on the clipboard, and a
                        // toast tells the user about it.
                        copyToClipboard(activity, "#photoapp @photoapp_official");
                        Toast.makeText(activity, activity.getResources().getString(R.string.share_ins_clip_tips), Toast.LENGTH_LONG).show();
                        break;
                    case facebookPackage:
                        textBody= "#photoapp @photoapp_official";
                        break;
                    default:
                        break;
                }
                intent.putExtra(Intent.EXTRA_TEXT, textBody);
                intent.setPackage(packageName);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;

    }

    /**
     * Replaces the current primary clip with str as plain text.
     */
    public static void copyToClipboard(Activity activity, String str) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("alice_clip", str);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Returns installed targets ordered by use count, highest first, followed by a "more" entry.
     * Only wechat, weibo, qq, instagram, facebook and twitter read a count. Each count is parsed
     * from a PrefUtils string with default "0", so a stored non-numeric value makes
     * Integer.parseInt throw out of this method. The other entries do not set useCount and keep
     * the bean's default.
     */
    public static List<PackeInfoBean> getShareTargets(Activity activity) {
        List<PackeInfoBean> packageNames = new ArrayList<>();
        // The four Chinese-service entries are checked only when the default locale's language is
        // "zh". They are added before the rest, so they come first when counts tie.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
            if (isPackageInstalled(activity, wechatPackage)) {
                PackeInfoBean appInfo = new PackeInfoBean();
                appInfo.packageName = wechatPackage;
                appInfo.appName = activity.getResources().getString(R.string.wechat);
                appInfo.useCount= Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
                packageNames.add(appInfo);
            }
            if (isPackageInstalled(activity, weiboPackage)) {
                PackeInfoBean appInfo = new PackeInfoBean();
                appInfo.packageName = weiboPackage;
                appInfo.appName = activity.getResources().getString(R.string.weibo);
                appInfo.useCount= Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
                packageNames.add(appInfo);
            }
            if (isPackageInstalled(activity, qqPackage)) {
                PackeInfoBean appInfo = new PackeInfoBean();
                appInfo.packageName = qqPackage;
                appInfo.appName = activity.getResources().getString(R.string.qq);
                appInfo.useCount= Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
                packageNames.add(appInfo);
            }
            if (isPackageInstalled(activity, qzonePackage)) {
                PackeInfoBean appInfo = new PackeInfoBean();
                appInfo.packageName = qzonePackage;
                appInfo.appName = activity.getResources().getString(R.string.qzone);
                packageNames.add(appInfo);
            }
        }
        if (isPackageInstalled(activity, instagramPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            // Only Instagram, Facebook and the "more" entry get an icon resource here.
            appInfo.iconRes=R.drawable.icon_ins;
            appInfo.packageName = instagramPackage;
            appInfo.appName = activity.getResources().getString(R.string.instagram);
            appInfo.useCount=Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, googlePlusPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = googlePlusPackage;
            appInfo.appName = activity.getResources().getString(R.string.googleplus);
            packageNames.add(appInfo);
        }

        if (isPackageInstalled(activity, facebookPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.iconRes=R.drawable.icon_facebook;
            appInfo.packageName = facebookPackage;
            appInfo.appName = activity.getResources().getString(R.string.facebook);
            appInfo.useCount=Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, messengerPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = messengerPackage;
            appInfo.appName = activity.getResources().getString(R.string.messenger);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, twitterPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = twitterPackage;
            appInfo.appName = activity.getResources().getString(R.string.twitter);
            appInfo.useCount=Integer.parseInt(PrefUtils.getString(activity,appInfo.packageName,"0"));
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, whatsappPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = whatsappPackage;
            appInfo.appName = activity.getResources().getString(R.string.whatsapp);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, linePackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = linePackage;
            appInfo.appName = activity.getResources().getString(R.string.line);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, snapchatPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = snapchatPackage;
            appInfo.appName = activity.getResources().getString(R.string.snapchat);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, tumblrPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = tumblrPackage;
            appInfo.appName = activity.getResources().getString(R.string.tumblr);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, pinterestPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = pinterestPackage;
            appInfo.appName = activity.getResources().getString(R.string.pinterest);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, pathPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = pathPackage;
            appInfo.appName = activity.getResources().getString(R.string.path);
            packageNames.add(appInfo);
        }

        if (isPackageInstalled(activity, skypePackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = skypePackage;
            appInfo.appName = activity.getResources().getString(R.string.skype);
            packageNames.add(appInfo);
        }
        if (isPackageInstalled(activity, linkedinPackage)) {
            PackeInfoBean appInfo = new PackeInfoBean();
            appInfo.packageName = linkedinPackage;
            appInfo.appName = activity.getResources().getString(R.string.linkedin);
            packageNames.add(appInfo);
        }

        // Collections.sort is stable, so entries with equal counts keep the order they were added
        // in. For example, counts 0, 5, 0 in that order become 5, 0, 0, with the two zero entries
        // still in their original order.
        Collections.sort(packageNames, new ShareAppComparator());

        // Added after sorting so it always ends the list whatever the counts; it sets no package
        // name or count.
        PackeInfoBean moreEntry = new PackeInfoBean();
        moreEntry.appName = activity.getResources().getString(R.string.more);
        moreEntry.iconRes=R.drawable.selector_share_more;
        packageNames.add(moreEntry);
        return packageNames;
    }


    static class ShareAppComparator implements Comparator<PackeInfoBean> {// sort by stored count, highest first
        @Override
        public int compare(PackeInfoBean appInfo1, PackeInfoBean appInfo2) {
           return compareByUsage(appInfo1, appInfo2);


        }


        /**
         * Returns 1 when the first count is smaller, so a larger count sorts earlier: compare(3,
         * 7) gives 1 and puts the entry with 7 first, while equal counts give 0.
         */
        public int compareByUsage(PackeInfoBean appInfo1, PackeInfoBean appInfo2) {
            int res = 0;
            if (appInfo1.useCount < appInfo2.useCount) {
                res = 1;
            } else if (appInfo1.useCount> appInfo2.useCount) {
                res = -1;
            }
            return res;
        }


    }


    /**
     * Returns false for a null name or when the package manager throws NameNotFoundException.
     * Flags 0 asks for no extra package details, since only presence matters. Other exceptions
     * from getPackageInfo are not caught here.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        if (packagename == null)
            return false;
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

}
