/*
 * Unpacks a zip archive into a new temporary folder and returns the extracted files.
 */
package ics.eaat.abstractmodeller.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {

	/** Extracts every entry into a fresh temporary folder; the caller deletes the files. */
	public static ArrayList<File> getFileFromZipFile(File zipFile) {
		ArrayList<File> files = new ArrayList<File>();
		try {
			File folder = Files.createTempDirectory("eaat").toFile();
			folder.deleteOnExit();
			try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					// Keeps only the entry's base name, so entries from subfolders land side by
					// side, and two entries with the same name overwrite each other, the later one
					// winning.
					File file = new File(folder, new File(entry.getName()).getName());
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					files.add(file);
				}
			}
		} catch (IOException e) {
			// On failure the files extracted so far are returned, possibly none.
			e.printStackTrace();
		}
		return files;
	}
}
