/*
 * Packs several files into one zip archive at outputPath, copying each in 8 KB chunks. It records
 * each file's uncompressed byte count and sends them as one internal log message when writing
 * ends. Each entry is named after the file's base name, optionally placed under a folder taken
 * from its spec.
 */
package app.support;

import com.bugsee.library.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;

public class ZipUtils {
    private static final String TAG = "w";

    /**
     * Entries with a null or empty input path are skipped. A missing input file throws
     * FileNotFoundException, which aborts the archive but still closes the output streams. Two
     * inputs with the same name and folder give the same entry name, which ZipOutputStream rejects
     * with a ZipException.
     */
    public static void zipFiles(ZipEntrySpec[] entries, String outputPath) throws IOException {
        final int BUFFER = 8192;
        byte data[] = new byte[BUFFER];
        StringBuilder logStr = new StringBuilder();
        ZipOutputStream out = null;
        FileOutputStream file = null;

        try {
            out = new ZipOutputStream(new BufferedOutputStream(file = new FileOutputStream(outputPath)));

            for (int i = 0; i < entries.length; i++) {
                if (StringUtils.isNullOrEmpty(entries[i].inputPath)) {
                    continue;
                }

                // Opened before the inner try, so a failure here leaves nothing to close for this
                // entry; once it is open, the finally closes the buffered wrapper and the file
                // with it.
                FileInputStream fi = new FileInputStream(entries[i].inputPath);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                try {
                    // create entry, when using nested zip entries we have to include folder in it's name
                    ZipEntry entry = new ZipEntry(entryName(entries[i]));
                    out.putNextEntry(entry);

                    int count;
                    int readBytes = 0;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                        // Counts raw bytes read from the source, so the log shows sizes before
                        // compression.
                        readBytes += count;
                    }

                    logStr
                        .append(StringUtils.formatWithDefaultLocale("Got {0} bytes from {1}", String.valueOf(readBytes), entries[i].inputPath))
                        .append(StringUtils.getLineSeparator());
                } finally {
                    origin.close();
                }
            }
        } finally {
            if (out != null) {
                try {
                    // finish writes the archive's central directory, without which the zip cannot
                    // be read.
                    out.finish();
                    out.flush();
                    out.close();
                } finally {
                    // close() skips the file when finishing fails, so it is closed here too.
                    file.close();
                }
            }

            if (logStr.length() > 0) {
                DebugLog.logInternal(TAG, "Size before compression. " + logStr.toString(), true);
            }
        }
    }

    /**
     * E.g. input /data/a/log.txt with pathInArchive "logs" gives "logs/log.txt", and with no
     * pathInArchive just "log.txt".
     */
    private static String entryName(ZipEntrySpec specs) {
        String fileName = FilenameUtils.getName(specs.inputPath);

        if (StringUtils.isNullOrEmpty(specs.pathInArchive)) {
            return fileName;
        }

        return FilenameUtils.concat(specs.pathInArchive, fileName);
    }

    /**
     * Describes one archive entry: the source file path and an optional folder inside the archive,
     * where null means the archive root.
     */
    public static class ZipEntrySpec {
        public final String inputPath;
        public final String pathInArchive;

        public ZipEntrySpec(String inputPath) {
            this.inputPath = inputPath;
            this.pathInArchive = null;
        }

        public ZipEntrySpec(String inputPath, String pathInArchive) {
            this.inputPath = inputPath;
            this.pathInArchive = pathInArchive;
        }

        @Override
        public String toString() {
            return "Path{" +
                    "InputPath='" + inputPath + '\'' +
                    ", PathInArchive='" + pathInArchive + '\'' +
                    '}';
        }
    }
}
