/*
 * Saves one ArrayList as a single serialized object and reads it back, closing the stream in both
 * cases. Failures a caller can act on become InvalidInputException. Loading expects a file written
 * by saveObjectsToFile, since it reads exactly one object and casts it to a list.
 */
package ics.eaat.concretemodeller.model;

import ics.eaat.abstractmodeller.throwables.exceptions.InvalidInputException;
import ics.eaat.abstractmodeller.throwables.exceptions.UnexpectedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/** Writes and reads a list of objects with Java serialization. */
public class Serializer {

	public static void saveObjectsToFile(ArrayList<Object> objects, File file) throws InvalidInputException, IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(objects);
		} catch (NotSerializableException e) {
			// Only NotSerializableException is converted; any other IOException, such as an
			// unwritable folder, reaches the caller unchanged.
			throw new InvalidInputException("Not serializable: " + e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<Object> loadObjectsFromFile(File file) throws InvalidInputException, UnexpectedException {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			// Only the outer type is checked. A stored object that is not an ArrayList raises
			// ClassCastException, which is reported below as holding no list.
			return (ArrayList<Object>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new InvalidInputException(file.getName() + " holds an unknown class: " + e.getMessage());
		} catch (ClassCastException e) {
			throw new InvalidInputException(file.getName() + " holds no list");
		} catch (IOException e) {
			// Read failures, including a file that cannot be opened, become UnexpectedException
			// rather than input errors.
			throw new UnexpectedException(file.getName() + ": " + e.getMessage());
		}
	}
}
