package com.ellarel.frank.frameworks;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.protobuf.util.JsonFormat;
import com.ellarel.frank.frameworks.Report.FileType;
import com.ellarel.frank.frameworks.Report.ReportType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ui.dispatch.pb.TaskLog.BuildSummary.TargetType;

/**
* The RunSummary framework class will parse/present the 'reports' found within
* the file referenced by the 'run_summary.json' map file of an Archive directory.
* All contained report entries from the run summary file are converted into
* a single list of Report class objects.
*/
public class RunSummary extends Summary {
    /**
     * Old flag compatibility routine to handle conversion of old epoch
     * timestamps to current epoch millis timestamps.
     * @param _timestamp old epoch value
     * @return a Date instance representing the converted _timestamp value
     */
    static public Date figureOutTimestamp(long _timestamp) {
        /*
        Try to differentiate between seconds and milliseconds.
        Assuming the timestamp is after 1/1/2010; then the number of seconds
        will be about 1262304000, which is less than year
        2010 value in milliseconds of about 1262304000000.
        Hence here we assume anything less than the epoch value for that year is
        in seconds not milliseconds.
        */

        long newTimestamp = _timestamp;
        if (newTimestamp < 1262304000000L) {
            newTimestamp  *= 1000;
        }
        return new Date(newTimestamp);
    }

    /*
     * List of reports to be populate from the reference summary file.
     */
    private List<Report> m_reports = new ArrayList<>();
    // This 'hwContexts' text is used by the run_summary.json file.
    private List<HwContext> m_hwContexts = new ArrayList<>();

    /*
     * Version and schema information from the summary file. These values are
     * initialized in case of a missing or poorly written file.
     */
    private int m_versionMajor = 0;
    private int m_versionMinor = 0;
    private int m_versionPatch = 0;

    /*
     * Some entries are optional, but if they exist these artifacts are
     * populated here to use as getters.
     */
    String m_binaryCreationCmdID = null;    // from Generation system diagram
    String m_linkCreationCmdID = null;      // from Generation system diagram
    String m_packageCreationCmdID = null;   // from Generation system diagram
    public enum GenSource {
        UNKNOWN,
        OCL,
        VP,
        XBTEST,
        X86SIM,
        FLEXML,
        HLS_IMPLEMENTATION,
        PS_TRACE_ANALYZER,
    }

    GenSource    m_genSource = GenSource.UNKNOWN;
    long         m_genPID = 0;
    Date         m_genTimestamp = null;
    TargetType   m_targetType = TargetType.TT_UNKNOWN;
    List<String> m_flags = new ArrayList<>();

    /**
     * Constructor for the RunSummary class that takes in the summary source mode
     * type (i.e. regular summary file or archive reference within a map file),
     * a Path object referring either to a regular run summary file, or an
     * archive map file referring to the actual run summary file, a path name
     * for reference summary extraction, and a verbose indicator flag used for
     * debugging.
     * @param _sourceMode a candidate SourceMode enum type that the archive source represents:
     *                    either the enum REGULAR_FILE referring to the actual run summary file,
     *                    or ARCHIVE_FILE referring to the map file of an archive containing
     *                    a run summary entry (file)
     * @param _sourcePath the Path object value of the summary source; if a REGULAR_FILE
     *                    candidate summary mode, then this should point to a regular
     *                    run summary file, and if the ARCHIVE_FILE mode, then this
     *                    points to the 'run_summary.map' map file of archive directory
     * @param _archivePath the archive reference path (directory or tarball) where
     *                     the actual run summary file is located and can be extracted
     *                     into; if this is set to null value, then no extraction is
     *                     potentially performed
     * @param _verbose a flag used to print debugging traces during the parsing
     *                 of the file entries
     */
    public RunSummary(final SourceMode _sourceMode,
                      final Path _sourcePath,
                      final String _archivePath,
                      boolean _verbose) {
        super(_sourceMode,
              _sourcePath,
              _archivePath);
        if (_verbose) {
            setTraceLevel(10);
        }
        readSummary();
    }

    /**
     * Constructor for the RunSummary class that takes in the summary source mode
     * type (i.e. regular summary file or archive reference within a map file),
     * a Path object referring either to a regular run summary file, or an
     * archive map file referring to the actual run summary file, and a path
     * name for reference summary extraction.
     * @param _sourceMode a candidate SourceMode enum type that the archive source represents:
     *                    either the enum REGULAR_FILE referring to the actual run summary file,
     *                    or ARCHIVE_FILE referring to the map file of an archive containing
     *                    a run summary entry (file)
     * @param _sourcePath the Path object value of the summary source; if a REGULAR_FILE
     *                    candidate summary mode, then this should point to a regular
     *                    run summary file, and if the ARCHIVE_FILE mode, then this
     *                    points to the 'run_summary.map' map file of archive directory
     * @param _archivePath the archive reference path (directory or tarball) where
     *                     the actual run summary file is located and can be extracted
     *                     into; if this is set to null value, then no extraction is
     *                     potentially performed
     */
    public RunSummary(final SourceMode _sourceMode,
                      final Path _sourcePath,
                      final String _archivePath) {
        this(_sourceMode, _sourcePath, _archivePath, false);
    }

