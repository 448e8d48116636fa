/*
 * A checked exception; since it extends FileNotFoundException, handlers catching that type also
 * catch it.
 */
package org.zalralix.keypadmapper2;

import java.io.FileNotFoundException;

public class FileFormatException extends FileNotFoundException {
	private static final long serialVersionUID = -4144500561579539416L;

}
