/*
 * Extends FileProvider so that URIs whose first path segment is "storage_volumes" map to files on
 * mounted storage volumes, shared read-only; other URIs go to FileProvider unchanged. storageFile
 * decodes such a URI and resolves it through SharedStoragePaths against /storage and the roots
 * from mountedRoots. Anything that is not a readable regular file is rejected. query and getType
 * call it only for these checks, openFile opens the file read-only, and delete refuses these URIs.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadFileProvider extends FileProvider
{
    private static final String STORAGE_ROOT = "storage_volumes";

    private static boolean isMounted(String state)
    {
        return Environment.MEDIA_MOUNTED.equals(state) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * On Android 11 and later each mounted volume reports its own directory. On earlier versions,
     * the app-specific directory on each volume is passed with the package name to
     * SharedStoragePaths.volumeRoot; getExternalFilesDirs gives null for unavailable volumes.
     */
    private List<File> mountedRoots()
    {
        Context context = getContext();
        List<File> result = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            if(sm == null)
                return result;
            for(StorageVolume volume : sm.getStorageVolumes())
            {
                if(!isMounted(volume.getState()))
                    continue;
                File directory = volume.getDirectory();
                if(directory != null)
                    result.add(directory);
            }
            return result;
        }

        for(File file : context.getExternalFilesDirs(null))
        {
            if(file != null && isMounted(Environment.getExternalStorageState(file)))
            {
                File root = SharedStoragePaths.volumeRoot(file, context.getPackageName());
                if(root != null)
                    result.add(root);
            }
        }
        return result;
    }

    private File storageFile(Uri uri)
    {
        String path = uri.getEncodedPath();
        // Finds the slash after the first segment. For "/storage_volumes/x/y.txt" it is at index
        // 16, giving root "storage_volumes" and encoded "x/y.txt". A path without such a slash
        // throws.
        int separator = path == null ? -1 : path.indexOf('/', 1);
        if(separator < 0)
            throw new IllegalArgumentException("Malformed shared file URI");

        String root = Uri.decode(path.substring(1, separator));
        // Returning null tells callers to fall back to FileProvider's own path handling.
        if(!STORAGE_ROOT.equals(root))
            return null;

        try
        {
            String encoded = path.substring(separator + 1);
            File file = SharedStoragePaths.resolve(
                new File("/storage"), Uri.decode(encoded), mountedRoots());
            if(!file.isFile() || !file.canRead())
                throw new SecurityException("Shared file is not a readable regular file");
            return file;
        }
        catch(IOException e)
        {
            // Resolution failures surface as SecurityException, like the readability check above.
            throw new SecurityException("Cannot resolve shared file", e);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        // The result is ignored; the call throws for rejected storage-volume URIs before
        // FileProvider answers.
        storageFile(uri);
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri)
    {
        storageFile(uri);
        return super.getType(uri);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        File file = storageFile(uri);
        if(file == null)
            return super.openFile(uri, mode);
        // Only exactly "r" passes, so "w", "rw" and "rt" are all rejected.
        if(!"r".equals(mode))
            throw new SecurityException("Storage volume sharing is read-only");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        if(storageFile(uri) != null)
            throw new SecurityException("Storage volume sharing is read-only");
        return super.delete(uri, selection, selectionArgs);
    }
}
