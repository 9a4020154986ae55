/*
 * Checks how BuildSummaryMgr reads task logs from the shipped build fixture: the binary container
 * target, its step tree and platform fields, kernels filled in from child compile summaries,
 * report queries, appending a report, kind detection by Summary.getFileType, and logs with no
 * session entry or target. Each test copies the fixture into the JUnit temporary directory m_dir.
 * The fixture's summaries were written under another folder (the appended report is checked under
 * /orig/build), yet the assertions expect paths under m_dir, so reading must re-base recorded
 * paths onto where the summary now lies.
 */
package com.ellarel.frank.frameworks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildSummaryTest {

    @TempDir
    Path m_dir;

    /**
     * Copies the fixture and reads the link summary; _children decides whether each kernel's own
     * compile summary is read too. The cast holds because the link summary's target is a binary
     * container.
     */
    private BinaryContainer readLink(boolean _children) throws Exception {
        Fixtures.copy("build", m_dir);
        BuildSummary bs = BuildSummaryMgr.getBuildSummary(m_dir.resolve("app.xclbin.link_summary"), _children);
        return (BinaryContainer) bs.getBuildTarget();
    }

    @Test
    void readsBuildSummaryMovedFromWhereItWasWritten() throws Exception {
        Fixtures.copy("build", m_dir);
        // The one-argument form is used, so child summaries are not read and the kernel origin
        // below is HLS, unlike the origin readsChildSummaries gets from the compile summary.
        BuildSummary bs = BuildSummaryMgr.getBuildSummary(m_dir.resolve("app.xclbin.link_summary"));

        BinaryContainer bc = assertInstanceOf(BinaryContainer.class, bs.getBuildTarget());
        assertEquals("app", bc.getName());
        assertEquals(m_dir.resolve("app.xclbin"), bc.getPath());
        // All seven platform and build fields are compared in one list, so a failure shows every
        // value at once.
        assertEquals(List.of("board_a", "board_a_dsa", "/opt/platforms/board_a", "OpenCL", "Linux", "2026.1", "BF_LINK"),
                List.of(bs.getHardwarePlatform(), bs.getHardwareDSAName(), bs.getPlatformDirectory().toString(),
                        bs.getRuntime(), bs.getSystemConfig(), bs.getToolVersion(), bs.getBuildFlow()));
        assertNull(bs.getTarget());

        List<String> order = new ArrayList<>();
        bs.getBuildSteps().forEach(s -> order.add(s.getName()));
        // The flat list holds all five steps, in the order the tree below is walked depth first.
        assertEquals(List.of("v++", "vpl", "vivado", "vivado.impl", "rtdgen"), order);
        // rtdgen follows vpl's parent, vivado.impl goes under vivado by its name
        Path estimate = m_dir.resolve("reports/system_estimate.xtxt");
        // Each line is indent, name, status and reports, as Fixtures.describe builds them; the top
        // step is expected to list the estimate report twice.
        assertEquals(List.of(
                "v++ RUNNING GLOBAL_SYSTEM_ESTIMATE:" + estimate + " GLOBAL_SYSTEM_ESTIMATE:" + estimate,
                "  vpl PASSED GLOBAL_SYSTEM_ESTIMATE:" + estimate,
                "    vivado IDLE GLOBAL_SYSTEM_ESTIMATE:" + estimate,
                "      vivado.impl PASSED",
                "  rtdgen FAILED"), Fixtures.describe(bc));

        BuildStep vpl = bs.getBuildStepByName("vpl");
        // Timestamps are in milliseconds: 1700000004000 - 1700000002000 = 2000, the duration
        // asserted for vpl in queriesTargetsAndSteps.
        assertEquals(1700000002000L, vpl.getStartTimestamp().getTime());
        assertEquals(1700000004000L, vpl.getEndTimestamp().getTime());
        assertEquals(BuildStep.BuildStatus.PROMOTED, bs.getBuildStepByName("vivado.impl").getMultiStatus());
        // The current step is the top one, still RUNNING, while the failed step is rtdgen.
        assertEquals("v++", bs.getCurrentBuildStep().getName());
        assertEquals("rtdgen", bs.getFailedStep().getName());

        // One log is expected per step that has one, in the order of the steps above.
        assertEquals(List.of(m_dir.resolve("logs/link.log"), m_dir.resolve("logs/vpl.log"), m_dir.resolve("logs/vivado.log")),
                bs.getLogs());
        // An ini file keeps both its re-based path and its text.
        assertEquals(m_dir.resolve("vpl.ini"), vpl.getIniFiles().get(0).m_file);
        assertEquals("[advanced]", vpl.getIniFiles().get(0).m_content);
        assertEquals(m_dir, bs.getBuildStepByName("v++").getBuildDir());
        assertEquals(m_dir.resolve("_x/link/vivado"), bs.getVivadoOpenDir());
        // The project path stays relative, while the directory it opens in is re-based under
        // m_dir.
        assertEquals("prj/prj.xpr", bs.getVivadoRelativeProjPath());

        // the report naming an unknown kernel is skipped; the kernel's own report needs a step to hang on
        assertEquals(3, bs.getGeneratedReports().size());
        assertEquals(List.of("krnl", "rtl_krnl", "aie_graph"), bc.getKernels().stream().map(Kernel::getName).toList());
        assertEquals(List.of("krnl_1", "krnl_2"), bc.getComputeUnitNames("krnl"));
        // Compute unit names and origin come from the link summary alone here, as no child summary
        // was read.
        assertEquals(Kernel.OriginType.HLS, bc.findKernel("krnl").getOrigin());
    }

    @Test
    void readsChildSummaries() throws Exception {
        BinaryContainer bc = readLink(true);

        Kernel krnl = bc.findKernel("krnl");
        // With children read, the kernel's build summary file becomes its own compile summary,
        // which also supplies the sources, the 300.0 frequency and the origin.
        assertEquals(m_dir.resolve("krnl.xo.compile_summary").toFile(), krnl.getBuildSummaryFile());
        assertEquals(List.of("krnl_1", "krnl_2"), krnl.getCuNames());
        assertEquals(List.of(m_dir.resolve("src/krnl.cpp")), List.of(krnl.getSources()));
        assertEquals(300.0, krnl.getFrequency());
        assertEquals(Kernel.OriginType.VITIS_HLS, krnl.getOrigin());
        // At least one of the kernel's reports is the synthesis utilization report from its
        // compile summary.
        assertTrue(krnl.getReports().stream().anyMatch(r -> r.getReportType() == Report.ReportType.KERNEL_UTILIZATION_SYNTHESIS));
        // a kernel without a compile summary stays as the link summary gives it
        Kernel rtl = bc.findKernel("rtl_krnl");
        assertEquals(Kernel.OriginType.RTL, rtl.getOrigin());
        assertEquals(m_dir.resolve("app.xclbin.link_summary").toFile(), rtl.getBuildSummaryFile());

        // the AIE kernel is read through the original of its partial compile summary
        Kernel aie = bc.findKernel("aie_graph");
        assertEquals(Kernel.OriginType.AIE, aie.getOrigin());
        assertEquals(m_dir.resolve("libadf.a"), aie.getPath());
        // The recorded file is Work/aie.compile_summary, not the partial compile summary under
        // aie.
        assertEquals(m_dir.resolve("Work/aie.compile_summary").toFile(), aie.getBuildSummaryFile());
        assertEquals(List.of(Report.ReportType.AIE_MAPPING_ANALYSIS, Report.ReportType.TASK_LOG_SUMMARY),
                aie.getReports().stream().map(Report::getReportType).toList());
        // a partial compile summary without a session entry is read as the compile summary
        Fixtures.dropSessionEntry(m_dir.resolve("Work/aie.compile_summary"), m_dir.resolve("aie/libadf.partial_compile_summary"));
        aie = ((BinaryContainer) BuildSummaryMgr.getBuildSummary(m_dir.resolve("app.xclbin.link_summary"), true)
                .getBuildTarget()).findKernel("aie_graph");
        assertEquals(m_dir.resolve("aie/libadf.partial_compile_summary").toFile(), aie.getBuildSummaryFile());

        // The package summary's input container is read from the link summary, so its count for
        // krnl matches the two names krnl_1 and krnl_2.
        BuildSummary pkg = BuildSummaryMgr.getBuildSummary(m_dir.resolve("pkg.package_summary"), true);
        BinaryContainer input = ((BinaryContainer) pkg.getBuildTarget()).getInputBinaryContainer();
        assertEquals(m_dir.resolve("app.xclbin.link_summary").toFile(), input.getBuildSummaryFile());
        assertEquals(2, input.getComputeUnitCount("krnl"));
    }

    @Test
    void queriesTargetsAndSteps() throws Exception {
        BinaryContainer bc = readLink(true);
        Kernel krnl = bc.findKernel("krnl");

        // The container's status is the top step's, RUNNING, while the kernel's own is IDLE.
        assertEquals(BuildStep.BuildStatus.RUNNING, bc.getStatus());
        assertEquals(BuildStep.BuildStatus.IDLE, krnl.getStatus());
        assertEquals("l1", bc.getPrimaryCmdID());
        assertEquals(2000L, bc.getBuildStepByName("vpl").getDuration());
        assertEquals(-1, bc.getDuration());     // v++ is still running
        // An unknown kernel gives null names and a count of -1.
        assertNull(bc.getComputeUnitNames("none"));
        assertEquals(-1, bc.getComputeUnitCount("none"));

        BuildStep top = bc.getBuildStepByName("v++");
        // l2 is the command id of vpl, a direct sub-step of the top step.
        assertSame(bc.getBuildStepByName("vpl"), top.findCmdStepID("l2"));
        assertNull(top.findCmdStepID("l3"));    // only direct sub-steps are searched
        assertNull(top.findCmdStepID("l9"));

        // The container's two reports are the same estimate, so dropping duplicates leaves one.
        assertEquals(2, bc.getReports().size());
        assertEquals(1, bc.getNonDuplicateReports().size());
        assertEquals(7, krnl.getReports().size());
        assertEquals(2, krnl.getNonDuplicateReports().size());  // csynth.rpt and csynth.xml are one report
        // Each type and file-type pair is expected to pick a fixed count out of the kernel's seven
        // reports; the HTML pair matches none.
        assertEquals(4, krnl.getFilteredReports(Report.ReportType.RT_UNKNOWN, Report.FileType.TEXT).size());
        assertEquals(3, krnl.getFilteredReports(Report.ReportType.KERNEL_HLS_REPORT, Report.FileType.XML).size());
        assertEquals(1, krnl.getFilteredReports(Report.ReportType.KERNEL_UTILIZATION_SYNTHESIS, Report.FileType.FT_UNKNOWN).size());
        assertEquals(0, krnl.getFilteredReports(Report.ReportType.KERNEL_HLS_REPORT, Report.FileType.HTML).size());
        assertEquals(List.of(m_dir.resolve("logs/krnl.log"), m_dir.resolve("_x/krnl/vitis_hls.log")), krnl.getLogs());

        List<Report> extracted = new ArrayList<>();
        // Five reports for krnl come out of the step, which then holds none, so they are moved
        // rather than copied.
        krnl.getBuildStepByName("v++").extractKernelReports("krnl", extracted);
        assertEquals(5, extracted.size());
        assertEquals(0, krnl.getBuildStepByName("v++").getReports().size());
    }

    @Test
    void appendedReportIsReadBackWithItsKernel() throws Exception {
        Fixtures.copy("build", m_dir);
        Path log = m_dir.resolve("app.xclbin.link_summary");
        BuildSummary bs = BuildSummaryMgr.getBuildSummary(log);
        Path added = m_dir.resolve("reports/krnl_timing.rpt");
        // On a summary read from a regular file appendReport is expected to succeed; on one read
        // from an archive, below, it returns false.
        assertTrue(bs.appendReport(new Report(added, Report.FileType.TEXT, Report.ReportType.GLOBAL_REPORT_TIMING, "krnl")));
        // written where the summary was written, as its other paths are
        assertTrue(Files.readString(log).contains("/orig/build/reports/krnl_timing.rpt"));

        // Read again with children, the appended report is attached to krnl by its kernel name.
        Kernel krnl = ((BinaryContainer) BuildSummaryMgr.getBuildSummary(log, true).getBuildTarget()).findKernel("krnl");
        Report r = krnl.getFilteredReports(Report.ReportType.GLOBAL_REPORT_TIMING, Report.FileType.FT_UNKNOWN).get(0);
        assertEquals(added, r.getReportFile());
        assertEquals(Report.FileType.TEXT, r.getFileType());
        assertEquals("krnl", r.getKernelName());

        // none.arc does not exist, and appending to a summary read from an archive fails.
        BuildSummary archived = BuildSummaryMgr.getSummaryFromArchive(m_dir.resolve("none.arc"));
        assertFalse(archived.appendReport(r));
    }

    /**
     * getFileType reads the whole file: text holding <ENTRY> is a task log, with the build kind
     * added only when detailed; otherwise a JSON object is a run summary. A source file is
     * neither, and a missing file fails to read, so both give an empty set.
     */
    @Test
    void tellsTheKindOfSummary() throws Exception {
        Fixtures.copy("build", m_dir);
        Fixtures.copy("run", m_dir.resolve("run"));
        assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_LINK),
                Summary.getFileType(m_dir.resolve("app.xclbin.link_summary"), true));
        assertEquals(EnumSet.of(Summary.Type.TASK_LOG), Summary.getFileType(m_dir.resolve("app.xclbin.link_summary"), false));
        assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_COMPILE),
                Summary.getFileType(m_dir.resolve("krnl.xo.compile_summary"), true));
        assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.VPP_PACKAGE),
                Summary.getFileType(m_dir.resolve("pkg.package_summary"), true));
        assertEquals(EnumSet.of(Summary.Type.TASK_LOG, Summary.Type.AIE_COMPILE),
                Summary.getFileType(m_dir.resolve("aie/libadf.partial_compile_summary"), true));
        assertEquals(EnumSet.of(Summary.Type.RUNTIME), Summary.getFileType(m_dir.resolve("run/run_summary.json"), true));
        assertEquals(EnumSet.noneOf(Summary.Type.class), Summary.getFileType(m_dir.resolve("src/krnl.cpp"), true));
        assertEquals(EnumSet.noneOf(Summary.Type.class), Summary.getFileType(m_dir.resolve("missing.json"), true));
    }

    @Test
    void readsLogsWithoutSessionEntryOrTarget() throws Exception {
        // No session entry: the first transaction is read as one and paths stay as written
        Path log = m_dir.resolve("relative.compile_summary");
        // The first entry is a valid step with an absolute log path; the second holds text that is
        // not JSON, which must not stop the reading.
        Files.writeString(log, "<ENTRY>\n{\"type\": \"ET_CmdStep\", \"build_step\": {\"cmd_id\": \"1\", \"name\": \"v++\","
                + " \"log_file\": \"/elsewhere/v.log\"}}\n</ENTRY>\n<ENTRY>\nnot json\n</ENTRY>\n");
        // The path is made relative to the working directory; the Summary constructor makes it
        // absolute again, so the dummy target's path equals log.
        BuildSummary bs = BuildSummaryMgr.getBuildSummary(Path.of("").toAbsolutePath().relativize(log));
        DummyTarget dummy = assertInstanceOf(DummyTarget.class, bs.getBuildTarget());
        // With no target entry a DummyTarget of type UNKNOWN is given, whose path is the log file
        // itself.
        assertEquals(BuildTarget.BuildTargetType.UNKNOWN, dummy.getType());
        assertEquals(log, dummy.getPath());
        assertEquals(List.of(Path.of("/elsewhere/v.log")), dummy.getLogs());

        // A file that does not exist is expected to give a DummyTarget with no steps rather than
        // an exception.
        BuildSummary missing = BuildSummaryMgr.getBuildSummary(m_dir.resolve("missing.link_summary"));
        assertInstanceOf(DummyTarget.class, missing.getBuildTarget());
        assertTrue(missing.getBuildSteps().isEmpty());
    }
}
