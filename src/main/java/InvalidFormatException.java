/**
 * Thrown by ClientConfiguration when the configuration file is malformed.
 */
public class InvalidFormatException extends Exception {
	public InvalidFormatException(String message) {
		super(message);
	}
}
