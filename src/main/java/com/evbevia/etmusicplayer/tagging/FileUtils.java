/*
 * Finds which removable storage volume, if any, holds a file, and copies files through NIO
 * channels. getExternalStorageRoots derives each secondary volume root from the app's per-volume
 * external files directories. getStorageRootFor matches a file's canonical path against those
 * roots, and isAnyOnExternalStorage runs that test over a batch of paths. The copy helpers move a
 * whole file in one transferFrom call and close the channels they open.
 */
package com.evbevia.etmusicplayer.tagging;

import android.annotation.TargetApi;

import com.evbevia.etmusicplayer.BoboApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class FileUtils {

    @TargetApi(19)
    static String getStorageRootFor(File f) {
        String[] storageRoots = getExternalStorageRoots();
        try {
            for (String s_root : storageRoots) {
                // Canonical paths are compared, so relative or linked paths still match the
                // canonicalized roots. An IOException while resolving returns null, the same as no
                // match.
                if (f.getCanonicalPath().startsWith(s_root))
                    return s_root;
            }
        } catch(IOException ex) {
            return null;
        }

        return null;
    }

    /**
     * Missing parent directories and the destination file are created first. Opening the
     * FileOutputStream then replaces any old dst content.
     */
    static void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();
        if (!dst.exists()) {
            dst.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Closing the output channel in finally also closes the caller's FileOutputStream, so output
     * can't be used after this returns.
     */
    static void copyFileToStream(File src, FileOutputStream output) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = output.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }


    /**
     * Returns true at the first path under a removable root, and false for an empty list. If the
     * list is modified during iteration, the exception is swallowed and false is returned.
     */
    public static boolean isAnyOnExternalStorage(List<String> paths) {
        boolean b = false;

        try {
            for (String path : paths) {
                b = getStorageRootFor(new File(path)) != null;
                if (b)
                    return b;
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return false;
        }
        return b;
    }

    @TargetApi(19)
    static String[] getExternalStorageRoots() {
        List<String> externalPaths = new ArrayList<String>();
        try {
            File[] rt = BoboApp.getInstance().getExternalFilesDirs("external");
            if (rt != null && rt.length > 0) {
                for(File f : rt) {
                    // Null entries and the primary volume's directory are skipped, so only
                    // secondary volumes remain. For example,
                    // /storage/XXXX-XXXX/Android/data/<pkg>/files/external is cut at /Android/data
                    // to /storage/XXXX-XXXX.
                    if (f != null && !f.equals(BoboApp.getInstance().getExternalFilesDir("external"))) {
                        int index = f.getAbsolutePath().lastIndexOf("/Android/data");
                        if (index >= 0) {
                            String path = f.getAbsolutePath().substring(0, index);
                            try {
                                path = new File(path).getCanonicalPath();
                            } catch (IOException e) {
                                //ignore
                            }
                            externalPaths.add(path);
                        }
                    }
                }
            }
        } catch (NoSuchMethodError ne) {
        }
        // An empty array means no removable roots. That is also the result when
        // getExternalFilesDirs is missing on the platform and the NoSuchMethodError is swallowed.
        return externalPaths.toArray(new String[externalPaths.size()]);
    }
}
