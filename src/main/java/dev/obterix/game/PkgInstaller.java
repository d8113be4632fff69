/*
 * Installs a game PKG in steps that span several activity results. pick() opens the system file
 * picker, and result() (fed from the activity's result callback) either confirms an update or
 * opens a folder picker for a base install. Between those steps the picked URI waits in selected,
 * and busy() stays true. install() then works on its own thread: it prepares and tests the
 * destination, checks the PKG header, runs the bundled helper through execute() to read the title
 * ID and extract, checks the output, and saves the folder as game_dir. Progress reaches the State
 * callback on the UI thread through stateOnUi().
 */
package dev.obterix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PKG picker, destination confirmation, PS4 PKG validation, extraction and
 * installer progress.
 */
final class PkgInstaller {
    /**
     * Receives every status change as a busy flag plus a message, always on the UI thread, either
     * directly from result() or through stateOnUi().
     */
    interface State { void set(boolean busy, String message); }

    /**
     * Request codes for the file picker (base or update) and the folder picker; result() ignores
     * any other code so the caller can route it elsewhere.
     */
    static final int BASE = 20;
    static final int UPDATE = 21;
    static final int DESTINATION = 22;

    private final Activity activity;
    private final State state;
    /**
     * Volatile because the install thread clears it while the UI thread reads it through busy().
     */
    private volatile boolean running;
    /**
     * Holds the picked PKG from the file picker until install() takes it or a cancel path clears
     * it; while it is non-null, busy() blocks a new pick.
     */
    private Uri selected;
    private boolean update;

    PkgInstaller(Activity activity, State state) {
        this.activity = activity;
        this.state = state;
    }

    boolean busy() {
        return running || selected != null;
    }

    void pick(boolean updatePkg) {
        if (busy()) return;
        // An update needs the folder saved as game_dir to already contain eboot.bin, so a base
        // game must have been installed or selected first.
        if (updatePkg && !new File(game(), "eboot.bin").isFile()) {
            state.set(false, text("Select the base game before installing an update.",
                    "Selecione o jogo base antes da atualização."));
            return;
        }
        update = updatePkg;
        // The request code records whether this is an update, and result() reads update back from
        // it rather than trusting the field.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), updatePkg ? UPDATE : BASE);
    }

    private static String text(String english, String portuguese) {
        return AppLanguage.text(english);
    }

    /**
     * Reads the same game_dir key that install() writes after a successful extraction.
     */
    private File game() {
        return new File(activity.getSharedPreferences("launcher", Context.MODE_PRIVATE)
                .getString("game_dir", ""));
    }

    boolean result(int request, int code, Intent data) {
        if (request != BASE && request != UPDATE && request != DESTINATION) return false;
        // Any cancel or empty result clears selected, so busy() becomes false and a new pick is
        // allowed.
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
            selected = null;
            state.set(false, text("Installation canceled.", "Instalação cancelada."));
            return true;
        }
        try {
            if (request == BASE || request == UPDATE) {
                selected = data.getData();
                update = request == UPDATE;
                if (update) {
                    // An update skips the folder picker: once confirmed it installs into the
                    // current game folder as a file URI, which local() accepts only when it
                    // matches game().
                    new AlertDialog.Builder(activity).setTitle(text("Install update?", "Instalar atualização?"))
                            .setMessage(text("Matching files will be replaced directly in the game folder. TITLE_ID will be validated before extraction.",
                                    "Os arquivos correspondentes serão substituídos diretamente na pasta do jogo. TITLE_ID será validado antes da extração."))
                            .setNegativeButton(text("Cancel", "Cancelar"), (dialog, which) -> {
                                // A negative button or dismissing the dialog both clear the
                                // selection; otherwise busy() would stay true.
                                selected = null;
                                state.set(false, text("Installation canceled.", "Instalação cancelada."));
                            })
                            .setPositiveButton(text("Install", "Instalar"),
                                    (dialog, which) -> install(Uri.fromFile(game())))
                            .setOnCancelListener(dialog -> {
                                selected = null;
                                state.set(false, text("Installation canceled.", "Instalação cancelada."));
                            })
                            .show();
                    return true;
                }
                // A base install asks for a parent folder and requests a persistable grant so the
                // tree stays reachable.
                Intent dest = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                activity.startActivityForResult(dest, DESTINATION);
                // The busy flag is false while the picker is open, but selected is still set, so
                // busy() still reports true.
                state.set(false, text(
                        "Choose a parent folder for Uncharted The Nathan Drake Collection.",
                        "Escolha uma pasta onde Uncharted The Nathan Drake Collection será criada."));
                return true;
            }
            Uri tree = data.getData();
            try {
                // Only the read and write bits that were actually granted are persisted; a
                // SecurityException is ignored, and the install still runs with the temporary
                // grant.
                activity.getContentResolver().takePersistableUriPermission(tree,
                        data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } catch (SecurityException ignored) {
            }
            install(tree);
            return true;
        } catch (Exception e) {
            selected = null;
            state.set(false, e.getMessage());
            return true;
        }
    }

