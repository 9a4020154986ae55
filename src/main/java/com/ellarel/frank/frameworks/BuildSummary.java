/*
 * Parses a task-log summary made of "<ENTRY>…</ENTRY>" blocks, each holding a JSON-encoded
 * protobuf message, into build targets, build steps, step statuses and reports. processSummaryData
 * passes the raw bytes to extractEntries_. That method tries the first entry as a session file
 * entry, which records where the file was first written so that fixPath can remap paths. Every
 * other entry goes through processTransaction_ to a handler for its type, and doPostReadProcessing
 * then links steps to parents and reports to kernels. quickGetType runs the same read with
 * m_quickType set, so the handlers record a category and stop early instead of building targets.
 * Nested link and compile summaries are read one level deep as child instances, from disk or from
 * the same archive, and appendReport writes new report entries back in the same block format.
 */
package com.ellarel.frank.frameworks;

import com.google.protobuf.util.JsonFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ui.dispatch.pb.Dispatch;
import ui.dispatch.pb.TaskLog;

/**
 * Relies on fields and helpers inherited from Summary, such as m_sourceMode, m_orderedSteps,
 * m_origDir, m_referenceDir, m_mapper and TRACE, which the parsing methods below read and set.
 */
public class BuildSummary extends Summary {
    /**
     * Path taken from the session file entry's "this file" value; getBuildSummaryAIE reads it from
     * a temporary quick summary to choose between a proxy compile summary and the original one.
     */
    private Path m_sfePath;
    /**
     * Becomes true when processBuildSummary_ reaches its end; the quick-classification branches
     * return before that point.
     */
    private boolean m_hasMetaData = false;

    private String m_hardwarePlatform;
    private String m_hardwareDSAName;
    private Path m_platformDir;
    private String m_runtime;
    private String m_systemConfiguration;
    /**
     * The first element is treated as the top target by getBuildTarget. Compile metadata adds
     * kernels here, link or package metadata adds one binary container, and doPostReadProcessing
     * adds a DummyTarget if the list is still empty.
     */
    private List<BuildTarget> m_buildTargets = new ArrayList<>();
    private String m_buildFlow;
    private String m_target;
    private String m_toolVersion;

    /**
     * Step lookup by command step ID; addBuildStep keeps it in step with the inherited
     * m_orderedSteps list, which holds the same steps in arrival order.
     */
    private ConcurrentHashMap<String, BuildStep> m_buildSteps = new ConcurrentHashMap<>();

    /**
     * Reports collected from report transactions; doPostReadProcessing later hands each one to the
     * top target or to a kernel, and to a build step.
     */
    private List<Report> m_reports = new ArrayList<>();

    /**
     * Insertion-ordered set of steps whose latest status is RUNNING; the most recently added one
     * that is still running counts as the current step.
     */
    private LinkedHashSet<BuildStep> m_runningSteps = new LinkedHashSet<>();
    /**
     * Holds only the first step to report FAILED; later failures do not replace it.
     */
    private BuildStep m_failedStep = null;

    /**
     * These three are filled from a project transaction by processVivado_; only the open directory
     * is passed through fixPath.
     */
    private Path m_vivadoOpenDir;
    private String m_vivadoOpenScript;
    private String m_vivadoRelativeProjPath;

    // Flag to indicate that nested summary files should be read
    private boolean m_readChildren;

    // Used by quickGetType() to categorize the summary file
    private Summary.Type m_quickType = null;

    /**
     * _archivePath names the entry to read inside an archive when the mode is ARCHIVE_STREAM.
     * _readChildren decides whether nested link, compile and AIE summaries are opened; every child
     * created in this class passes false.
     */
    public BuildSummary(SourceMode _sourceMode, Path _sourcePath, boolean _readChildren, String _archivePath) {
        super(_sourceMode, _sourcePath, _archivePath);
        m_readChildren = _readChildren;
    }

    /**
     * Used where no archive entry path applies, for example for regular-file children.
     */
    public BuildSummary(SourceMode _sourceMode, Path _sourcePath, boolean _readChildren) {
        this(_sourceMode, _sourcePath, _readChildren, null);
    }

    public boolean hasMetaData() {return m_hasMetaData;}

    public List<BuildTarget> getBuildTargets() {return m_buildTargets;}
    /**
     * Returns the first target, or null before any target has been added.
     */
    public BuildTarget getBuildTarget() {
            if (m_buildTargets.size() < 1) {return null;}
        return m_buildTargets.iterator().next();
    }

    /**
     * Searches only top-level targets. Kernels held inside a binary container are not found here,
     * so they can only be matched through the map built in doPostReadProcessing.
     */
    public Kernel getKernel(String _name) {
        for (BuildTarget bt : m_buildTargets) {
            if (bt.getType() == BuildTarget.BuildTargetType.KERNEL &&
                    bt.getName().equals(_name) &&
                    bt instanceof Kernel) {
                return (Kernel) bt;
            }
        }
        return null;
    }

    public Path getBuildSummaryFile() {return getOriginalSummaryPath();}

    public String getHardwarePlatform() {return m_hardwarePlatform;}
    public String getHardwareDSAName() {return m_hardwareDSAName;}
    public Path getPlatformDirectory() {return m_platformDir;}
    public String getRuntime() {return m_runtime;}
    public String getSystemConfig() {return m_systemConfiguration;}
    public String getTarget() {return m_target;}
    public String getBuildFlow() {return m_buildFlow;}
    public String getToolVersion() {return m_toolVersion;}

    /**
     * The reduce keeps the second element of each pair, so it yields the last step in insertion
     * order. For example, if A starts and then B starts, the result is B; once B passes, it is A
     * again; with nothing running, it is null.
     */
    public BuildStep getCurrentBuildStep() {
        return m_runningSteps.stream().reduce((first, second) -> second).orElse(null);
    }
    public BuildStep getFailedStep() {return m_failedStep;}

    @Override
    public List<BuildStep> getBuildSteps() {return m_orderedSteps;}

    @Override
    public Date getStartTimestamp() {
        if (m_buildTargets.size() < 1) {return null;}
        Date earliest = null;
        for (BuildTarget bt : m_buildTargets) {
            Date btStart = bt.getStartTimestamp();
            if (btStart == null) {continue;}
            if (earliest == null || (earliest.compareTo(btStart) > 0)) {
                earliest = btStart;
            }
        }
        return earliest;
    }

    @Override
    public Date getEndTimestamp() {
        if (m_buildTargets.size() < 1) {return null;}
        Date latest = null;
        for (BuildTarget bt : m_buildTargets) {
            Date btEnd = bt.getEndTimestamp();
            if (btEnd == null) {continue;}
            if (latest == null || (latest.compareTo(btEnd) < 0)) {
                latest = btEnd;
            }
        }
        return latest;
    }

