/*
 * Unchecked exception that carries the Database whose update check failed, so a caller can catch
 * it and keep using that instance.
 */
package zalsaTix.LocalServer.E;

import zalsaTix.LocalServer.Database;

public class UpdateException extends RuntimeException {

	private static final long serialVersionUID = 8919416357696829721L;

	public final Database database;

	public UpdateException(Database _database, String message) {
		super(message + ". try catch this UpdateException or getInstance again use the previous setting");
		database = _database;
	}

}
