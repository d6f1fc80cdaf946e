/*
 * Collects written file names in order; two results of the same type merge by appending the other
 * list, duplicates kept.
 */
package ru.galrivex.retrascope.basis;

import java.util.ArrayList;
import java.util.List;

/**
 * Names of the files that an engine has written.
 */
public class FileNames extends Entity {
	private final List<String> fileNames = new ArrayList<>();

	public FileNames(final String typeId) {
		super(EntityType.get(typeId));
	}

	public void add(final String fileName) {
		fileNames.add(fileName);
	}

	@Override
	public void add(final Entity other) {
		// Casts without a check, so merging an entity of another class throws ClassCastException.
		fileNames.addAll(((FileNames) other).fileNames);
	}

	public List<String> getFileNames() {
		return fileNames;
	}

	@Override
	public String toString() {
		return String.join(", ", fileNames);
	}
}
