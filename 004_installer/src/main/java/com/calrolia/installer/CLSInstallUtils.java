/*
 * Static helpers for the installer: reading and searching text files, simple string tests,
 * checking whether a TCP port can be bound, and starting or stopping the agent service through
 * init.d, systemd or launchd. executeCommand is the common path for external commands. It runs the
 * process, drains stdout and stderr into StringWriters on two daemon StreamMonitorThreads, waits
 * for exit, and packs the command, exit status and output into a CommandResult whose success()
 * means exit status 0. stopAgent chains several such results, each replacing the last, so only the
 * final step's outcome is returned. startAgent calls Runtime.exec directly for its start steps, so
 * their output and exit status are not collected.
 */
package com.calrolia.installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class CLSInstallUtils {
    /**
     * Copies a reader to a writer line by line, flushing after each line so the target holds
     * everything read so far. It is a daemon thread so a stuck stream cannot keep the JVM running.
     * requestStop is only checked after a line has been copied.
     */
    private static class StreamMonitorThread extends Thread implements Stoppable {
        private final BufferedReader reader;
        private final BufferedWriter writer;
        private boolean bStop = false;

        public StreamMonitorThread(Reader in, Writer out) {
            this.reader = new BufferedReader(in);
            this.writer = new BufferedWriter(out);
            setDaemon(true);
        }

        @Override
        public void requestStop() {
            this.bStop = true;
        }

        @Override
        public void run() {
            try {
                String line;
                // The loop ends when the process closes the stream and readLine returns null, and
                // an IOException also ends copying without any report.
                while ((line = reader.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                    writer.flush();
                    if (bStop) {
                        break;
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    private static final String FILE_LEOSTREAMAGENTD_PLIST = "/Library/LaunchDaemons/com.calrolia.leostreamagentd.plist";

    /**
     * Returns null rather than an empty list when the path is not a regular file or cannot be
     * opened, so callers must check for null. An existing empty file gives an empty list.
     */
    public static final List<String> getFileContents(File file) throws IOException {
        final ArrayList<String> lines = new ArrayList<String>();
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (FileNotFoundException fnfe) {
            return null;
        }
        return lines;
    }

    public static boolean stringContains(String str, String query, boolean bCaseInsensitive) {
        // For example, ("Hello", "ELL", true) returns true, and ("Hello", "ELL", false) returns
        // false.
        return bCaseInsensitive ? str.toLowerCase().contains(query.toLowerCase()) : str.contains(query);
    }

    public static boolean fileContains(String filename, String query, boolean bCaseInsensitive) {
        // The query is lowercased once outside the loop, and only each line is lowercased inside
        // it. A missing file or any IOException gives false.
        final String strSearch = (bCaseInsensitive ? query.toLowerCase() : query);
        try {
            final List<String> contents = getFileContents(new File(filename));
            if (contents != null) {
                for (String line : contents) {
                    if (bCaseInsensitive) {
                        line = line.toLowerCase();
                    }
                    if (line.contains(strSearch)) {
                        return true;
                    }
                }
            }
        } catch (IOException e) {
            // ignored.  returns false
        }
        return false;
    }

    /**
     * Returns on the first matching prefix. An empty prefix matches any string, and passing no
     * prefixes gives false.
     */
    public static final boolean startsWithIgnoreCase(String str, String... candidatePrefixes) {
        str = str.toLowerCase();
        for (String candidatePrefix : candidatePrefixes) {
            if (str.startsWith(candidatePrefix.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, " a b\t" becomes "ab", because every character that Character.isWhitespace
     * accepts is dropped.
     */
    public static StringBuffer stripWhitespace(String str) {
        StringBuffer buf = new StringBuffer();
        final int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt(i);
            if (!Character.isWhitespace(ch)) {
                buf.append(ch);
            }
        }
        return buf;
    }

    /**
     * Any IOException from the bind counts as bound, including failures unrelated to another
     * listener, such as missing permission. A failed close after a successful bind still reports
     * the port as free.
     */
    public static boolean isPortBound(int port) {
        ServerSocket serv = null;
        try {
            serv = new ServerSocket(port);
        } catch (IOException e) {
            return true;
        }
        try {
            serv.close();
        } catch (IOException e) {
            // ignored.  it was a successful bind/close
        }
        return false;
    }

    /**
     * A non-zero exit status or any exception from running the command gives false.
     */
    public static boolean isSystemd() {
        try {
            CommandResult cmd = executeCommand("systemctl", "is-active", "--quiet", "*");
            return cmd.success();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The checks run in order: init.d script, then systemd unit, then launchd plist, and only the
     * first match is used. If none exists, nothing happens. The result of the init.d stop is
     * ignored.
     */
    public static void startAgent() throws IOException {
        if (new File("/etc/init.d/leostreamagentd").exists()) {
            executeCommand("service", "leostreamagentd", "stop");
            Runtime.getRuntime().exec("service leostreamagentd start");
        } else if (new File("/etc/systemd/system/leostreamagentd.service").exists()) {
            executeCommand("systemctl", "daemon-reload");
            Runtime.getRuntime().exec("systemctl start leostreamagentd");
            Runtime.getRuntime().exec("systemctl enable leostreamagentd");
        } else if (new File(FILE_LEOSTREAMAGENTD_PLIST).exists()) {
            Runtime.getRuntime().exec("launchctl load " + FILE_LEOSTREAMAGENTD_PLIST);
        }

    }

    public static CommandResult stopAgent() {
        // A synthetic exit-0 result with a null command that stands for "nothing needed stopping".
        final CommandResult cmdSuccess = new CommandResult(null, 0, "", "");
        CommandResult cmd;

        // before anything, check if we even have an agent
        if (!CLSProductCatalog.isProductInstalled(CLSProductCatalog.CALROLIA_AGENT_NAME)) {
            return cmdSuccess;
        }

        // run ps to see if process is running
        cmd = executeCommand("/bin/ps", "-ef");

        // The init.d and systemd branches require ps -ef output to mention the agent jar, while
        // the launchd branch only checks that the plist exists.
        if (cmd.stdout.contains("CalroliaAgent.jar") && new File("/etc/init.d/leostreamagentd").exists()) {
            // stop old agent using old methods
            cmd = executeCommand("/etc/init.d/leostreamagentd", "stop");

            // check status of 'ps' again to give a chance for process to terminate
            final CommandResult tmpCmd = executeCommand("/bin/ps", "-ef");
            // If the agent is still listed after the stop, a pid is taken from the pid file when
            // present. Otherwise it is the second whitespace-separated column of the first
            // matching ps line: "root 1234 1 0 … CalroliaAgent.jar" gives "1234".
            if (tmpCmd.stdout.contains("CalroliaAgent.jar")) {
                String pid = null;
                final File pidFile = new File("/var/run/leostreamagentd.pid");
                if (!pidFile.isFile()) {
                    // cannot find pid file.  attempt to parse it from "ps -ef" output
                    for (String line : tmpCmd.stdout.split("\\n")) {
                        if (line.contains("CalroliaAgent.jar")) {
                            String[] parts = line.split("\\s+");
                            if (parts.length > 1) {
                                pid = parts[1].trim();
                            }
                            break;
                        }
                    }
                } else {
                    try {
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(pidFile)))) {
                            pid = reader.readLine();
                            pid = (pid != null) ? pid.trim() : null;
                        }
                        pidFile.delete();
                    } catch (IOException e) {
                        // This error result becomes the return value unless a pid was read before
                        // the failure and the kill replaces it.
                        cmd = new CommandResult(tmpCmd.getCommand(), 1, "Unable to kill agent process", e.getMessage());
                    }
                }

                if (pid != null) {
                    cmd = executeCommand("kill", "-9", pid);
                }

            }
        } else if (cmd.stdout.contains("CalroliaAgent.jar") && new File("/etc/systemd/system/leostreamagentd.service").exists()) {
            cmd = executeCommand("systemctl", "stop", "leostreamagentd");
            if (cmd.success()) {
                cmd = executeCommand("systemctl", "disable", "leostreamagentd");
            }
        } else if (new File(FILE_LEOSTREAMAGENTD_PLIST).exists()) {
            cmd = executeCommand("launchctl", "unload", FILE_LEOSTREAMAGENTD_PLIST);
        } else {
            cmd = cmdSuccess;
        }

        // remove startup daemon
        if (cmd.success()) {
            if (CLSInstallerDefines.IS_REDHAT_LINUX) {
                cmd = executeCommand("/sbin/chkconfig", "--del", "leostreamagentd");
            } else if (CLSInstallerDefines.IS_DEBIAN_LINUX) {
                cmd = executeCommand("/usr/sbin/update-rc.d", "-f", "leostreamagentd", "remove");
            } else if (CLSInstallerDefines.IS_SUSE_LINUX) {
                cmd = executeCommand("/sbin/insserv", "-r", "leostreamagentd");
            }
            if (!cmd.success()) {
                cmd = cmdSuccess;
            }
        }

        return cmd;
    }

    /**
     * With no names at all the result is true.
     */
    public static boolean allFilesExist(String... filenames) {
        for (String filename : filenames) {
            if (!new File(filename).exists()) {
                return false;
            }
        }
        return true;
    }

    public static CommandResult executeCommand(String target, String... args) {
        final String[] command = new String[1 + args.length];
        command[0] = target;
        System.arraycopy(args, 0, command, 1, args.length);

        StreamMonitorThread outThread = null;
        StreamMonitorThread errThread = null;

        Process proc = null;
        // Stays -1 when exec throws or the wait is interrupted, so such results never count as
        // success().
        int exitStatus = - 1;

        final StringWriter outWriter = new StringWriter();
        final StringWriter errWriter = new StringWriter();

        try {
            proc = Runtime.getRuntime().exec(command);

            final InputStreamReader or = new InputStreamReader(proc.getInputStream());
            final InputStreamReader er = new InputStreamReader(proc.getErrorStream());
            outThread = new StreamMonitorThread(or, outWriter);
            errThread = new StreamMonitorThread(er, errWriter);
            outThread.start();
            errThread.start();

            // The joins after waitFor make sure both monitor threads have copied all output before
            // the writers are read into the result.
            exitStatus = proc.waitFor();

            outThread.join();
            errThread.join();
        } catch (InterruptedException ie) {
            // On interruption each monitor thread gets up to two one-second waits to end. Output
            // collected so far is still returned, with exit status -1.
            stopThread(outThread);
            stopThread(errThread);
        } catch (IOException ioe) {
            // An exec failure message goes into errout, so getOutput reports it.
            errWriter.append(ioe.getMessage());
            errWriter.append('\n');
        } finally {
            if (proc != null) {
                // Runs after normal exit as well as after failures, so the process and its streams
                // are always released.
                proc.destroy();
            }
        }

        return new CommandResult(command, exitStatus, outWriter.toString(), errWriter.toString());
    }

    /**
     * Stops in two phases. First it requests a stop and waits up to one second. If the thread is
     * still alive, it interrupts it and waits up to one more second. It returns whether the thread
     * has ended.
     */
    public static boolean stopThread(Thread thread) {
        if (thread instanceof Stoppable) {
            ((Stoppable) thread).requestStop();
        }

        // attempt soft stop by waiting for a small period of time
        long softTimeout = 1000;
        try {
            thread.join(softTimeout);
        } catch (InterruptedException e) {
            // ignored.  the next statement will check if the thread completed successfully within the timeout
        }

        // if thread completed soft stop, return true
        if (!thread.isAlive()) {
            return true;
        }

        // interrupt thread
        thread.interrupt();

        // hard stop by waiting for a small period of time after the interrupt
        long hardTimeout = 1000;
        try {
            thread.join(hardTimeout);
        } catch (InterruptedException e) {
            // ignored and returns the result below
        }
        return !thread.isAlive();
    }

    public interface Stoppable {
        public void requestStop();
    }

    public static class CommandResult {
        public final String stdout;
        public final String errout;
        public final String[] command;
        public final int exitStatus;

        public CommandResult(String[] command, int exitStatus, String stdout, String errout) {
            this.command = command;
            this.exitStatus = exitStatus;
            this.stdout = stdout;
            this.errout = errout;
        }

        public String getOutput() {
            // Prefers stderr when it has non-whitespace text, then stdout, then "". For example,
            // errout " \n" with stdout "ok" returns "ok".
            return (errout != null && errout.trim().length() > 0 ? errout : (stdout == null ? "" : stdout));
        }

        public int getExitStatus() {
            return exitStatus;
        }

        public String[] getCommand() {
            return command;
        }

        /**
         * Counts only the arguments after the target, so getArgument(0) reads command[1].
         */
        public int getArgumentCount() {
            return command.length - 1;
        }

        public String getArgument(int index) {
            return command[index + 1];
        }

        public boolean success() {
            return exitStatus == 0;
        }
    }

}
