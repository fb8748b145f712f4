/*
 * Opens and caches local databases by address and hands out LocalBox sessions on them. getInstance
 * builds a DatabaseFile from the subclass's config, its optional recycler and the name, stores the
 * LocalDatabase in the databases map under that address, and returns the cached one on later
 * calls; every access to the map is synchronized on it. LocalDatabase.cube opens a new Session on
 * each call and wraps it in a LocalBox. The box's Action sends each BEntity to the session
 * according to its action ordinal. After a write, if the session reports a change, the entity is
 * rewritten with the resulting block and passed to the host's update.
 */
package zalsaTix.LocalServer;

import zalsaTix.LocalServer.E.UpdateException;
import zalsaTix.LocalServer.Replication.IBoxRecycler;
import zalsaTix.LocalServer.Replication.Socket;
import zalsaTix.bytecodes.ActionResult;
import zalsaTix.bytecodes.ArrayUtil;
import zalsaTix.bytecodes.Block;
import zalsaTix.bytecodes.BoxMessage;
import zalsaTix.bytecodes.Session;
import zalsaTix.bytecodes.DatabaseFile;
import zalsaTix.bytecodes.Dictionary;
import zalsaTix.bytecodes.Disposer;
import zalsaTix.bytecodes.EntityList;
import zalsaTix.bytecodes.Fault;
import zalsaTix.bytecodes.FileCopier;
import zalsaTix.bytecodes.ExprTree;
import zalsaTix.bytecodes.QueryParser;
import zalsaTix.bytecodes.Queries;
import zalsaTix.bytecodes.Enumerable;
import zalsaTix.bytecodes.Enumerator;
import zalsaTix.bytecodes.Iterables;
import zalsaTix.bytecodes.TableMetadata;
import zalsaTix.bytecodes.TableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public abstract class LocalDatabaseServer extends DatabaseServer {
	public static final class LocalDatabase extends Database {
		private DatabaseFile db;
		private LocalDatabaseServer server;

		/**
		 * Copied from the file's freed page count when the database is opened.
		 */
		public long MSG_EX_FreedPageCount;

		/**
		 * The file's address becomes the base Database address.
		 */
		protected LocalDatabase(LocalDatabaseServer _server, DatabaseFile _db) {
			super(_db.getOwner());
			db = _db;
			server = _server;
		}

		public IBoxRecycler getBoxRecycler() {
			return db.getRecycler();
		}

		@Override
		public LocalBox cube(long dbAddress) {
			// Each call opens a fresh session on a socket with a random id and the given address.
			Session bs = db.openSession(Socket.Create(UUID.randomUUID(), 0L, dbAddress));
			return new LocalBox(this.localAddress(), dbAddress, server, bs);
		}

		@Override
		public void close() {// server == null(closed.)
			// server is set to null after closing, so repeated close calls do nothing.
			if (server != null) {
				server.RemoveFromDataBases(db.getOwner());
				db = Disposer.dispose(db);
				server = null;
			}
		}

		public Object gdb() {
			return db;
		}
	}

	private Dictionary<Long, LocalDatabase> databases = new Dictionary<Long, LocalDatabase>();

	@Override
	public void close() throws RuntimeException {
		if (databases != null) {
			synchronized (databases) {
				// Loops over a copy, because each db.close calls RemoveFromDataBases and so
				// changes the map during the loop.
				for (LocalDatabase db : new EntityList<LocalDatabase>(databases.values())) {
					db.close();
				}
				databases = null;
			}
		}
	}

	private void RemoveFromDataBases(long dbAddress) {
		synchronized (databases) {
			databases.remove(dbAddress);
		}
	}

	@Override
	public Database getInstance(long dbAddress) throws UpdateException, RuntimeException {
		String error = null;
		synchronized (databases) {
			LocalDatabase db = databases.get(dbAddress);
			if (db == null) {
				// Address 0 is rejected only when no database is already cached under it.
				if (dbAddress == 0) {
					Fault.raise("Address==0");
				}
				DatabaseConfig config = BuildDatabaseConfig(dbAddress);
				IBoxRecycler recycler = BuildBoxRecycler(dbAddress, config);
				String name = GetNameByAddr(dbAddress);
				DatabaseFile dbfile = new DatabaseFile(dbAddress, name, config, recycler);
				// When the file needs an update, checkMetadata returns an error message, or null
				// if there is none.
				if (dbfile.needUpdate) {
					error = FileCopier.checkMetadata(dbfile);
				}
				db = new LocalDatabase(this, dbfile);
				db.MSG_EX_FreedPageCount = dbfile.freedPageCount;

				// The database is cached before the exception is thrown, so the next getInstance
				// for this address returns it without checking again; the exception also carries
				// it.
				databases.put(dbAddress, db);
				if (error != null) {
					throw new UpdateException(db, error);
				}
			}
			return db;
		}
	}

	protected String GetNameByAddr(long dbAddress) {
		return DatabaseConfig.GetNameByAddrDefault(dbAddress);
	}

	/**
	 * Supplies no recycler by default; subclasses may override this.
	 */
	protected IBoxRecycler BuildBoxRecycler(long dbAddress, DatabaseConfig config) {
		return null;
	}

	protected abstract DatabaseConfig BuildDatabaseConfig(long dbAddress);

	/**
	 * Default handler for action 10. It replies with the bytes of "echo" followed by the
	 * parameter, so {1,2} gives e,c,h,o,1,2. A null or empty parameter returns just "echo".
	 */
	protected byte[] Execute(Box box, byte[] parameter) {
		final byte cmd[] = { 'e', 'c', 'h', 'o' };
		if (parameter == null || parameter.length < 1) {
			return cmd;
		}
		byte[] ret = new byte[cmd.length + parameter.length];
		ArrayUtil.copy(cmd, 0, ret, 0, cmd.length);
		ArrayUtil.copy(parameter, 0, ret, cmd.length, parameter.length);
		return ret;
	}

	public static final class LocalBox extends Box {

		private Session boxSessionImpl;

		protected LocalBox(long _host, long _dest, LocalDatabaseServer _server, Session bs) {
			super(_host, _dest);
			boxSessionImpl = bs;
			server = _server;
		}

		private LocalDatabaseServer server;

		public CommitResult commit(byte[][] writeBytes) {
			return (CommitResult) CallAction(null, ActionType.Commit, writeBytes, null);
		}

		public Socket GetSocket() {
			return boxSessionImpl.getHost().socket;
		}

		/**
		 * Builds a nested map keyed by table name. Each entry has TableName and Indexes; each
		 * index lists its name, its key and unique flags, and Columns with Name, Type and Length.
		 */
		public HashMap<String, Object> GetSchemas() {
			TableMetadata ss = boxSessionImpl.getMetadata();
			HashMap<String, Object> tables = new HashMap<String, Object>();
			for (TableSchema tb : ss.values()) {
				HashMap<String, Object> table = new HashMap<String, Object>();
				tables.put(tb.tableName, table);
				table.put("TableName", tb.tableName);
				ArrayList<Object> indexes = new ArrayList<Object>();
				table.put("Indexes", indexes);

				for (TableSchema.IndexInfo idx : tb.indexList) {
					HashMap<String, Object> index = new HashMap<String, Object>();
					indexes.add(index);

					index.put("TableName", idx.tableName);
					index.put("IndexName", idx.keyName);
					index.put("IsKey", idx.isPrimary());
					index.put("IsUnique", idx.unique);
					// Column
					ArrayList<Object> columns = new ArrayList<Object>();
					index.put("Columns", columns);
					for (TableSchema.ColumnInfo col : idx.columns) {
						HashMap<String, Object> column = new HashMap<String, Object>();
						columns.add(column);
						column.put("Name", col.name);
						column.put("Type", col.type.name);
						column.put("Length", col.length);
					}
				}
			}
			return tables;
		}

		/**
		 * Parses the query against this session's metadata and returns the table name found in it.
		 */
		public String GetIndexName(String QL) {
			Queries.Query q = QueryParser.parse(QL, boxSessionImpl);
			return ExprTree.findTableName(q);
		}

		public String GetExpression(String QL) {
			Queries.Query q = QueryParser.parse(QL, boxSessionImpl);
			return q.toString();
		}

		@Override
		public void close() {
			boxSessionImpl = Disposer.dispose(boxSessionImpl);
		}

		@Override
		public <R> R Action(BEntity e) {
			// This switch handles read and session-level ordinals; every other ordinal goes to
			// ActionWithKey.
			switch (e.ActionType.Ord) {
			case 1:
				return (R) boxSessionImpl.select((Class<?>) e.Value, e.TableName, e.Length == 1, e.Key);
			case 2: {
				// a leading '*' and/or '!' marker precedes the query text
				String sql = e.TableName;
				// Up to two leading markers may appear in either order: '*' asks for prefetch and
				// '!' for read-only. For example, "*!from T" strips two characters and sets both
				// flags. The text must be at least two characters long.
				boolean prefetch = sql.charAt(0) == '*' || sql.charAt(1) == '*';
				boolean readonly = sql.charAt(0) == '!' || sql.charAt(1) == '!';

				if (prefetch && readonly) {
					sql = sql.substring(2);
				} else if (prefetch || readonly) {
					sql = sql.substring(1);
				}
				Queries.Query select = QueryParser.parse(sql, boxSessionImpl);
				int arrayLength = 0;
				if (prefetch) {
					// Prefetch sizes the buffer at two thirds of the cache page count, using
					// integer division; for example, 131072 / 3 * 2 = 87380.
					arrayLength = boxSessionImpl.getDatabaseFile().getConfig().CachePageCount / 3 * 2;
				}
				// Binds the result class and the key's values as query arguments.
				final Queries.Query select2 = QueryParser.parse((Class<?>) e.Value, select, (Object[]) e.Key);

				Enumerable<Object> cursor = boxSessionImpl.query(select2, arrayLength, readonly);

				return (R) Iterables.of(cursor);
			}
			case 5:
				// With a key, the bytes are decoded and executed as a message; without one, the
				// session's pending changes are committed.
				if (e.Key != null) {

					BoxMessage msg = BoxMessage.fromBytes((byte[][]) e.Key);

					return (R) boxSessionImpl.execute(msg);
				} else {
					return (R) boxSessionImpl.commit();
				}
			case 13:
				return (R) boxSessionImpl.get((Class<?>) e.Value, Block.of((UUID) e.Key));
			case 3: {
				Queries.Query select = QueryParser.parse(e.TableName, boxSessionImpl);

				final Queries.Query select2 = QueryParser.parse(Object.class, select, (Object[]) e.Key);

				// Counts the matching rows by walking every row, without prefetch and without
				// read-only mode.
				Enumerator<Object> rs = boxSessionImpl.query(select2, 0, false).getEnumerator();
				long c = 0;
				while (rs.moveNext()) {
					c++;
				}
				return (R) (Long) c;
			}
			case 4:
				return (R) (Long) boxSessionImpl.incrementId((Short) e.Key, (Long) e.Value);
			case 10:
				return (R) server.Execute(this, (byte[]) e.Key);
			case 18:
				return (R) boxSessionImpl.fetchFields(e.TableName, (Integer) e.Key, (String[]) e.Value);
			default:
				return ActionWithKey(e);
			}
		}

		/**
		 * Handles write actions: s takes the session's result, and val takes what the caller
		 * receives.
		 */
		private <R> R ActionWithKey(BEntity e) {
			ActionResult s = null;
			Object val = null;
			switch (e.ActionType.Ord) {
			case 9: {
				// A null value does nothing and reports false.
				if (e.Value == null) {
					return (R) (Boolean) false;
				}
				s = boxSessionImpl.insert(e.TableName, e.Value);
				val = s != null;
			}
				break;
			case 7: {
				if (e.Value == null) {
					return (R) (Boolean) false;
				}
				s = boxSessionImpl.replaceKey(e.TableName, e.Key, e.Value);
				val = s != null;
			}
				break;
			case 8: {
				// Ordinal 8 reports false without touching the session.
				val = false;
			}
				break;
			case 6: {
				s = boxSessionImpl.delete(e.TableName, e.Key);
				val = s != null;
			}
				break;
			case 14: {
				// Block actions return null for a null value; otherwise they return the block's
				// value.
				if (e.Value == null) {
					return null;
				}
				Block block = boxSessionImpl.insertBlock(e.Value, null);
				val = block.getValue();
				s = ActionResult.of(block, val);
			}
				break;
			case 12: {
				if (e.Value == null) {
					return null;
				}
				Block block = boxSessionImpl.updateBlock(Block.of((UUID) e.Key), e.Value);
				val = block.getValue();
				s = ActionResult.of(block, val);
			}
				break;
			case 15: {
				if (e.Value == null) {
					return null;
				}
				// A merge expects the value to be an Object array of items.
				EntityList<Object> list = new EntityList<Object>((Object[]) e.Value);
				Block block = boxSessionImpl.mergeBlock(Block.of((UUID) e.Key), list);
				val = block.getValue();
				s = ActionResult.of(block, val);
			}
				break;
			case 11: {
				Block block = boxSessionImpl.loadBlock(Block.of((UUID) e.Key));
				val = block.getValue();
				s = ActionResult.of(block, val);
			}
				break;
			default:
				// Unknown ordinals raise.
				return Fault.raise();
			}

			if (s != null) {
				// Only when the session changed is the entity overwritten with the block, key and
				// block length and forwarded to the host.
				if (boxSessionImpl.isChanged()) {
					e.Value = s.getBlock();
					e.Key = s.getKey();

					e.Length = s.getBlock().length;
					boxSessionImpl.getHost().update(e);
				}

				return (R) val;
			}
			return (R) val;
		}

	}
}
