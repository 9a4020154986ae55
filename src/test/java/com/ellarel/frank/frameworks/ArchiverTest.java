/*
 * Checks that Archiver writes the expected zip entries for build and run summaries, and that
 * BuildSummaryMgr and RunSummary read the same data back from those archives. Most tests copy the
 * shipped fixture folders into the JUnit temporary directory m_dir, so they may change or delete
 * them. entries() lists what an archive holds so it can be compared with an expected set.
 * Read-back tests delete the source tree first, so every path must then resolve through the
 * archive's mapper and not the disk. The bare-file-name test works in the current working
 * directory and removes its own files.
 */
package com.ellarel.frank.frameworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiverTest {

    @TempDir
    Path m_dir;

    /**
     * Names go into a TreeSet so comparing with the expected sets ignores the order the entries
     * were written in; Set equality compares contents, so Set.of expectations match too.
     */
    private static Set<String> entries(Path _archive) throws Exception {
        Set<String> names = new TreeSet<>();
        try (ZipFile zip = new ZipFile(_archive.toFile())) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    /**
     * Reverse order sorts a child ahead of its parent, because a parent path is a prefix of its
     * children's paths and compares smaller, so each directory is already empty when its turn
     * comes. The result of delete() is not checked.
     */
    private static void deleteTree(Path _dir) throws Exception {
        try (Stream<Path> paths = Files.walk(_dir)) {
            paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * With BY_TYPE the top summary keeps only the system estimate report, while child options set
     * to ALL bring in the kernel compile summary, its synthesis reports and the graph kernel
     * summaries; inputs, outputs and logs are switched on as well.
     */
    @Test
    void archivesBuildSummaryAsOptionsSay() throws Exception {
        Path build = Fixtures.copy("build", m_dir.resolve("build"));
        ArchiveOptions options = new ArchiveOptions(true);
        options.setIncludeLogs(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.BY_TYPE);
        options.addFilterTypeToInclude(Report.ReportType.GLOBAL_SYSTEM_ESTIMATE);
        options.setIncludeInputs(true);
        options.setIncludeOutputs(true);
        options.getChildOptions().setReportInclusion(ArchiveOptions.ReportInclusion.ALL);

        Archiver archiver = new Archiver(build.resolve("app.xclbin.link_summary"), options);
        assertEquals(Archiver.InputType.BUILD_SUMMARY, archiver.getInputType());
        // The two-argument constructor puts the archive beside the summary:
        // app.xclbin.link_summary gives app.xclbin.arc.
        assertEquals(build.resolve("app.xclbin.arc"), archiver.getOutputPath());
        assertEquals(new TreeSet<>(List.of("archive.summary", "map.pb", "app.xclbin", "krnl.xo",
                "logs/link.log", "logs/vpl.log", "logs/vivado.log", "reports/system_estimate.xtxt",
                "krnl.xo.compile_summary", "_x/krnl/csynth.rpt", "_x/krnl/csynth.xml", "reports/krnl_synth.rpt",
                "Work/aie.compile_summary", "aie/libadf.partial_compile_summary")),
                entries(archiver.getOutputPath()));

        // The same options object is reused; with no reports and no child options, only the
        // summary, the map, the binaries and the logs remain.
        options.setReportInclusion(ArchiveOptions.ReportInclusion.NONE);
        options.setChildOptions(null);
        Path plain = m_dir.resolve("plain.arc");
        // The four-argument form names the input type instead of leaving it to detection.
        new Archiver(build.resolve("app.xclbin.link_summary"), options, plain, Archiver.InputType.BUILD_SUMMARY);
        assertEquals(new TreeSet<>(List.of("archive.summary", "map.pb", "app.xclbin", "krnl.xo",
                "logs/link.log", "logs/vpl.log", "logs/vivado.log")), entries(plain));
    }

    @Test
    void readsBuildSummaryFromArchive() throws Exception {
        Path build = Fixtures.copy("build", m_dir.resolve("build"));
        Path log = build.resolve("app.xclbin.link_summary");
        ArchiveOptions options = new ArchiveOptions(true);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        options.getChildOptions().setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        Path arc = m_dir.resolve("link.arc");
        new Archiver(log, options, arc);

        // The target is read while the fixture files still exist, as the reference for the
        // archived copy.
        BinaryContainer before = (BinaryContainer) BuildSummaryMgr.getBuildSummary(log, true).getBuildTarget();
        // Rewrites the partial compile summary as the compile summary minus its first entry; arc
        // was already written, so only no_entry.arc holds the changed file.
        Fixtures.dropSessionEntry(build.resolve("Work/aie.compile_summary"), build.resolve("aie/libadf.partial_compile_summary"));
        Path noEntry = m_dir.resolve("no_entry.arc");
        new Archiver(log, options, noEntry);
        // From here on the fixture folder is gone, so every read must come from the two archives.
        deleteTree(build);
        BuildSummary fromArchive = BuildSummaryMgr.getSummaryFromArchive(arc, true);
        BinaryContainer after = (BinaryContainer) fromArchive.getBuildTarget();

        // The summary read from the archive reports its original location, not the archive path.
        assertEquals(log, fromArchive.getBuildSummaryFile());
        assertEquals(before.getPath(), after.getPath());
        assertEquals(Fixtures.describe(before), Fixtures.describe(after));
        for (Kernel k : before.getKernels()) {
            assertEquals(Fixtures.describe(k), Fixtures.describe(after.findKernel(k.getName())));
            assertEquals(k.getCuNames(), after.findKernel(k.getName()).getCuNames());
        }
        Report estimate = after.getReports().get(0);
        // A report's original path is looked up in the archive's map to get the stored bytes.
        assertEquals("system estimate\n", Fixtures.read(fromArchive.getPathMapper().getArchiveStream(estimate.getReportFile())));
        // The kernel source was not archived, so the mapper has no stream for it.
        assertNull(fromArchive.getPathMapper().getArchiveStream(build.resolve("src/krnl.cpp")));

        // an archived partial compile summary without a session entry is read as the compile summary
        BinaryContainer fromNoEntry = (BinaryContainer) BuildSummaryMgr.getSummaryFromArchive(noEntry, true).getBuildTarget();
        // The expected file is still an original path under the deleted folder, as recorded in the
        // archive's map.
        assertEquals(build.resolve("aie/libadf.partial_compile_summary").toFile(),
                fromNoEntry.findKernel("aie_graph").getBuildSummaryFile());

        // Without the children flag the archive still gives one target; an archive that does not
        // exist gives a summary with no target.
        assertEquals(1, BuildSummaryMgr.getSummaryFromArchive(arc).getBuildTargets().size());
        assertNull(BuildSummaryMgr.getSummaryFromArchive(m_dir.resolve("missing.arc")).getBuildTarget());
    }

    /**
     * Archives the run fixture with every report, checks the detected input type and the entries,
     * then adds directories and reads that second archive back after the run folder is deleted.
     */
    @Test
    void archivesRunSummaryAndReadsItBack() throws Exception {
        Path run = Fixtures.copy("run", m_dir.resolve("run"));
        Path summary = run.resolve("run_summary.json");
        ArchiveOptions options = new ArchiveOptions(false);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        Archiver archiver = new Archiver(summary, options);
        assertEquals(Archiver.InputType.XRT_RUN_SUMMARY, archiver.getInputType());
        assertEquals(new TreeSet<>(List.of("archive.summary", "map.pb", "reports/profile_summary.csv",
                "reports/timeline.json", "reports/kernel_profile.xml")), entries(archiver.getOutputPath()));

        // With directories included, the folder a report names is stored with its files, here
        // aie_work/mapping.txt.
        options.setIncludeDirectories(true);
        Path withDirs = m_dir.resolve("dirs.arc");
        new Archiver(summary, options, withDirs);
        assertEquals(true, entries(withDirs).contains("aie_work/mapping.txt"));

        // Reports are read from the original JSON first, so each file path and file type can be
        // compared in order with those read from the archive.
        List<Report> before = new RunSummary(summary).getReports();
        deleteTree(run);
        RunSummary fromArchive = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, withDirs);
        assertEquals(before.size(), fromArchive.getReports().size());
        for (int i = 0; i < before.size(); i++) {
            assertEquals(before.get(i).getReportFile(), fromArchive.getReports().get(i).getReportFile());
            assertEquals(before.get(i).getFileType(), fromArchive.getReports().get(i).getFileType());
        }
        assertEquals("a,b\n", Fixtures.read(fromArchive.getPathMapper().getArchiveStream(before.get(0).getReportFile())));
        assertNull(fromArchive.getPathMapper().getArchiveStream(before.get(3).getReportFile()));   // waves.wdb was never written
        // For a directory report the mapper gives the names of the files stored under it.
        assertEquals(Set.of("mapping.txt"), fromArchive.getPathMapper().getDirectoryFileList(before.get(4).getReportFile().toString()));
    }

    @Test
    void filesOutsideTheSummaryFolderKeepTheirOwnBytes() throws Exception {
        // ../outside/data.csv is stored as outside/data.csv, which run/outside/data.csv also wants
        Files.createDirectories(m_dir.resolve("run/outside"));
        Files.createDirectories(m_dir.resolve("outside"));
        Files.writeString(m_dir.resolve("outside/data.csv"), "above");
        Files.writeString(m_dir.resolve("run/outside/data.csv"), "beside");
        // The two names are different files on disk but both would be stored as outside/data.csv.
        Path summary = Files.writeString(m_dir.resolve("run/rs.json"), "{\"files\": ["
                + "{\"name\": \"../outside/data.csv\", \"type\": \"PROFILE_SUMMARY\"},"
                + "{\"name\": \"outside/data.csv\", \"type\": \"PROFILE_SUMMARY\"}]}");
        ArchiveOptions options = new ArchiveOptions(false);
        options.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        Path arc = new Archiver(summary, options).getOutputPath();
        // The clash is expected to be settled by appending 1 to one stored name, so both files are
        // kept.
        assertEquals(new TreeSet<>(List.of("archive.summary", "map.pb", "outside/data.csv", "outside/data.csv1")), entries(arc));

        RunSummary fromArchive = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, arc);
        ArchiveStreamMapper mapper = fromArchive.getPathMapper();
        // Each original path resolves to its own entry: "above" from the folder above the summary,
        // "beside" from the one inside it.
        assertEquals("above", Fixtures.read(mapper.getArchiveStream(fromArchive.getReports().get(0).getReportFile())));
        assertEquals("beside", Fixtures.read(mapper.getArchiveStream(fromArchive.getReports().get(1).getReportFile())));
    }

    /**
     * A text file is expected to give type UNKNOWN, no output path and no archive file.
     */
    @Test
    void leavesUnknownFilesUnarchived() throws Exception {
        Path text = Files.writeString(m_dir.resolve("notes.txt"), "just notes");
        Archiver archiver = new Archiver(text, new ArchiveOptions(false));
        assertEquals(Archiver.InputType.UNKNOWN, archiver.getInputType());
        assertNull(archiver.getOutputPath());
        assertFalse(Files.exists(m_dir.resolve("notes.arc")));

        // an archive that can't be written gives no output path
        Path run = Files.writeString(m_dir.resolve("rs.json"), "{\"files\": []}");
        // The folder missing does not exist, so the archive can't be written and the output path
        // is null.
        assertNull(new Archiver(run, new ArchiveOptions(false), m_dir.resolve("missing/rs.arc")).getOutputPath());
    }

    /**
     * A path with no parent folder: the archive is expected in the working directory under the
     * same bare name with .arc.
     */
    @Test
    void archivesSummaryGivenByBareFileName() throws Exception {
        Path bare = Files.writeString(Path.of("ArchiverTest_rs.json"), "{\"files\": []}");
        try {
            assertEquals(Path.of("ArchiverTest_rs.arc"), new Archiver(bare, new ArchiveOptions(false)).getOutputPath());
            assertEquals(Set.of("archive.summary", "map.pb"), entries(Path.of("ArchiverTest_rs.arc")));
        } finally {
            // These files lie outside m_dir, so they are removed here even when an assertion
            // fails.
            Files.deleteIfExists(bare);
            Files.deleteIfExists(Path.of("ArchiverTest_rs.arc"));
        }
    }
}
