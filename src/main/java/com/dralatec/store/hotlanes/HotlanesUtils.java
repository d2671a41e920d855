/*
 * Copies, lists and deletes files under the app's private files directory, and copies bundled
 * assets into it; every path argument is relative to that directory. The non-private methods are
 * static synchronized on the class, so their file operations never overlap. They handle
 * directories by calling themselves on child paths. copyFilePrivOnFS is the shared leaf step for
 * both kinds of copy and closes the input stream it is given. Errors are logged rather than
 * thrown, so only deleteFileFromFS reports failure to its caller.
 */
package com.dralatec.store.hotlanes;

import android.content.res.AssetManager;

import com.dralatec.store.DralatecApp;
import com.dralatec.store.StoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class HotlanesUtils {

    /**
     * Returns files only, never directory entries, as paths relative to the files directory. For
     * example, basePath "dralatec" holding a.png and img/b.png gives "dralatec/a.png" and
     * "dralatec/img/b.png", in listFiles order. A missing path or a plain file gives an empty list
     * because listFiles returns null.
     */
    static synchronized List<String> getListPathsInLocalFS(String basePath) {
        File rootPath = DralatecApp.getAppContext().getFilesDir();
        rootPath = new File(rootPath, basePath);

        File[] list = rootPath.listFiles();
        if (list == null) {
            return new ArrayList<String>();
        }

        List<String> paths = new ArrayList<String>();
        for (File f : list) {
            if (f.isDirectory()) {
                paths.addAll(getListPathsInLocalFS(basePath + "/" + f.getName()));
            } else {
                paths.add(basePath + "/" + f.getName());
            }
        }
        return paths;
    }

    /**
     * A directory source creates its target with mkdir, which makes one level only, so the
     * target's parent must already exist. A missing source is not a directory, so FileInputStream
     * throws and the error is logged.
     */
    static synchronized void copyOnFS(String srcPath, String tgtPath, boolean overwriteFiles) {
        File rootPath = DralatecApp.getAppContext().getFilesDir();

        File sourceLocation  = new File(rootPath, srcPath);
        File targetLocation  = new File(rootPath, tgtPath);

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyOnFS(srcPath   + File.separator + children[i],
                         tgtPath + File.separator + children[i], overwriteFiles);
            }
        } else {
            try {
                copyFilePrivOnFS(new FileInputStream(sourceLocation), targetLocation, overwriteFiles);
            } catch (FileNotFoundException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyOnFS) " + e.getMessage());
            }
        }
    }

    private static void copyFilePrivOnFS(InputStream in, File targetLocation, boolean overwriteFiles)
    {
        // Skipping an existing target still closes the stream here, because the try-with-resources
        // below is never reached.
        if (targetLocation.exists() && !overwriteFiles) {
            try {
                in.close();
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyFilePrivOnFS) " + e.getMessage());
            }
            return;
        }

        // Both streams are closed when this block ends, whether or not the copy succeeded.
        try (in; OutputStream out = new FileOutputStream(targetLocation)) {

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "I/O Exception (copyFilePrivOnFS) " + e.getMessage());
            // a partly written file would pass for a whole one
            targetLocation.delete();
        }
    }

    static synchronized void copyFileOrDirFromAssetsToLocalFS(String path, boolean overwriteFiles) {
        AssetManager assetManager = DralatecApp.getAppContext().getAssets();

        StoreUtils.LogDebug(TAG, "copyFileOrDirFromAssetsToLocalFS() " + path);

        String assets[];
        try {
            assets = assetManager.list(path);
        } catch (IOException e) {
            StoreUtils.LogError(TAG, "Couldn't complete copyFileOrDirFromAssetsToLocalFS. " +
                    "error: " + e.getMessage());
            return;
        }

        File rootPath = DralatecApp.getAppContext().getFilesDir();
        File targetLocation = new File(rootPath, path);

        // in this case it's a file and not a directory.
        if (assets.length == 0) {
            try {
                copyFilePrivOnFS(assetManager.open(path), targetLocation, overwriteFiles);
            } catch (IOException e) {
                StoreUtils.LogError(TAG, "I/O Exception (copyFileOrDirFromAssetsToLocalFS) " + e.getMessage());
            }
        } else {  // in this case we have to create folder and get all asset of these.
            // A failed mkdirs is only logged; the children are still attempted, and each one logs
            // its own failure.
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                StoreUtils.LogError(TAG, "could not create dir in target: " + path);
            }
            String     p;
            for (int i = 0; i < assets.length; ++i) {
                // An empty path is the assets root; its children get no leading separator, so they
                // land directly under the files directory.
                if (path.equals("")) {
                    p = "";
                } else {
                    p = path + File.separator;
                }
                copyFileOrDirFromAssetsToLocalFS(p + assets[i], overwriteFiles);
            }
        }
    }

    /**
     * File.delete returns false for a missing file or a non-empty directory, and that result is
     * passed straight back.
     */
    public static synchronized boolean deleteFileFromFS(String path) {
        try {
            File rootPath = DralatecApp.getAppContext().getFilesDir();
            File file = new File(rootPath, path);
            return file.delete();
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "There was an error on delete: " + e.getMessage());
        }
        return false;
    }

    /**
     * Children are deleted depth first, before the directory itself, because File.delete cannot
     * remove a non-empty directory. A missing path only makes the final delete return false, which
     * is not reported.
     */
    public static synchronized void deleteRecursiveFromFS(String path) {
        try {
            File rootPath = DralatecApp.getAppContext().getFilesDir();
            File targetLocation = new File(rootPath, path);

            if (targetLocation.isDirectory())
                for (File child : targetLocation.listFiles())
                    deleteRecursiveFromFS(path + File.separator + child.getName());

            targetLocation.delete();
        } catch (Exception e) {
            StoreUtils.LogError(TAG, "There was an error on delete: " + e.getMessage());
        }
    }

    private static final String TAG = "DRALATEC HotlanesUtils";
}
