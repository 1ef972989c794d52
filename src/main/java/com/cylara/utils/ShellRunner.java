package com.cylara.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Runs a shell command and hands its output (stdout and stderr merged) to onLine(Pattern, String)
 * line by line. With patterns set, only lines matching one of them are handed on, with
 * the pattern that matched; without, every line is, with a null pattern. A true answer from the
 * callback ends the run.
 */
public class ShellRunner {
    /**
     * One shared instance: setFilter changes patterns and workDir for every caller of getInstance.
     * The base onLine never ends a run.
     */
    private static final ShellRunner INSTANCE = new ShellRunner();

    /**
     * Patterns are tried in list order, and the first whose matches() accepts the whole line wins.
     * A pattern that should match part of a line needs .* around it.
     */
    public List<Pattern> patterns;
    /**
     * Null runs the command in this process's working directory.
     */
    public File workDir;

    public static ShellRunner getInstance() {
        return INSTANCE;
    }

    public void setFilter(List<Pattern> patterns, File workDir) {
        this.patterns = patterns;
        this.workDir = workDir;
    }

    /** Returns the command's exit code, or -1 when it could not run or was ended early. */
    public int run(String command) {
        Process process = null;
        try {
            // No shell parses the command. It is trimmed and split at runs of whitespace, so an
            // argument can't hold a space and quotes pass through as plain characters.
            process = new ProcessBuilder(command.trim().split("\\s+")).directory(workDir)
                    .redirectErrorStream(true).start();
            // Merging stderr into stdout lets one reader drain both, so the child never stalls on
            // a full error pipe.
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            for (String line; (line = reader.readLine()) != null; ) {
                Pattern matched = null;
                if (patterns != null) {
                    for (Pattern p : patterns) {
                        if (p.matcher(line).matches()) {
                            matched = p;
                            break;
                        }
                    }
                    if (matched == null) {
                        continue;
                    }
                }
                if (onLine(matched, line)) {
                    // Ending early skips waitFor, and the finally block destroys the still-running
                    // process.
                    return -1;
                }
            }
            // This is reached only after the process has closed its output; waitFor then gives its
            // exit code.
            return process.waitFor();
        } catch (Exception e) {
            Log.error("ShellRunner", command + ": " + e);
            return -1;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Subclasses override this. Returning true stops reading and makes run return -1.
     */
    public boolean onLine(Pattern pattern, String line) {
        return false;
    }
}
