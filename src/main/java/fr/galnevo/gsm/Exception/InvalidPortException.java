/*
 * Checked exception carrying no data beyond its serialization id.
 */
package fr.galnevo.gsm.Exception;

public class InvalidPortException extends Exception {
	private static final long serialVersionUID = 5036196870133934393L;
}
