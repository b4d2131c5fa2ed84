package com.dorlafen.sql.json;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Assume;

/**
 * Setups the JSON tests share: documents written to a new folder, a connection on it, a document
 * read back (a change is in the file when its statement, commit or close returns).
 */
public class JsonFixtures {

	/** A new temporary folder holding the documents given as file name, text, file name, text, ... */
	public static File folderWith(String... namesAndTexts) throws Exception {
		File folder = Files.createTempDirectory("json").toFile();
		for (int i = 0; i < namesAndTexts.length; i += 2)
			Files.write(new File(folder, namesAndTexts[i]).toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
		return folder;
	}

	/**
	 * A JSON connection on folder. Skipped while the JSON connection and table classes, or the
	 * other classes named, are not in the build.
	 */
	public static Connection connect(File folder, String... alsoNeeded) throws Exception {
		require("com.dorlafen.sql.json.JsonConnection");
		require("com.dorlafen.sql.json.JsonTable");
		for (String name : alsoNeeded)
			require(name);
		Class.forName("com.dorlafen.sql.json.JsonDriver");
		return DriverManager.getConnection("jdbc:json:" + folder.getPath());
	}

	private static void require(String name) {
		try {
			Class.forName(name);
		} catch (ClassNotFoundException e) {
			Assume.assumeTrue(name + " is not built yet", false);
		}
	}

	/** The text of folder's file name as it is now. */
	public static String documentText(File folder, String name) throws Exception {
		return new String(Files.readAllBytes(new File(folder, name).toPath()), "UTF-8");
	}

	/** Deletes the folder and the documents in it. */
	public static void delete(File folder) {
		for (File file : folder.listFiles())
			file.delete();
		folder.delete();
	}
}
