/*
 * Operations a disk drive exposes for choosing, inserting, ejecting and replacing disk sides and
 * for toggling automatic side cycling.
 */
package core.nes.fds;

public interface FdsDiskControl {
    int sideCount();

    int currentSide();

    boolean isDiskInserted();

    void insertSide(int sideIndex);

    void insertNextSide();

    void ejectDisk();

    void replaceDisk(FdsDiskImage diskImage);

    FdsDiskImage diskImage();

    byte[] diskFingerprint();

    void setAutoDiskCyclingEnabled(boolean enabled);
}
