/*
 * Saves and restores mapper state by reflection, so a mapper class needs no code of its own to be
 * snapshotted. saveState writes a header (magic, version, class name) and then each field declared
 * by the mapper's class, sorted by name and tagged with its name and type. loadState reads that
 * stream back, matches fields by name and skips values it cannot apply. The RAM and trainer
 * helpers work only on a byte[] field named prgRam.
 */
package core.nes.mapper;

import core.nes.cartridge.Mirroring;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

final class MapperStateUtil {
    /**
     * Every snapshot opens with this magic and version, and loadState refuses data where either
     * one differs.
     */
    private static final int MAGIC = 0x4E4D5354;
    private static final int VERSION = 1;

    private MapperStateUtil() {
    }

    static byte[] saveRam(Mapper mapper) {
        byte[] ram = byteArrayField(mapper, "prgRam");
        // Returning a copy keeps the caller away from the live RAM; a mapper without prgRam yields
        // an empty array, not null.
        return ram == null ? new byte[0] : ram.clone();
    }

    static void loadRam(Mapper mapper, byte[] data) {
        byte[] ram = byteArrayField(mapper, "prgRam");
        if (ram == null || data == null) {
            return;
        }
        // Only the overlapping length is copied: shorter data leaves the rest of the RAM
        // unchanged, and longer data is cut off.
        System.arraycopy(data, 0, ram, 0, Math.min(data.length, ram.length));
    }

    static void loadTrainer(Mapper mapper, byte[] trainer) {
        byte[] ram = byteArrayField(mapper, "prgRam");
        if (ram == null || trainer == null || trainer.length == 0) {
            return;
        }
        // The trainer goes at offset 0x1000 when it fits, and otherwise as close to the end as it
        // can. Example: an 8192-byte RAM with a 512-byte trainer gives min(0x1000, 7680) = 0x1000;
        // a 1024-byte RAM gives offset 512; a trainer larger than the RAM starts at 0 and is
        // truncated.
        int offset = Math.min(0x1000, Math.max(0, ram.length - trainer.length));
        System.arraycopy(trainer, 0, ram, offset, Math.min(trainer.length, ram.length - offset));
    }

    static byte[] saveState(Mapper mapper) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // getDeclaredFields returns this class's own fields, statics included, in no fixed
            // order, so sorting by name makes the output repeatable.
            Field[] fields = mapper.getClass().getDeclaredFields();
            Arrays.sort(fields, (left, right) -> left.getName().compareTo(right.getName()));
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeUTF(mapper.getClass().getName());
            out.writeInt(fields.length);
            for (Field field : fields) {
                field.setAccessible(true);
                out.writeUTF(field.getName());
                Class<?> type = field.getType();
                // Type names come from Class.getName, so primitives appear as int or boolean and
                // arrays as [B or [I, and loadState matches on exactly these strings.
                out.writeUTF(type.getName());
                if (type == Integer.TYPE) {
                    out.writeInt(field.getInt(mapper));
                } else if (type == Boolean.TYPE) {
                    out.writeBoolean(field.getBoolean(mapper));
                } else if (type == byte[].class) {
                    byte[] data = (byte[]) field.get(mapper);
                    out.writeInt(data.length);
                    out.write(data);
                } else if (type == int[].class) {
                    int[] data = (int[]) field.get(mapper);
                    out.writeInt(data.length);
                    for (int value : data) {
                        out.writeInt(value);
                    }
                } else if (type == Mirroring.class) {
                    Mirroring mirroring = (Mirroring) field.get(mapper);
                    // A null Mirroring is stored as an empty string and read back as null.
                    out.writeUTF(mirroring == null ? "" : mirroring.name());
                } else {
                    // Other types get an empty-string placeholder so the stream can still be
                    // parsed; their values are not saved.
                    out.writeUTF("");
                }
            }
            return bytes.toByteArray();
        } catch (Exception ex) {
            // Reflection and I/O failures are rethrown as IllegalStateException with the cause
            // attached.
            throw new IllegalStateException("No se pudo guardar estado mapper NES", ex);
        }
    }

    static void loadState(Mapper mapper, byte[] data) {
        loadState(mapper, data, null);
    }

    static void loadState(Mapper mapper, byte[] data, String sourceMapperName) {
        // Null or empty data is a no-op that leaves the mapper unchanged.
        if (data == null || data.length == 0) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IllegalArgumentException("Estado mapper NES incompatible");
            }
            String ownerName = in.readUTF();
            // The stored class name must equal this mapper's class or the optional alias
            // sourceMapperName, which allows a state written by a different class to be loaded.
            if (!mapper.getClass().getName().equals(ownerName)
                    && !ownerName.equals(sourceMapperName)) {
                throw new IllegalArgumentException("Mapper NES distinto en el estado");
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String fieldName = in.readUTF();
                String typeName = in.readUTF();
                // findField returns null for names this class does not declare; each value is
                // still read so the stream stays aligned for the next field.
                Field field = findField(mapper.getClass(), fieldName);
                if ("int".equals(typeName)) {
                    int value = in.readInt();
                    // Final fields, such as static constants and values set in the constructor,
                    // are skipped, so only mutable fields are restored.
                    if (field != null && !Modifier.isFinal(field.getModifiers())) {
                        field.setInt(mapper, value);
                    }
                } else if ("boolean".equals(typeName)) {
                    boolean value = in.readBoolean();
                    if (field != null && !Modifier.isFinal(field.getModifiers())) {
                        field.setBoolean(mapper, value);
                    }
                } else if ("[B".equals(typeName)) {
                    int length = in.readInt();
                    byte[] values = new byte[length];
                    in.readFully(values);
                    if (field != null && field.getType() == byte[].class) {
                        // Arrays are copied into the existing array instead of replaced, which
                        // also works for final fields such as prgRam; only the overlapping length
                        // is restored.
                        byte[] target = (byte[]) field.get(mapper);
                        System.arraycopy(values, 0, target, 0,
                                Math.min(values.length, target.length));
                    }
                } else if ("[I".equals(typeName)) {
                    int length = in.readInt();
                    int[] values = new int[length];
                    for (int j = 0; j < length; j++) {
                        values[j] = in.readInt();
                    }
                    if (field != null && field.getType() == int[].class) {
                        int[] target = (int[]) field.get(mapper);
                        System.arraycopy(values, 0, target, 0,
                                Math.min(values.length, target.length));
                    }
                } else if (Mirroring.class.getName().equals(typeName)) {
                    String value = in.readUTF();
                    if (field != null && !Modifier.isFinal(field.getModifiers())) {
                        // An unknown constant name makes valueOf throw, and the catch below wraps
                        // that exception.
                        field.set(mapper, value.isEmpty() ? null : Mirroring.valueOf(value));
                    }
                } else {
                    // Consumes the placeholder string written for unsupported types.
                    in.readUTF();
                }
            }
        } catch (Exception ex) {
            // The incompatibility exceptions thrown above are caught here too, so callers always
            // see this exception with the specific one as its cause.
            throw new IllegalArgumentException("No se pudo cargar estado mapper NES", ex);
        }
    }

    private static byte[] byteArrayField(Mapper mapper, String name) {
        try {
            Field field = findField(mapper.getClass(), name);
            // A field that exists but is not a byte[] fails the cast and is treated as missing.
            return field == null ? null : (byte[]) field.get(mapper);
        } catch (Exception ex) {
            return null;
        }
    }

    private static Field findField(Class<?> type, String name) {
        try {
            // Superclass fields are not searched, which matches the use of getDeclaredFields in
            // saveState.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException ex) {
            return null;
        }
    }
}
