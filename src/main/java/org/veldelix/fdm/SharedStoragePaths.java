package org.veldelix.fdm;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Path rules of DownloadFileProvider's storage volume root.
 */
public class SharedStoragePaths
{
    /**
     * The volume root above an app's external files directory, e.g. /storage/emulated/0 for
     * /storage/emulated/0/Android/data/<package>/files; null for a path of another shape.
     */
    public static File volumeRoot(File externalFilesDir, String packageName)
    {
        File pkg = externalFilesDir.getParentFile();
        File data = pkg == null ? null : pkg.getParentFile();
        File android = data == null ? null : data.getParentFile();
        if (android == null || !"files".equals(externalFilesDir.getName()) || !packageName.equals(pkg.getName())
            || !"data".equals(data.getName()) || !"Android".equals(android.getName()))
            return null;
        return android.getParentFile();
    }

    /**
     * The canonical file that relative names under base. One that lies outside every root,
     * through ".." or a symbolic link, is refused.
     */
    public static File resolve(File base, String relative, List<File> roots) throws IOException
    {
        // Canonicalised twice: with a missing name before "..", the first pass only folds ".." and
        // leaves a symbolic link behind it unfollowed.
        File file = new File(base, relative).getCanonicalFile().getCanonicalFile();
        for (File root : roots)
        {
            String rootPath = root.getCanonicalPath();
            if (file.getPath().equals(rootPath) || file.getPath().startsWith(rootPath + File.separator))
                return file;
        }
        throw new IOException("Path is outside the mounted volumes: " + relative);
    }
}