    /**
     * Constructor for the RunSummary class that takes in the summary source mode
     * type (i.e. regular summary file or archive reference within a map file),
     * and a Path object referring either to a regular run summary file, or an
     * archive map file referring to the actual run summary file.
     * @param _sourceMode a candidate SourceMode enum type that the archive source represents:
     *                    either the enum REGULAR_FILE referring to the actual run summary file,
     *                    or ARCHIVE_FILE referring to the map file of an archive containing
     *                    a run summary entry (file)
     * @param _sourcePath the Path object value of the summary source; if a REGULAR_FILE
     *                    candidate summary mode, then this should point to a regular
     *                    run summary file, and if the ARCHIVE_FILE mode, then this
     *                    points to the 'run_summary.map' map file of archive directory
     */
    public RunSummary(final SourceMode _sourceMode,
                      final Path _sourcePath) {
        this(_sourceMode, _sourcePath, null, false);
    }

    /**
     * Constructor for the RunSummary class that takes in a regular run summary file
     * type, represented by a Path object.
     * @param _sourcePath the Path object value of the summary source pointing to
     *                    a regular run summary file
     */
    public RunSummary(Path _sourcePath) {
        this(SourceMode.REGULAR_FILE, _sourcePath, null, false);
    }

    /**
     * Constructor for the RunSummary class that takes in a regular run summary file
     * type, represented by a Path object.
     * @param _sourcePath the Path object value of the summary source pointing to
     *                    a regular run summary file
     * @param _verbose a flag used to print debugging traces during the parsing
     *                 of the file entries
     */
    public RunSummary(Path _sourcePath,
                      boolean _verbose) {
        this(SourceMode.REGULAR_FILE, _sourcePath, null, _verbose);
    }

    /**
     * Access the parsed list of Report framework objects, representing the
     * summary data.
     * @return the list of Report class objects generated from the run summary file
     */
    @Override
    public List<Report> getReports() {
        return new ArrayList<Report>(m_reports);
    }

    /**
     * Used to set the current list of Report objects associated with this
     * RunSummary class instance. This operation will not perform a format
     * translation back into file representation. This method can only be used
     * to handle the 'synthetic' case whereby any 'reports' would be listed
     * within the 'system_diagram' save type entries.
     * @param reports the current list of 'reports' which is to replace any existing report List<Report> object
     */
    public void setReports(final List<Report> reports) {
        m_reports = reports;
    }

    /**
     * Used to add the given Report entry to the current Report object list.
     * This operation will not perform a format translation back into file
     * representation. This method can only be used to handle the 'synthetic'
     * case whereby any 'reports' would be listed within the 'system_diagram'
     * save type entries.
     * @param _report a file report to add to the existing list
     */
    public void addReport(final Report _report) {
        m_reports.add(_report);
    }

    /**
     * Access to the hardware context entries found in the summary file, and
     * represented as a list of HwContext framework class objects.
     * @return a list of HwContext class objects, representing the hw_context entries from the summary file
     */
    public List<HwContext> getHwContexts() {
        return new ArrayList<HwContext>(m_hwContexts);
    }

    /**
     * Access to the run summary save file represented within this framework.
     * @return the File where the summary data originates from, or null if there is no original summary path
     */
    public File getRunSummaryFile() {
        Path originalPath = getOriginalSummaryPath();
        if (originalPath == null) {
            return null;
        }

        return originalPath.toFile();
    }

