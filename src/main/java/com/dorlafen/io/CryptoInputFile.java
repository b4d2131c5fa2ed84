package com.dorlafen.io;

import com.dorlafen.storage.FileNode;

import java.io.File;

/**
 * A table file whose content is kept encrypted. A text table over one keeps nothing in clear
 * beside it: no .lob side file (its large values go to a temporary file), no index files and no
 * column-name line written by CREATE TABLE. The storage that reads and writes the content
 * through its cipher is the subclass's; none is part of this engine yet, so no file opened here
 * is one.
 */
public abstract class CryptoInputFile extends FileNode {

	protected CryptoInputFile(File file) {
		super(file);
	}
}