    public Path getVivadoOpenDir() {return m_vivadoOpenDir;}
    public String getVivadoOpenScript() {return m_vivadoOpenScript;}
    public String getVivadoRelativeProjPath() {return m_vivadoRelativeProjPath;}

    BuildStep getBuildStepByID(String _cmdId) {return m_buildSteps.get(_cmdId);}

    /**
     * Appends a report transaction to the summary file on disk; this only works for regular files
     * with a valid file, and it returns false otherwise or when the write fails. The entry is
     * stamped with the current time in both readable text and milliseconds, and
     * processTransaction_ later reads the milliseconds form back.
     */
    public boolean appendReport(Report _report) {
        if (m_sourceMode != SourceMode.REGULAR_FILE) {return false;}
        File output = getValidFile();
        if (output == null) {return false;}

        TaskLog.Transaction.Builder tBuilder = TaskLog.Transaction.newBuilder();
        tBuilder.setType(TaskLog.Transaction.Type.ET_Report);
        Date now = new Date();
        tBuilder.setDateTimestamp(now.toString());
        tBuilder.setTimestampMillis(now.getTime());

        TaskLog.Report.Builder rBuilder = tBuilder.getReportBuilder();
        String sReportPath = _report.getReportFile().toString();
        // Reverses fixPath, so the stored path uses the directory layout the file was first
        // written in. For example, with m_referenceDir /new/run and m_origDir /old/run, the path
        // /new/run/rpt/a.txt is written as /old/run/rpt/a.txt. If relativize throws, the unmapped
        // path is kept.
        if (m_origDir != null) {
            try {
                Path rel = m_referenceDir.relativize(_report.getReportFile());
                sReportPath = m_origDir.resolve(rel).normalize().toString();
            } catch (IllegalArgumentException e) {
                TRACE(9, "Couldn't relativize path in appendReport; exception: " + e);
            }
        }
        rBuilder.setPath(sReportPath);
        // The GUI file type is mapped to the protobuf enum by constant name; a name the protobuf
        // enum lacks is written as FT_UNKNOWN.
        String typeString = _report.getFileType().name();
        TaskLog.Report.FileType fileType;
        try {
            fileType = TaskLog.Report.FileType.valueOf(typeString);
        } catch (IllegalArgumentException e) { // Not in the protobuf definition
            fileType = TaskLog.Report.FileType.FT_UNKNOWN;
        }
        rBuilder.setFileType(fileType);
        // The report type is stored as its ordinal, and makeReport reads it back by index into
        // Report.ReportType.values(), so both enums must list their constants in the same order.
        rBuilder.setReportTypeValue(_report.getReportType().ordinal());
        if (_report.getKernelName() != null) {rBuilder.setName(_report.getKernelName());}
        TaskLog.Transaction t = tBuilder.build();

        // Opens the file in append mode and wraps the JSON in the same markers that
        // extractEntries_ searches for. includingDefaultValueFields also writes fields that hold
        // zero or empty values.
        try (FileWriter writer = new FileWriter(output, StandardCharsets.UTF_8, true)) {
            writer.write("<ENTRY>\n");
            String jsonString = JsonFormat.printer().includingDefaultValueFields().print(t);
            writer.write(jsonString);
            writer.write("\n</ENTRY>\n");
        } catch (IOException e) {
            TRACE(1, "Exception caught appending to file '" + output.toString() + "': " + e);
            return false;
        }

        return true;
    }

    Type quickGetType() {
        // Setting m_quickType to a non-null value switches the handlers into classification mode.
        // Each handler sets a category and returns early, extractEntries_ stops at the first
        // category other than UNKNOWN, and the result stays UNKNOWN if no entry decides it.
        m_quickType = Type.UNKNOWN;
        readSummary();
        return m_quickType;
    }

    /**
     * Turns a protobuf report into a GUI Report with its path remapped by fixPath. A file type
     * name missing from the GUI enum becomes FT_UNKNOWN, and the report type value must be a valid
     * index into Report.ReportType.values().
     */
    Report makeReport(TaskLog.Report _tReport, Date _timestamp) {
        Path reportPath = fixPath(_tReport.getPath());
        String protoTypeString = _tReport.getFileType().name();
        Report.FileType guiFileType;
        try {
            guiFileType = Report.FileType.valueOf(protoTypeString);
        } catch (IllegalArgumentException e) { // Not in the protobuf definition
            guiFileType = Report.FileType.FT_UNKNOWN;
        }
        Report.ReportType reportType = Report.ReportType.values()[_tReport.getReportTypeValue()];
        return new Report(reportPath, guiFileType, reportType,
                _tReport.getName(), _timestamp, _tReport.getCmdId());
    }

    // Reads the link_summary next to the xclbin and returns its binary container, if any
    BinaryContainer getBuildSummaryReplacementBinary(BinaryContainer _inputBC) {
        File xclbinFile = _inputBC.getFile();

        // The child name is the full file name plus a suffix, so out/a.xclbin is looked up as
        // out/a.xclbin.link_summary.
        Path linkSummaryPath = Paths.get(xclbinFile.toString() + ".link_summary");
        BuildSummary childSummary;
        // A regular-file parent checks the disk. An archive parent maps the path to an archive
        // entry and opens the child as ARCHIVE_STREAM on the same archive, sharing the path
        // mapper. A child that is itself a stream refuses to nest any further.
        switch (m_sourceMode) {
            case REGULAR_FILE:
                if (!Files.exists(linkSummaryPath)) {
                    TRACE(5, "No link_summary file found for xclbin " + xclbinFile);
                    return null;
                }
                TRACE(5, "Processing link_summary file for xclbin: " + linkSummaryPath);
                childSummary = new BuildSummary(SourceMode.REGULAR_FILE, linkSummaryPath, false);
                break;
            case ARCHIVE_FILE: {
                String archivePath = getPathMapper().getMappedPath(linkSummaryPath);
                if (archivePath == null) {
                    TRACE(5, "No link_summary archive path found for " + linkSummaryPath);
                    return null;
                }
                childSummary = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, archivePath);
                childSummary.m_mapper = m_mapper;
                }
                break;
            case ARCHIVE_STREAM:
                TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
                return null;
            default:
                TRACE(1, "getBuildSummaryReplacementBinary() unrecognized mode " + m_sourceMode.toString());
                return null;

        }
        // The child is read with its own child reading turned off, and its result is accepted only
        // if its first target is a BinaryContainer.
        childSummary.setTraceLevel(m_traceLevel);  // Propagate the same trace level to the link_summary
        childSummary.readSummary();

