/*
 * Wraps a single MasterSystem as a Game Gear. Every ROM load goes through the Game Gear loader and
 * then pins the region to NTSC. Every other call is forwarded unchanged to the wrapped instance.
 * Input uses one pad, so START handling follows MasterSystem's Game Gear pause rule.
 */
package core.mastersystem;

import core.mastersystem.common.SmsRegion;
import core.mastersystem.input.SmsButton;

import java.io.IOException;

public final class GameGear {
    /**
     * The sole backing machine, created once per GameGear and reused for every ROM loaded into it.
     */
    private final MasterSystem masterSystem = new MasterSystem();

    /**
     * Setting NTSC after the load records it as a region override, so later resets keep NTSC. The
     * load itself already uses NTSC when no override existed.
     */
    public void loadRom(String path) throws IOException {
        masterSystem.loadGameGearRom(path);
        masterSystem.setRegion(SmsRegion.NTSC);
    }

    /**
     * Same sequence as the path overload, but without file I/O, so it declares no IOException.
     */
    public void loadRom(byte[] romData) {
        masterSystem.loadGameGearRom(romData);
        masterSystem.setRegion(SmsRegion.NTSC);
    }

    public void reset() {
        masterSystem.reset();
    }

    /**
     * Both stepping calls throw IllegalStateException from MasterSystem until a ROM has been
     * loaded.
     */
    public int stepInstruction() {
        return masterSystem.stepInstruction();
    }

    public int runFrame() {
        return masterSystem.runFrame();
    }

    public int[] getFrameBuffer() {
        return masterSystem.getFrameBuffer();
    }

    public void copyFrameBufferTo(int[] target) {
        masterSystem.copyFrameBufferTo(target);
    }

    public int getScreenWidth() {
        return masterSystem.getScreenWidth();
    }

    public int getScreenHeight() {
        return masterSystem.getScreenHeight();
    }

    public void setAudioEnabled(boolean enabled) {
        masterSystem.setAudioEnabled(enabled);
    }

    public int audioSampleRateHz() {
        return masterSystem.audioSampleRateHz();
    }

    public int audioChannelCount() {
        return masterSystem.audioChannelCount();
    }

    public byte[] drainAudioPcm16() {
        return masterSystem.drainAudioPcm16();
    }

    /*
     * The Game Gear has a single built-in pad, always mapped to player 1.
     */
    public void setButtonPressed(SmsButton button, boolean pressed) {
        masterSystem.setButtonPressed(1, button, pressed);
    }

    public void releaseAllButtons() {
        masterSystem.releaseAllButtons();
    }

    public byte[] saveRam() {
        return masterSystem.saveRam();
    }

    public void loadRam(byte[] saveRam) {
        masterSystem.loadRam(saveRam);
    }

    public byte[] saveState() {
        return masterSystem.saveState();
    }

    public void loadState(byte[] saveState) {
        masterSystem.loadState(saveState);
    }

    public int getPc() {
        return masterSystem.getPc();
    }

    public int getUnsupportedOpcodeCount() {
        return masterSystem.getUnsupportedOpcodeCount();
    }

    public String getDebugInfo() {
        return masterSystem.getDebugInfo();
    }
}
