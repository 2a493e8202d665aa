/*
 * Holds the files read from one card in a TreeMap keyed by path, so iteration always follows
 * sorted path order, along with the read date and a SHA-256 over the contents. dump writes all of
 * it to bytes, and load fills a given CardFiles subclass instance back from such bytes.
 * updateSha256Digest must run again after any put for the digest to match the files.
 */
package jp.co.obnodex.libjeid;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * カードから読み出したファイル群. Files are keyed by their path, as JeidReader.getPath gives it.
 */
public class CardFiles {
    private static final int MAGIC = 0x4a454944; // "JEID"

    /**
     * Protected so subclasses can reach the map; sorted order makes the digest and the dump the
     * same for the same contents.
     */
    protected Map<String, byte[]> files = new TreeMap<>();
    private Date readDate;
    private byte[] sha256Digest;

    public void put(String path, byte[] data) {
        files.put(path, data);
    }

    public byte[] get(String path) {
        return files.get(path);
    }

    public void setReadDate(Date readDate) {
        this.readDate = readDate;
    }

    /**
     * SHA-256 over every path and its data, in path order.
     */
    public void updateSha256Digest() {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (Map.Entry<String, byte[]> e : files.entrySet()) {
                // Each path's UTF-8 bytes are hashed directly followed by its data, with no
                // separator.
                md.update(e.getKey().getBytes("UTF-8"));
                md.update(e.getValue());
            }
            sha256Digest = md.digest();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serializes the files, the read date and the digest; load gives them back.
     */
    public byte[] dump() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.writeInt(MAGIC);
        // Layout: magic; read date in milliseconds, or -1 for none; length-prefixed digest, with
        // length 0 for none; file count; then, for each file, a modified-UTF-8 path and
        // length-prefixed data.
        out.writeLong(readDate == null ? -1 : readDate.getTime());
        writeBytes(out, sha256Digest == null ? new byte[0] : sha256Digest);
        out.writeInt(files.size());
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            out.writeUTF(e.getKey());
            writeBytes(out, e.getValue());
        }
        return buf.toByteArray();
    }

    protected static <T extends CardFiles> T load(byte[] buf, T files) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
        if (in.readInt() != MAGIC) {
            throw new IOException("not a dump of card files");
        }
        CardFiles cf = files;
        long date = in.readLong();
        // A negative stored date reads back as no date, and an empty digest as no digest, matching
        // what dump writes.
        cf.readDate = date < 0 ? null : new Date(date);
        byte[] digest = readBytes(in);
        cf.sha256Digest = digest.length == 0 ? null : digest;
        // Entries already in the given instance stay; a path in the dump replaces the entry with
        // the same path.
        for (int n = in.readInt(); n > 0; n--) {
            files.put(in.readUTF(), readBytes(in));
        }
        return files;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // The length is checked against the bytes left before allocating, so a damaged count
        // cannot request a huge array.
        if (n < 0 || n > in.available()) {
            throw new IOException("broken dump");
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }
}