    /**
     * Writes out the combination of the original reference summary file, repairing
     * any parsing damage, with any changes to the existing data represented in re-written list.
     * @param _destinationPath the Path object value of the summary source pointing to
     *                         the new/existing summary file to update/create
     */
    public void writeSummaryFile(final Path _destinationPath) throws IOException {
        // Find the summary JSON structure and start operating on it to reflect the current list of
        // 'reports' managed by this framework.
        ByteArrayOutputStream fileData = readFileData();
        String contents = fileData.toString(StandardCharsets.UTF_8);
        JsonObject jsonRootObject;

        if ((contents == null) || contents.isEmpty()) {
            return;
        } else {
            TRACE(1, "writeSummaryFile parsing contents");

            // Parse the JSON formatted String contents into a JsonElement.
            JsonElement jsonTree;
            try {
                jsonTree = JsonParser.parseString(contents);
            } catch (JsonSyntaxException _ex) {
                TRACE(1, "ERROR: Malformed JSON Syntax Exception: " + _ex.getMessage());
                return;
            }

            if (!jsonTree.isJsonObject()) {
               TRACE(1, "ERROR: There is not JSON object.");
               return;
            }

            jsonRootObject = jsonTree.getAsJsonObject();
            if (jsonRootObject == null) {
               TRACE(1, "ERROR: There is not JSON tree.");
               return;
            }
            JsonElement versionElem = jsonRootObject.get("schema_version");
            JsonObject  versionObj = (versionElem !=null)? versionElem.getAsJsonObject() : null ;
            checkVersion(versionObj);

            // Update/create the list of 'hw_contexts' entries.
            if (m_hwContexts.size() > 0) {
               JsonArray hwContextsArray = new JsonArray();
               for (HwContext h : m_hwContexts) {
                  JsonObject contextObj = new JsonObject();
                  contextObj.addProperty("id", h.getId());
                  contextObj.addProperty("uuid", h.getUuid());
                  hwContextsArray.add(contextObj);
               }
               jsonRootObject.add("hw_contexts", hwContextsArray);
            }

            // Walk through the file entries and rebuild the list with the current
            // Report objects.
            JsonArray filesArray = new JsonArray();

            // NOTE: we skip the Reports held by this class instance without
            // a file reference (i.e. 'synthetic' Report instances generated in
            // the system_diagram section).
            for (Report r : m_reports) {
               if (!r.supportsFileAsByteArray() && (r.getReportFile() != null)) {
                  JsonObject fileObj = new JsonObject();

                  // Remove common reference directory prefix if it matches.
                  Path rel = r.getReportFile();
                  try {
                     rel = m_referenceDir.relativize(r.getReportFile());
                  } catch (IllegalArgumentException _ex) {
                     TRACE(1, "Couldn't relativize path; exception: " + _ex);
                  }
                  fileObj.addProperty("name", rel.toString());


                  if (r.getHwContextId() != null) {
                     // Use the common hwContext ID.
                     fileObj.addProperty("hw_context", r.getHwContextId());
                  }

                  fileObj.addProperty("type", r.getReportType().name());
                  filesArray.add(fileObj);
               }
            }
            jsonRootObject.add("files", filesArray);

            // Re-write the file of the new JSON content.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String newContent = gson.toJson(jsonTree);
            TRACE(9, "New JSON content\n" + newContent);

            try (FileWriter writer = new FileWriter(_destinationPath.toFile(), StandardCharsets.UTF_8)) {
                writer.write(newContent);
            }
        }
    } // writeSummaryFile()

    /**
     * Access to the command UUID generating the binary (xclbin) for the
     * summary being parsed.  This represents the command line executed for
     * v++ compile/kernel link steps.
     * @return a String representing the UUID of the binary creation command step
     */
    public String getBinaryCreationCmdID() {
        return m_binaryCreationCmdID;
    }

    /**
     * Access to the command UUID for the 'link' command generating the binary
     * (xclbin) for the summary being parsed.  This represents the command line
     * executed for v++ link steps.
     * @return a String representing the UUID of the link creation command step
     */
    public String getLinkCreationCmdID() {
        return m_linkCreationCmdID;
    }

    /**
     * Access to the command UUID for the 'package' command generating the binary
     * (xclbin) for the summary being parsed.  This represents the command line
     * executed for v++ package steps.
     * @return a String representing the UUID of the package creation command step
     */
    public String getPackageCreationCmdID() {
        return m_packageCreationCmdID;
    }

    /**
     * Access to the entry for the source application details for the summary
     * being parsed.  This represents the different application sources that
     * can generate a summary file.
     * @return the GenSource value of the generating application
     */
    public GenSource getGenerationSource() {
        return m_genSource;
    }

    /**
     * Access to the process ID used to generate the summary being parsed.
     * @return a long representing the process ID used to generate the file
     */
    public long getGenerationPID() {
        return m_genPID;
    }

    /**
     * Access to the time/date of generation for the produced summary being parsed.
     * @return a Date object representing the time the summary file was generated
     */
    public Date getGenerationTimestamp() {
        return m_genTimestamp;
    }

    /**
     * Access to the start time/date information associated with the given run
     * summary.
     * @return a Date object representing the time the summary file was generated
     */
    @Override
    public Date getStartTimestamp() {
        return m_genTimestamp;
    }

    /**
     * Access to the timestamp of the last build step, the end time:
     *  - based on the last BuildStep entry, the assumption being that this
     *    entry will contain an entry with some status information.
     * @return the end timestamp of the last build step, or null if there are no steps
     */
    @Override
    public Date getEndTimestamp() {
        if (!m_orderedSteps.isEmpty()) {
            return m_orderedSteps.get((m_orderedSteps.size()-1)).getEndTimestamp();
        }
        return null;
    }

    /**
     * Access to the list of build steps for the run in order of execution.
     * @return a list of BuildSteps class objects, ordered by execution start time (if available)
     */
    @Override
    public List<BuildStep> getBuildSteps() {
        return m_orderedSteps;
    }

    /**
     * Access to the entry reflecting the software target used for
     * the generation of the provided summary report.
     * @return the TargetType build value found in the file, or TT_UNKNOWN is no value exists.
     */
    public TargetType getTargetType() {
        return m_targetType;
    }

