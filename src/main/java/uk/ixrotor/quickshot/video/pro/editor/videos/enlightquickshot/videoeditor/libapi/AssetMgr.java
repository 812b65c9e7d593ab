/*
 * Keeps three tab catalogs (stickers, backgrounds and frames) in static parallel lists, plus a
 * list of recently used stickers that is saved to a binary file. init reads each stored config
 * string, or a built-in default when it is missing or empty, and passes it to the matching
 * set*Config. That method parses a count, that many suffixes and then that many display names, and
 * keeps only the tabs whose resource subfolder has files. The getters pick a catalog by type code:
 * 0 for stickers, 1 for backgrounds and 2 for frames. addUsedSticker and loadUsedStickers share
 * usedStickers; load replaces it from the file, and each successful add rewrites the whole file.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor.libapi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AssetMgr {
    public static String TAG = "AssetMgr";
    /**
     * Created on first call to getInstance; every field is static, so this object carries none of
     * the catalog state.
     */
    public static AssetMgr instance = null;

    /**
     * Preference keys that hold the raw config string last accepted by each set*Config; reset
     * writes an empty string to all three.
     */
    private static String stickerConfigKey = "AssetMgr_Sticker_Config";
    private static String backgrdConfigKey = "AssetMgr_Backgrd_Config";
    private static String frameConfigKey = "AssetMgr_Frame_Config";

    /**
     * Sticker paths of the form "group/file", oldest first; addUsedSticker caps how many entries
     * share a group.
     */
    private static List<String> usedStickers = new ArrayList<String>();

    /**
     * After setStickerConfig this equals stickerSuffixes.size(), and suffixes and names stay
     * index-aligned, as do the background and frame triples below.
     */
    private static int stickerTabCnt = 0;
    private static List<String> stickerSuffixes = new ArrayList<String>();
    private static List<String> stickerNames = new ArrayList<String>();

    private static int backgrdTabCnt = 0;
    private static List<String> backgrdSuffixes = new ArrayList<String>();
    private static List<String> backgrdNames = new ArrayList<String>();

    private static int frameTabCnt = 0;
    private static List<String> frameSuffixes = new ArrayList<String>();
    private static List<String> frameNames = new ArrayList<String>();

    public static AssetMgr getInstance() {
        if (instance == null)
            instance = new AssetMgr();
        return instance;
    }

    /**
     * Example with the sticker default: the count is 6, the suffixes are hot, decorate, vatin,
     * cute, character and basic, and the names are Popular through Classic; "Cute deco" has a
     * space, not a dash, so it stays one name. All three steps share one try, so an exception
     * thrown outside a set*Config skips the steps after it.
     */
    public static void init() {
        Log.d(TAG, "# AssetMgr::init ...");
        try {
            String cfg = PrefSave.getStr(stickerConfigKey);
            if (cfg == null || cfg.isEmpty()) {
                // DEFAULT VALUE
                cfg = "6-hot-decorate-vatin-cute-character-basic-Popular-Decorate-Lovely-Cute deco-Character-Classic";
            }
            setStickerConfig(cfg);

            cfg = PrefSave.getStr(backgrdConfigKey);
            if (cfg == null || cfg.isEmpty()) {
                // DEFAULT VALUE
                cfg = "3-new-vatin-basic-Popular-Lovely-Classic";
            }
            setBackgrdConfig(cfg);

            cfg = PrefSave.getStr(frameConfigKey);
            if (cfg == null || cfg.isEmpty()) {
                // DEFAULT VALUE
                cfg = "3-lov-new-basic-Lovely-Popular-Classic";
            }
            setFrameConfig(cfg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blanking the stored strings makes init fall back to the defaults, and set*Config then stores
     * those defaults under the keys again.
     */
    public static void reset() {
        PrefSave.setStr(stickerConfigKey, "");
        PrefSave.setStr(backgrdConfigKey, "");
        PrefSave.setStr(frameConfigKey, "");
        init();
    }

    /**
     * Any type other than 0, 1 or 2 gives 0 tabs.
     */
    public static int getTabCnt(int type) {
        int cnt = 0;
        if (type == 0) {
            cnt = stickerTabCnt;
        } else if (type == 1) {
            cnt = backgrdTabCnt;
        } else if (type == 2) {
            cnt = frameTabCnt;
        }
        return cnt;
    }

    /**
     * An unknown type or an out-of-range index gives "basic"; only the out-of-range case logs a
     * stack trace.
     */
    public static String getTabSuff(int type, int idx) {
        try {
            if (type == 0) {
                return stickerSuffixes.get(idx);
            } else if (type == 1) {
                return backgrdSuffixes.get(idx);
            } else if (type == 2) {
                return frameSuffixes.get(idx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "basic";
    }

    /**
     * Falls back to "basic" in the same two cases as getTabSuff, even though stored names look
     * like "Classic".
     */
    public static String getTabName(int type, int idx) {
        try {
            if (type == 0) {
                return stickerNames.get(idx);
            } else if (type == 1) {
                return backgrdNames.get(idx);
            } else if (type == 2) {
                return frameNames.get(idx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "basic";
    }

    /**
     * Returns the live internal list rather than a copy, so changes made by the caller alter the
     * catalog; an unknown type gives null.
     */
    public static List<String> getTabSuffs(int type) {
        List<String> list = null;
        try {
            if (type == 0) {
                list = stickerSuffixes;
            } else if (type == 1) {
                list = backgrdSuffixes;
            } else if (type == 2) {
                list = frameSuffixes;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Same as getTabSuffs: a live list, or null for an unknown type.
     */
    public static List<String> getTabNames(int type) {
        List<String> list = null;
        try {
            if (type == 0) {
                list = stickerNames;
            } else if (type == 1) {
                list = backgrdNames;
            } else if (type == 2) {
                list = frameNames;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Maps a suffix to a display name by prefix, and the first match wins: "vatin" is caught by
     * the earlier branch, so the later "vale"/"vatin" branch is reached only by "vale". Both "new"
     * and "nat" map to "Natural". An unmatched string comes back unchanged, and a null input
     * throws inside the try, so null is returned.
     */
    public static String getTabName(String cfg) {
        String name = cfg;
        try {
            if (cfg.startsWith("bas")) {
                name = "Classic";
            } else if (cfg.startsWith("mag")) {
                name = "Magazine";
            } else if (cfg.startsWith("new")) {
                name = "Natural";
            } else if (cfg.startsWith("halo")) {
                name = "Halloween";
            } else if (cfg.startsWith("grid")) {
                name = "Grids";
            } else if (cfg.startsWith("thesun")) {
                name = "Des. the Sun";
            } else if (cfg.startsWith("pip") || cfg.startsWith("pop")) {
                name = "Popular";
            } else if (cfg.startsWith("frm")) {
                name = "Frames";
            } else if (cfg.startsWith("baby")) {
                name = "Holiday";
            } else if (cfg.startsWith("vatin")) {
                name = "Lovely";
            } else if (cfg.startsWith("fun")) {
                name = "Funny";
            } else if (cfg.startsWith("tex")) {
                name = "Texture";
            } else if (cfg.startsWith("xmas")) {
                name = "Xmas";
            } else if (cfg.startsWith("cute")) {
                name = "Cutes";
            } else if (cfg.startsWith("lov")) {
                name = "Lovely";
            } else if (cfg.startsWith("holi")) {
                name = "Holiday";
            } else if (cfg.startsWith("roma")) {
                name = "Romantic";
            } else if (cfg.startsWith("vale") || cfg.startsWith("vatin")) {
                name = "Lovely";
            } else if (cfg.startsWith("bth")) {
                name = "Birthday";
            } else if (cfg.startsWith("nat")) {
                name = "Natural";
            } else if (cfg.startsWith("tile")) {
                name = "Tiles";
            } else if (cfg.startsWith("hirs")) {
                name = "HiRes";
            } else if (cfg.startsWith("wod")) {
                name = "Wonder";
            } else if (cfg.startsWith("patt")) {
                name = "Patterns";
            } else if (cfg.startsWith("wea")) {
                name = "Weathers";
            } else if (cfg.startsWith("othr")) {
                name = "Others";
            } else if (cfg.startsWith("mor")) {
                name = "More";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * The format is "N-s1..sN-n1..nN". With fewer than 2N+1 tokens nothing changes and nothing is
     * saved, and extra tokens are ignored. The old tabs are cleared only after both parse loops
     * finish.
     */
    public static void setStickerConfig(String cfg) {
        Log.d(TAG, "# setStickerConfig cfg = " + cfg);
        try {
            String[] values = cfg.split("-");
            if (values != null) {
                int idx = 1;
                int cnt = AppUtil.parseInt(values[0]);
                if (values.length >= 2 * cnt + 1) {
                    List<String> suffixList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        suffixList.add(values[idx++]);
                    }

                    List<String> nameList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        nameList.add(values[idx++]);
                    }

                    stickerTabCnt = 0;
                    stickerSuffixes.clear();
                    stickerNames.clear();
                    for (int i = 0; i < cnt; i++) {
                        String suff = suffixList.get(i);
                        String name = nameList.get(i);
                        String subfolder = "decos_" + suff;
                        // Only for stickers, a "hot" suffix is kept even when "decos_hot" has no
                        // files; every other suffix needs at least one file in "decos_" plus the
                        // suffix.
                        if (suff.startsWith("hot") || ResMgr.getFilesCnt(subfolder) > 0) {
                            stickerTabCnt++;
                            stickerSuffixes.add(suff);
                            stickerNames.add(name);
                        }
                    }
                    // Saves the full string, including tabs that were filtered out, so those tabs
                    // come back on a later init once their folder has files.
                    PrefSave.setStr(stickerConfigKey, cfg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same format and rules as setStickerConfig, checks "grounds_" folders and has no
     * "hot" exception. Example with the default "3-new-vatin-basic-Popular-Lovely-Classic": 7
     * tokens equals 2*3+1, and the pairs are new/Popular, vatin/Lovely and basic/Classic.
     */
    public static void setBackgrdConfig(String cfg) {
        Log.d(TAG, "# setBackgrdConfig cfg = " + cfg);
        try {
            String[] values = cfg.split("-");
            if (values != null) {
                int idx = 1;
                int cnt = AppUtil.parseInt(values[0]);
                if (values.length >= 2 * cnt + 1) {
                    List<String> suffixList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        suffixList.add(values[idx++]);
                    }

                    List<String> nameList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        nameList.add(values[idx++]);
                    }

                    backgrdTabCnt = 0;
                    backgrdSuffixes.clear();
                    backgrdNames.clear();
                    for (int i = 0; i < cnt; i++) {
                        String suff = suffixList.get(i);
                        String name = nameList.get(i);
                        String subfolder = "grounds_" + suff;
                        if (ResMgr.getFilesCnt(subfolder) > 0) {
                            backgrdTabCnt++;
                            backgrdSuffixes.add(suff);
                            backgrdNames.add(name);
                        }
                    }
                    PrefSave.setStr(backgrdConfigKey, cfg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks "frames_" folders. With the default, the pairs are lov/Lovely, new/Popular and
     * basic/Classic, so the stored name for "new" differs from what getTabName("new") returns.
     */
    public static void setFrameConfig(String cfg) {
        Log.d(TAG, "# setFrameConfig cfg = " + cfg);
        try {
            String[] values = cfg.split("-");
            if (values != null) {
                int idx = 1;
                int cnt = AppUtil.parseInt(values[0]);
                if (values.length >= 2 * cnt + 1) {
                    List<String> suffixList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        suffixList.add(values[idx++]);
                    }

                    List<String> nameList = new ArrayList<String>();
                    for (int i = 0; i < cnt; i++) {
                        nameList.add(values[idx++]);
                    }

                    frameTabCnt = 0;
                    frameSuffixes.clear();
                    frameNames.clear();
                    for (int i = 0; i < cnt; i++) {
                        String suff = suffixList.get(i);
                        String name = nameList.get(i);
                        String subfolder = "frames_" + suff;
                        if (ResMgr.getFilesCnt(subfolder) > 0) {
                            frameTabCnt++;
                            frameSuffixes.add(suff);
                            frameNames.add(name);
                        }
                    }
                    PrefSave.setStr(frameConfigKey, cfg);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rejects a name without "/" and an exact duplicate, returning false without rewriting the
     * file. Other entries count toward the cap when their text starts with the first segment, and
     * from records the first, oldest, of those.
     */
    public static boolean addUsedSticker(String name) {
        Log.d(TAG, "## addUsedSticker...");
        try {
            String[] values = name.split("/");
            if (values != null && values.length >= 2) {
                int from = -1;
                int cnt = 0;
                for (int i = 0; i < usedStickers.size(); i++) {
                    if (usedStickers.get(i).equals(name)) {
                        return false;
                    } else if (usedStickers.get(i).startsWith(values[0])) {
                        from = from < 0 ? i : from;
                        cnt++;
                    }
                }
                // The oldest is removed only when 11 or more already match. For example, with 10
                // matching entries the new one makes 11; with 11, one is removed and one added, so
                // the group stays at 11.
                if (cnt > 10) {
                    usedStickers.remove(from);
                }
                usedStickers.add(name);

                // The file holds an int count followed by that many modified-UTF strings, which is
                // the layout loadUsedStickers reads back. The whole list is rewritten each time.
                try (FileOutputStream saveFile = new FileOutputStream(SysHelper.dataFolder + "files/sticker.bin")) {
                    DataOutputStream dataOut = new DataOutputStream(saveFile);
                    dataOut.writeInt(usedStickers.size());
                    for (int i = 0; i < usedStickers.size(); i++) {
                        dataOut.writeUTF(usedStickers.get(i));
                    }
                    dataOut.flush();
                    dataOut.close();
                }
                // If writing fails, the in-memory list still keeps the new entry, but false is
                // returned.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The list is cleared first, so a missing file leaves it empty and a read that fails partway
     * leaves only the entries read before the failure. The returned list is the shared static one.
     */
    public static List<String> loadUsedStickers() {
        Log.d(TAG, "## loadUsedStickers...");
        try {
            usedStickers.clear();
            try (FileInputStream readConfig = new FileInputStream(SysHelper.dataFolder + "files/sticker.bin")) {
                DataInputStream dataIn = new DataInputStream(readConfig);
                int cnt = dataIn.readInt();
                for (int i = 0; i < cnt; i++) {
                    String name = dataIn.readUTF();
                    usedStickers.add(name);
                }
                dataIn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return usedStickers;
    }
}
