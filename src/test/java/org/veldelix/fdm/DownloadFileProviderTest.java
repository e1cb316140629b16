/*
 * Exercises DownloadFileProvider and SharedStoragePaths under Robolectric. Each test registers a
 * mounted and an unmounted storage volume inside a JUnit temporary folder, builds the provider,
 * and then opens or deletes content URIs that point at files written there. Every URI climbs out
 * of the storage_volumes prefix with '..' followed by the file's absolute path, so the provider
 * has to judge it by the resolved location and not by the text. The last test calls the path
 * helpers directly to check which app directories map back to a volume root and which relative
 * paths are refused.
 */
package org.veldelix.fdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileProviderTest
{
    /**
     * Gives each test fresh directories that are deleted afterwards, so volumes and files never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DownloadFileProvider provider;
    private File vol;
    private File unmounted;

    /**
     * Registers dir with the shadow StorageManager under the given media state, owned by the
     * calling user and using the folder name as both id and description.
     */
    private void volume(File dir, String state)
    {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
            new StorageVolumeBuilder(dir.getName(), dir, dir.getName(), Process.myUserHandle(), state).build());
    }

    /**
     * Writes the five bytes of 'hello', so a successful read can be checked by its content.
     */
    private static File file(File dir, String name) throws IOException
    {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write("hello".getBytes()); }
        return f;
    }

    private static Uri uri(File f)
    {
        // Joins the authority, the storage_volumes segment and '..' to the absolute path, so a
        // file at /tmp/x/vol/a.txt becomes storage_volumes/../tmp/x/vol/a.txt, which names the
        // real file only after the dot-dot is resolved.
        return Uri.parse("content://org.veldelix.fdm.downloadprovider/storage_volumes/.." + f.getPath());
    }

    /**
     * Passes only when openFile throws SecurityException. A returned descriptor fails the test
     * with the URI and mode in the message, and any other exception propagates.
     */
    private void refused(Uri uri, String mode) throws IOException
    {
        try {
            provider.openFile(uri, mode);
            fail(uri + " " + mode);
        } catch (SecurityException expected) {
        }
    }

    @Before
    public void setUp() throws IOException
    {
        vol = tmp.newFolder("vol");
        unmounted = tmp.newFolder("gone");
        volume(vol, Environment.MEDIA_MOUNTED);
        volume(unmounted, Environment.MEDIA_UNMOUNTED);
        // Created after both volumes are registered, so the volume list is in place before any
        // provider call.
        provider = Robolectric.buildContentProvider(DownloadFileProvider.class).create().get();
    }

    @Test
    public void servesMountedVolumeFilesOnly() throws IOException
    {
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri(file(vol, "a.txt")), "r"));
        byte[] buf = new byte[16];
        assertEquals("hello", new String(buf, 0, in.read(buf)));
        // A RuntimeException from close is swallowed; only the read above is under test.
        try {
            in.close();
        } catch (RuntimeException jdk17Robolectric) {
        }
        // The temp root holds the volume folders but is not a volume itself, and the second volume
        // is registered but unmounted, so both reads must be refused.
        refused(uri(file(tmp.getRoot(), "b.txt")), "r");
        refused(uri(file(unmounted, "c.txt")), "r");
    }

    @Test
    public void volumeFilesAreReadOnlyAndMustBeRegular() throws IOException
    {
        File a = file(vol, "a.txt");
        // Write modes and delete are refused even for a file inside the mounted volume, and the
        // existence check shows that delete left the file in place.
        refused(uri(a), "w");
        refused(uri(a), "rw");
        try {
            provider.delete(uri(a), null, null);
            fail();
        } catch (SecurityException expected) {
        }
        assertTrue(a.exists());
        // The volume root is a directory and none.txt does not exist, so neither is a regular file
        // that can be opened.
        refused(uri(vol), "r");
        refused(uri(new File(vol, "none.txt")), "r");
        try {
            // A path outside the storage_volumes prefix is rejected as an unknown URI with
            // IllegalArgumentException, not SecurityException.
            provider.openFile(Uri.parse("content://org.veldelix.fdm.downloadprovider/x"), "r");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sharedStoragePathRules() throws IOException
    {
        String pkg = "org.veldelix.fdm";
        // For /storage/emulated/0/Android/data/<pkg>/files, volumeRoot strips the package's files
        // directory and returns /storage/emulated/0. The asserts below get null for another
        // package, for cache instead of files, for Android/media, and for an internal /data path.
        assertEquals(new File("/storage/emulated/0"),
            SharedStoragePaths.volumeRoot(new File("/storage/emulated/0/Android/data/" + pkg + "/files"), pkg));
        assertNull(SharedStoragePaths.volumeRoot(new File("/storage/emulated/0/Android/data/other/files"), pkg));
        assertNull(SharedStoragePaths.volumeRoot(new File("/storage/emulated/0/Android/data/" + pkg + "/cache"), pkg));
        assertNull(SharedStoragePaths.volumeRoot(new File("/storage/emulated/0/Android/media/" + pkg + "/files"), pkg));
        assertNull(SharedStoragePaths.volumeRoot(new File("/data/" + pkg + "/files"), pkg));

        File a = file(vol, "a.txt");
        File out = file(tmp.getRoot(), "out.txt");
        File twin = tmp.newFolder("vol2");
        // The link lies inside vol but points at out.txt outside it, so resolving it must follow
        // the link and detect the escape.
        Files.createSymbolicLink(new File(vol, "link").toPath(), out.toPath());
        // The canonical file is accepted when it lies under a listed root, even though twin, which
        // does not contain it, is listed first.
        assertEquals(a.getCanonicalFile(), SharedStoragePaths.resolve(vol, "a.txt", Arrays.asList(twin, vol)));
        assertEquals(vol.getCanonicalFile(), SharedStoragePaths.resolve(vol, ".", Collections.singletonList(vol)));
        // A '..' that stays inside the volume is allowed: nowhere/../a.txt collapses to a.txt even
        // though nowhere does not exist.
        assertEquals(a.getCanonicalFile(), SharedStoragePaths.resolve(vol, "nowhere/../a.txt", Collections.singletonList(vol)));
        // Each of these ends outside vol once '..' and symlinks are resolved, so resolve must
        // throw IOException. ../vol2/x lands in a sibling folder that is not among the allowed
        // roots here.
        for (String escape : new String[]{"../out.txt", "link", "../vol2/x", "sub/../../out.txt", "nowhere/../link"})
        {
            try {
                SharedStoragePaths.resolve(vol, escape, Collections.singletonList(vol));
                fail(escape);
            } catch (IOException expected) {
            }
        }
    }
}
