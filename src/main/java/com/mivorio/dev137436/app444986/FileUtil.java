package com.mivorio.dev137436.app444986;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods that work with the device's files and file system
 *
 *
 */
public final class FileUtil
{
    /**
     * Resolves the given file path against the folder of the basePath file path.
     * File URLs are returned unchanged. An empty String is returned when the path is null
     * or the basePath has no folder part.
     *
     * @param path     The relative file path
     * @param basePath The base file path -- normally a playlist path
     * @return The resolved file path
     */
    public static String resolvePath(String path, String basePath)
    {
        // Example: "a.mp3" against "/music/list.m3u" gives "/music/a.mp3".
        if (path == null) {
            return "";
        }

        if (isFileUrl(path)) {
            return path;
        }

        String baseFolder = "";
        if (basePath != null) {
            int pos = basePath.lastIndexOf(File.separator);
            // pos must be above 0, so a base like "/list.m3u" whose only separator is at index 0
            // yields an empty folder and an empty result.
            if (pos > 0) {
                baseFolder = basePath.substring(0, pos);
            }
        }

        if (baseFolder != null && baseFolder.length() > 0) {
            return baseFolder + File.separator + path;
        } else {
            return "";
        }
    }

    /**
     * Read a file that is limited to the number of bytes specified
     *
     * @param path     The path to the file
     * @param maxBytes The file size limit
     * @return A new {@link java.io.InputStream} with the bytes from the file
     * @throws IOException if the file cannot be read
     */
    static ByteArrayInputStream readLimitedFile(String path, int maxBytes) throws IOException
    {
        ByteArrayInputStream stream = null;
        FileInputStream input = null;

        // A null path returns null rather than an empty stream.
        if (path != null) {
            try {
                input = new FileInputStream(path);
                stream = new ByteArrayInputStream(readBytes(input, maxBytes));
            } finally {
                // Closed even when reading throws; the exception still propagates.
                if (input != null) input.close();
            }
        }

        return stream;
    }

    /**
     * Reads until end of stream, or until maxBytesRead bytes when it is positive. Zero or negative
     * means no limit.
     */
    static byte[] readBytes(InputStream input, int maxBytesRead) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytesRead = 0;
        int totalBytesRead = 0;

        // Each read asks for at most the bytes still allowed. Example: limit 10000 reads up to
        // 8192, then up to 1808, so the total never passes the limit.
        while ((bytesRead = input.read(buffer, 0, maxBytesRead > 0 ? Math.min(buffer.length, maxBytesRead - totalBytesRead) : buffer.length)) != -1) {
            output.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;

            if (maxBytesRead > 0 && totalBytesRead >= maxBytesRead) break;
        }

        return output.toByteArray();
    }

    /**
     * @return <code>true</code> if we can read or write to external storage
     */
    public static boolean isExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * @return <code>true</code> if we potentially can write to external storage
     */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * @return <code>true</code> if the specified file path exists
     */
    public static boolean fileExists(String path)
    {
        boolean exists = false;

        if (path != null && path.length() > 0) {
            path = path.replaceFirst("file://", "/");
            exists = new File(path).exists();
        }

        return exists;
    }

    /**
     * Add the operating system-specific file path separator to the end of the specified String
     *
     * @param input The String to process
     * @return A file path ending with the file path separator
     */
    public static String withTrailingSeparator(String input)
    {
        // Null yields the separator alone. A string already ending in it is returned unchanged.
        if (input != null) {
            int separatorIndex = input.lastIndexOf(File.separatorChar);
            if (separatorIndex != input.length() - 1) {
                input += File.separator;
            }
        } else {
            input = File.separator;
        }

        return input;
    }

    /**
     * @return <code>true</code> if the given path starts with "file:"
     */
    public static boolean isFileUrl(String s)
    {
        // Case-insensitive, so "FILE:" also matches. Strings shorter than 5 chars are rejected
        // before substring.
        return s != null && s.length() > 4 && "file:".equalsIgnoreCase(s.substring(0, 5));
    }
}
