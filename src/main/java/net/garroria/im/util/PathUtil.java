/*
 * One shared instance holds the current user's folder. initDirs sets it and creates the four
 * attachment subfolders, and getImagePath derives the image folder from it; calling initDirs again
 * replaces the folder.
 */
package net.garroria.im.util;

import android.content.Context;

import java.io.File;

/**
 * Folders of the logged-in IM user for message attachments, under the app's files folder:
 * files/garroria/&lt;user&gt;/image, voice, video and file.
 */
public class PathUtil {
    private static final String[] KINDS = {"image", "voice", "video", "file"};
    private static final PathUtil instance = new PathUtil();
    private File userDir;

    public static PathUtil getInstance() {
        return instance;
    }

    /** Makes the attachment folders of the given user. */
    public void initDirs(String user, Context context) {
        // Set before any folder is made, so getImagePath returns the path even if creating the
        // folders fails.
        userDir = new File(new File(context.getFilesDir(), "garroria"), user);
        for (String kind : KINDS) {
            File dir = new File(userDir, kind);
            // The exists check comes first because mkdirs returns false for a folder that is
            // already there; a real failure is only logged.
            if (!dir.exists() && !dir.mkdirs()) {
                GMLog.e("PathUtil", "cannot create " + dir);
            }
        }
    }

    /** The folder of the user's pictures (taken photos go there); null before {@link #initDirs}. */
    public File getImagePath() {
        return userDir == null ? null : new File(userDir, "image");
    }
}
