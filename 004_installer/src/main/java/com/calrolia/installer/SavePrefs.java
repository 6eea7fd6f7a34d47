package com.calrolia.installer;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * This class sets preferences to the user root node in the java
 * Preferences scheme. Only string values are allowed to be set.
 */
public class SavePrefs {

  /**
   * The entry points for running this utility.
   * @param args The command line arguments.
   */
  public static void main(String[] args) {
    // A node and at least one more argument are required; with exactly two, nothing is set.
    if (args.length <= 1) {
      System.err.println("Invalid usage. Expected first argument to be the preferences node and subsequent arguments to be pairs of keys and values");
      System.exit(1);
    }

    final String baseKey = args[0];
    final int offset = 1;
    // Pairs are counted by integer division, so a trailing key without a value is ignored. For
    // example, 4 arguments give 1 pair.
    final int count = (args.length - offset) / 2;

    Preferences prefs = Preferences.userRoot();
    try {
      // Creates the node under the user root if it does not exist.
      prefs = prefs.node(baseKey);
      for (int i = 0; i < count; ++i) {
        final String key = args[offset + (i * 2)];
        final String value = args[offset + (i * 2) + 1];
        prefs.put(key, value);
        System.out.println("Set preference node: " + key + " = \"" + value + "\"");
      }

      // Forces the values to the backing store before the JVM exits.
      prefs.flush();
      System.exit(0);
    } catch (BackingStoreException bse) {
      System.err.println("Unable to save preferences since they do not have a valid storage implementation on this platform.");
      System.exit(1);
    }
  }
}
