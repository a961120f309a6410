/*
 * Names the supported console variants and the hardware traits of each, together with a string id
 * that fromStateId maps back to the profile. Both profiles share NTSC timing and differ only in
 * the expansion audio pin and second-controller microphone flags.
 */
package core.nes.profile;

/** Perfil de consola con su estándar de vídeo y capacidades de hardware. */
public enum NesProfile {
    NES("nes", "NES", NesVideoStandard.NTSC, false, false),
    FAMICOM("famicom", "Famicom", NesVideoStandard.NTSC, true, true);

    private final String stateId;
    private final String displayName;
    private final NesVideoStandard videoStandard;
    private final boolean famicomExpansionAudioPins;
    private final boolean secondControllerMicrophone;

    NesProfile(String stateId, String displayName, NesVideoStandard videoStandard,
               boolean famicomExpansionAudioPins, boolean secondControllerMicrophone) {
        this.stateId = stateId;
        this.displayName = displayName;
        this.videoStandard = videoStandard;
        this.famicomExpansionAudioPins = famicomExpansionAudioPins;
        this.secondControllerMicrophone = secondControllerMicrophone;
    }

    public String stateId() {
        return stateId;
    }

    public String displayName() {
        return displayName;
    }

    public NesVideoStandard videoStandard() {
        return videoStandard;
    }

    public boolean hasFamicomExpansionAudioPins() {
        return famicomExpansionAudioPins;
    }

    public boolean hasSecondControllerMicrophone() {
        return secondControllerMicrophone;
    }

    public static NesProfile fromStateId(String id) {
        // This is a linear scan over the constants. An unknown id, null included, throws
        // IllegalArgumentException instead of returning null.
        for (NesProfile profile : values()) {
            if (profile.stateId.equals(id)) {
                return profile;
            }
        }
        throw new IllegalArgumentException("Perfil NES desconocido: " + id);
    }
}
