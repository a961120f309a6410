/*
 * Assembles a short 6502 routine at a fixed start address. emit appends raw bytes, label records
 * the address reached so far, and branch and absoluteLabel leave zero operands plus a patch
 * record. install resolves every patch against the label map, so a label may be used before it is
 * defined, and then copies the bytes into the BIOS image.
 */
package core.nes.fds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class FdsHleBiosProgram {
    private final int startAddress;
    private final List<Integer> bytes = new ArrayList<>();
    private final Map<String, Integer> labels = new HashMap<>();
    private final List<RelativePatch> relativePatches = new ArrayList<>();
    private final List<AbsolutePatch> absolutePatches = new ArrayList<>();

    private FdsHleBiosProgram(int startAddress) {
        this.startAddress = startAddress & 0xFFFF;
    }

    static FdsHleBiosProgram at(int address) {
        return new FdsHleBiosProgram(address);
    }

    /**
     * Reusing a name replaces its address, so every patch takes the last definition.
     */
    FdsHleBiosProgram label(String name) {
        labels.put(name, currentAddress());
        return this;
    }

    FdsHleBiosProgram emit(int... values) {
        for (int value : values) {
            // Only the low 8 bits of each value are kept, so 0x1FF is emitted as 0xFF.
            bytes.add(value & 0xFF);
        }
        return this;
    }

    FdsHleBiosProgram absoluteLabel(int opcode, String label) {
        emit(opcode, 0x00, 0x00);
        // The two zero operand bytes start two positions before the end, and the target is later
        // written there low byte first.
        absolutePatches.add(new AbsolutePatch(bytes.size() - 2, label));
        return this;
    }

    FdsHleBiosProgram branch(int opcode, String label) {
        emit(opcode, 0x00);
        relativePatches.add(new RelativePatch(bytes.size() - 1, label));
        return this;
    }

    void install(byte[] bios) {
        int[] program = new int[bytes.size()];
        for (int index = 0; index < bytes.size(); index++) {
            program[index] = bytes.get(index);
        }
        patchAbsoluteLabels(program);
        patchRelativeLabels(program);
        FdsHleBiosWriter.writeBytes(bios, startAddress, program);
    }

    private void patchAbsoluteLabels(int[] program) {
        for (AbsolutePatch patch : absolutePatches) {
            int target = requireLabel(patch.label);
            program[patch.lowByteOffset] = target & 0xFF;
            program[patch.lowByteOffset + 1] = (target >>> 8) & 0xFF;
        }
    }

    private void patchRelativeLabels(int[] program) {
        for (RelativePatch patch : relativePatches) {
            int target = requireLabel(patch.label);
            // Offsets count from the byte after the operand. Example: start $FC00, operand at
            // index 4 and target $FC0A give $FC0A - $FC05 = 5.
            int offset = target - (startAddress + patch.operandOffset + 1);
            if (offset < -128 || offset > 127) {
                // Targets outside -128..127 cannot be encoded in one signed byte, so install fails
                // instead of wrapping.
                throw new IllegalStateException("Rama BIOS HLE fuera de rango: " + patch.label);
            }
            program[patch.operandOffset] = offset & 0xFF;
        }
    }

    private int currentAddress() {
        return (startAddress + bytes.size()) & 0xFFFF;
    }

    /**
     * An undefined label makes install throw before any byte reaches the image.
     */
    private int requireLabel(String label) {
        Integer address = labels.get(label);
        if (address == null) {
            throw new IllegalStateException("Etiqueta BIOS HLE no definida: " + label);
        }
        return address;
    }

    private static final class RelativePatch {
        private final int operandOffset;
        private final String label;

        private RelativePatch(int operandOffset, String label) {
            this.operandOffset = operandOffset;
            this.label = label;
        }
    }

    private static final class AbsolutePatch {
        private final int lowByteOffset;
        private final String label;

        private AbsolutePatch(int lowByteOffset, String label) {
            this.lowByteOffset = lowByteOffset;
            this.label = label;
        }
    }
}
