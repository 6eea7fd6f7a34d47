/*
 * Stand-in for the viewer programs that Calrolia Connect opens on a started desktop: the RDP client, given the
 * RDP file the broker sent, and the PCoIP client, given its command line (-server ADDRESS -user USER -width W
 * -height H). Those are host programs that can't be had here. It reads the connection it is given, appends what
 * it would connect to, "PROTOCOL ADDRESS USER WIDTHxHEIGHT", as a line to the record file, and exits.
 *
 * Built into 003_connect's test classes; lc.conf names it as the client's viewer command, e.g.
 *     RDP_VIEWER=java -cp 003_connect/target/test-classes com.calrolia.stubs.CLSViewerStandIn /tmp/viewer.txt
 */
package com.calrolia.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class CLSViewerStandIn
{
	/**
	 * @param args the record file, then an RDP file or the PCoIP client's arguments
	 */
	public static void main(String[] args) throws IOException
	{
		Map<String, String> connection = new HashMap<>();
		String protocol;
		if (args.length == 2)
		{
			protocol = "RDP";
			// lines of the RDP file are NAME:TYPE:VALUE
			for (String line : Files.readAllLines(Path.of(args[1])))
			{
				String[] setting = line.split(":", 3);
				if (setting.length == 3)
				{
					connection.put(setting[0], setting[2]);
				}
			}
		}
		else
		{
			protocol = "PCOIP";
			for (int i = 1; i + 1 < args.length; i += 2)
			{
				connection.put(args[i], args[i + 1]);
			}
			connection.put("full address", connection.get("-server"));
			connection.put("username", connection.get("-user"));
			connection.put("desktopwidth", connection.get("-width"));
			connection.put("desktopheight", connection.get("-height"));
		}
		String record = protocol + " " + connection.get("full address") + " " + connection.get("username") + " "
				+ connection.get("desktopwidth") + "x" + connection.get("desktopheight") + System.lineSeparator();
		Files.writeString(Path.of(args[0]), record, StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
	}
}