    /**
     * Access to the entry reflecting the software target used for
     * the generation of the provided summary report.
     * @return the String representing the target type value found in the file otherwise an empty string is returned
     */
    public String getTarget() {
        return (!m_targetType.equals(TargetType.TT_UNKNOWN) ?
                m_targetType.getValueDescriptor().getName() : "");
    }

    /**
     * Access to the flags listed that may correspond to the run that is reported
     * in this summary. These flags originate from the generation source.
     * @return a list of the flags associated with the build process
     */
    public List<String> getFlags() {
        return new ArrayList<String>(m_flags);
    }

    /*
     * Checks to see if the given flag is associated with the flags listed in
     * the summary file, and returns true if and only if the flag given matches
     * an element in the file.
     * @param flag a flag to search for
     * @return true if the flag is present and false otherwise
     */
    public boolean hasFlag(String flag) {
        return m_flags.contains(flag);
    }

    /*
     * Process the given RunSummary data in JSON format and set up the
     * corresponding RunSummary data structures. Subclasses should override
     * this as required to update or fully replace the RunSummary processing
     * logic. The resulting data should be written to the fields of the
     * base class.
     */
    @Override
    protected void processSummaryData(ByteArrayOutputStream _bytes) {

        // Set up the summary parent directory to be relative to run summary file
        // location.
        switch (m_sourceMode) {
            case REGULAR_FILE:
                m_origDir = m_sourcePath.getParent();
            break;
            case ARCHIVE_FILE:
                // Use the original archive map file location, to ensure the
                // parent directory will be relative to the 'run_summary'
                // reference summary file (from the Archive).
                m_origDir = m_mapper.getSummaryPath().getParent();
            break;
            default:
                TRACE(1, "processSummaryData() did not set m_origDir");
            break;
        }

        if (m_origDir == null) {
            m_origDir = Paths.get(".");
        }

        m_reports.clear();

        if (_bytes == null) {
            return;
        }

        // Get the file contents and parse it as JSON format.
        String contents = _bytes.toString(StandardCharsets.UTF_8);

        if ((contents == null) || contents.isEmpty()) {
            return;
        }
        TRACE(7, "Contents: \n" + contents);

        // Parse the String contents into a JsonElement
        TRACE(1, "Parsing contents");
        JsonElement jsonTree;
        try {
            // API update for newer versions of GSON is parseString().
            jsonTree = JsonParser.parseString(contents);
        } catch (JsonSyntaxException _ex) {
            TRACE(1, "ERROR: Malformed JSON Syntax Exception: " + _ex.getMessage());
            return;
        }

        if (!jsonTree.isJsonObject()) {
            TRACE(1, "ERROR: There is not JSON object.");
            return;
        }
        JsonObject jsonRootObject = jsonTree.getAsJsonObject();
        if (jsonRootObject == null) {
            TRACE(1, "ERROR: There is not JSON tree.");
            return;
        }

        JsonElement versionElem = jsonRootObject.get("schema_version");
        JsonObject  versionObj = (versionElem !=null)? versionElem.getAsJsonObject() : null ;
        checkVersion(versionObj);

        JsonElement genElem = jsonRootObject.get("generation");
        JsonObject  genObj = (genElem != null)? genElem.getAsJsonObject() : null ;
        createGenerationInfo(genObj);

        // Retrieve the 'hw_contexts' section of the data.
        JsonArray contextsArrayObj = jsonRootObject.getAsJsonArray("hw_contexts");
        createHwContexts(contextsArrayObj, m_hwContexts);

        // Retrieve the 'files' section of the data.
        JsonArray  filesArrayObj = jsonRootObject.getAsJsonArray("files");
        createReportFiles(filesArrayObj, m_reports);

        // Retrieve the 'system_diagram' section of the data.
        JsonElement systemDiagramElem = jsonRootObject.get("system_diagram");
        JsonObject  systemDiagramObj = (systemDiagramElem != null)? systemDiagramElem.getAsJsonObject() : null ;
        createSystemDiagramReport(systemDiagramObj);

        // Retrieve the 'system_diagrams' section of the data.
        JsonArray systemDiagramArrayObj = jsonRootObject.getAsJsonArray("system_diagrams");
        createSystemDiagramReports(systemDiagramArrayObj);

        if (m_versionMajor >= 1 && m_versionMinor >=3) {
            // Retrieve the 'command_step' section of the data.
            JsonElement commandStepElem = jsonRootObject.get("command_step");
            JsonObject  commandStepObj = (commandStepElem != null)? commandStepElem.getAsJsonObject() : null ;

            // Retrieve the 'run_status' section of the data.
            JsonElement runStatusElem = jsonRootObject.get("run_status");
            JsonObject  runStatusObj = (runStatusElem != null)? runStatusElem.getAsJsonObject() : null ;
            createCommandStep(commandStepObj, runStatusObj);
        }

    } // processSummaryData()


