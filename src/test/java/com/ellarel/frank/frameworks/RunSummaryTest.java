/*
 * Tests that RunSummary reads a run summary JSON into reports, hardware contexts, generation data,
 * build steps and command ids. It also checks that old schemas, malformed files and missing files
 * are tolerated, and that a summary written back re-reads with the replaced reports. Finally it
 * checks that the system diagram serializer parses JSON given as bytes or as a string. Each test
 * uses a fresh JUnit temp directory, and the fixture-based tests first copy the "run" fixture into
 * it.
 */
package com.ellarel.frank.frameworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonParser;

import ui.dispatch.pb.ProfileAnalyzerSystemDiagram;

class RunSummaryTest {

    /**
     * A fresh directory per test, so relative file names in a summary resolve to paths under it
     * and tests cannot see each other's files.
     */
    @TempDir
    Path m_dir;

    /**
     * Joins type, file type, path, hardware context id and kernel name with single spaces, so
     * whole report lists compare as strings. String concatenation prints nulls as "null", giving
     * e.g. "SYSTEM_DIAGRAM TEXT null 0 " for a report with no file and an empty kernel name.
     */
    private static List<String> describe(List<Report> _reports) {
        List<String> lines = new ArrayList<>();
        for (Report r : _reports) {
            lines.add(r.getReportType() + " " + r.getFileType() + " " + r.getReportFile() + " " + r.getHwContextId()
                    + " " + r.getKernelName());
        }
        return lines;
    }

    @Test
    void readsRunSummary() throws Exception {
        Fixtures.copy("run", m_dir);
        // The expected paths below show that file names in the summary are resolved against the
        // summary's own directory.
        RunSummary run = new RunSummary(m_dir.resolve("run_summary.json"));

        List<Report> reports = run.getReports();
        // Compared in order; the sixth report has no file, so its content is checked through its
        // bytes next.
        assertEquals(List.of(
                "PROFILE_SUMMARY TEXT " + m_dir.resolve("reports/profile_summary.csv") + " 0 null",
                "APPLICATION_TIMELINE JSON " + m_dir.resolve("reports/timeline.json") + " 1 null",
                "KERNEL_PROFILE JSON " + m_dir.resolve("reports/kernel_profile.xml") + " 0 krnl",
                "WAVEFORM_DATABASE BINARY " + m_dir.resolve("reports/waves.wdb") + " 0 null",
                "AIE_COMPILER_WORKDIR DIR " + m_dir.resolve("aie_work") + " 0 null",
                "SYSTEM_DIAGRAM TEXT null 0 "), describe(reports));
        // The in-memory system diagram contents carry the link command id that
        // getLinkCreationCmdID returns.
        assertTrue(new String(reports.get(5).getFileAsByteArray()).contains("cmd-link"));

        assertEquals(List.of(new HwContext("0", "uuid-0")), run.getHwContexts());
        assertEquals(RunSummary.GenSource.OCL, run.getGenerationSource());
        assertEquals(4242, run.getGenerationPID());
        assertEquals(1700000200000L, run.getGenerationTimestamp().getTime());
        assertEquals("TT_HLS_IMPL", run.getTarget());
        assertEquals(List.of("--profile"), run.getFlags());
        assertEquals(m_dir.resolve("run_summary.json").toFile(), run.getRunSummaryFile());

        BuildStep step = run.getBuildSteps().get(0);
        assertEquals("host.exe", step.getName());
        assertEquals("4242", step.getCmdStepID());
        assertEquals(BuildStep.BuildStatus.PASSED, step.getStatus());
        // The duration is read from the run, not from the build step.
        assertEquals(100000L, run.getDuration());
        // The build directory is kept as recorded in the summary, not re-resolved against the temp
        // directory.
        assertEquals(Path.of("/orig/run"), step.getBuildDir());

        assertEquals("cmd-compile", run.getBinaryCreationCmdID());
        assertEquals("cmd-link", run.getLinkCreationCmdID());
        assertEquals("cmd-package", run.getPackageCreationCmdID());
    }

