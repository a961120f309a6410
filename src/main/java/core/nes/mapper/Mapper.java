package core.nes.mapper;

import core.nes.cartridge.Mirroring;

/**
 * Interfaz común para todos los chips de bancos que conmutan el mapa de memoria de la NES.
 * <p>Cada mapper resuelve direcciones de la CPU y del PPU sobre PRG-ROM, CHR-ROM/CHR-RAM y la RAM interna del cartucho.</p>
 */
public interface Mapper {

    /**
     * Devuelve un byte desde PRG-ROM (o RAM) según el banco activo, para lecturas de la CPU.
     *
     * @param address dirección de 16 bits a leer.
     * @return valor de 8 bits.
     */
    int cpuRead(int address);

    /**
     * Envía una escritura al chip conmutador; los registros del banco se redirigen y no se modifica la ROM en el acto.
     *
     * @param address dirección de 16 bits.
     * @param value   byte de dato.
     */
    void cpuWrite(int address, int value);

    /**
     * Obtiene un byte desde CHR-ROM o desde la CHR-RAM según el banco, usado por el PPU.
     *
     * @param address canal de bus del PPU ($0000-$1FFF).
     * @return valor de 8 bits.
     */
    int ppuRead(int address);

    /**
     * Lee un byte de patrones para el PPU; por defecto recorta la dirección a $0000-$1FFF.
     */
    default int ppuReadPattern(int address) {
        // The mask keeps nametable and palette addresses out of CHR lookups.
        return ppuRead(address & 0x1FFF);
    }

    /**
     * Modifica un byte de CHR-RAM; no cambia el CHR-ROM.
     *
     * @param address canal de bus del PPU.
     * @param value   byte a almacenar.
     */
    void ppuWrite(int address, int value);

    /**
     * Lee CIRAM directamente cuando el cartucho necesita controlar el canal real de mirroring.
     *
     * @return byte leído, o -1 si el cartucho no maneja la lectura.
     */
    default int ppuReadNametable(int address) {
        return -1;
    }

    /**
     * Escribe CIRAM directamente cuando el cartucho necesita controlar el canal real de mirroring.
     *
     * @return {@code true} si el cartucho manejó la escritura; {@code false} para usar la VRAM interna del PPU.
     */
    default boolean ppuWriteNametable(int address, int value) {
        return false;
    }

    /**
     * Permite que el cartucho sustituya el atributo clásico durante la lectura del fondo; -1 conserva el atributo
     * normal.
     */
    default int ppuReadExtendedAttribute(int attributeAddress, int tileFineX, int tileFineY) {
        return -1;
    }

    /**
     * Indica si {@link #ppuRead(int)} para direcciones CHR puede llamarse varias veces sin alterar el estado interno
     * del cartucho. Los mappers que modifican bancos dentro de la lectura deben devolver {@code false}.
     */
    default boolean hasSideEffectFreePpuReads() {
        return false;
    }

    /**
     * Informa el modo de mirroring vigente del canal de nametables.
     *
     * @return estrategia definida para direccionar las tablas $2000-$2FFF.
     */
    Mirroring getMirroring();

    /**
     * Limpia los registros internos del mapper y selecciona el comportamiento inicial de conmutación.
     */
    void reset();

    /**
     * Notifica un final de scanline visible para mappers que dependen del A12 del PPU.
     */
    default void onPpuScanline() {
    }

    /**
     * Informa del avance del reloj principal del sistema hacia mappers cuyo IRQ no depende de A12.
     */
    default void onCpuCycle() {
    }

    /**
     * Informa el estado IRQ de mappers que comparten la línea única /IRQ.
     */
    default boolean isIrqAsserted() {
        return false;
    }

    /**
     * Genera la imagen de la RAM de guardado.
     */
    default byte[] saveRam() {
        return MapperStateUtil.saveRam(this);
    }

    /**
     * Inicializa la RAM del cartucho a partir de una imagen.
     *
     * @param data imagen previa.
     */
    default void loadRam(byte[] data) {
        MapperStateUtil.loadRam(this, data);
    }

    /**
     * Carga un trainer opcional.
     *
     * @param trainer datos del trainer.
     */
    default void loadTrainer(byte[] trainer) {
        MapperStateUtil.loadTrainer(this, trainer);
    }

    /**
     * Exporta el estado del mapper para snapshots del emulador.
     *
     * @return estado serializado.
     */
    default byte[] saveState() {
        return MapperStateUtil.saveState(this);
    }

    /**
     * Restaura el estado del mapper desde un snapshot previo.
     *
     * @param state estado serializado.
     */
    default void loadState(byte[] state) {
        MapperStateUtil.loadState(this, state);
    }
}
