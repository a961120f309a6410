/*
 * Single-method callback, usable as a lambda, that signals a CPU cycle.
 */
package core.nes.cpu;

@FunctionalInterface
public interface CpuCycleListener {
    void onCpuCycle();
}
