package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One listed item: a photo file (path, time), a promo/news app from the server, or a Facebook
 * user, album or photo. Sorting puts the newest time first.
 */
public class FbItem implements Comparable<FbItem> {
    // photo file
    public String path = "";
    public long time = 0;

    // Facebook user, album, photo
    public String id = "";
    public String name = "";
    public int count = 0;
    public String thumbUrl = "";
    public String sourceUrl = "";
    public int width = 0;
    public int height = 0;

    // promo / news app
    public String type = "";
    public String desc = "";
    public String version = "";
    public String appPackage = "";
    public String showType = "";
    public int showRate = 0;
    public String iconUrl = "";
    public String appUrl = "";

    public FbItem() {
    }

    public FbItem(String path, long time) {
        this.path = path;
        this.time = time;
    }

    public String getPath() {
        return path;
    }

    /**
     * Arguments are reversed so that the larger time sorts first: times 5 and 9 order as 9, 5.
     * Long.compare cannot overflow the way a subtraction could.
     */
    @Override
    public int compareTo(FbItem other) {
        return Long.compare(other.time, time);
    }

    /**
     * The promo fields, in the order readFrom reads them.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        // Only promo fields are stored; path, time, id and sizes are not. writeUTF throws on a
        // null field or on text over 65535 encoded bytes, so fields start as "".
        out.writeUTF(name);
        out.writeUTF(type);
        out.writeUTF(desc);
        out.writeUTF(version);
        out.writeUTF(appPackage);
        out.writeUTF(showType);
        out.writeInt(showRate);
        out.writeUTF(iconUrl);
        out.writeUTF(appUrl);
    }

    /**
     * Must read in exactly the order writeTo writes. Changing one side without the other misreads
     * every stored item.
     */
    public void readFrom(DataInputStream in) throws IOException {
        name = in.readUTF();
        type = in.readUTF();
        desc = in.readUTF();
        version = in.readUTF();
        appPackage = in.readUTF();
        showType = in.readUTF();
        showRate = in.readInt();
        iconUrl = in.readUTF();
        appUrl = in.readUTF();
    }
}
