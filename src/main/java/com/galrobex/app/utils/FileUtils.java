/*
 * Creates the app's folders on external storage, zips picked pictures for upload and later empties
 * the upload folder. PIC_PATH holds camera photos, and deleteDir leaves it alone. APP_PATH holds
 * the zip folders that createSDDir makes, and deleteDir clears them. copy is the shared stream
 * loop that fileToZip uses for each entry.
 */
package com.galrobex.app.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {
    /**
     * Read once, when the class loads.
     */
    private static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * 相机照片的保存目录，选图时排在最前
     */
    public static final String PIC_PATH = SD_PATH + "/xinjia";
    /**
     * 应用的目录，放上传图片的压缩包
     */
    public static final String APP_PATH = SD_PATH + "/xinplus/";

    public static File createPicDir() {
        File dir = new File(PIC_PATH);
        dir.mkdirs();
        return dir;
    }

    public static File createSDDir(String dirName) throws IOException {
        File dir = new File(APP_PATH + dirName);
        // An existing directory passes as is; otherwise a failed mkdirs becomes an IOException.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return dir;
    }

    /**
     * Writes the files at paths into zipDir/zipName.zip; false when none of them could be zipped.
     */
    public static boolean fileToZip(List<String> paths, String zipDir, String zipName) {
        List<File> files = new ArrayList<File>();
        // Paths that are missing or name a directory are dropped, so entry numbers count only the
        // kept files: [a.png, gone.png, b.png] zips as 0_a.png and 1_b.png.
        for (String path : paths) {
            File file = new File(path);
            if (file.isFile()) {
                files.add(file);
            }
        }
        if (files.isEmpty()) {
            return false;
        }
        File dir = new File(zipDir);
        dir.mkdirs();
        try {
            ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(dir, zipName + ".zip")));
            for (int i = 0; i < files.size(); i++) {
                // 序号开头，不同目录下的同名图片不会冲突
                zos.putNextEntry(new ZipEntry(i + "_" + files.get(i).getName()));
                // copy closes the file stream but leaves zos open for the next entry.
                copy(new FileInputStream(files.get(i)), zos);
                zos.closeEntry();
            }
            zos.close();
            return true;
        } catch (IOException e) {
            Log.e("xinplus", "zip failed", e);
            return false;
        }
    }

    /**
     * Copies in to out and closes in; out stays open.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
    }

    /**
     * 删除上传用的压缩包目录，相机照片在 PIC_PATH，不删除
     */
    public static void deleteDir() {
        // listFiles gives null when APP_PATH is missing or not a directory, and then nothing is
        // deleted; APP_PATH itself is always kept.
        File[] children = new File(APP_PATH).listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    private static void delete(File file) {
        // Children are deleted first because File.delete fails on a directory that is not empty;
        // for a plain file listFiles is null, so only the file itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