    /**
     * Clears selected and sets running on the UI thread before the worker starts, so busy() never
     * drops to false in between and a second call returns early.
     */
    private void install(Uri dest) {
        if (running || selected == null) return;
        Uri pkg = selected;
        selected = null;
        running = true;
        state.set(true, text("Preparing PKG installation…", "Preparando instalação PKG…"));
        new Thread(() -> {
            String result;
            // The PKG source is closed only after both helper runs are done; source.file is the
            // local file the checks and the helper use.
            try (LocalStorage.PkgSource source = LocalStorage.PkgSource.open(activity, pkg)) {
                File pkgFile = source.file;
                File out = local(dest, true);

        // A base install creates a fixed-name subfolder; the canonical prefix check rejects a name
        // that resolves outside the chosen parent.
        if (!update) {
            if (!out.isDirectory())
                throw new IOException(text("The selected destination is not a folder.",
                        "O destino selecionado não é uma pasta."));
            File named = new File(out, "Uncharted The Nathan Drake Collection").getCanonicalFile();
            if (!named.toPath().startsWith(out.getCanonicalFile().toPath()))
                throw new IOException("Invalid destination path.");
            out = named;
        }

        if (!update && !out.exists() && !out.mkdirs()) {
            throw new IOException(text("Could not create Uncharted The Nathan Drake Collection directory at: ",
                    "Não foi possível criar a pasta Uncharted The Nathan Drake Collection em: ")
                    + out.getPath() + text(". External SD/USB storage may require SAF-native extraction.",
                    ". Cartão SD/USB pode exigir extração compatível com SAF."));
        }
        if (!pkgFile.isFile() || !pkgFile.canRead())
            throw new IOException(text("Local PKG unavailable. Choose a file from device storage.",
                    "PKG local indisponível. Escolha um arquivo no armazenamento do aparelho."));
        if (!out.isDirectory() || !out.canWrite())
            throw new IOException(text("No write permission for the selected folder.",
                    "Sem permissão de escrita na pasta escolhida."));
        File[] existing = out.listFiles();
        if (existing == null)
            throw new IOException(text("Could not list the destination folder.",
                    "Não foi possível listar a pasta de destino."));
        // A non-empty base target is never merged into: the first free name from "name (2)" to
        // "name (999)" is created instead. For example, if "(2)" exists, "(3)" is used. Updates
        // write into the existing folder.
        if (!update && existing.length != 0) {
            File parent = out.getParentFile();
            String base = out.getName();
            File fresh = null;
            for (int i = 2; i < 1000; i++) {
                File candidate = new File(parent, base + " (" + i + ")");
                if (!candidate.exists()) {
                    if (!candidate.mkdir())
                        throw new IOException(text("Could not create a fresh game folder: ",
                                "Não foi possível criar uma nova pasta do jogo: ") + candidate);
                    fresh = candidate.getCanonicalFile();
                    break;
                }
            }
            if (fresh == null)
                throw new IOException(text("No free installation folder name.",
                        "Não há nome de pasta livre para instalação."));
            out = fresh;
        }
        if (!out.isDirectory() || !out.canWrite())
            throw new IOException(text("No write permission for the selected folder.",
                    "Sem permissão de escrita na pasta escolhida."));
        // Writing one byte and syncing it proves files can really be created here; the probe is
        // always deleted, and a leftover probe also aborts.
        File probe = new File(out, ".uncharted-pkg-write-test");
        try (FileOutputStream stream = new FileOutputStream(probe)) {
            stream.write(1);
            stream.getFD().sync();
        } catch (IOException e) {
            throw new IOException(text("Cannot create files in destination: ",
                    "Não é possível criar arquivos no destino: ") + out.getPath(), e);
        } finally {
            if (probe.exists() && !probe.delete())
                throw new IOException("Cannot remove destination write test: " + probe.getPath());
        }
        stateOnUi(true, text("Destination ready: ", "Pasta de instalação pronta: ") + out.getPath());
        // For a base install, a PKG located inside the output folder is rejected.
        if (!update && pkgFile.toPath().startsWith(out.toPath()))
            throw new IOException(text("The PKG must be outside the destination folder.",
                    "O PKG deve ficar fora da pasta de destino."));

        // DataInputStream reads the first four bytes big-endian; they must equal the constant
        // before the helper is started.
        try (DataInputStream header = new DataInputStream(new FileInputStream(pkgFile))) {
            if (header.readInt() != 0x7F434E54)
                throw new IOException(text("File is not a PS4 PKG.",
                        "Arquivo não é um PKG de PS4."));
        }
        File helper = new File(activity.getApplicationInfo().nativeLibraryDir, "liborbis_pkg.so");
        // The info output is searched line by line, ignoring case, for "Title ID: CUSA" plus five
        // digits. The match is uppercased and must be one of the listed titles.
        String info = execute(helper, out, source, "info", source.argumentPath());
        Matcher match = Pattern
                .compile("(?im)^\\s*Title ID:\\s*(CUSA[0-9]{5})\\s*$").matcher(info);
        if (!match.find())
            throw new IOException(text("TITLE_ID missing from PKG header.",
                    "TITLE_ID ausente no cabeçalho PKG."));
        String title = match.group(1).toUpperCase(Locale.US);
        if (!Arrays.asList("CUSA02320", "CUSA02343", "CUSA02344",
                "CUSA01399", "CUSA02826").contains(title))
            throw new IOException("The PKG is not a supported Nathan Drake Collection title.");
        // An update must target the same canonical folder as game(), and the TITLE_ID already in
        // that folder's param data must equal the PKG's.
        if (update) {
            File installed = game().getCanonicalFile();
            if (!out.equals(installed) || !title.equals(Launcher.sfoValue(out.getPath(), "TITLE_ID")))
                throw new IOException(text("The update does not match the selected game.",
                        "A atualização não corresponde ao jogo selecionado."));
        }
        stateOnUi(true, text("Extracting PKG directly into the selected folder…",
                "Extraindo PKG diretamente na pasta escolhida…"));
        // Only updates pass --force, which lets matching files in the existing folder be replaced.
        if (update)
            execute(helper, out, source, "extract", source.argumentPath(),
                    "--output", out.getPath(), "--force");
        else
            execute(helper, out, source, "extract", source.argumentPath(),
                    "--output", out.getPath());
        // After extraction the dump must have eboot.bin, a u1data folder and the same TITLE_ID;
        // otherwise no folder is saved.
        if (!new File(out, "eboot.bin").isFile() || !new File(out, "u1data").isDirectory()
                || !title.equals(Launcher.sfoValue(out.getPath(), "TITLE_ID")))
            throw new IOException(text("Extraction does not contain a complete Uncharted Collection dump. Check eboot.bin, u1data/ and sce_sys/param.sfo.",
                    "Extração não contém um dump completo de Uncharted Collection. Confira eboot.bin, u1data/ e sce_sys/param.sfo."));
        // commit() writes synchronously and reports failure, so the install only counts as
        // successful once game_dir points at the new folder.
        if (!activity.getSharedPreferences("launcher", Context.MODE_PRIVATE).edit()
                .putString("game_dir", out.getPath()).commit())
            throw new IOException(text("Content extracted, but the folder could not be selected.",
                    "Conteúdo extraído, mas não foi possível selecionar a pasta."));
        result = (update ? text("Update", "Atualização") : text("Game", "Jogo"))
                + " " + title + text(" installed at ", " instalado em ") + out.getPath();
            } catch (Exception e) {
                // Every failure, including the localized IOException messages above, is reported
                // as one status line with the prefix.
                result = text("Installation failed: ", "Falha na instalação: ") + e.getMessage();
            }
            // running is cleared before the final state is posted, so busy() is already false when
            // the UI gets the result.
            running = false;
            stateOnUi(false, result);
        }, "uncharted-pkg-install").start();
    }