        BuildTarget target = childSummary.getBuildTarget();
        if (target == null || target.getType() != BuildTarget.BuildTargetType.BINARY_CONTAINER ||
                !(target instanceof BinaryContainer)) {
            TRACE(1, "ERROR: BuildSummary for xclbin doesn't have BinaryContainer target.");
            return null;
        }
        return (BinaryContainer)target;
    }

    Kernel getBuildSummaryReplacementKernel(Kernel _k) {
        // Finds and reads the compile summary for a kernel file, returning the Kernel it
        // describes, or null when no summary is found, when the mode does not allow nesting, or
        // when the summary's first target is not a kernel.
        String kernelFile = _k.getFile().toString();

        // Check for possible file locations from most to least likely
        ArrayList<Path> childTestPaths = new ArrayList<>();
        // Candidates are tried in order. For out/k.xo these are out/k.xo.compile_summary,
        // out/k.xo.hlscompile_summary, out/k.compile_summary and out/k.hlscompile_summary.
        childTestPaths.add(Paths.get(kernelFile + ".compile_summary"));         // xo file case
        childTestPaths.add(Paths.get(kernelFile + ".hlscompile_summary"));      // input xo case
        // The extension-stripped forms are added only when the file name has a dot after its first
        // character, so a name such as "k" or ".k" is tried only with a suffix appended.
        if (_k.getFile().getName().lastIndexOf(".") > 0) {                      // b/c xo was chopped
            String base = kernelFile.substring(0, kernelFile.lastIndexOf("."));
            childTestPaths.add(Paths.get(base + ".compile_summary"));
            childTestPaths.add(Paths.get(base + ".hlscompile_summary"));
        }

        BuildSummary childSummary = null;
        switch (m_sourceMode) {
            case REGULAR_FILE:
                // The first candidate that exists on disk wins; the break leaves only the for
                // loop, and the switch then continues.
                for (Path testPath : childTestPaths) {
                    TRACE(7, "Looking for summary file at " + testPath);
                    if (Files.exists(testPath)) {
                        TRACE(5, "Processing compile_summary file for kernel: " + testPath);
                        childSummary = new BuildSummary(SourceMode.REGULAR_FILE, testPath, false);
                        break;
                    }
                }
                if (childSummary == null) {
                    TRACE(5, "No compile_summary file found for kernel " + kernelFile);
                    return null;
                }
                break;
            case ARCHIVE_FILE:
                // In an archive, the first candidate that the path mapper knows wins, and it is
                // opened as an ARCHIVE_STREAM child that shares the same mapper.
                for (Path testPath : childTestPaths) {
                    String archivePath = getPathMapper().getMappedPath(testPath);
                    if (archivePath != null) {
                        childSummary = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, archivePath);
                        childSummary.m_mapper = m_mapper;
                        break;
                    }
                }
                if (childSummary == null) {
                    TRACE(5, "No compile_summary archive path found kernel " + kernelFile);
                    return null;
                }
                break;
            case ARCHIVE_STREAM:
                TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
                return null;
            default:
                TRACE(1, "getBuildSummaryReplacementKernel() unrecognized mode " + m_sourceMode.toString());
                return null;
        }

        childSummary.setTraceLevel(m_traceLevel);  // Propagate the same trace level to the compile_summary
        childSummary.readSummary();
        // The child's first target must be a Kernel; otherwise the caller keeps its own kernel.
        BuildTarget target = childSummary.getBuildTarget();
        if (target == null || target.getType() != BuildTarget.BuildTargetType.KERNEL ||
                !(target instanceof Kernel)) {
            TRACE(1, "ERROR: BuildSummary for kernel doesn't have kernel target.");
            return null;
        }
        return (Kernel)target;
    }

    Kernel getBuildSummaryAIE(TaskLog.AieInputs _aieInputs, String _dsaName, Date _timestamp) {
        // No initial partial compile summary, etc.
        if (!_aieInputs.hasBase()) {
            TRACE(1, "ERROR: Incomplete aieInputs data in BuildSummary transaction.");
            System.err.println("ERROR: Incomplete aieInputs data in BuildSummary transaction.");
            return null;
        }

        TaskLog.BuildTarget aieBase = _aieInputs.getBase();
        TRACE(5, "Processing AieInputs in getBuildSummaryAIE, for " + aieBase.getFile());

        String aieTargetName = aieBase.getName();
        Path aieTargetFile = fixPath(aieBase.getFile());
        // The build directory and binary name are fixed placeholder strings, while the DSA name
        // and the summary path come from the caller and from this summary.
        Kernel aieK = new Kernel(aieTargetName, aieTargetFile,
                "<build_dir>", "<bin_name>", _dsaName, getOriginalSummaryPath());
        aieK.setTraceLevel(m_traceLevel);  // Kernel inherits tracing from the BuildSummary
        aieK.setOrigin(Kernel.OriginType.AIE);
        // Grab the sources associated with the aieInput file
        for (String source : _aieInputs.getSourcesList()) {
            Path sourcePath = fixPath(source);
            aieK.addSource(sourcePath);
        }
        // grab any reports
        Report partialReport = null;
        Path childSummaryPath = null;
        // Every base report is attached to the kernel; if more than one has type TASK_LOG_SUMMARY,
        // the last one supplies the child path.
        for (TaskLog.Report tReport : aieBase.getReportsList()) {
            Report r = makeReport(tReport, _timestamp);
            aieK.addReport(r);

            if (r.getReportType() == Report.ReportType.TASK_LOG_SUMMARY) {
                partialReport = r; // save the reference for later use
                childSummaryPath = r.getReportFile();
            }
        }

        // Check if there is a partial compile summary, and bring the kernel details over to it
        if (m_readChildren && childSummaryPath != null) {
            BuildSummary childSummary;
            switch (m_sourceMode) {
                case REGULAR_FILE: {
                    if (!Files.exists(childSummaryPath)) {
                        TRACE(5, "No compile summary file found for " + aieBase.getName());
                        return aieK;
                    }
                    TRACE(5, "Quick processing compile summary file: " + childSummaryPath);
                    // Use a temporary summary to see if the compile proxy path or original path should be used
                    BuildSummary quickSummary = new BuildSummary(SourceMode.REGULAR_FILE, childSummaryPath, false);
                    quickSummary.setTraceLevel(m_traceLevel);  // Propagate the same trace level to the compile_summary
                    // A quick read is enough here, because the session file entry is the first
                    // entry and sets m_sfePath before any transaction can end the read.
                    quickSummary.quickGetType();
                    // The quick summary's recorded original path is remapped with this parent's
                    // fixPath, so it points into the parent's current directory layout.
                    Path originalPath = (quickSummary.m_sfePath == null) ? null : fixPath(quickSummary.m_sfePath.toString());
                    // The original summary replaces the proxy only if it exists on disk; otherwise
                    // the proxy path found in the report is read.
                    if (originalPath != null && Files.exists(originalPath)) {
                        TRACE(5, "Found original path found for child summary: " + originalPath.toString());
                        childSummaryPath = originalPath;
                    }

                    TRACE(5, "Processing compile summary file: " + childSummaryPath);
                    childSummary = new BuildSummary(SourceMode.REGULAR_FILE, childSummaryPath, false);
                }
                break;
                case ARCHIVE_FILE: {
                    String archivePath = getPathMapper().getMappedPath(childSummaryPath);
                    if (archivePath == null) {
                        TRACE(5, "No AIE partial compile summary archive path found for " + childSummaryPath);
                        return aieK;
                    }
                    // Use a temporary summary to see if the compile proxy path or original path should be used
                    BuildSummary quickSummary = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, archivePath);
                    quickSummary.setTraceLevel(m_traceLevel);  // Propagate the same trace level to the compile_summary
                    quickSummary.m_mapper = m_mapper;
                    quickSummary.quickGetType();
                    Path originalPath = (quickSummary.m_sfePath == null) ? null : fixPath(quickSummary.m_sfePath.toString());
                    // See if the original path version is in the archive
                    String archiveOriginalPath = (originalPath == null) ? null : getPathMapper().getMappedPath(originalPath);
                    if (archiveOriginalPath != null) { // Then the original that proxyCompileSummary refers to is in the archive, use it
                        archivePath = archiveOriginalPath;
                    }
                    else {
                        TRACE(5, "No AIE original compile summary archive path found for " + childSummaryPath);
                    }
                    TRACE(5, "Processing AIE archived compile summary file: " + archivePath);
                    childSummary = new BuildSummary(SourceMode.ARCHIVE_STREAM, m_sourcePath, false, archivePath);
                    childSummary.m_mapper = m_mapper;
                }
                break;
                case ARCHIVE_STREAM:
                    TRACE(1, "ERROR: Grandchild nesting of summary files is not supported.");
                    return aieK;
                default:
                    TRACE(1, "getBuildSummaryAie() unrecognized mode " + m_sourceMode.toString());
                    return aieK;
            }

            childSummary.setTraceLevel(m_traceLevel);  // Propagate the same trace level to the compile_summary
            // The full child read follows, and its first target must be a Kernel for the
            // replacement to happen.
            childSummary.readSummary();
            BuildTarget target = childSummary.getBuildTarget();
            if (target == null || target.getType() != BuildTarget.BuildTargetType.KERNEL ||
                    !(target instanceof Kernel)) {
                TRACE(1, "ERROR: BuildSummary for AIE doesn't have kernel target.");
                return aieK;
            }

            // Override the name and file based on aieInputs info.
            target.setFile(aieTargetFile);
            target.setName(aieTargetName);
            target.addReport(partialReport); // Add the aieInputs report to the kernel
            return (Kernel)target;
        }
        return aieK;
    }

    @Override
    protected void processSummaryData(ByteArrayOutputStream _bytes) {
        // A null buffer ends processing without running post-read processing.
        if (_bytes == null) {return;}

        byte[] data = _bytes.toByteArray();
        TRACE(5, "processSummaryData() obtained summary file bytes from input stream");
        // All entries are applied before post-read processing, because linking steps and reports
        // needs the complete lists. Post-read processing also runs after a quick read, where it
        // returns early if there is no target.
        extractEntries_(data);

        doPostReadProcessing();
    }

    void addBuildStep(BuildStep _buildStep) {
        // Null steps are ignored. A repeated command step ID is reported and dropped, so the first
        // step with that ID stays in both the map and the ordered list.
        if (_buildStep == null) {return;}

        String cmdStepID = _buildStep.getCmdStepID();
        if (getBuildStepByID(cmdStepID) != null) {
            System.err.println("ERROR: BuildStep with cmdStepID: '" + cmdStepID + "' already exists.");
            return;
        }
        m_buildSteps.put(cmdStepID, _buildStep);
        m_orderedSteps.add(_buildStep);
    }

    public void addReport(Report _report) {m_reports.add(_report);}
    /**
     * Returns a copy, so callers cannot change the list that doPostReadProcessing distributes.
     */
    public List<Report> getGeneratedReports() {return new ArrayList<>(m_reports);}

    BuildStep updateBuildStepStatus(String _cmdStepID, BuildStep.BuildStatus _status, Date _timestamp) {
        // Applies a status to a known step and keeps the running set and the first-failure field
        // current; it returns null when the ID is unknown.
        BuildStep buildStep = getBuildStepByID(_cmdStepID);
        if (buildStep == null) {
            System.out.println("ERROR: BuildSummary could not find BuildStep for cmdStepID: '" + _cmdStepID + "'");
            return null;
        }

        buildStep.updateStatus(_status, _timestamp);

        // For example, RUNNING adds the step to the running set. FAILED records the step if it is
        // the first failure and then falls into the PASSED case, which removes it. PROMOTED,
        // DEMOTED and ABANDONED also remove it. Any other status is logged, although the step's
        // own status was already updated above.
        switch (_status) {
            case RUNNING:
                m_runningSteps.add(buildStep);
                break;
            case FAILED:
                if (m_failedStep == null) {
                    m_failedStep = buildStep;
                }
                // Intentional fall through
            case PASSED:
                m_runningSteps.remove(buildStep);
                break;
            case PROMOTED: // Terminate states
            case DEMOTED:
            case ABANDONED:
                m_runningSteps.remove(buildStep);
                break;
            default:
                System.out.println("ERROR: BuildSummary unexpected status " +
                        _status.toString() + " for cmdStepID: '" + _cmdStepID + "'");
        }
        return buildStep;
    }

    /**
     * Examine BuildSteps and ensure that parent links are correct.
     * Examine Reports and ensure that they are associated with the proper kernels
     */
    void doPostReadProcessing() {
        // Without a target, a quick read simply returns. A full read creates a placeholder top
        // target so that steps and reports still have an owner.
        BuildTarget topTarget = getBuildTarget();
        if (topTarget == null) {
            TRACE(1, "doPostReadProcessing() called on BuildSummary with no BuildTarget");
            if (m_quickType != null) {return;}  // Nothing to do for quick processing errors, target is not expected.
            // Create a dummy top target that can hold the steps and reports
            DummyTarget dummy = new DummyTarget("<unknown>", getOriginalSummaryPath(), "", "", getOriginalSummaryPath());
            m_buildTargets.add(dummy);
            topTarget = dummy;
        }

        // Establish parentship based on naming conventions
        TRACE(3, "Doing post-read processing on BuildSummary");
        // Builds the step tree. The first step becomes the root under the top target. A dotted
        // name attaches to the step named by its prefix. Any other step attaches to the current
        // parent, and a "vpl" step becomes the new current parent.
        BuildStep currentParent = null;
        BuildStep previousParent = null;
        for (BuildStep step : m_orderedSteps) {
            if (currentParent == null) {
                currentParent = step;
                topTarget.addBuildStep(step);
                continue;
            }

            String stepName = step.getName();
            // Going back to the parent saved before "vpl" makes rtdgen a sibling of vpl rather
            // than its child. For example, with top, vpl, vpl.impl and rtdgen: vpl goes under top,
            // vpl.impl goes under vpl by name, and rtdgen goes under top.
            if (stepName.equals("rtdgen")) {currentParent = previousParent;} // Assure that rtdgen follows vpl

            // Try to find a parent from the name structure
            int lastDotIndex = stepName.lastIndexOf('.');
            // When no step matches the prefix, the error is logged and the step falls back to the
            // position-based parent below.
            if (lastDotIndex > -1) { // This might be a sub-step
                String parentName = stepName.substring(0, lastDotIndex);
                BuildStep searchParent = getBuildStepByName(parentName);
                if (searchParent != null) {
                    searchParent.addBuildStep(step);
                    continue; // Go to the next step since we've found a parent
                }
                TRACE(1, "ERROR: Could not find parent for step " + stepName);
            }

            // Assume parentage based on location in the overall list
            currentParent.addBuildStep(step);
            // See if the step becomes the new current parent
            if (stepName.equals("vpl")) {
                previousParent = currentParent;
                currentParent = step;
            }

            // Add HLS steps to appropriate kernels
            if (stepName.equals("vivado_hls") || stepName.equals("vitis_hls")) {
                Path logFile = step.getOutputLogFile();
                if (logFile.getNameCount() > 1) {
                    String kernelName = logFile.getName(logFile.getNameCount() - 2).toString();
                    Kernel k = getKernel(kernelName);
                    if (k != null) {
                        k.addBuildStep(step);
                    }
                }
            }
        }

        // Add any kernels from the top target (or its children in the case of a binary container)
        // to a map for searching. Kernels that are nested can only be looked up in that map.
        HashMap<String, Kernel> kernelMap = new HashMap<>();
        // Top-level kernels and the kernels inside binary containers go into one map keyed by
        // name, so a later kernel with the same name replaces an earlier entry.
        for (BuildTarget bt : getBuildTargets()) {
            if (bt.getType() == BuildTarget.BuildTargetType.KERNEL) {
                TRACE(5, "BuildSummary has top level kernel target: " + bt.getName());
                kernelMap.put(bt.getName(), (Kernel)bt);
            } else if (bt.getType() == BuildTarget.BuildTargetType.BINARY_CONTAINER) {
                BinaryContainer bc = (BinaryContainer) bt;
                TRACE(5, "BuildSummary contains BinaryContainer: " + bt.getName());
                for (Kernel k : bc.getKernels()) {
                    TRACE(7, "  BinaryContainer contains kernel: " + k.getName());
                    kernelMap.put(k.getName(), k);
                }
            }
        }

        // Establish reports for the top target/kernels based on naming conventions
        String topKernelName = null;
        // When the top target is a kernel, reports with no kernel name are stamped with its name
        // as they are attached.
        if (topTarget.getType() == BuildTarget.BuildTargetType.KERNEL) {
            topKernelName = topTarget.getName();
        }
        // A report without a kernel name goes to the top target. A named report goes to the
        // matching kernel from the map, or is skipped entirely if that name is unknown, which also
        // skips linking it to a step. A non-empty command ID also links the report to that build
        // step.
        for (Report report : m_reports) {
            String reportPath = report.getReportFile().toString();
            if (report.getKernelName() == null || report.getKernelName().isEmpty()) { // Then an association wasn't made for the report
                TRACE(7, "  Adding report '" + reportPath + "' to top target " + topTarget.getName());
                topTarget.addReport(report);
                if (topKernelName != null) { // update the kernel name to that of the top target
                    report.setKernelName(topKernelName);
                }
            } else {
                String kernelName = report.getKernelName();
                if (!kernelMap.containsKey(kernelName)) {
                    System.err.printf("ERROR: Could not find kernel %s named in report %s. Report skipped.%n",
                            kernelName, reportPath);
                    continue;
                }
                Kernel k = kernelMap.get(kernelName);
                TRACE(7, "  Adding report '" + reportPath + "' to kernel " + k.getName());
                k.addReport(report);
            }
            // See if the report was associated with a BuildStep
            String cmdId = report.getCmdId();
            if (cmdId != null && !cmdId.isEmpty()) {
                BuildStep buildStep = getBuildStepByID(cmdId);
                if (buildStep == null) {
                    TRACE(1, "ERROR: Could not find BuildStep for report '" + reportPath + "' with cmdID: '" + cmdId + "'");
                } else {
                    TRACE(7, "  Adding report '" + reportPath + "' to BuildStep " + buildStep.getName());
                    buildStep.addReport(report);
                }
            }
        }
    }

    /**
     * Keeps the current value unless it is null or prints as empty, so the first non-empty value
     * wins. For example, null followed by "x" gives "x", and "x" followed by "y" stays "x".
     */
    protected <T> T updatedField(T member, T newValue) {return (member == null || member.toString().isEmpty()) ? newValue : member;}

    protected void updateKernel(Kernel k, Kernel newK) {
        // Merges another kernel's data into an existing one. Sources are compared against an array
        // taken before any additions and appended when missing, while frequency and units are
        // overwritten only by a non-zero or non-empty new value.
        Path[] existingSources = k.getSources();
        for (Path newSource : newK.getSources()) {
            if (!Arrays.asList(existingSources).contains(newSource)) {
                k.addSource(newSource);
            }
        }
        Path[] existingPsSources = k.getPsSources();
        for (Path newSource : newK.getPsSources()) {
            if (!Arrays.asList(existingPsSources).contains(newSource)) {
                k.addPsSource(newSource);
            }
        }
        if (newK.getFrequency() != 0) {k.setFrequency(newK.getFrequency());}
        if (newK.getFreqUnits() != null && !newK.getFreqUnits().isEmpty()) {k.setFreqUnits(newK.getFreqUnits());}
    }

    protected BuildSummary processBuildSummary_(TaskLog.BuildSummary _tBuildSummary, Date _timestamp) {
        // Applies a flow metadata transaction. In quick mode it only sets m_quickType and returns
        // null for the four known flows. Otherwise it builds kernels and targets according to the
        // flow and returns this summary.
        TRACE(5, "Populating BuildSummary with timestamp " + _timestamp.getTime());
        Path summaryPath = getOriginalSummaryPath();
        m_hardwarePlatform = updatedField(m_hardwarePlatform, _tBuildSummary.getHardwarePlatform());
        String dsaName = _tBuildSummary.getHardwareDsa();
        m_hardwareDSAName = updatedField(m_hardwareDSAName, dsaName);
        // An empty directory string becomes an empty Path whose text form is empty, so
        // updatedField still treats the field as unset and a later non-empty value can fill it.
        m_platformDir = updatedField(m_platformDir, Paths.get(_tBuildSummary.getPlatformDirectory()));
        m_runtime = updatedField(m_runtime, _tBuildSummary.getRuntime());
        m_systemConfiguration = updatedField(m_systemConfiguration, _tBuildSummary.getSystemConfig());
        m_toolVersion = updatedField(m_toolVersion, _tBuildSummary.getToolVersion());

        // Kernels are built before the flow is known. Entries without a base, or whose base is not
        // of type KERNEL, are skipped with an error.
        List<Kernel> kernels = new ArrayList<>();
        TRACE(9, "Found " + _tBuildSummary.getKernelsCount() + " kernels, processing ... ");
        for (TaskLog.Kernel tKernel : _tBuildSummary.getKernelsList()) {
            if (!tKernel.hasBase() || tKernel.getBase().getType() != TaskLog.BuildTarget.Type.KERNEL) {
                TRACE(1, "ERROR: Incomplete kernel data in BuildSummary transaction.");
                System.err.println("ERROR: Incomplete kernel data in BuildSummary transaction.");
                continue;
            }
            TaskLog.BuildTarget tTarget = tKernel.getBase();
            Kernel k = new Kernel(tTarget.getName(), fixPath(tTarget.getFile()),
                    "<build_dir>", "<bin_name>", dsaName, summaryPath);
            k.setTraceLevel(m_traceLevel);  // Kernel inherits tracing from the BuildSummary
            for (String source : tKernel.getSourcesList()) {
                Path sourcePath = fixPath(source);
                k.addSource(sourcePath);
            }
            for (String psSource : tKernel.getPsSourcesList()) {
                Path sourcePath = fixPath(psSource);
                k.addPsSource(sourcePath);
            }
            for (String cuName : tKernel.getCuNamesList()) {
                k.addCuName(cuName);
            }
            // Only HLS, RTL and AIE set an origin; any other protobuf kernel type leaves the
            // kernel's origin at its default.
            switch (tKernel.getType()) {
                case HLS:
                    k.setOrigin(Kernel.OriginType.HLS);
                    break;
                case RTL:
                    k.setOrigin(Kernel.OriginType.RTL);
                    break;
                case AIE:
                    k.setOrigin(Kernel.OriginType.AIE);
                    break;
                default: // other types remain unknown
                    break;
            }
            if (tKernel.getFrequency() != 0) {k.setFrequency(tKernel.getFrequency());}
            if (!tKernel.getFreqUnits().isEmpty()) {k.setFreqUnits(tKernel.getFreqUnits());}

            kernels.add(k);
        }

        TaskLog.BuildSummary.TargetType targetType = _tBuildSummary.getTarget();
        TaskLog.BuildSummary.BuildFlow buildFlow = _tBuildSummary.getFlow();
        // The flow name is recorded even in quick mode, before any early return.
        m_buildFlow = buildFlow.getValueDescriptor().getName();
        BinaryContainer inputBC = null;
        switch (buildFlow) {
            // Compile metadata merges kernels by name into the top-level targets, so a repeated
            // entry for the same kernel updates it through updateKernel instead of adding a
            // duplicate.
            case BF_COMPILE:
                if (m_quickType != null) {
                    if (targetType == TaskLog.BuildSummary.TargetType.TT_HLS_IP) {
                        m_quickType = Type.HLS_IP;
                    } else if (targetType == TaskLog.BuildSummary.TargetType.TT_HLS_XO) {
                        m_quickType = Type.HLS_XO;
                    } else {
                        m_quickType = Type.VPP_COMPILE;
                    }
                    return null;
                }
                for (Kernel k : kernels) {
                    Kernel oldK = getKernel(k.getName());
                    if (oldK != null) {
                        TRACE(7, "Updating existing kernel " + k.getName() );
                        updateKernel(oldK, k);
                    } else {
                        TRACE(7, "Adding new kernel " + k.getName() );
                        m_buildTargets.add(k);
                    }
                }
                break;
            // Package builds the input binary container and may replace it with the one read from
            // its link_summary. It then falls into the link case, which builds the output
            // container around it.
            case BF_PACKAGE:
                if (m_quickType != null) {
                    m_quickType = Type.VPP_PACKAGE;
                    return null;
                }
                if (_tBuildSummary.hasInputBinaryContainer()) {
                    TaskLog.BinaryContainer tBinary = _tBuildSummary.getInputBinaryContainer();
                    TaskLog.BuildTarget tTarget = tBinary.getBase();
                    Path inputBCPath = fixPath(tTarget.getFile());
                    inputBC = new BinaryContainer(tTarget.getName(), inputBCPath,
                            "<no_dir>", dsaName, inputBCPath);
                    if (m_readChildren) {
                        BinaryContainer replacement = getBuildSummaryReplacementBinary(inputBC);
                        if (replacement != null) {inputBC = replacement;}
                    }
                    inputBC.setTraceLevel(m_traceLevel);  // BinaryContainer inherits tracing from the BuildSummary
                } else {
                    TRACE(3, "Package summary does not contain an input binary container.");
                }
                // Intentional fall through! Package is also linking content
            case BF_LINK:
                // Package quick reads already returned above, so this classification only runs for
                // link metadata.
                if (m_quickType != null) {
                    if (targetType == TaskLog.BuildSummary.TargetType.TT_HW_OOC_LINK) {
                        m_quickType = Type.HW_OOC_LINK;
                    } else {
                        m_quickType = Type.VPP_LINK;
                    }
                    return null;
                }
                // Without an output binary container, no target is added here, and
                // doPostReadProcessing later supplies the placeholder target.
                if (!_tBuildSummary.hasBinaryContainer()) {
                    TRACE(1, "ERROR: Did not get a output binary container for link/package flow.");
                    break;
                }
                TaskLog.BinaryContainer tBinary = _tBuildSummary.getBinaryContainer();
                TaskLog.BuildTarget tTarget = tBinary.getBase();
                BinaryContainer bc = new BinaryContainer(tTarget.getName(), fixPath(tTarget.getFile()),
                        "<no_dir>", dsaName, summaryPath);
                bc.setTraceLevel(m_traceLevel);  // BinaryContainer inherits tracing from the BuildSummary
                // When child reading is on, each kernel may be replaced by the one from its
                // compile summary, and this summary's CU names are added to the replacement before
                // it goes into the container.
                for (Kernel k : kernels) {
                    if (m_readChildren) {
                        Kernel replacement = getBuildSummaryReplacementKernel(k);
                        if (replacement != null) {
                            // transfer CU names to the replacement
                            for (String cuName : k.getCuNames()) {
                                replacement.addCuName(cuName);
                            }
                            k = replacement;
                        }
                    }
                    bc.addKernel(k);
                }
                // See if there's also an aie compile result
                if (_tBuildSummary.hasAieInputs()) {
                    Kernel aie = getBuildSummaryAIE(_tBuildSummary.getAieInputs(), dsaName, _timestamp);
                    if (aie != null) {bc.addKernel(aie);} // should always be a kernel at this point
                    else {TRACE(1, "ERROR: No AIE kernel was returned by getBuildSummaryAIE.");}
                }
                // inputBC is still null for a plain link flow, and is set only when package
                // metadata supplied an input container.
                bc.setInputBinaryContainer(inputBC);
                m_buildTargets.add(bc);
                break;
            case BF_RUN:
                // Run flows only classify the summary in quick mode; a full read adds no target
                // for them.
                if (m_quickType != null) {
                    switch (targetType) {
                        case TT_HLS_SIM_SW: m_quickType = Type.HLS_SIM_SW; break;
                        case TT_HLS_SIM_RTL: m_quickType = Type.HLS_SIM_RTL; break;
                        case TT_HLS_IMPL: m_quickType = Type.HLS_IMPLEMENTATION; break;
                        case TT_HLS_C_SIM: m_quickType = Type.HLS_C_SIM; break;
                        case TT_HLS_RTL_COSIM: m_quickType = Type.HLS_RTL_COSIM; break;
                        case TT_HLS_IP: m_quickType = Type.HLS_IP; break;
                        case TT_HLS_XO: m_quickType = Type.HLS_XO; break;
                        default:
                            TRACE(1, "ERROR: Unexpected build flow/target combination " +
                                    buildFlow.getValueDescriptor().getName());
                    }
                    return null;
                }
                break;
            default:
                TRACE(1, "ERROR: Unsupported build flow " + buildFlow.getValueDescriptor().getName());
        }

        // If the target type is set, put the target name in the target field
        if (targetType != TaskLog.BuildSummary.TargetType.TT_UNKNOWN) {
            m_target = targetType.getValueDescriptor().getName();
        }
        m_hasMetaData = true;
        return this;
    }

    protected BuildStep processBuildStep_(TaskLog.BuildStep _tBuildStep, Date _timestamp) {
        // In quick mode, a step named "aiecompiler" or "aiesim" classifies the summary and returns
        // null without creating or storing a step.
        String cmdStepID = _tBuildStep.getCmdId();
        String cmdName = _tBuildStep.getName();
        if (m_quickType != null) {
            if (cmdName.equals("aiecompiler")) {
                m_quickType = Type.AIE_COMPILE;
                return null;
            }
            if (cmdName.equals("aiesim")) {
                m_quickType = Type.AIE_SIM;
                return null;
            }
        }
        TRACE(7, "Creating BuildStep " + cmdName + ", stepID: " + cmdStepID);
        // The log file, the INI file paths and the working directory are remapped through fixPath;
        // INI contents are stored as given.
        BuildStep buildStep = new BuildStep(_tBuildStep.getCmdId(), _tBuildStep.getName(),
                _tBuildStep.getCommandLine(), _tBuildStep.getArgsList(), _timestamp);
        if (_tBuildStep.getLogFile() != null && !_tBuildStep.getLogFile().isEmpty()) {
            buildStep.setOutputLogFile(fixPath(_tBuildStep.getLogFile()));
        }
        for (TaskLog.IniFile ini : _tBuildStep.getIniFilesList()) {
            buildStep.addIniFile(fixPath(ini.getPath()), ini.getContent());
        }
        if (_tBuildStep.getCwd() != null && !_tBuildStep.getCwd().isEmpty()) {
            buildStep.setBuildDir(fixPath(_tBuildStep.getCwd()));
        }
        addBuildStep(buildStep);
        return buildStep;
    }

    protected BuildStep updateBuildStep_(TaskLog.BuildStep _tBuildStep, Date _timestamp) {
        // Changes only fields that carry a value, keeping the rest, and returns null for an
        // unknown command step ID. A non-empty INI list replaces every stored INI file instead of
        // adding to them.
        String cmdStepID = _tBuildStep.getCmdId();
        BuildStep buildStep = getBuildStepByID(cmdStepID);
        if (buildStep == null) {
            System.out.println("ERROR: updateBuildStep_ could not find BuildStep for cmdStepID: '" + cmdStepID + "'");
            return null;
        }
        if (!_tBuildStep.getName().isEmpty()) {
            buildStep.setName(_tBuildStep.getName());
        }
        if (!_tBuildStep.getCommandLine().isEmpty()) {
            buildStep.setCommandLine(_tBuildStep.getCommandLine());
        }
        if (!_tBuildStep.getLogFile().isEmpty()) {
            buildStep.setOutputLogFile(fixPath(_tBuildStep.getLogFile()));
        }
        if (_tBuildStep.getArgsList().size() > 0) {
            buildStep.setArgs(_tBuildStep.getArgsList());
        }
        if (_tBuildStep.getIniFilesList().size() > 0) {
            buildStep.clearIniFiles();
            for (TaskLog.IniFile ini : _tBuildStep.getIniFilesList()) {
                buildStep.addIniFile(fixPath(ini.getPath()), ini.getContent());
            }
        }
        if (!_tBuildStep.getCwd().isEmpty()) {
            buildStep.setBuildDir(fixPath(_tBuildStep.getCwd()));
        }
        return buildStep;
    }

    protected BuildStep processStatus_(TaskLog.Status _tStatus, Date _timestamp) {
        String cmdStepID = _tStatus.getCmdId();
        TRACE(8, "Processing status for BuildStep " + cmdStepID);

        // The protobuf state number is used as an index into BuildStep.BuildStatus.values(), so
        // both enums must share the same order and range.
        BuildStep.BuildStatus status = BuildStep.BuildStatus.values()[_tStatus.getStateValue()];
        return updateBuildStepStatus(cmdStepID, status, _timestamp);
    }

    protected Report processReport_(TaskLog.Report _tReport, Date _timestamp) {
        Report r = makeReport(_tReport, _timestamp);
        TRACE(7, "Adding report '" + r.getReportFile().toString() + "' to build summary.");
        addReport(r);
        return r;
    }

    protected void processVivado_(TaskLog.VivadoProject _tVivado) {
        // Only the open directory is remapped; the script and the relative project path are kept
        // as given.
        m_vivadoOpenDir = fixPath(_tVivado.getOpenDir());
        m_vivadoOpenScript = _tVivado.getOpenScript();
        m_vivadoRelativeProjPath = _tVivado.getRelativeProject();
    }

    protected void processTransaction_(TaskLog.Transaction t) {
        // Timestamps come from the millisecond field, which appendReport also writes. Each
        // transaction type requires its matching payload and is reported and skipped without it,
        // while ET_OpTrace entries are accepted and ignored.
        Date timestamp = new Date(t.getTimestampMillis());
        TRACE(9, "Processing transaction with timestamp millis " + t.getTimestampMillis());
        switch (t.getType()) {
            case ET_CmdStep:
            case ET_SubCmdStep: {
                if (!t.hasBuildStep()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                processBuildStep_(t.getBuildStep(), timestamp);
                }
                break;
            case ET_UpdateCmdStep: {
                if (!t.hasBuildStep()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                updateBuildStep_(t.getBuildStep(), timestamp);
                }
                break;
            case ET_Status: {
                if (!t.hasStatus()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                processStatus_(t.getStatus(), timestamp);
                }
                break;
            case ET_Report: {
                if (!t.hasReport()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                processReport_(t.getReport(), timestamp);
            }
                break;
            case ET_FlowMetaData: {
                if (!t.hasBuildSummary()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                processBuildSummary_(t.getBuildSummary(), timestamp);
                }
                break;
            case ET_VivadoProject: {
                if (!t.hasVivadoProject()) {
                    System.out.println("Error: Incomplete data for transaction type '" +
                            t.getType().getValueDescriptor().getName() + "'");
                    return;
                }
                processVivado_(t.getVivadoProject());
                }
                break;
            case ET_OpTrace:
                break;
            default:
                System.out.println("Error: Unknown transaction type '" + t.getType().getValueDescriptor().getName() + "'");
        }
    }

    protected void processSessionFileEntry_(Dispatch.SessionFileEntry _sfe) {
        // An empty "this file" value leaves path mapping off.
        String origFilePath = _sfe.getThisFile();
        if (origFilePath.isEmpty()) {return;}
        TRACE(3, "Processing SFE with original path " + origFilePath);
        m_sfePath = Paths.get(origFilePath);

        // m_sfePath is always recorded, but m_origDir is set only when the file now lives at a
        // different path. For example, a summary first written at /a/b/s and read from /c/d/s
        // gives m_origDir /a/b, which fixPath pairs with m_referenceDir.
        if (getOriginalSummaryPath().equals(m_sfePath)) {
            TRACE(5, "Path is unchanged; nothing to do here.");
            return;
        }

        m_origDir = m_sfePath.getParent();
        TRACE(3, "File has moved from directory '" + m_origDir + "'");
    }

    protected void extractEntries_(byte[] _data) {
        // Scans the bytes for marker-delimited entries and applies each one in order. Text outside
        // the markers is discarded. A missing start or end marker ends the scan, and an entry that
        // fails to parse is logged and skipped.
        final byte[] startEntry = "<ENTRY>".getBytes(StandardCharsets.UTF_8);
        final byte[] endEntry = "</ENTRY>".getBytes(StandardCharsets.UTF_8);

        TRACE(3, "Extracting Entries....");
        TRACE(9, "Log file size: " + _data.length);
        int startIndex;
        int endIndex;
        boolean processedSessionFile = false;
        for (int currentIndex = 0; currentIndex < _data.length; currentIndex++) {
            startIndex = indexOf_(_data, currentIndex, startEntry);
            if (startIndex < 0) {
                if (currentIndex != startIndex) {
                    TRACE(9, "Discarded: '" +
                            new String(_data, currentIndex, _data.length - currentIndex, StandardCharsets.UTF_8) + "'");
                }
                TRACE(9, "No start entry found");
                break;
            }
            if (currentIndex != startIndex) {
                TRACE(9, "Discarded: '" +
                        new String(_data, currentIndex, (startIndex - currentIndex), StandardCharsets.UTF_8) + "'");
            }
            // The entry text begins right after the start marker, and the end marker is searched
            // for from there.
            startIndex += startEntry.length;
            endIndex = indexOf_(_data, startIndex, endEntry);
            if (endIndex < 0) {
                if (currentIndex != startIndex) {
                    TRACE(9, "Discarded: '" +
                            new String(_data, startIndex, _data.length - startIndex, StandardCharsets.UTF_8) + "'");
                }
                TRACE(9, "End entry '" + new String(endEntry, StandardCharsets.UTF_8) + "' missing");
                break;
            }
            String entryString = new String(_data, startIndex, (endIndex - startIndex), StandardCharsets.UTF_8);
            // Only the first entry found is tried as a session file entry. If parsing it fails,
            // the same text is then parsed as a transaction, and all later entries are treated
            // only as transactions.
            if (!processedSessionFile) { // Try to get the session entry first
                processedSessionFile = true;
                try {
                    Dispatch.SessionFileEntry.Builder sfeBuilder = Dispatch.SessionFileEntry.newBuilder();
                    JsonFormat.parser().merge(entryString, sfeBuilder);
                    Dispatch.SessionFileEntry sfe = sfeBuilder.build();
                    processSessionFileEntry_(sfe);
                    currentIndex = (endIndex + endEntry.length); // Advance past the end of entry
                    continue;
                } catch (Exception e) {
                    TRACE(1, "SFE extraction exception caught: " + e);
                }
            }
            try {
                TaskLog.Transaction.Builder builder = TaskLog.Transaction.newBuilder();
                JsonFormat.parser().merge(entryString, builder);
                TaskLog.Transaction t = builder.build();
                processTransaction_(t);
                // In quick mode, scanning stops as soon as a transaction sets a category other
                // than UNKNOWN, leaving the remaining entries unread.
                if (m_quickType != null && m_quickType != Type.UNKNOWN) {return;}
            } catch (Exception e) {
                TRACE(1, "Exception caught: " + e);
            }
            currentIndex = (endIndex + endEntry.length); // Advance past the end of entry
        }
    }

    protected int indexOf_(byte[] _logData, int startIndex, byte[] _searchArray) {
        // Plain byte-by-byte search from startIndex that returns the first match or -1. The upper
        // bound keeps i+j inside the array; for example, with 10 bytes and a 7-byte pattern, i
        // runs from startIndex to 3, and a pattern longer than the data is never found.
        for (int i=startIndex; i<(_logData.length - _searchArray.length + 1); i++) {
            boolean found = true;
            for (int j=0; j<_searchArray.length; j++) {
                if (_logData[i+j] != _searchArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Build summary paths are often artificial, that is, referring to a sessionCommon/Device directory
     * The only way to handle this is to find the nearest preceding actual original path as described in
     * SessionFileEntries and use that as a base reference path to adjust all absolute paths found in the
     * build summary
     */
    private Path fixPath(String _path) {
        // Null stays null, and with no original directory the path is returned unchanged.
        // Otherwise the path is taken relative to m_origDir and resolved onto m_referenceDir. For
        // example, with /old/run and /new/run, /old/run/k/a.xo becomes /new/run/k/a.xo, and
        // /old/src/x.cpp becomes ../src/x.cpp and then /new/src/x.cpp after normalize.
        if (_path == null) { return null; } // Some missing paths are possible
        Path filePath = Paths.get(_path);
        TRACE(9, "Reported File Path: '" + _path + "'");
        if (m_origDir == null) {return filePath;}
        try {
            // relativize throws IllegalArgumentException when one path is absolute and the other
            // relative; in that case the path is kept as given.
            Path rel = m_origDir.relativize(filePath);
            filePath = m_referenceDir.resolve(rel).normalize();
        } catch (IllegalArgumentException e) {
            TRACE(9, "Couldn't relativize path; exception: " + e);
        }
        TRACE(9, "New File Path: '" + filePath.toString() + "'");

        return filePath;
    }
}