    @Test
    void skipsWhatItCannotRead() throws Exception {
        // Before schema 1.3 there is no command step; a payload with unknown fields gives no command ids
        Path old = m_dir.resolve("old.json");
        // The diagram payload is the hex text of a JSON object, two lowercase digits per byte.
        // With schema 1.2 the command step is not read, so there are no build steps, and only the
        // diagram becomes a report.
        Files.writeString(old, "{\"schema_version\": {\"major\": 1, \"minor\": 2, \"patch\": 0},"
                + " \"generation\": {\"PID\": 1, \"timestamp\": 1700000200000},"
                + " \"command_step\": {\"command\": \"host.exe\"},"
                + " \"system_diagram\": {\"payload_16bitEnc\": \"" + hex("{\"other\": 1}") + "\"}}");
        RunSummary run = new RunSummary(old);
        assertTrue(run.getBuildSteps().isEmpty());
        assertEquals(1, run.getReports().size());
        assertNull(run.getBinaryCreationCmdID());

        // a version without minor and patch is 1.0.0
        Path major = Files.writeString(m_dir.resolve("major.json"), "{\"schema_version\": {\"major\": 1},"
                + " \"files\": [{\"name\": \"a.csv\", \"type\": \"PROFILE_SUMMARY\"}]}");
        // Version 1.0.0 is still read, so the single file entry becomes a report.
        assertEquals(1, new RunSummary(major).getReports().size());

        Path bad = m_dir.resolve("bad.json");
        // Truncated JSON must yield an empty report list rather than an exception, as must a
        // missing file below.
        Files.writeString(bad, "{\"files\": [");
        assertTrue(new RunSummary(bad).getReports().isEmpty());
        assertTrue(new RunSummary(m_dir.resolve("missing.json")).getReports().isEmpty());
    }

    @Test
    void writtenSummaryReadsBackWithTheNewReports() throws Exception {
        Fixtures.copy("run", m_dir);
        // Opens the summary through a path relative to the working directory, so writing must
        // still resolve file names correctly.
        RunSummary run = new RunSummary(Path.of("").toAbsolutePath().relativize(m_dir.resolve("run_summary.json")));
        Report first = new Report(m_dir.resolve("new/first.json"), Report.FileType.JSON, Report.ReportType.RUN_LOG, null);
        first.setHwContextId("1");
        run.setReports(new ArrayList<>(List.of(first)));
        run.addReport(new Report(m_dir.resolve("new/second.csv"), Report.FileType.TEXT, Report.ReportType.PROFILE_SUMMARY, null));
        // A report held in memory has no path, so it is not written as a file entry.
        run.addReport(new Report("{}".getBytes(), Report.FileType.TEXT, Report.ReportType.SYSTEM_DIAGRAM, ""));  // not a file: not written
        run.setHwContexts(List.of(new HwContext("1", "uuid-1")));
        Path dest = m_dir.resolve("written.json");
        run.writeSummaryFile(dest);

        // File names are written relative to the destination's directory.
        assertEquals("new/first.json", JsonParser.parseString(Files.readString(dest)).getAsJsonObject()
                .getAsJsonArray("files").get(0).getAsJsonObject().get("name").getAsString());
        // Reading back restores hardware context "1" and type RUN_LOG, and the list still ends
        // with a system diagram entry without a file.
        RunSummary back = new RunSummary(dest);
        assertEquals(List.of(
                "RUN_LOG JSON " + m_dir.resolve("new/first.json") + " 1 null",
                "PROFILE_SUMMARY TEXT " + m_dir.resolve("new/second.csv") + " 0 null",
                "SYSTEM_DIAGRAM TEXT null 0 "), describe(back.getReports()));
        assertEquals(List.of(new HwContext("1", "uuid-1")), back.getHwContexts());
        assertEquals(run.getGenerationPID(), back.getGenerationPID());
    }

    @Test
    void readsSystemDiagram() throws Exception {
        // The unknown field must be ignored rather than fail parsing.
        String json = "{\"system_diagram_metadata\": {\"xclbin\": {\"generated_by\": {\"link_uuid\": \"cmd-link\"}},"
                + " \"unknown\": true}}";
        ProfileAnalyzerSystemDiagramSerializer serializer = new ProfileAnalyzerSystemDiagramSerializerImpl();
        ProfileAnalyzerSystemDiagram.outerContainer outer = serializer.deserializeFromJson(json.getBytes());
        assertEquals("cmd-link", outer.getSystemDiagramMetadata().getXclbin().getGeneratedBy().getLinkUuid());
        // The byte and string overloads must produce equal objects.
        assertEquals(outer, serializer.deserializeFromJson(json));
    }

    /**
     * Encodes each byte of the text in the platform charset as two lowercase hex digits, e.g. "{"
     * becomes "7b".
     */
    private static String hex(String _text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : _text.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