    /**
     * Posts to the UI thread and drops the update if the activity is finishing or destroyed by
     * then.
     */
    private void stateOnUi(boolean busy, String message) {
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) state.set(busy, message);
        });
    }

    /**
     * Runs the helper as a child process, gathers its merged output on a reader thread, and for
     * extract posts progress every three seconds. It returns the full output and throws if the
     * exit code is not zero.
     */
    private String execute(File helper, File workingDir, LocalStorage.PkgSource source,
            String... args) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        // The bundled ELF is started through Android's dynamic linker rather
        // than executed directly.
        command.add("/system/bin/linker64");
        command.add(helper.getPath());
        Collections.addAll(command, args);
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(workingDir)
                .redirectErrorStream(true);
        // For descriptor-backed sources, the helper's standard input is taken from source.file.
        if (source.descriptorBacked()) builder.redirectInput(source.file);
        // Lets the helper find the shared libraries that ship in the app's native library folder.
        builder.environment().put("LD_LIBRARY_PATH", activity.getApplicationInfo().nativeLibraryDir);
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        AtomicReference<String> lastLine = new AtomicReference<>("");
        AtomicReference<IOException> outputFailure = new AtomicReference<>();
        // Splits on either CR or LF, so progress lines redrawn with carriage returns still update
        // lastLine. Empty lines are skipped, and one line keeps at most 4096 characters.
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(process.getInputStream())) {
                char[] buffer = new char[4096];
                StringBuilder line = new StringBuilder();
                int read;
                while ((read = in.read(buffer)) != -1) {
                    for (int i = 0; i < read; i++) {
                        char value = buffer[i];
                        if (value == '\r' || value == '\n') {
                            if (line.length() > 0) {
                                String text = line.toString();
                                lastLine.set(text);
                                synchronized (output) {
                                    // Keeps memory bounded: past 32000 characters only the last
                                    // 16000 are kept, so at 32010 the first 16010 are deleted
                                    // before appending.
                                    if (output.length() > 32000)
                                        output.delete(0, output.length() - 16000);
                                    output.append(text).append('\n');
                                }
                                line.setLength(0);
                            }
                        } else if (line.length() < 4096) line.append(value);
                    }
                }
                // Output that ends without a newline still counts as the last line.
                if (line.length() > 0) {
                    String text = line.toString();
                    lastLine.set(text);
                    synchronized (output) { output.append(text).append('\n'); }
                }
            } catch (IOException e) {
                outputFailure.set(e);
            }
        }, "uncharted-pkg-output");
        // As a daemon, the reader never keeps the process alive if the helper's output stream
        // doesn't close.
        reader.setDaemon(true);
        reader.start();

        long startedAt = SystemClock.elapsedRealtime();
        boolean extracting = args.length > 0 && "extract".equals(args[0]);
        try {
            // Polls every three seconds; the info command just waits, and extract uses each wait
            // to post a progress message.
            while (!process.waitFor(3, TimeUnit.SECONDS)) {
                if (!extracting) continue;
                // Elapsed whole seconds shown as minutes and seconds; for example, 125 becomes "2m
                // 5s".
                long elapsed = (SystemClock.elapsedRealtime() - startedAt) / 1000;
                String current = lastLine.get();
                // Only the last 140 characters of the latest line are shown, to keep the status
                // short.
                if (current.length() > 140)
                    current = current.substring(current.length() - 140);
                String message = text("Extracting PKG", "Extraindo PKG")
                        + " (" + elapsed / 60 + "m " + elapsed % 60 + "s)";
                if (!current.isEmpty()) message += "\n" + current;
                stateOnUi(true, message);
            }
            // Waits up to five seconds for the reader to drain the remaining output before it is
            // read.
            reader.join(5000);
            int code = process.exitValue();
            String text;
            synchronized (output) { text = output.toString(); }
            // The error keeps the exit code and at most the last 1800 characters of output.
            if (code != 0)
                throw new IOException(text("PKG extractor (", "Extrator PKG (") + code + "): "
                        + text.substring(Math.max(0, text.length() - 1800)));
            // A read failure is raised only after a zero exit code, so a non-zero exit takes
            // priority.
            if (outputFailure.get() != null) throw outputFailure.get();
            return text;
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("PKG extraction interrupted", e);
        }
    }

    /**
     * A file-scheme folder is accepted only if it is the current game folder (the update path);
     * every other URI goes through LocalStorage.resolve.
     */
    private File local(Uri uri, boolean directory) throws Exception {
        if (directory && "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath()).getCanonicalFile();
            if (!file.equals(game().getCanonicalFile()))
                throw new IOException(text("Invalid destination.", "Destino inválido."));
            return file;
        }
        return LocalStorage.resolve(activity, uri, directory);
    }
}
