/*
 * Command-line entry that runs the RGSS encrypted-project mounter and prints its result as
 * key=value lines. With --materialize and two paths, it materializes the archive into an overlay
 * root. Otherwise it mounts a project root, searching to an optional depth that defaults to 5.
 */
package core.rpgmaker;

import core.rpgmaker.backends.rgss.archive.RgssEncryptedProjectMounter;

import java.nio.file.Path;

public final class RgssEncryptedProjectMounterCli {
    private RgssEncryptedProjectMounterCli() {
    }

    public static void main(String[] args) throws Exception {
        // This branch is checked first, so three arguments starting with --materialize never reach
        // the one-or-two-argument check below.
        if (args.length == 3 && "--materialize".equals(args[0])) {
            RgssEncryptedProjectMounter.MountResult result = new RgssEncryptedProjectMounter()
                .materialize(Path.of(args[1]), Path.of(args[2]));
            System.out.println("present=" + result.present());
            System.out.println("extracted=" + result.extracted());
            System.out.println("archive_root=" + result.archiveRoot());
            return;
        }
        if (args.length < 1 || args.length > 2) {
            throw new IllegalArgumentException("usage: RgssEncryptedProjectMounterCli <project-root> [max-depth] | --materialize < archive> <overlay-root>");
        }
        int maxDepth = args.length == 2 ? Integer.parseInt(args[1]) : 5;
        RgssEncryptedProjectMounter.MountResult result = new RgssEncryptedProjectMounter()
            .mount(Path.of(args[0]), maxDepth);
        System.out.println("present=" + result.present());
        System.out.println("extracted=" + result.extracted());
        // The mount path prints archive_root only when one was found, while the materialize path
        // prints it unconditionally.
        if (result.archiveRoot() != null) {
            System.out.println("archive_root=" + result.archiveRoot());
        }
    }
}