    /*
     * Process the JsonObject containing the optimized connectivity metadata
     * (hence the name) to use when building the system diagram Report
     * instance from the associated payload to store in the reports List<Report>.
     * Note: unlike the other handlers for this class, this one will generate a
     * 'synthetic' Report rather than parse any file 'reference' summary
     * entries. This instance is created via the system_diagram metadata
     * processing, and that is why the creation of this instance is handled
     * here.
     */
    protected void createSystemDiagramReport(JsonObject systemDiagram) {
        if (systemDiagram == null) {
            // Not all files have the metadata.
            TRACE(3, "No system diagram metadata.");
            return;
        }

        // Retrieve the 'hw_context' which is optional, and if not given set it to 0
        // to imply the first default entry to match.
        JsonElement hwContextElem = systemDiagram.get("hw_context");
        String sHwContext = (hwContextElem != null) ?
                             hwContextElem.getAsString() : "0";

        // Retrieve the 'payload_16bitEnc'
        JsonElement elem16BitEncoded = systemDiagram.get("payload_16bitEnc");
        if (elem16BitEncoded == null) {
            TRACE(1, "ERROR: Missing system diagram 'payload_16bitEnd' entry.");
            return;
        }
        String s16BitEncoded = elem16BitEncoded.getAsString();

        // Convert from hex string format to byte array.
        TRACE(9, "Payload 16BitEncoded: \n" + s16BitEncoded);
        byte[] byteArray = hexStringToByteArray(s16BitEncoded);
        if (byteArray == null) {
            return;
        }

        // Just for verbosity displaying, let's see the byteArray as a string
        final String decoded = new String(byteArray);
        TRACE(9, "Decoded Buffer:\n" + decoded);

        // Create the system diagram report (File is empty).
        // Add it to the reports container (it is distinguishable as a synthetic
        // Report instance, ie. no actual file references - opposed to a report
        // with a file AND the underlying Byte Array, which is the case of
        // Summary save type reports).
        Report report = new Report(byteArray,
                                   FileType.TEXT,
                                   ReportType.SYSTEM_DIAGRAM,
                                   "");

        // Set the context only if one is given.
        if ((sHwContext != null) && !sHwContext.isEmpty()) {
            report.setHwContextId(sHwContext);
        }
        m_reports.add(report);

        // Parse the payload to retrieve the IDs of the commands that
        // generated the binary.
        try {
            ui.dispatch.pb.ProfileAnalyzerSystemDiagram.outerContainer.Builder builder =
                    ui.dispatch.pb.ProfileAnalyzerSystemDiagram.outerContainer.newBuilder();
            JsonFormat.parser().merge(decoded, builder);
            ui.dispatch.pb.ProfileAnalyzerSystemDiagram.outerContainer outer = builder.build();
	    ui.dispatch.pb.ProfileAnalyzerSystemDiagram.xclBinGeneratedBy genBy = outer.getSystemDiagramMetadata().getXclbin().getGeneratedBy();

	    m_binaryCreationCmdID   = genBy.getUuid();
	    m_linkCreationCmdID     = genBy.getLinkUuid();
	    m_packageCreationCmdID  = genBy.getPackageUuid();
        } catch (final Exception _ex) {
            TRACE(1, "Caught exception parsing system diagram: " + _ex);
        }

    } // createSystemDiagramReport()

    /**
     * Helper method used to go through the 'system_diagrams' array to handle
     * all entries found. This routine will process each entry based on
     * implementation in the 'createSystemDiagramReport()' method.
     */
    protected void createSystemDiagramReports(JsonArray systemDiagrams) {
        if ((systemDiagrams == null) || (systemDiagrams.size() == 0)) {
            // No system diagrams to handle.
            return;
        }

        for (JsonElement systemDiagramElem : systemDiagrams) {
            JsonObject systemDiagramObj = null;
            try {
                systemDiagramObj = (systemDiagramElem != null) ?
                                    systemDiagramElem.getAsJsonObject() : null;
            } catch (final IllegalStateException _ex) {
                // Just ignore report that are not JSON objects.
                continue;
            }
            createSystemDiagramReport(systemDiagramObj);
        }

    } // createSystemDiagramReports()

    /*
     * Converts the hex string format given, into the byte array format
     * returned.
     */
    protected byte[] hexStringToByteArray(String hexString) {
        int length = hexString.length();
        if (length % 2 != 0) {
            TRACE(1, "HexString is not even.");
            return null;
        }

        byte[] byteArray = new byte[length / 2];
        for (int i = 0; i < length; i+=2)
        {
            byteArray[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                 + Character.digit(hexString.charAt(i+1), 16));
        }
        return byteArray;
    } // hexStringToByteArray()

