/*
 * Swaps two registers of the same width through the register file's accessors, using one
 * temporary. The pair can be two plain-coded registers or one banked-coded register with one
 * plain-coded register.
 */
package core.neogeopocket.shared.cpu;

final class Tlcs900hRegisterExchange {

    private Tlcs900hRegisterExchange() {
    }

    static void exchangePlain(Tlcs900hRegisters registers, int size, int destinationCode, int sourceCode) {
        int destination = registers.registerValue(size, destinationCode);
        registers.setRegisterValue(size, destinationCode, registers.registerValue(size, sourceCode));
        registers.setRegisterValue(size, sourceCode, destination);
    }

    /**
     * The banked value is read before it is overwritten, because that saved value is what the
     * plain register receives.
     */
    static void exchangeBankedWithPlain(Tlcs900hRegisters registers, int size, int bankedCode, int plainCode) {
        int banked = registers.bankedRegisterValue(size, bankedCode);
        registers.setBankedRegisterValue(size, bankedCode, registers.registerValue(size, plainCode));
        registers.setRegisterValue(size, plainCode, banked);
    }
}
