package com.teltario.aicam.aicam_android.support;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import app.api.Constants;
import com.teltario.aicam.aicam_android.AiCamManager;
import app.cloud.sdk.api.ApiConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogUtil {
    private static final LogUtil instance = new LogUtil();

    private LogUtil() { // Singleton, create an instance outside this class is not allowed
    }

    /**
     * Append log text to the end of log file.
     * @param tag - name that you want to add to the log in order to identify the log
     * @param text - log text
     * @param pkgName - package name
     * @param filename - filename
     */
    public static boolean appendLogFile(String tag, String text, String pkgName, String filename ) {
        // Ensure the external storage is mounted and available
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))  {
            return false;
        }
        // Ensure the directory is there
        File directory = new File(pkgName);
        if (!directory.exists()) {
            directory.mkdir();
        }
        try {
            File logFileDirectory = new File(directory + "/" + "log"); // Folder under external storage
            File logFile = new File(logFileDirectory, filename); // Specify the file name
            if (!logFileDirectory.exists()) {
                logFileDirectory.mkdir();
            }

            FileOutputStream output = new FileOutputStream(logFile, true);
            PrintStream printStream = new PrintStream(output);
            printStream.print("\n ----- " + tag + " ----- \n");
            printStream.print(text + "\n");
            // Only the file stream is closed; the PrintStream reports its own errors internally,
            // so its error state is checked before the close.
            boolean failed = printStream.checkError();
            output.close();
            if (failed) {
                return false;
            }

        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Capitalize every single word in the source string.
     */
    private static String capitalizeWords(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        char[] chars = source.toCharArray();
        StringBuilder b = new StringBuilder();
        boolean inWord = true;
        for (char ch : chars) {
            if (inWord && Character.isLetter(ch)) {
                b.append(Character.toUpperCase(ch));
                inWord = false;
            } else {
                if (Character.isWhitespace(ch)) {
                    inWord = true;
                }
                b.append(ch);
            }
        }
        return b.toString();
    }

    public static String getAppTag() {
        return AiCamManager.appVersion;
    }

    /**
     * Return the manufacturer and model name
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Stops the manufacturer from appearing twice when the model name already begins with it.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static LogUtil getInstance() {
        return instance;
    }

    /**
     * Return the SDK Version
     */
    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns the logcat filter spec of the tags to capture.
     */

    public String getLogFilter() {
        // Shows tags as logcat filterspecs at these levels; dumpLogcat appends *:S so every other
        // tag is silenced.
        return "AiCam:D AiCam_Debug:I NAT_DUMP:D " + ApiConstants.TAG + ":D " + Constants.TAG + ":D";
    }

    /**
     * Executes logcat command to capture logs the system.
     */
    public static boolean dumpLogcat(String logTag, String pkgName, String filename) {
        // Ensure the external storage is mounted and available
        if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
            return false;
        }
        // Ensure the directory is there
        File directory = new File(pkgName);
        if (!directory.exists()) {
            directory.mkdir();
        }
        try {

                File logFileDirectory = new File( directory + "/" + "log" ); // Folder under external storage
                File logFile = new File( logFileDirectory, filename );       // Specify the file name

                if ( !logFileDirectory.exists() ) {
                   logFileDirectory.mkdir();
                }

                // Deletes any earlier capture so logcat starts a new file instead of extending an
                // old one.
                if ( logFile.exists() ) {
                   logFile.delete();
                }

                String string_logFile_toString = "logFile.toString():" + logFile.toString();
                // the command, -r 1024(1M), -n 5(5 files)
                Runtime.getRuntime().exec("logcat -f " + logFile.toString() + " -v time -r 1024 -n 5 " + logTag + " *:S");
                // Both commands start asynchronously, so the clear may run before or after the
                // capture has read the existing buffer.
                Runtime.getRuntime().exec("logcat -c"); // clear the older logs
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Compress the files in the dirPath directory into the zip file zipPath.
     */
    public static boolean zipDirectory(String dirPath, String zipPath) throws IOException {
        File directory = new File(dirPath);

        // Ensure the directory is there
        if (!directory.exists()) {
            return false;
        }
        List<String> list_allFiles = new ArrayList<String>();

        File[] fileList = directory.listFiles();
        for (File file : fileList) {
            list_allFiles.add(file.getAbsolutePath());
        }
        if (list_allFiles.size() <= 0) {
            return false;
        }

        // Compress
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
        try {
            int readLength;
            byte[] buffer = new byte[1024];
            for (int j = 0; j < list_allFiles.size(); j++) {
                FileInputStream fileInputStream = new FileInputStream(list_allFiles.get(j));
                BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream, 1024);
                try {
                    ZipEntry zipEntry =  new ZipEntry(list_allFiles.get(j).substring(list_allFiles.get(j).lastIndexOf("/") + 1));
                    zipOutputStream.putNextEntry(zipEntry);
                    // Copies in 1024-byte chunks until read() returns -1 at end of file.
                    while ( (readLength = bufferedInputStream.read(buffer, 0, 1024)) != -1 ) {
                        zipOutputStream.write(buffer, 0, readLength);
                    }
                } finally {
                    bufferedInputStream.close();
                }
            }
        } finally {
            zipOutputStream.close();
        }
        return true;
    }
}