    /**
     * Helper method used to go through the array to handle all files found.
     * This routine will allocate a 'Report' object for the files to handle,
     * and incorporate the Report objects in the parsed reports List<Report> object.
     * @param  files a candidate or empty JsonArray of entries to handle
     * @param  reports a Collection that will receive any parsed Report objects generated
     */
    protected void createReportFiles(JsonArray files, Collection<Report> reports) {
        if ((files == null) || (files.size() == 0)) {
            TRACE(1, "No files contained in the RunSummary file.");
            return;
        }

        for (JsonElement fileElement : files) {

            JsonObject file;
            try {
                file = fileElement.getAsJsonObject();
            } catch (final IllegalStateException _ex) {
                // Just ignore report that are not JSON objects.
                continue;
            }

            // Retrieve the 'name' and report type entries.
            JsonElement nameElem = file.get("name");
            String sFileName = (nameElem != null) ? nameElem.getAsString() : null;
            if (sFileName == null) {
                TRACE(1, "ERROR: Missing 'name' entry.");
                continue;
            }

            // The file type is assumed by the filename extension, or the way
            // the documentation specifies it implicitly, or optionally via the
            // new 'format' entry.
            JsonElement typeElem = file.get("type");
            String sReportType = (typeElem != null) ? typeElem.getAsString() : null;
            if (sReportType == null) {
                TRACE(1, "ERROR: Missing 'type' entry.");
                continue;
            }

            // Retrieve the 'hw_context' which is optional, and if not given set it to 0
            // to imply the first default entry to match.
            JsonElement hwContextElem = file.get("hw_context");
            String sHwContext = (hwContextElem != null) ?
                                 hwContextElem.getAsString() : "0";

            Report.ReportType eReportType = ReportType.RT_UNKNOWN;
            try {
                // Enums MUST match the string entry otherwise an exception is thrown.
                eReportType = ReportType.valueOf(sReportType);
            } catch (final IllegalArgumentException _ex) {
                // Map the older 'PROFILE' and 'TRACE' type names to their
                // current report types.
                if (sReportType.equals("PROFILE")) {
                    eReportType = ReportType.PROFILE_SUMMARY;
                } else if (sReportType.equals("TRACE")) {
                    eReportType = ReportType.APPLICATION_TIMELINE;
                }
            }

            FileType eFileType = FileType.FT_UNKNOWN;
            JsonElement formatElem = file.get("format");
            if (formatElem != null) {
                // format entry is optional. If the given value is not recognized, ignore it.
                try {
                    eFileType = FileType.valueOf(formatElem.getAsString());
                } catch (final IllegalArgumentException _ex) {
                    TRACE(1, "ERROR: Unrecognized 'format' entry for file: " + sFileName);
                }
            }

            if (eFileType == FileType.FT_UNKNOWN) {
                // Looks like we haven't been given a format type since it is optional.
                // Let's infer then by the report type; or the file extension as a last resort.
                switch(eReportType) {
                    case WAVEFORM_DATABASE: eFileType = FileType.BINARY; break;
                    case WAVEFORM_CONFIGURATION: eFileType = FileType.XML; break;
                    case AIE_COMPILER_WORKDIR: eFileType = FileType.DIR; break;
                    default:
                        int i = sFileName.lastIndexOf('.');
                        if (i > 0) {
                            // If the report isn't any of the cases; then we'll depend on the filename extension.
                            String extension = sFileName.substring(i + 1).toLowerCase();
                            if (extension.equals("xml")) {
                                eFileType = FileType.XML;
                            } else if (extension.equals("html")) {
                                eFileType = FileType.HTML;
                            } else if (extension.equals("json")) {
                                eFileType = FileType.JSON;
                            } else if (extension.equals("png")) {
                                eFileType = FileType.PNG;
                            } else if (extension.equals("tcl")) {
                                eFileType = FileType.TCL;
                            } else {
                                // If we could not distinguish the file extension; then assume generic text.
                                eFileType = FileType.TEXT;
                            }
                        }
                        break;
                }
            }

            TRACE(3, "File Name: '" + sFileName + "', File Report Type: '" + sReportType + "', Report Type: '" + eReportType.toString() + "'");

            // Use the reference directory location where the reference summary file resided to
            // normalize the potentially relative paths.
            Path fileReportPath = Paths.get(sFileName);
            if (!fileReportPath.isAbsolute()) {
                fileReportPath = Paths.get(m_origDir.toString(), sFileName);
            }

            fileReportPath = fileReportPath.normalize();
            TRACE(3, "Converted File Path: '" + fileReportPath.toString() + "'");

            // Retrieve the optional 'node_name' indication listed in the summary file as well.
            JsonElement nodeElem = file.get("node_name");
            String sKernelName = (nodeElem != null) ? nodeElem.getAsString() : null;

            Report report = new Report(fileReportPath,
                                       eFileType,
                                       eReportType,
                                       sKernelName);

            // Set the context only if one is given.
            if ((sHwContext != null) && !sHwContext.isEmpty()) {
                report.setHwContextId(sHwContext);
            }

            reports.add(report);
        }

        return;
    } // createReportFiles()

