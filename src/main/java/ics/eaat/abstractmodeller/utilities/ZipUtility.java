package ics.eaat.abstractmodeller.utilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {

	/**
	 * Extracts every entry of the zip file into a fresh temporary folder and returns the loose
	 * files, which the caller deletes. An unreadable file gives the entries read so far.
	 */
	public static ArrayList<File> getFileFromZipFile(File zipFile) {
		ArrayList<File> files = new ArrayList<File>();
		try {
			File folder = Files.createTempDirectory("eaat").toFile();
			folder.deleteOnExit();
			ZipInputStream in = new ZipInputStream(Files.newInputStream(zipFile.toPath()));
			try {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					File file = new File(folder, new File(entry.getName()).getName());
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					files.add(file);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return files;
	}
}
