/*
 * Reads a packed archive stored as one raw Android resource. loadHeader parses its table of
 * contents into the static entries list. Every other lookup scans that list by folder and file
 * name, then reopens the raw resource and skips to the entry's offset to read its bytes. An entry
 * can be returned as a byte array, decoded into a Bitmap, copied to a file or, when it is itself a
 * zip, extracted into a folder. The context, resourceId and entries set by loadHeader are shared
 * by all methods, so loadHeader must run before any lookup, and a second call replaces the
 * previously loaded archive.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class: ResMgr
 * Desc: Module quản lý file nének (zip, pak..)
 * <p>
 */
public class ResMgr {
    private static String TAG = ResMgr.class.getSimpleName();
    private static Context context = null;
    /**
     * Raw resource that every data read reopens; the offsets in entries are counted from its first
     * byte, since each read skips from a freshly opened stream.
     */
    private static int resourceId = 0;
    /**
     * Table of contents in file order. Lookups take the first matching entry, so when names are
     * duplicated the earlier one wins.
     */
    private static List<FileEntry> entries = new ArrayList<FileEntry>();

    public static void loadHeader(Context context, int resourceId) {
        Log.d(TAG, "## loadHeader... ");
        ResMgr.context = context;
        ResMgr.resourceId = resourceId;
        // Cleared first so entries from a previously loaded archive do not mix with the new one.
        ResMgr.entries.clear();

        try {
            InputStream ins = ResMgr.context.getResources().openRawResource(resourceId);
            byte[] buf = new byte[12];

            // The header starts with a 4-byte little-endian entry count, followed by that many
            // 72-byte records that FileEntry.readFrom parses.
            ins.read(buf, 0, 4);
            int numEntries = bytes2Int(buf, 0);

            for (int i = 0; i < numEntries; i++) {
                FileEntry entry = new FileEntry();
                entry.readFrom(ins);
                ResMgr.entries.add(entry);
            }

            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //// Get list ////
    public static List<String> listFiles(String path) {
        List<String> files = new ArrayList<>();

        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);
            // Matches the folder exactly, so "a" does not list files in "a/b"; the names are
            // returned without their folder.
            if (entry.folder.equals(path))
                files.add(entry.fileName);
        }

        return files;
    }