    /**
     * Helper method used to go through the array to handle all contexts found.
     * This routine will allocate a 'HwContext' object for the contexts to handle,
     * and incorporate the HwContext objects in the parsed hwContexts List<HwContext> object.
     * @param  contexts a candidate or empty JsonArray of entries to handle
     * @param  hwContexts a Collection that will receive any parsed HwContext objects generated
     */
    protected void createHwContexts(JsonArray contexts,
                                    Collection<HwContext> hwContexts) {
        if ((contexts == null) || (contexts.size() == 0)) {
            // No hardware contexts to handle.
            return;
        }

        for (JsonElement contextElement : contexts) {
            JsonObject context;
            try {
                context = contextElement.getAsJsonObject();
            } catch (final IllegalStateException _ex) {
                // Just ignore report that are not JSON objects.
                continue;
            }

            // Retrieve the 'id' and 'uuid entries.
            JsonElement idElem = context.get("id");
            String sId = (idElem != null) ? idElem.getAsString() : null;
            if (sId == null) {
                TRACE(1, "ERROR: Missing hw_context 'id' entry.");
                continue;
            }

            JsonElement uuidElem = context.get("uuid");
            String sUuid = (uuidElem != null) ? uuidElem.getAsString() : null;
            if (sUuid == null) {
                TRACE(1, "ERROR: Missing hw_context 'uuid' entry.");
                continue;
            }

            HwContext hwContext = new HwContext(sId, sUuid);
            hwContexts.add(hwContext);
        }

        return;
    } // createHwContexts()

    /**
     * Replaces the current list of hardware contexts of this summary.
     * @param hwContexts the replacement list of hardware contexts
     */
    public void setHwContexts(List<HwContext> hwContexts) {
        m_hwContexts = hwContexts;

        return;
    }

    /**
     * Helper method used to go through the version information found
     * in the RunSummary file. This routine reports whether the given
     * version is incompatible with this application.
     * @return true if the version is incompatible or could not be read, false otherwise
     */
    protected boolean checkVersion(JsonObject schemaVersion) {
        // If there is no information, there's no point in reporting an error or incompatibility, just continue.
        if (schemaVersion == null) {
            return true;
        }

        try {
            if(schemaVersion.get("major") == null) {
                // If 'major' data is missing, there's no point in reporting an error or incompatibility, just continue.
                return true;
            }
            m_versionMajor = schemaVersion.get("major").getAsInt();
            m_versionMinor = schemaVersion.has("minor") ? schemaVersion.get("minor").getAsInt() : 0;
            m_versionPatch = schemaVersion.has("patch") ? schemaVersion.get("patch").getAsInt() : 0;
        } catch (final NumberFormatException _ex) {
            // If there's a problem translating the data to numeric values, the value is bogus and we
            // should not assume it should cause a halt in processing. It should be reported and continue.
            TRACE(1, "ERROR: Exception translating the given value to an integer: " + _ex.getMessage());
            return true;
        }

        // Assess compatibility of the run summary with this application.
        String fileVersion = String.format("%d.%d.%d",
                                           m_versionMajor,
                                           m_versionMinor,
                                           m_versionPatch);
        TRACE(7, "Found file version " + fileVersion);

        // For now, all supported versions have the same major version,
        // so incompatibility is determined by only the major version value.
        boolean incompatiable = false;
        if (m_versionMajor != 1) {
           incompatiable = true;
        }

        // A file version has been given and this algorithm has analyzed
        // compatibility. Are you compatible or not?
        if (incompatiable) {
           TRACE(1, "ERROR: Incompatiable RunSummary file schema version.");
        }

        return incompatiable;
    } // checkVersion()


    /**
     * Helper method used to go through the generation information found
     * in the summary file.
     */
    protected boolean createGenerationInfo(JsonObject genObj) {
        if (genObj == null) {
            return false;
        }

        // Try to acquire the 'source' information if it exists.
        JsonElement elem = genObj.get("source");
        if (elem != null) {
            try {
                // Attempt to convert the string to the associated application enum
                // instance. Using the valueOf() method, requires the '.toUpperCase'
                // conversion on the incoming string.
                String source = elem.getAsString();
                m_genSource = GenSource.valueOf(source.toUpperCase());
            } catch (final IllegalArgumentException _ex) {
                TRACE(1, "ERROR: Exception translating the given source to enum value: " + _ex.getMessage());
            }
        }

        // Try to acquire the 'PID' information if it exists.
        elem = genObj.get("PID");
        if (elem != null) {
            try {
                m_genPID = elem.getAsLong();
            } catch (final NumberFormatException _ex) {
                TRACE(1, "ERROR: Exception translating the given PID to an integer: " + _ex.getMessage());
            }
        }

        // Try to acquire the 'timestamp' information if it exists.
        elem = genObj.get("timestamp");
        if (elem != null) {
            try {
                long timestamp = elem.getAsLong();
                m_genTimestamp = figureOutTimestamp(timestamp);
            } catch (final NumberFormatException _ex) {
                TRACE(1, "ERROR: Exception translating the timestamp milliseconds to an integer: " + _ex.getMessage());
            }
        }

        // Try to acquire the 'target' information if it exists, it is optional.
        elem = genObj.get("target");
        if (elem != null) {
            try {
                // Attempt to convert the string to the associated TargetType
                // enum instance. NOTE: since this enum EXACTLY matches the
                // target attribute string in the summary file, no conversion
                // on the incoming string is necessary.
                String target = elem.getAsString();
                m_targetType = TargetType.valueOf(target);
            } catch (final IllegalArgumentException _ex) {
                TRACE(1, "ERROR: Exception translating the given target to enum value: " + _ex.getMessage());
            }
        }

        // Try to acquire the 'flags' array information, it is optional.
        elem = genObj.get("flags");
        if ((elem != null)  && elem.isJsonArray()) {
            JsonArray flagsArrayObj = elem.getAsJsonArray();

            // Add entries to the flags list managed by the RunSummary object
            for (JsonElement flagElement : flagsArrayObj) {
                String flag = flagElement.getAsString();
                if ((flag == null) || flag.isEmpty()) {
                    continue;
                }
                m_flags.add(flag);
            }
        }

        return ((m_genSource != GenSource.UNKNOWN)
            && (m_genPID != 0)
            && (m_genTimestamp != null));

    } // createGenerationInfo()

