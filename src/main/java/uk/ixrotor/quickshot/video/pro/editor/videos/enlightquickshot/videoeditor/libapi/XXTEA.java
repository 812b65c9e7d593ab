package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

/**
 * The hidden key table is not decoded in this project: decryptString decodes nothing and returns
 * null, so AppUtil.loadAppKeys ends with an empty key table.
 */
public class XXTEA {

    /**
     * Ignores both arguments; every caller has to cope with null.
     */
    public static String decryptString(String data, String key) {
        return null;
    }
}
