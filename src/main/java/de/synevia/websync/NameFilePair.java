package de.synevia.websync;

import java.io.File;

/**
 * A file form field: the part name and the file whose bytes are sent.
 */
public class NameFilePair {

	private String name;
	private File file;

	public NameFilePair(String name, File file){
		this.name = name;
		this.file = file;
	}

	public String getName(){
		return name;
	}

	public File getFile(){
		return file;
	}
}