    /**
     * Helper method to create the 'command_step' reflecting the 'generation'
     * object and the optional 'run_status' status.
     * @param commandObj the command_step JsonObject of the reference summary file
     * @param statusObj the run_status JsonObject of the reference summary file.
     */
    protected boolean createCommandStep(JsonObject commandObj, JsonObject statusObj) {

        // This method requires a valid command_step object for processing, and assumes
        // the generation information is valid as well.
        if ((m_genPID == 0) ||
            (m_genTimestamp == null) ||
            (commandObj == null) ||
            !commandObj.has("command")) {

            TRACE(1, "ERROR: createCommandStep called, but required information wasn't available.");
            return false;
        }

        // NOTES: within the 'command_step' JSON object, there's the 'cwd'
        // the working directory from which the command is executed, as well
        // as the command as a single string.
        String command = commandObj.get("command").getAsString();

        // Grab the command name as the first word of the command string.
        String []commandArray = command.split(" ");
        if ((commandArray.length == 0) || commandArray[0].isEmpty()) {
            TRACE(1, "ERROR: could not determine command name in createCommandStep.");
            return false;
        }

        String name = commandArray[0];

        // Create the build step to establish the 'command_step'. Use the
        // process ID as the UID /id value available, and the generation
        // timestamp as the start time of the step.
        BuildStep step = new BuildStep(String.valueOf(m_genPID),
                                       name,
                                       command,
                                       null, // can't tell the command ID from run summary
                                       m_genTimestamp);
        step.updateStatus(BuildStep.BuildStatus.RUNNING, m_genTimestamp);

         // If available, acquire the 'cwd' for further information to associate
         // with the step.
         if (commandObj.has("cwd")) {
            String cwd = commandObj.get("cwd").getAsString();
            if ((cwd != null) && !cwd.isEmpty()) {
                step.setBuildDir(Paths.get(cwd));
            }
         }

         // No reported status is OK; the command is then assumed to be running.
         if (statusObj != null) {
             // Got a status entry, we need to make sure it has the necessary entries to we
             // can populate the needed run status.
             JsonElement stateElem = statusObj.get("state");
             String sState = (stateElem != null) ? stateElem.getAsString() : null;
             if (sState == null) {
                 TRACE(1, "ERROR: run_status missing 'state' entry.");
                 return false;
             }

             // The state values of the run_summary file have a 'CS_' prefix
             // that MUST be removed in order to match the enum for using the
             // 'BuildStatus' instances.
             if (sState.startsWith("CS_")) {
                 sState = sState.substring(3);
             }

             // Now convert it to a known value.  The enums MUST match the
             // string entry otherwise an exception is thrown.
             BuildStep.BuildStatus buildStatus = BuildStep.BuildStatus.UNKNOWN;
             try {
                 buildStatus = BuildStep.BuildStatus.valueOf(sState);
             } catch (final IllegalArgumentException _ex) {
                 // Report that it wasn't usable; the step is not added.
                 TRACE(1, "ERROR: Unrecognized run_status 'state' entry: " + statusObj.get("state").getAsString());
                 return false;
             }

             // The timestamp entry is required for the date of the last
             // update of the step status.
            JsonElement tsElem = statusObj.get("timestamp");
            if (tsElem == null) {
                TRACE(1, "ERROR: run_status missing 'timestamp' entry.");
                return false;
            }

            // Update the status with the timestamp from the run status data.
            Date updateDate;
            try {
               long timestamp = tsElem.getAsLong();
               updateDate = RunSummary.figureOutTimestamp(timestamp);
            } catch (final NumberFormatException _ex) {
               TRACE(1, "ERROR: Exception translating the timestamp milliseconds to an integer: " + _ex.getMessage());
               return false;
            }

            step.updateStatus(buildStatus, updateDate);
         }

         // Add the generated step into the ordered steps container:
         // it should be the one and only step. If there were other forms of
         // content used in the future, these would have to be ordered.
         m_orderedSteps.add(step);

        return true;

    } // createCommandStep()


} // RunSummary class
