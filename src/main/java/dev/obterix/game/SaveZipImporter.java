/*
 * Exports the save folder as a ZIP with a user/ prefix and imports such a ZIP back. Import
 * extracts into a staging folder inside filesDir, checking each entry path, the file count and the
 * total size. It then swaps the staging folder in for filesDir/user, keeping the old tree as a
 * backup, and always deletes the staging folder afterwards.
 */
package dev.obterix.game;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * User-save archive helpers. Entries are stored under user/, and each imported
 * ZIP is staged before it replaces the current save tree.
 */
final class SaveZipImporter {
    /**
     * Limits apply to import only: at most 8192 files and 2 GiB of total uncompressed data.
     */
    private static final int MAX_FILES = 8192;
    private static final long MAX_UNCOMPRESSED_BYTES = 2L * 1024L * 1024L * 1024L;

    private SaveZipImporter() {}

    static int exportZip(File saveDir, ZipOutputStream zip) throws IOException {
        if (!saveDir.isDirectory()) throw new IOException("No save directory found");
        return exportTree(zip, saveDir, saveDir);
    }

    /**
     * Walks the tree depth-first and returns the number of files written; directories get no
     * entries of their own.
     */
    private static int exportTree(ZipOutputStream zip, File root, File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot read " + file.getName());
            int count = 0;
            for (File child : children) count += exportTree(zip, root, child);
            return count;
        }
        if (!file.isFile()) throw new IOException("Cannot read " + file.getName());

        // Paths are made relative to the save root with forward slashes, then checked with the
        // import rules, so exported ZIPs pass importZip.
        String relative = root.toPath().relativize(file.toPath()).toString()
                .replace(File.separatorChar, '/');
        validateRelative(relative);
        zip.putNextEntry(new ZipEntry("user/" + relative));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) zip.write(buffer, 0, read);
        }
        zip.closeEntry();
        return 1;
    }

    static int importZip(InputStream source, File filesDir) throws IOException {
        if (!filesDir.isDirectory()) throw new IOException("Save storage is not accessible");
        // createTempFile gives a unique name; it is replaced by a directory of the same name to
        // use as staging.
        File staging = File.createTempFile("user-import-", ".tmp", filesDir);
        if (!staging.delete() || !staging.mkdir())
            throw new IOException("Cannot create save staging directory");
        try {
            // Normalized absolute root, used to check that every resolved target stays inside
            // staging.
            Path root = staging.toPath().toAbsolutePath().normalize();
            Set<String> paths = new HashSet<>();
            int files = 0;
            long totalBytes = 0;
            try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(source))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    String name = entry.getName();
                    // A bare user/ directory entry is skipped; every other entry must be under
                    // user/.
                    if ("user/".equals(name)) { zip.closeEntry(); continue; }
                    if (!name.startsWith("user/"))
                        throw new IOException("ZIP contains an unexpected save path");
                    String relative = name.substring("user/".length());
                    // A trailing slash on a directory entry is removed so validateRelative doesn't
                    // see an empty last part.
                    if (entry.isDirectory() && relative.endsWith("/"))
                        relative = relative.substring(0, relative.length() - 1);
                    validateRelative(relative);
                    // A repeated path, whether file or directory, fails the import instead of
                    // overwriting.
                    if (!paths.add(relative)) throw new IOException("Duplicate save path in ZIP");
                    Path target = root.resolve(relative).normalize();
                    // A second check on the resolved path: it must lie strictly below the staging
                    // root.
                    if (!target.startsWith(root) || target.equals(root))
                        throw new IOException("Unsafe ZIP path");
                    if (entry.isDirectory()) {
                        Files.createDirectories(target);
                    } else {
                        // Only files count toward MAX_FILES and the result; directory entries
                        // don't.
                        if (++files > MAX_FILES)
                            throw new IOException("Too many files in save ZIP");
                        Files.createDirectories(target.getParent());
                        try (OutputStream out = new FileOutputStream(target.toFile())) {
                            byte[] buffer = new byte[65536];
                            int read;
                            while ((read = zip.read(buffer)) != -1) {
                                // The size limit is checked on bytes actually inflated, across all
                                // entries, not on sizes declared in the ZIP.
                                totalBytes += read;
                                if (totalBytes > MAX_UNCOMPRESSED_BYTES)
                                    throw new IOException("Save ZIP exceeds size limit");
                                out.write(buffer, 0, read);
                            }
                        }
                    }
                    zip.closeEntry();
                }
            }
            // A ZIP with only directories is rejected before the current saves are touched.
            if (files == 0) throw new IOException("ZIP does not contain saved games");
            replaceSaves(filesDir, staging);
            return files;
        } finally {
            // Runs on success and failure; after a successful move the staging path no longer
            // exists, and deleteTree returns at once.
            deleteTree(staging);
        }
    }

    /**
     * Rejects empty paths, a leading slash, backslashes, colons and NUL characters. Splitting with
     * limit -1 keeps empty parts, so "a//b" or a trailing slash fails, just like "." and "..".
     */
    private static void validateRelative(String relative) throws IOException {
        if (relative.isEmpty() || relative.startsWith("/") || relative.indexOf('\\') >= 0
                || relative.indexOf(':') >= 0 || relative.indexOf('\0') >= 0)
            throw new IOException("Unsafe ZIP path");
        for (String component : relative.split("/", -1)) {
            if (component.isEmpty() || ".".equals(component) || "..".equals(component))
                throw new IOException("Unsafe ZIP path");
        }
    }

    /**
     * Moves the current user folder to a unique backup name, then moves staging into place. If
     * that fails, the backup is moved back and any restore error is attached to the thrown
     * exception.
     */
    private static void replaceSaves(File filesDir, File staging) throws IOException {
        File destination = new File(filesDir, "user");
        if (destination.exists() && !destination.isDirectory())
            throw new IOException("Invalid current save directory");
        File backup = null;
        if (destination.exists()) {
            // The backup name uses the current time plus a counter, tried up to 100 times; the
            // backup is kept after a successful import.
            for (int i = 0; i < 100; i++) {
                File candidate = new File(filesDir,
                        "user-before-import-" + System.currentTimeMillis() + "-" + i);
                if (!candidate.exists()) { backup = candidate; break; }
            }
            if (backup == null) throw new IOException("Cannot allocate save backup");
            Files.move(destination.toPath(), backup.toPath());
        }
        try {
            Files.move(staging.toPath(), destination.toPath());
        } catch (IOException e) {
            if (backup != null) {
                try {
                    Files.move(backup.toPath(), destination.toPath());
                } catch (IOException restore) {
                    e.addSuppressed(restore);
                }
            }
            throw e;
        }
    }

    /**
     * Deletes depth-first; a file that can't be deleted but no longer exists is not treated as an
     * error.
     */
    private static void deleteTree(File file) throws IOException {
        if (!file.exists()) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) throw new IOException("Cannot list staging files");
            for (File child : children) deleteTree(child);
        }
        if (!file.delete() && file.exists())
            throw new IOException("Cannot remove temporary save file");
    }
}