    public static String getPrefixName(String fileName) {
        String res = null;

        try {
            // Takes the text before the first underscore: "frame_01_a.png" gives "frame". A name
            // without '_' gives null, and a null name throws inside the try and also gives null.
            int pos = fileName.indexOf('_');

            if (pos != -1)
                res = fileName.substring(0, pos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * Fills listPrefix with the distinct name prefixes found in one folder. A file whose name
     * already starts with a listed prefix is skipped; otherwise its own prefix is appended. For
     * "frame_1.png", "frame_2.png" and "bg_1.png", an empty list becomes ["frame", "bg"]. Prefixes
     * the list already holds on entry are kept and also suppress matching files.
     */
    public static void getFilePrefixes(String path, List<String> listPrefix) {
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);

            if (entry.folder.equals(path)) {
                boolean isPrefix = false;

                for (int j = 0; j < listPrefix.size(); j++) {
                    if (entry.fileName.startsWith(listPrefix.get(j))) {
                        isPrefix = true;
                        break;
                    }
                }

                if (!isPrefix) {
                    String prefix = getPrefixName(entry.fileName);
                    if (prefix != null)
                        listPrefix.add(prefix);
                }
            }
        }
    }

    /**
     * Appends to the caller's list instead of returning a new one; it selects the same names as
     * listFiles.
     */
    public static void getListFiles(String path, List<String> listFile) {
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);
            if (entry.folder.equals(path))
                listFile.add(entry.fileName);
        }
    }

    public static int getFilesCnt(String path) {
        int res = 0;

        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);
            if (entry.folder.equals(path))
                res++;
        }

        return res;
    }

    /**
     * Unlike getListFiles, each added name is folder-qualified: folder "bg" and file "a.png" give
     * "bg/a.png", the form that the fullPath lookups compare against.
     */
    public static void getFolderFiles(String path, List<String> listFile) {
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);

            if (entry.folder.equals(path))
                listFile.add(path + "/" + entry.fileName);
        }
    }

    public static void getFolderFiles(String path, String prefix, List<String> listFile) {
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = entries.get(i);

            if (entry.folder.equals(path) && entry.fileName.startsWith(prefix))
                listFile.add(path + "/" + entry.fileName);
        }
    }

    ////
    public static Bitmap getBitmapFile(String fileName) {
        // Compares the file name only, across all folders, so the first entry with that name in
        // any folder is used.
        ResMgr.FileEntry entry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResMgr.FileEntry item = entries.get(i);
            if (item.fileName.equals(fileName)) {
                entry = item;
                break;
            }
        }

        if (entry == null)
            return null;
        else {
            Bitmap bm = getBitmap(entry.offset, entry.length, null);
            return bm;
        }
    }

    public static Bitmap getBitmapPath(String path, String fileName) {
        ResMgr.FileEntry entry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResMgr.FileEntry item = entries.get(i);
            if (item.folder.equals(path) && item.fileName.equals(fileName)) {
                entry = item;
                break;
            }
        }

        if (entry == null)
            return null;
        else {
            Bitmap bm = getBitmap(entry.offset, entry.length, null);
            return bm;
        }
    }

    /**
     * fullPath is compared with folder + "/" + fileName, so "bg/a.png" matches folder "bg" and
     * file "a.png". inSampleSize makes BitmapFactory shrink the image while decoding (2 halves
     * width and height), and inMutable requests an editable bitmap.
     */
    public static Bitmap getBitmapPath(String fullPath, int sample) {
        ResMgr.FileEntry entry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResMgr.FileEntry item = entries.get(i);
            if (fullPath.equals(item.folder + "/" + item.fileName)) {
                entry = item;
                break;
            }
        }

        if (entry == null)
            return null;
        else {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            opt.inMutable = true;
            Bitmap bm = getBitmap(entry.offset, entry.length, opt);
            return bm;
        }
    }

    public static Bitmap getBitmapPathEx(String fullPath, int sample) {
        Bitmap res = null;
        // Splits at the last slash: "themes/bg/a.png" gives folder "themes/bg" and file "a.png". A
        // path with no slash returns null without searching.
        int pos = fullPath.lastIndexOf('/');

        if (pos >= 0) {
            String folder = fullPath.substring(0, pos);
            String fileName = fullPath.substring(pos + 1);
            ResMgr.FileEntry entry = null;

            for (int i = 0; i < entries.size(); i++) {
                ResMgr.FileEntry item = entries.get(i);

                // The entry's folder only has to start with the requested folder, so "themes/bg"
                // also matches an entry under "themes/bg2" when the file names are equal.
                if (item.folder.startsWith(folder) && fileName.equals(item.fileName)) {
                    entry = item;
                    break;
                }
            }

            if (entry != null) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = sample;
                opt.inMutable = true;
                res = getBitmap(entry.offset, entry.length, opt);
            }
        }

        return res;
    }

    /**
     * Opens the resource afresh on each call, skips to the offset and decodes length bytes; a null
     * opt means default decoding. Returns null when decoding fails, memory runs out or the read
     * throws.
     */
    private static Bitmap getBitmap(int offset, int length, BitmapFactory.Options opt) {
        Bitmap bm = null;

        try {
            InputStream ins = context.getResources().openRawResource(resourceId);

            ins.skip(offset);
            byte[] buf = new byte[length];
            ins.read(buf, 0, length);
            ins.close();

            if (opt == null)
                bm = BitmapFactory.decodeByteArray(buf, 0, length);
            else
                bm = BitmapFactory.decodeByteArray(buf, 0, length, opt);

            System.gc();
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    ///// unZip file ////
    public static int unZipFiles(String zipName, String destFolder) {
        return unZipFiles(zipName, destFolder, true, false);
    }

    /**
     * Extracts the zip held in the entry whose folder + "/" + fileName equals zipName into
     * destFolder. Returns -1 when no entry matches; otherwise it returns the number of zip entries
     * visited, which includes files kept because they exist and overwrite is false. If an
     * exception ends the loop, the count reached so far is returned.
     */
    public static int unZipFiles(String zipName, String destFolder, boolean overwrite, boolean change_name) {
        Log.d(TAG, "## unZipFiles " + zipName);
        int res = 0;

        try {
            FileEntry entry = null;
            for (int i = 0; i < entries.size(); i++) {
                FileEntry item = entries.get(i);
                if (zipName.equals(item.folder + "/" + item.fileName)) {
                    entry = item;
                    break;
                }
            }

            if (entry == null)
                return -1;

            InputStream ins = context.getResources().openRawResource(resourceId);
            // The zip stream begins at the entry's offset and entry.length is not used, so the
            // zip's own entry headers decide where reading stops.
            ins.skip(entry.offset);

            byte[] buf = new byte[1024];
            ZipInputStream zipIs = new ZipInputStream(ins);
            ZipEntry zEntry = null;

            while ((zEntry = zipIs.getNextEntry()) != null) {
                String entryName = zEntry.getName();

                String fileName = entryName;

                // With change_name, each file is saved under the string that AppUtil.getMD5String
                // returns for the entry name instead of the name itself.
                if (change_name)
                    fileName = AppUtil.getMD5String(entryName);

                Log.d(TAG, " Zip entry file: " + entryName + ". Save name: " + fileName);

                res++;
                String filePath = destFolder + "/" + fileName;
                File newFile = new File(filePath);

                if (newFile.exists() && !overwrite) {
                    ///// Keep the existing file ////
                } else {
                    FileOutputStream fout = new FileOutputStream(newFile);
                    int sumlen = 0, readlen = 0;

                    // reading and writing
                    while ((readlen = zipIs.read(buf, 0, 1024)) > -1) {
                        fout.write(buf, 0, readlen);

                        sumlen += readlen;
                    }

                    fout.close();
                }

                zipIs.closeEntry();
            }

            zipIs.close();
            ins.close();

            Log.d(TAG, "## unZipFiles Done! numFiles = " + res);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    //// write data ///////
    public static boolean writeToFileOne(String fullPath, String saveFile) {

        try {
            ResMgr.FileEntry entry = null;
            for (int i = 0; i < entries.size(); i++) {
                ResMgr.FileEntry item = entries.get(i);
                if (fullPath.equals(item.folder + "/" + item.fileName)) {
                    entry = item;
                    break;
                }
            }

            if (entry == null)
                return false;

            byte[] buf = getBytes(entry.offset, entry.length);
            FileOutputStream fout = new FileOutputStream(new File(saveFile));
            fout.write(buf, 0, entry.length);
            fout.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean writeToFile(String fullPath, String saveFile) {

        try {
            ResMgr.FileEntry entry = null;
            for (int i = 0; i < entries.size(); i++) {
                ResMgr.FileEntry item = entries.get(i);
                if (fullPath.equals(item.folder + "/" + item.fileName)) {
                    entry = item;
                    break;
                }
            }

            if (entry == null)
                return false;

            int buflen = 4096;
            byte[] buf = new byte[buflen];

            // try-with-resources closes both the output file and the resource stream, even when a
            // read or write throws.
            try (FileOutputStream fout = new FileOutputStream(new File(saveFile));
                 InputStream ins = context.getResources().openRawResource(resourceId)) {
                ins.skip(entry.offset);

                int sumlen = 0;

                // Copies in chunks capped at buflen until length bytes have been written. For
                // length 10000, the reads request 4096, 4096 and then 1808 bytes.
                while (sumlen < entry.length) {
                    int tlen = entry.length - sumlen;
                    if (tlen > buflen)
                        tlen = buflen;

                    int readlen = ins.read(buf, 0, tlen);
                    fout.write(buf, 0, readlen);
                    sumlen += readlen;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /////// get data ///////
    public static byte[] getDataPath(String path, String filename) {

        ResMgr.FileEntry entry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResMgr.FileEntry item = entries.get(i);
            if (item.folder.equals(path) && item.fileName.equals(filename)) {
                entry = item;
                break;
            }
        }

        if (entry == null)
            return null;

        byte[] buf = getBytes(entry.offset, entry.length);
        return buf;
    }

    public static byte[] getDataPath(String fullPath) {
        ResMgr.FileEntry entry = null;
        for (int i = 0; i < entries.size(); i++) {
            ResMgr.FileEntry item = entries.get(i);
            if (fullPath.equals(item.folder + "/" + item.fileName)) {
                entry = item;
                break;
            }
        }

        if (entry == null)
            return null;

        byte[] buf = getBytes(entry.offset, entry.length);
        return buf;
    }

    /**
     * readFully keeps reading until length bytes have arrived and throws EOFException, an
     * IOException, if the resource ends first; in that case null is returned.
     */
    private static byte[] getBytes(int start, int length) {
        byte[] data = null;

        try {
            InputStream ins = context.getResources().openRawResource(resourceId);
            ins.skip(start);

            data = new byte[length];
            new DataInputStream(ins).readFully(data, 0, length);
            ins.close();
        } catch (IOException e) {
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    ///// Util ////
    static class FileEntry {
        public String folder;
        public String fileName;
        public int length;
        public int offset;

        public void readFrom(InputStream ins) {
            try {
                byte[] buf = new byte[128];

                ins.read(buf, 0, 32);
                // NUL padding is stripped so the names compare equal to plain Java strings; "bg"
                // followed by 30 NUL bytes becomes "bg".
                folder = new String(buf, 0, 32, "UTF-8").replace("\0", "");

                ins.read(buf, 0, 32);
                fileName = new String(buf, 0, 32, "UTF-8").replace("\0", "");

                ins.read(buf, 0, 4);
                length = bytes2Int(buf, 0);

                ins.read(buf, 0, 4);
                offset = bytes2Int(buf, 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assembles a little-endian int, masking each byte with 0xff so that negative Java bytes do
     * not sign-extend. Bytes 0x10 0x27 0x00 0x00 give 0x2710, which is 10000.
     */
    public static int bytes2Int(byte[] buf, int start) {
        return (buf[start] & 0xff) + ((buf[start + 1] & 0xff) << 8) + ((buf[start + 2] & 0xff) << 16) + ((buf[start + 3] & 0xff) << 24);
    }
}
