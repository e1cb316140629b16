/*
 * Builds a list of the device's storage volumes, each with a label, a root path, flags, and a path
 * the app can actually write to. The constructor fills the list at once, and refresh clears and
 * rebuilds it in two passes. The first pass reads the StorageManager volumes. The second pass
 * matches the app's external files directories against volumes whose root can't be written.
 * Callers read m_storagesInfos directly, so its contents are only current as of the last refresh.
 */
package org.veldelix.fdm;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Vector;

public class AndroidStoragesInfos {
    public static class StorageInfo {
        public String label;
        public String path;
        /**
         * Equals path when the root is usable. It is an empty string for a non-primary removable
         * volume whose root can't be written, until refresh finds an app-specific directory on
         * that volume.
         */
        public String unrestrictedPath;
        public boolean isPrimary;
        public boolean isRemovable;
        public boolean isEmulated;
    }

    public Vector<StorageInfo> m_storagesInfos = new Vector<StorageInfo>();

    private Context m_ctx;

    public AndroidStoragesInfos(Context ctx) {
        m_ctx = ctx;
        refresh();
    }

    public void refresh() {
        m_storagesInfos.clear();

        StorageManager sm = (StorageManager)m_ctx.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> ssvolumes = sm.getStorageVolumes();
        for (int i = 0; i < ssvolumes.size(); i++) {
            StorageInfo ssinfo = new StorageInfo();
            StorageVolume ssvolume = ssvolumes.get(i);

            ssinfo.isPrimary = ssvolume.isPrimary();
            ssinfo.isRemovable = ssvolume.isRemovable();
            ssinfo.isEmulated = ssvolume.isEmulated();

            try {
                File file;

                // Before Android R the volume root is read through the hidden getPathFile method
                // by reflection; from R on, the public getDirectory is used. If reflection fails,
                // the exception is printed and that volume is skipped.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    file = (File)ssvolume.getClass().getMethod("getPathFile").invoke(ssvolume);
                } else {
                    file = ssvolume.getDirectory();
                }

                // Volumes that report no directory are left out of the list entirely.
                if (file != null) {
                    ssinfo.path = file.getAbsolutePath();
                    if (!ssinfo.isPrimary && ssinfo.isRemovable && !file.canWrite()) {
                        ssinfo.unrestrictedPath = "";
                    } else {
                        ssinfo.unrestrictedPath = ssinfo.path;
                    }
                    ssinfo.label = ssvolume.getDescription(m_ctx);

                    m_storagesInfos.add(ssinfo);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        // getExternalFilesDirs can hold null entries, which are skipped. The first app directory
        // under a volume's root fills its empty unrestrictedPath. For example, volume
        // /storage/ABCD-1234 gets /storage/ABCD-1234/Android/data/<pkg>/files.
        File files[] = m_ctx.getExternalFilesDirs(null);
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                String filePath = files[i].getAbsolutePath();
                for (StorageInfo ssInfo : m_storagesInfos) {
                    if (ssInfo.unrestrictedPath.isEmpty()) {
                        if (filePath.startsWith(ssInfo.path)) {
                            ssInfo.unrestrictedPath = filePath;
                        }
                    }
                }
            }
        }
    }
}
