import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step: packs a folder of entries into the resource pack R.raw.header_data that libapi/ResMgr
 * reads. Usage: java PackHeader.java IN_FOLDER OUT_FILE
 * Layout: a little-endian entry count; per entry a 72-byte record (folder and file name, 32 bytes
 * each, UTF-8, NUL padded, then length and offset as little-endian ints, the offset counted from
 * the start of the file); then the entries' data in record order. Entries are sorted by path, so
 * a folder lists its files by name.
 */
public class PackHeader {
    public static void main(String[] args) throws IOException {
        Path in = Path.of(args[0]), out = Path.of(args[1]);
        List<Path> files;
        try (Stream<Path> s = Files.walk(in)) {
            // Paths are relativized and sorted, so the same folder always yields the same record
            // order and byte-identical output.
            files = s.filter(Files::isRegularFile).map(in::relativize).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        writeInt(head, files.size());
        // Data starts after the 4-byte count and one 72-byte record per entry. For example, 3
        // entries put the first data byte at 4 + 216 = 220.
        int offset = 4 + 72 * files.size();
        for (Path f : files) {
            byte[] bytes = Files.readAllBytes(in.resolve(f));
            // Files at the top level get an empty folder, which is written as 32 NUL bytes.
            // Backslashes become '/' so the names don't depend on the build OS.
            String folder = f.getParent() == null ? "" : f.getParent().toString().replace('\\', '/');
            writeName(head, folder);
            writeName(head, f.getFileName().toString());
            writeInt(head, bytes.length);
            // This is read before the entry's bytes are appended, so it is this entry's own start.
            writeInt(head, offset + data.size());
            data.write(bytes);
        }
        Files.createDirectories(out.toAbsolutePath().getParent());
        // Appending the data right after all records is what makes the offsets computed above
        // correct.
        head.write(data.toByteArray());
        Files.write(out, head.toByteArray());
        System.out.println("PackHeader: " + files.size() + " entries, " + head.size() + " bytes -> " + out);
    }

    static void writeName(ByteArrayOutputStream os, String name) {
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        if (b.length > 32) throw new IllegalArgumentException("name longer than 32 bytes: " + name);
        os.write(b, 0, b.length);
        // A name of exactly 32 bytes gets no NUL after it.
        os.write(new byte[32 - b.length], 0, 32 - b.length);
    }

    static void writeInt(ByteArrayOutputStream os, int v) {
        // Writes the low byte first (little-endian). write(int) keeps only the low 8 bits of each
        // shifted value.
        for (int i = 0; i < 4; i++) os.write(v >>> (8 * i));
    }
}
