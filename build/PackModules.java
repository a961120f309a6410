// Packs and signs the app's bundled modules: each folder of src/main/modules becomes
// extensions/<name>.nelkmod (format 1, the strict zip layout PackageVerifier reads) with
// extensions/<name>.author, the sha256 of the signing key, beside it.
// Arguments: modules folder, output folder, key file (base64 PKCS#8 private key, then base64 X.509 public key).

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class PackModules {
    /**
     * Only the key file's first two lines are used. Folders are taken in sorted order, and each
     * run rewrites every module's archive and author file.
     */
    public static void main(String[] args) throws Exception {
        Path modules = Path.of(args[0]);
        Path output = Path.of(args[1]);
        List<String> key = Files.readAllLines(Path.of(args[2]));
        PrivateKey privateKey = KeyFactory.getInstance("Ed25519")
            .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key.get(0).trim())));
        // The public key stays in its encoded form: these exact bytes are embedded in
        // signature.json and hashed for the author file, so both name the same key.
        byte[] publicKey = Base64.getDecoder().decode(key.get(1).trim());
        Files.createDirectories(output);
        try (var folders = Files.list(modules)) {
            // Only directories become modules; plain files in the modules folder are skipped, and
            // sorting makes the order independent of how the file system lists entries.
            for (Path folder : folders.filter(Files::isDirectory).sorted().toList()) {
                String name = folder.getFileName().toString();
                Files.write(output.resolve(name + ".nelkmod"), pack(folder, privateKey, publicKey));
                // The author file holds 64 lowercase hex digits and a newline, identical for every
                // module signed with this key.
                Files.writeString(output.resolve(name + ".author"), hex(sha256(publicKey)) + "\n");
            }
        }
    }

    /**
     * Builds one archive from manifest.json and every path the manifest lists, hashing each into
     * the signed record list, then adds signature.json as the final entry.
     */
    private static byte[] pack(Path folder, PrivateKey privateKey, byte[] publicKey) throws Exception {
        String manifest = Files.readString(folder.resolve("manifest.json"));
        // A TreeMap keeps entries ordered by path, which fixes both the record order and the order
        // of entries in the archive; a path listed twice is stored once.
        Map<String, byte[]> contents = new TreeMap<>();
        contents.put("manifest.json", manifest.getBytes(StandardCharsets.UTF_8));
        // Only the first "files" array is used, and its text runs up to the first closing bracket.
        Matcher files = Pattern.compile("\"files\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(manifest);
        if (!files.find()) throw new IllegalArgumentException(folder + ": manifest has no files");
        // Each quoted string inside that array is a path relative to the module folder.
        Matcher path = Pattern.compile("\"([^\"]+)\"").matcher(files.group(1));
        while (path.find()) contents.put(path.group(1), Files.readAllBytes(folder.resolve(path.group(1))));
        // The signed text lists every file but signature.json in path order, as the verifier rebuilds it.
        List<String> records = new ArrayList<>();
        for (Map.Entry<String, byte[]> entry : contents.entrySet()) {
            records.add("{\"path\":\"" + entry.getKey() + "\",\"size\":" + entry.getValue().length
                + ",\"sha256\":\"" + hex(sha256(entry.getValue())) + "\"}");
        }
        // For one 3-byte file a.js the text is [{"path":"a.js","size":3,"sha256":"<64 hex
        // digits>"}], with records joined by commas and no spaces.
        String canonical = "[" + String.join(",", records) + "]";
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(privateKey);
        signer.update(canonical.getBytes(StandardCharsets.UTF_8));
        // signature.json carries the base64 public key, the base64 signature over the UTF-8
        // canonical text, and that same record array.
        String signature = "{\"algorithm\":\"Ed25519\",\"publicKey\":\"" + Base64.getEncoder().encodeToString(publicKey)
            + "\",\"signature\":\"" + Base64.getEncoder().encodeToString(signer.sign()) + "\",\"files\":" + canonical + "}";
        // Copying into a LinkedHashMap keeps the sorted order and puts signature.json after every
        // signed file, so it is never among the records it signs.
        Map<String, byte[]> entries = new LinkedHashMap<>(contents);
        entries.put("signature.json", signature.getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** Stored entries back to back, no flags, extras or comments, then the central directory. */
    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream central = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            byte[] data = entry.getValue();
            byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
            CRC32 crc = new CRC32();
            crc.update(data);
            // The offset is taken before the local header is written, because the central
            // directory entry must point back to it.
            long offset = out.size();
            // Local header: signature, version needed 20, flags 0, method 0 (stored), time 0, date
            // 0x21, CRC, then compressed and plain size, which are equal because nothing is
            // compressed, then name length and extra length 0.
            le(out, 0x04034B50L, 4); le(out, 20, 2); le(out, 0, 2); le(out, 0, 2); le(out, 0, 2); le(out, 0x21, 2);
            le(out, crc.getValue(), 4); le(out, data.length, 4); le(out, data.length, 4); le(out, name.length, 2); le(out, 0, 2);
            out.writeBytes(name);
            out.writeBytes(data);
            // The central entry repeats the local fields, writes version made by and the comment,
            // disk and attribute fields as zero, and ends with the local header offset.
            le(central, 0x02014B50L, 4); le(central, 20, 2); le(central, 20, 2); le(central, 0, 2); le(central, 0, 2);
            le(central, 0, 2); le(central, 0x21, 2); le(central, crc.getValue(), 4); le(central, data.length, 4);
            le(central, data.length, 4); le(central, name.length, 2); le(central, 0, 2); le(central, 0, 2); le(central, 0, 2);
            le(central, 0, 2); le(central, 0, 4); le(central, offset, 4);
            central.writeBytes(name);
        }
        // The central directory starts where the last file's data ends; the end record stores this
        // offset and the directory's length.
        long centralOffset = out.size();
        out.writeBytes(central.toByteArray());
        // End record: signature, two zero disk numbers, the entry count twice (this disk and
        // total), directory size, directory offset and an empty comment length.
        le(out, 0x06054B50L, 4); le(out, 0, 2); le(out, 0, 2); le(out, entries.size(), 2); le(out, entries.size(), 2);
        le(out, central.size(), 4); le(out, centralOffset, 4); le(out, 0, 2);
        return out.toByteArray();
    }

    /**
     * Writes the low size bytes of value, least significant first: le(out, 0x04034B50L, 4) emits
     * 50 4B 03 04. Higher bits are dropped, so 4-byte fields hold values below 4 GiB and 2-byte
     * fields values below 65536.
     */
    private static void le(ByteArrayOutputStream out, long value, int size) {
        for (int index = 0; index < size; index++) out.write((int) ((value >> (8 * index)) & 0xff));
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // A byte formats as its unsigned value, so every byte gives exactly two digits and a
        // SHA-256 digest gives 64.
        for (byte value : bytes) text.append(String.format("%02x", value));
        return text.toString();
    }
}
