/*
 * Turns a volume:path storage id into a canonical File that must stay under its volume's mount
 * point. It then looks for the game folder either at the chosen directory or in one of a fixed
 * list of subfolders beneath it.
 */
package dev.obterix.game;

import java.io.File;
import java.io.IOException;

// Resolves external-storage document ids and locates the game folder.
final class StoragePaths {
    static File external(String storageId, File primary) throws IOException {
        int separator = storageId.indexOf(':');
        // A separator index of -1 (no colon) or 0 (empty volume) are both rejected here.
        if (separator < 1)
            throw new IOException("Select local storage.");
        String volume = storageId.substring(0, separator);
        // Only letters, digits, underscore and dash are allowed, so the volume name cannot add
        // path segments.
        if (!volume.matches("[A-Za-z0-9_-]+"))
            throw new IOException("Invalid volume.");
        File mountPoint = "primary".equalsIgnoreCase(volume) ? primary : new File("/storage", volume);
        // Canonicalising resolves ".." and links, so an id like "primary:../x" ends up outside the
        // mount point and fails the check below.
        File folder = new File(mountPoint, storageId.substring(separator + 1)).getCanonicalFile();
        if (!folder.toPath().startsWith(mountPoint.getCanonicalFile().toPath()))
            throw new IOException("Invalid path.");
        return folder;
    }

    static File gameFolder(File selected) throws IOException {
        File root = selected.getCanonicalFile();
        if (game(root))
            return root;
        String[] titles = {
            "Uncharted The Nathan Drake Collection", "CUSA02320",
            "CUSA02343", "CUSA02344", "CUSA01399", "CUSA02826"
        };
        // Candidates are tried in list order and the first one that holds the game files wins.
        for (String title : titles) {
            File candidate = new File(root, title).getCanonicalFile();
            if (candidate.toPath().startsWith(root.toPath()) && game(candidate))
                return candidate;
        }
        // When nothing matches, the selected folder is still returned, so callers must not assume
        // it holds the game.
        return root;
    }

    private static boolean game(File folder) {
        return new File(folder, "eboot.bin").isFile()
            && new File(folder, "u1data").isDirectory();
    }
}
