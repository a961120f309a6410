package core.nes.apu;

/** Fuente de audio de expansion mezclada despues de la salida de las cinco voces base de la APU. */
public interface ExpansionAudioSource {
    /**
     * Returns a level in roughly -1..1, called once per CPU cycle.
     */
    double sample(double sampleRateHz);
}
