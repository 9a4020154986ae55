/*
 * Reads the summary file named by the first argument and prints what the library finds in it, then
 * archives it and reads the archive back. Summary.getFileType sorts the file: text holding <ENTRY>
 * is a task log, whose target, step tree and reports are printed, and otherwise a JSON object is a
 * run summary, whose reports and hardware contexts are printed. Either kind is archived with logs
 * and every report, for its own summary and its child summaries, and the report count read back
 * from the archive is printed. Any other file, or one that can't be read, prints only its kind.
 */
import com.ellarel.frank.frameworks.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

// Shows what the library reads from a task log or run summary, then archives it and reads the archive back.
// Usage: java -cp "target/classes:target/lib/*" examples/ShowSummary.java <summary file>
public class ShowSummary {

    /**
     * Recurses into each step's sub-steps, adding two spaces of indent per level.
     */
    static void showSteps(List<BuildStep> _steps, String _indent) {
        for (BuildStep step : _steps) {
            System.out.println(_indent + step.getName() + ": " + step.getStatus());
            showSteps(step.getBuildSteps(), _indent + "  ");
        }
    }

    public static void main(String[] _args) throws Exception {
        Path summary = Path.of(_args[0]);
        EnumSet<Summary.Type> types = Summary.getFileType(summary, true);
        System.out.println("Kind: " + types);

        ArchiveOptions options = new ArchiveOptions(true);
        // The same settings go to the child options object too, so summaries a task log refers to
        // are archived with all their reports.
        for (ArchiveOptions o : List.of(options, options.getChildOptions())) {
            o.setIncludeLogs(true);
            o.setReportInclusion(ArchiveOptions.ReportInclusion.ALL);
        }
        // A new temporary directory per run keeps archives from different runs apart; the name is
        // the summary file name plus .arc.
        Path archive = Files.createTempDirectory("summary").resolve(summary.getFileName() + ".arc");

        if (types.contains(Summary.Type.TASK_LOG)) {
            BuildTarget target = BuildSummaryMgr.getBuildSummary(summary, true).getBuildTarget();
            System.out.println("Target: " + target.getName() + " (" + target.getType() + ") " + target.getPath());
            System.out.println("Steps:");
            showSteps(target.getBuildSteps(), "  ");
            System.out.println("Reports:");
            for (Report r : target.getReports()) {
                System.out.println("  " + r.getReportType() + " " + r.getReportFile());
            }
            new Archiver(summary, options, archive);
            BuildTarget back = BuildSummaryMgr.getSummaryFromArchive(archive, true).getBuildTarget();
            System.out.println("Archive: " + archive + ", reports read back: " + back.getReports().size());
        } else if (types.contains(Summary.Type.RUNTIME)) {
            RunSummary run = new RunSummary(summary);
            System.out.println("Reports:");
            for (Report r : run.getReports()) {
                System.out.println("  " + r.getReportType() + " " + r.getReportFile());
            }
            for (HwContext h : run.getHwContexts()) {
                System.out.println("Hardware context " + h.getId() + ": " + h.getUuid());
            }
            new Archiver(summary, options, archive);
            // In ARCHIVE_FILE mode the Summary constructor loads the path map from the archive,
            // and the summary is read from its Archiver.s_summaryNameInArchive entry.
            RunSummary back = new RunSummary(Summary.SourceMode.ARCHIVE_FILE, archive);
            System.out.println("Archive: " + archive + ", reports read back: " + back.getReports().size());
        }
    }
}
