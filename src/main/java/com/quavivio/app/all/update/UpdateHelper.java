/*
 * Enqueues the new version's package with the system DownloadManager, after checking that the
 * update info has an update and a link. The request says where the file goes, on which networks
 * and how it is announced.
 */
package com.quavivio.app.all.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.quavivio.app.all.R;

/**
 * Fetches the new version's package with the system's download manager, which goes on (and shows
 * its progress as a notification) after the screen that asked has closed.
 */
public class UpdateHelper {

    /**
     * Starts the download of the new version; wifiOnly keeps it to Wi-Fi, otherwise (the user
     * agreed to use mobile data) any network will do.
     */
    public static void showUpdate(Activity activity, UpdateInfo info, boolean wifiOnly) {
        // No info, no newer version or an empty link means there is nothing to fetch, so the user
        // only sees a toast and no download starts.
        if (info == null || !info.update || TextUtils.isEmpty(info.url)) {
            Toast.makeText(activity, R.string.new_version_text, Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(info.url));
        request.setTitle(activity.getString(R.string.app_name) + " " + info.verName);
        request.setDescription(info.desc);
        // Declares the package type of the file, so the completed download can be opened with the
        // package installer.
        request.setMimeType("application/vnd.android.package-archive");
        // The download is limited to Wi-Fi unless the caller allows mobile data as well.
        request.setAllowedNetworkTypes(wifiOnly ? DownloadManager.Request.NETWORK_WIFI
                : DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        // The notification stays during the download and remains once it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // Saved in the app's external files folder under Downloads, named from the version;
        // verName 2.1 gives update-2.1.apk.
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS,
                "update-" + info.verName + ".apk");
        manager.enqueue(request);
        Toast.makeText(activity, activity.getString(R.string.update_downloading, info.verName), Toast.LENGTH_SHORT).show();
    }
}
