/*
 * Turns a user-picked document or tree Uri into a readable local File, trying the external-storage
 * provider, a "raw:" document id, the "_data" column and finally the kernel path of an opened
 * descriptor, in that order. Each candidate path is canonicalised and kept only if it is readable
 * and of the right kind. PkgSource builds on resolve for single files and, when no path works,
 * keeps an open descriptor alive and exposes it through /proc; callers must close it.
 */
package dev.obterix.game;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;

final class LocalStorage {
    static File resolve(Activity activity, Uri uri, boolean folder) throws Exception {
        // External-storage provider Uris skip the fallbacks: the tree or document id and the
        // external storage root go straight to StoragePaths.external, and its result is returned
        // unchecked.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            return StoragePaths.external(folder ? DocumentsContract.getTreeDocumentId(uri)
                    : DocumentsContract.getDocumentId(uri), Environment.getExternalStorageDirectory());
        String path = null;
        try {
            String id = folder ? DocumentsContract.getTreeDocumentId(uri)
                    : DocumentsContract.getDocumentId(uri);
            // A "raw:" id carries the path after its four-character prefix, so "raw:/sdcard/a.pkg"
            // yields "/sdcard/a.pkg"; a failing id lookup is ignored and leaves path null.
            if (id.startsWith("raw:")) path = id.substring(4);
        } catch (Exception ignored) {
        }
        if (path == null) {
            try (Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{"_data"}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    path = cursor.getString(0);
            } catch (Exception ignored) {
            }
        }
        if (path != null) {
            // Canonicalising resolves symlinks, and the file is still dropped if it cannot be read
            // or is the wrong kind, letting the descriptor route try next.
            File file = new File(path).getCanonicalFile();
            if (accessible(file, folder)) return file;
        }
        // A tree Uri cannot be opened directly, so a document Uri for the tree's root document is
        // built from it.
        Uri descriptorUri = folder
                ? DocumentsContract.buildDocumentUriUsingTree(
                uri, DocumentsContract.getTreeDocumentId(uri))
                : uri;
        try (ParcelFileDescriptor descriptor = activity.getContentResolver()
                .openFileDescriptor(descriptorUri, "r")) {
            if (descriptor != null) {
                // Reading the /proc/self/fd link gives the path the kernel holds for the open
                // file.
                File file = new File(Os.readlink("/proc/self/fd/" + descriptor.getFd()))
                        .getCanonicalFile();
                if (accessible(file, folder)) return file;
            }
        }
        // Reached only when no route gave an accessible file; failures from openFileDescriptor
        // itself propagate instead.
        throw new IOException(AppLanguage.text(
                "Select a local folder or PKG. Cloud files do not support direct installation."));
    }

    private static boolean accessible(File file, boolean folder) {
        return file.canRead() && (folder ? file.isDirectory() : file.isFile());
    }

    /** A PKG selected by the user, reached by a direct path or through an open descriptor. */
    static final class PkgSource implements AutoCloseable {
        final File file;
        private final ParcelFileDescriptor descriptor;

        private PkgSource(File file, ParcelFileDescriptor descriptor) {
            this.file = file;
            this.descriptor = descriptor;
        }

        static PkgSource open(Activity activity, Uri uri) throws Exception {
            try {
                File resolved = resolve(activity, uri, false);
                // Any resolve failure falls through to descriptor mode rather than aborting.
                if (accessible(resolved, false)) return new PkgSource(resolved, null);
            } catch (Exception ignored) {
            }
            ParcelFileDescriptor descriptor = activity.getContentResolver()
                    .openFileDescriptor(uri, "r");
            if (descriptor == null)
                throw new IOException(AppLanguage.text(
                        "Local PKG unavailable. Choose a file from device storage."));
            try {
                StructStat stat = Os.fstat(descriptor.getFileDescriptor());
                // Only regular files are accepted, so pipes or sockets from a provider are
                // rejected before use.
                if (!OsConstants.S_ISREG(stat.st_mode))
                    throw new IOException(AppLanguage.text("PKG must support random access."));
                // lseek throws on descriptors that cannot seek, which the catch turns into closing
                // the descriptor and rethrowing.
                Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_CUR);
                // Reading the /proc/self link gives this process's numeric id, so the path names
                // this process's descriptor explicitly.
                File proc = new File("/proc/" + Os.readlink("/proc/self") + "/fd/"
                        + descriptor.getFd());
                return new PkgSource(proc, descriptor);
            } catch (Exception e) {
                descriptor.close();
                throw e;
            }
        }

        boolean descriptorBacked() {
            return descriptor != null;
        }

        String argumentPath() {
            // In descriptor mode this returns the fixed fd-0 path rather than the /proc path held
            // in file.
            return descriptorBacked() ? "/proc/self/fd/0" : file.getPath();
        }

        @Override public void close() throws IOException {
            if (descriptor != null) descriptor.close();
        }
    }
}
