/*
 * File-system helpers on java.io.File that report results as booleans or a CreateFolderResult
 * rather than throwing, with deleteFileOrThrow as the exception. Folder creation can delete a
 * plain file that sits on the folder path, and file creation deletes any existing file before
 * creating it.
 */
package app.support;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    /**
     * Success also covers a folder that already existed; FileExists means a non-directory occupies
     * the path and was left in place.
     */
    public static enum CreateFolderResult {
        Success, FileExists, CouldNotCreate
    }

    private static final String TAG = "d";

    public static CreateFolderResult ensureParentFolder(File file, boolean overwrite) {
        // A file with no parent passes null to new File, which throws NullPointerException.
        return createFolder(file.getParent(), overwrite);
    }

    /**
     * First makes sure the parent folder exists, replacing a plain file in its place, and only
     * then deletes the file; a missing file counts as deleted.
     */
    public static void deleteFileOrThrow(String filePath) throws IOException {
        if (ensureParentFolder(new File(filePath), true) != CreateFolderResult.Success) {
            throw new IOException("Couldn't create folder for file [" + filePath + "]");
        }

        if (!deleteFile(filePath)) {
            throw new IOException("Couldn't delete file [" + filePath + "]");
        }
    }

    public static CreateFolderResult createFolder(String path, boolean overwrite) {
        File folder = new File(path);

        if (folder.exists() && folder.isDirectory()) {
            return CreateFolderResult.Success;
        }

        // With overwrite, a plain file at the folder path is removed so the folder can take its
        // place; the next check catches a delete that failed.
        if (overwrite && folder.exists()) {
            folder.delete();
        }

        if (folder.exists()) {
            return CreateFolderResult.FileExists;
        }

        folder.mkdirs();
        // The result of mkdirs is ignored; whether the folder exists afterwards decides the
        // result.
        return folder.exists() ? CreateFolderResult.Success : CreateFolderResult.CouldNotCreate;
    }

    /**
     * Returns true only if the file exists at the end; the return value of createNewFile is not
     * used.
     */
    public static boolean createFile(File file, boolean ensureFolder) {
        // delete file in case it already exist
        if (file.exists()) {
            if (!deleteFile(file.getPath())) {
                return false;
            }
        }

        try {
            if (ensureFolder) {
                if (ensureParentFolder(file, true) != CreateFolderResult.Success) {
                    return false;
                }
            }

            file.createNewFile();
        } catch (IOException e) {
            DebugLog.logError(TAG, "createNewFile failed for path [" + file.getPath() + "]", e);
            return false;
        }

        return file.exists();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * A null or absent file counts as deleted; otherwise success means the file is gone after
     * delete.
     */
    public static boolean deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
            return !file.exists();
        } else {
            return true;
        }
    }
}
