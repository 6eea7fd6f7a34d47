/*
 * Loads a properties file named by the first argument, applies -set name value and -remove name
 * commands from the remaining arguments, and writes the result back. PropertiesUpdater works as a
 * small state machine over the arguments. An argument starting with a dash selects the command,
 * the next plain argument is the property name, and for -set the one after that is its value. Exit
 * status is 1 when no path is given or an I/O error occurs, otherwise 0.
 */
package com.calrolia.installer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * This class provides methods for updating an existing configuration file.
 * Updates can be done using a list of one or more elements of the following:
 * -set name value
 * -remove name
 */
public class SaveConfig {

    private static class PropertiesUpdater {
        private static enum Command {
            UNDEFINED, SET, REMOVE
        }

        /**
         * These fields carry parser state between arguments: the active command, and the name read
         * since it, or null when the next plain argument is a name.
         */
        private Command currentCommand = Command.UNDEFINED;
        private String currentPropName = null;
        private Properties props = null;

        public PropertiesUpdater(Properties props) {
            this.props = props;
        }

        public void update(String[] args) {
            currentPropName = null;

            for (String arg : args) {
                // Any argument starting with "-" is taken as a command, so a value cannot begin
                // with a dash.
                if ((arg.length() > 0) && (arg.substring(0, 1).equals("-"))) {
                    nextArgIsCommand(arg);
                } else if (currentPropName == null) {
                    nextArgIsPropName(arg);
                } else {
                    nextArgIsValue(arg);
                }
            }
        }

        private void nextArgIsCommand(String arg) {
            currentPropName = null;
            if (arg.equalsIgnoreCase("-set")) {
                currentCommand = Command.SET;
            } else if (arg.equalsIgnoreCase("-remove")) {
                currentCommand = Command.REMOVE;
            } else {
                currentCommand = Command.UNDEFINED;
                System.err.println("Unsupported command: " + arg);
            }
        }

        private void nextArgIsPropName(String arg) {
            currentPropName = arg;
            switch (currentCommand) {
            case REMOVE:
                removeProperty(currentPropName);
                // The name stays set after removal, so in "-remove a b" the argument b is read as
                // a value and reported as unexpected.
                currentCommand = Command.UNDEFINED;
                break;
            case UNDEFINED:
                System.err.println("Unexpected parameter: " + arg);
                break;
            default:
                break;
            }
        }

        private void nextArgIsValue(String arg) {
            switch (currentCommand) {
            case SET:
                setProperty(currentPropName, arg);
                break;
            default:
                System.err.println("Unexpected parameter: " + arg);
                break;
            }

            /* Once complete, go back to undefined command. */
            currentCommand = Command.UNDEFINED;
        }

        private void setProperty(String name, String value) {

            /* Strip quotation marks and surrounding spaces from the value. */
            value = value.replace("\"", "");
            // A raw value of "\" on \"" loses its quotes and spaces and is stored as "on".
            value = value.trim();

            /* Replace the SSO_DESKTOP placeholder with "auto". */
            value = value.replace("${SSO_DESKTOP}", "auto");
            props.setProperty(name, value);
        }

        private void removeProperty(String name) {
            props.remove(name);
        }
    }

    /**
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("No configuration file path was given");
            System.exit(1);
        }

        try {
            File confFile = new File(args[0]);
            Properties p = new Properties();

            if (confFile.exists()) {
                /* Load any existing properties from the configuration file. */
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(confFile))) {
                    p.load(in);
                }
            }

            /* Update properties. */
            PropertiesUpdater updater = new PropertiesUpdater(p);
            updater.update(Arrays.copyOfRange(args, 1, args.length));

            // An absent file is created only when there is something to write; an existing file is
            // rewritten even if every property was removed.
            if (p.size() > 0 || confFile.exists()) {
                /* Write out updated properties. */
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(confFile))) {
                    p.store(out, "Calrolia Configuration");
                }
            }

            System.exit(0);
        } catch (IOException ioe) {
            System.exit(1);
        }
    }
}
