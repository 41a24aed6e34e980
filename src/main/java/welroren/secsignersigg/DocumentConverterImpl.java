/*
 * Turns the bytes of a document of one file type into another by running soffice headless on a
 * temporary copy. convert writes the input into a fresh temporary folder, starts the program with
 * a profile inside that folder, waits up to the timeout, reads document.<target> back and deletes
 * the folder in every case. officeProgram picks the executable from the server settings or falls
 * back to the search path.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Converts documents with LibreOffice in headless mode. The server setting
 * secappserver.libreoffice.location names the LibreOffice installation or its soffice program;
 * without it, soffice is taken from the search path. Each conversion runs in its own temporary
 * folder with its own LibreOffice profile, so conversions of parallel requests do not block each
 * other.
 */
public class DocumentConverterImpl implements DocumentConverter {

    /** Longest time one conversion may take. */
    private static final long TIMEOUT_SECONDS = 120L;

    private final RequestContext context;

    public DocumentConverterImpl(RequestContext context) {
        this.context = context;
    }

    @Override
    public byte[] convert(byte[] source, String sourceType, String targetType) throws ServiceException {
        if (source == null) {
            throw new ServiceException("Cannot convert document: it has no content.");
        }
        final String from = sourceType.toLowerCase(Locale.ROOT);
        final String to = targetType.toLowerCase(Locale.ROOT);
        // Types are compared case-insensitively, so "PDF" to "pdf" returns the very same array
        // without starting a process.
        if (from.equals(to)) {
            return source;
        }
        Path dir = null;
        try {
            dir = Files.createTempDirectory("docconvert");
            final Path input = dir.resolve("document." + from);
            Files.write(input, source);
            final Path log = dir.resolve("convert.log");
            final ProcessBuilder builder = new ProcessBuilder(officeProgram(),
                    "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                    "--headless", "--norestore", "--convert-to", to, "--outdir", dir.toString(), input.toString());
            // Standard output and errors go into one log file, which is read back only to build
            // the error message below.
            builder.redirectErrorStream(true);
            builder.redirectOutput(log.toFile());
            final Process process = builder.start();
            // On timeout the process is killed before failing; the finally block still removes the
            // folder.
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ServiceException("Converting a " + from + " document to " + to + " took longer than "
                        + TIMEOUT_SECONDS + " seconds.");
            }
            // The result is expected under the input's base name with the target extension; a zero
            // exit code without that file still fails.
            final Path output = dir.resolve("document." + to);
            if (process.exitValue() != 0 || !Files.isRegularFile(output)) {
                throw new ServiceException("LibreOffice could not convert a " + from + " document to " + to
                        + " (exit code " + process.exitValue() + "): "
                        + new String(Files.readAllBytes(log), StandardCharsets.UTF_8).trim());
            }
            return Files.readAllBytes(output);
        } catch (IOException e) {
            throw new ServiceException("Cannot convert a " + from + " document to " + to + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new ServiceException("Converting a " + from + " document to " + to + " was interrupted.", e);
        } finally {
            deleteFolder(dir);
        }
    }

    /** The soffice program of the configured LibreOffice installation. */
    private String officeProgram() {
        // A null context or a blank setting falls back to soffice from the search path.
        final String location = context == null ? null : context.getSettings().getLibreOfficeLocation();
        if (location == null || location.trim().isEmpty()) {
            return "soffice";
        }
        final File configured = new File(location.trim());
        // A directory is taken as the installation root: program/soffice inside it if that exists,
        // otherwise soffice directly in it; any other value is used as the program path as it
        // stands.
        if (configured.isDirectory()) {
            final File program = new File(new File(configured, "program"), "soffice");
            return program.exists() ? program.getPath() : new File(configured, "soffice").getPath();
        }
        return configured.getPath();
    }

    private static void deleteFolder(Path dir) {
        if (dir == null) {
            return;
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            // Reverse order lists deeper paths first, e.g. .../profile/user before .../profile, so
            // each folder is already empty when it is deleted; a single failed delete is ignored.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            Logger.logWarning("Cannot delete the temporary conversion folder " + dir + ": " + e.getMessage());
        }
    }
}
