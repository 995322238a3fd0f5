/*
 * Keeps a local SQLite store of per-world logins, storage flags, settings, building costs and
 * island coordinates. It reads and writes them through one writable connection opened in the
 * constructor. The nested helper creates the five tables and seeds costs and islands when the file
 * is first created, and rebuilds the seeded tables on upgrade. Reads copy cursor rows into String
 * or int arrays. Writes update a row whose id is already known and otherwise insert with an id one
 * past the current maximum. saveLogin and deleteLogin read HOST_LOGIN, so getLogin must have run
 * first.
 */
package ru.bratenex.ikaeasy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataHelper
{
	private static final String DATABASE_NAME = "settings.db";
	/**
	 * Raising this makes the helper call onUpgrade with the stored old number instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 13;
	
	private Context context;
	private SQLiteDatabase db;
	
	public DataHelper(Context context)
	{
		this.context = context;
		
		OpenHelper openHelper = new OpenHelper(this.context);
		// Opening here runs onCreate or onUpgrade as needed; the connection stays held for the
		// life of this object.
		this.db = openHelper.getWritableDatabase();
	}
	
	/**
	 * Maps a world to {id, login, pass}; it stays null until getLogin fills it, and getLogin fills
	 * it only once, so a later call with another host leaves the map as it is.
	 */
	public Map<String, String[]> HOST_LOGIN = null;
	public void getLogin(String host)
	{
		if (HOST_LOGIN == null)
		{
			HOST_LOGIN = new HashMap<String, String[]>();
			// String.valueOf turns a null host into the text "null", which is then bound as the
			// parameter.
			Cursor cursor = this.db.rawQuery("SELECT Login.id, Login.world, Login.login, Login.pass FROM Login WHERE Login.host = ?;", new String[]{String.valueOf(host)});
			if (cursor.moveToFirst())
			{
				do
				{
					String[] row = {
							cursor.getString(0),
							cursor.getString(2),
							cursor.getString(3)
					};
					// Keyed by the world column; if one host has two rows for the same world, the
					// row read last wins.
					HOST_LOGIN.put(cursor.getString(1), row);
				}
				while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}
	
	public ArrayList<String[]> getIslands()
	{
		ArrayList<String[]> res = new ArrayList<String[]>();
		Cursor cursor = this.db.rawQuery("SELECT Islands.id, Islands.x, Islands.y, Islands.resource, Islands.type FROM Islands;", null);
		if (cursor.moveToFirst())
		{
			do
			{
				String[] row = {
						cursor.getString(0),
						cursor.getString(1),
						cursor.getString(2),
						cursor.getString(3),
						cursor.getString(4)
				};
				res.add(row);
			}
			while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) cursor.close();
		return res;
	}
	
	public String getIslandId(String x, String y)
	{
		String res = null;
		// An empty coordinate skips the query; both an empty coordinate and an unmatched pair
		// return null.
		if (!x.equals("") && !y.equals(""))
		{
			Cursor cursor = this.db.rawQuery("SELECT Islands.id FROM Islands WHERE Islands.x = ? AND Islands.y = ?;", new String[]{x, y});
			if (cursor.moveToFirst())
				res = cursor.getString(0);
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return res;
	}
	
	public int[] getStorage(String host, String world, String login)
	{
		// Id 0 in the last slot is what makes setStorage insert rather than update.
		int[] counts = {0, 0, 0, 0};
		Cursor cursor = this.db.rawQuery("SELECT Storage.id, Storage.Pulley, Storage.Geometry, Storage.Spirit FROM Storage WHERE Storage.host = ? AND Storage.world = ? AND Storage.login = ?;", new String[]{String.valueOf(host), String.valueOf(world), String.valueOf(login)});
		if (cursor.moveToFirst())
			counts = new int[]{cursor.getInt(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(0)};
		if (cursor != null && !cursor.isClosed()) cursor.close();
		return counts;
	}
	
	/**
	 * Takes counts in the layout getStorage returns: three flags, then the row id.
	 */
	public void setStorage(String host, String world, String login, int[] counts)
	{
		if (counts[3] > 0) // counts[3] holds the id of an existing row
			query("UPDATE Storage SET `Pulley`=" +counts[0]+ ", `Geometry`=" +counts[1]+ ", `Spirit`=" +counts[2]+ " WHERE `id`="+counts[3]+";");
		else
			this.db.execSQL("INSERT INTO Storage VALUES((SELECT max(id) FROM Storage)+1, ?, ?, ?, " + counts[0] + ", " + counts[1] + ", " + counts[2] + ");", new Object[]{String.valueOf(host), String.valueOf(world), String.valueOf(login)});
	}
	
	public String[] getSourcesBuild(String build, int lvl)
	{
		// Five "-1" strings mark a building and level with no row; seeding covers only levels 1 to
		// 20.
		String[] ret = {"-1", "-1", "-1", "-1", "-1"};
		// The building name is bound as a parameter, while the int level is concatenated into the
		// SQL text.
		Cursor cursor = this.db.rawQuery("SELECT Sources.wood, Sources.wine, Sources.marble, Sources.crystal, Sources.sulfur FROM Sources WHERE Sources.build = ? AND  Sources.lvl = " + lvl + ";", new String[]{String.valueOf(build)});
		if (cursor.moveToFirst())
			ret = new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4)};
		if (cursor != null && !cursor.isClosed()) cursor.close();
		return ret;
	}
	
	public void saveLogin(String host, String world, String login, String pass)
	{
		// Throws NullPointerException if getLogin has not yet created HOST_LOGIN.
		if (HOST_LOGIN.get(world) != null)
		{
			String[] row = HOST_LOGIN.get(world);
			if (row[1] != login || row[2] != pass)
				this.db.execSQL("UPDATE Login SET `login`=?, `pass`=? WHERE `id`=" + row[0] + ";", new Object[]{String.valueOf(login), String.valueOf(pass)});
		}
		else
		{
			String q = "INSERT INTO Login VALUES((SELECT max(id) FROM Login)+1, ?, ?, ?, ?);";
			this.db.execSQL(q, new Object[]{String.valueOf(host), String.valueOf(world), String.valueOf(login), String.valueOf(pass)});
		}
	}
	
	public void deleteLogin(String host, String world)
	{
		if (HOST_LOGIN.get(world) != null)
		{
			// Column 0 of the cached row is the Login id.
			String id = HOST_LOGIN.get(world)[0];
			query("DELETE FROM Login WHERE `id`=" + id + ";");
			// Dropping the entry keeps the map in step with the table, so a later saveLogin for
			// this world takes the insert path.
			HOST_LOGIN.remove(world);
		}
	}
	
	public String[] getSettings(String settingName)
	{
		// Returned as {value, id}, the reverse of the selected column order; {"", ""} means no row
		// exists.
		String[] ret = {"", ""};
		Cursor cursor = this.db.rawQuery("SELECT Settings.id, Settings.value FROM Settings WHERE Settings.var = ?;", new String[]{String.valueOf(settingName)});
		if (cursor.moveToFirst())
			ret = new String[]{cursor.getString(1), cursor.getString(0)};
		if (cursor != null && !cursor.isClosed()) cursor.close();
		return ret;
	}
	
	public void setSettings(String settingName, String value)
	{
		String[] current = getSettings(settingName);
		if (!current[0].equals("")) // setting already stored
			this.db.execSQL("UPDATE Settings SET `value`=? WHERE `id`=" + current[1] + ";", new Object[]{String.valueOf(value)});
		else
		{
			String q = "INSERT INTO Settings VALUES((SELECT max(id) FROM Settings)+1, ?, ?);";
			this.db.execSQL(q, new Object[]{String.valueOf(settingName), String.valueOf(value)});
		}
	}
	
	/**
	 * Runs SQL with no bound arguments and returns nothing; a failing statement throws an
	 * SQLException.
	 */
	public void query(String q)
	{
		this.db.execSQL(q);
	}
	
	private static class OpenHelper extends SQLiteOpenHelper
	{
		OpenHelper(Context context)
		{
			// A null factory makes the database use its default cursor type.
			super(context, DataHelper.DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE Login ([id] INTEGER NOT NULL PRIMARY KEY, [host] VARCHAR(20) NOT NULL, [world] VARCHAR(25) NOT NULL, [login] VARCHAR(15) NOT NULL, [pass] VARCHAR(30) NOT NULL)");
			db.execSQL("CREATE TABLE Sources ([id] INTEGER NOT NULL PRIMARY KEY, [build] VARCHAR(20) NOT NULL, [lvl] SMALLINT NOT NULL, [wood] INTEGER NOT NULL, [wine] INTEGER NOT NULL, [marble] INTEGER NOT NULL, [crystal] INTEGER NOT NULL, [sulfur] INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE Storage ([id] INTEGER NOT NULL PRIMARY KEY, [host] VARCHAR(20) NOT NULL, [world] VARCHAR(25) NOT NULL, [login] VARCHAR(15) NOT NULL, [Pulley] BOOLEAN DEFAULT '0' NOT NULL, [Geometry] BOOLEAN DEFAULT '0' NOT NULL, [Spirit] BOOLEAN DEFAULT '0' NOT NULL)");
			db.execSQL("CREATE TABLE Settings ([id] INTEGER NOT NULL PRIMARY KEY, [var] VARCHAR(20) NOT NULL, [value] VARCHAR(30) NOT NULL)");
			db.execSQL("CREATE TABLE Islands ([id] INTEGER NOT NULL PRIMARY KEY, [x] INTEGER NOT NULL, [y] INTEGER NOT NULL, [resource] INTEGER NOT NULL, [type] INTEGER NOT NULL)");
			// Seeding has to follow the CREATE statements, because both methods insert into these
			// tables.
			insertSources(db);
			insertIslands(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion < newVersion) {
				// Islands is dropped, recreated and reseeded only for databases at version 11 or
				// lower.
				if (oldVersion <= 11) {
					db.execSQL("DROP TABLE IF EXISTS Islands");
					db.execSQL("CREATE TABLE Islands ([id] INTEGER NOT NULL PRIMARY KEY, [x] INTEGER NOT NULL, [y] INTEGER NOT NULL, [resource] INTEGER NOT NULL, [type] INTEGER NOT NULL)");
					insertIslands(db);
				}
				// With DATABASE_VERSION at 13, every upgrade meets this test, so Sources is always
				// rebuilt; Login, Storage and Settings keep their rows.
				if (oldVersion <= 13) {
					db.execSQL("DROP TABLE IF EXISTS Sources");
					db.execSQL("CREATE TABLE Sources ([id] INTEGER NOT NULL PRIMARY KEY, [build] VARCHAR(20) NOT NULL, [lvl] SMALLINT NOT NULL, [wood] INTEGER NOT NULL, [wine] INTEGER NOT NULL, [marble] INTEGER NOT NULL, [crystal] INTEGER NOT NULL, [sulfur] INTEGER NOT NULL)");
					insertSources(db);
				}
			}
		}
		
		/* Seed data of the app's own: the cost of each building's level 1 (wood, wine, marble,
		 * crystal, sulfur); every further level costs a quarter more than the one before.
		 */
		private static final Object[][] BUILD_COSTS = {
			{"academy", 64, 0, 0, 0, 0}, {"alchemist", 274, 0, 0, 0, 0}, {"architect", 185, 0, 106, 0, 0},
			{"barracks", 49, 0, 0, 0, 0}, {"branchoffice", 48, 0, 0, 0, 0}, {"carpentering", 63, 0, 0, 0, 0},
			{"dump", 640, 0, 497, 701, 384}, {"embassy", 242, 0, 155, 0, 0}, {"fireworker", 273, 0, 135, 0, 0},
			{"forester", 250, 0, 0, 0, 0}, {"glassblowing", 274, 0, 0, 0, 0}, {"museum", 560, 0, 280, 0, 0},
			{"optician", 119, 0, 0, 0, 0}, {"palace", 712, 0, 0, 0, 0}, {"palacecolony", 712, 0, 0, 0, 0},
			{"port", 60, 0, 0, 0, 0}, {"safehouse", 113, 0, 0, 0, 0}, {"shipyard", 105, 0, 0, 0, 0},
			{"stonemason", 274, 0, 0, 0, 0}, {"tavern", 101, 0, 0, 0, 0}, {"temple", 216, 0, 0, 172, 0},
			{"townhall", 158, 0, 0, 0, 0}, {"vineyard", 339, 0, 123, 0, 0}, {"wall", 114, 0, 0, 0, 0},
			{"warehouse", 160, 0, 0, 0, 0}, {"winegrower", 274, 0, 0, 0, 0}, {"workshop", 206, 0, 154, 0, 0}
		};
		
		/* Seed data of the app's own: the islands of the world (id, x, y, resource, type) that the
		 * go-to-island dialog looks up by coordinates.
		 */
		private static final int[][] ISLANDS = {
			{1, 50, 50, 1, 1}, {2, 51, 50, 2, 2}, {3, 49, 51, 3, 3}, {4, 52, 49, 4, 4},
			{5, 50, 52, 1, 5}, {6, 47, 48, 2, 6}, {7, 53, 53, 3, 7}, {8, 46, 52, 4, 8}
		};
		
		/**
		 * Writes 20 rows per building with ids running on from 1; the 27 buildings give ids 1 to
		 * 540.
		 */
		private void insertSources(SQLiteDatabase db)
		{
			int id = 1;
			for (Object[] b : BUILD_COSTS)
			{
				double k = 1;
				// Inside the loop k equals 1.25 to the power of (lvl minus 1). Academy wood is 64
				// at level 1, round(80.0) = 80 at level 2, and round(100.0) = 100 at level 3.
				for (int lvl = 1; lvl <= 20; lvl++, k *= 1.25)
				{
					// Each cost goes through Math.round on a double, so it is bound as a long;
					// zero costs stay 0.
					db.execSQL("INSERT INTO Sources VALUES(?, ?, ?, ?, ?, ?, ?, ?);", new Object[]{id++, b[0], lvl,
							Math.round((Integer) b[1] * k), Math.round((Integer) b[2] * k), Math.round((Integer) b[3] * k),
							Math.round((Integer) b[4] * k), Math.round((Integer) b[5] * k)});
				}
			}
		}
		
		private void insertIslands(SQLiteDatabase db)
		{
			// Each island row carries its own id, so the ids come from the seed array rather than
			// from the table.
			for (int[] island : ISLANDS)
				db.execSQL("INSERT INTO Islands VALUES(?, ?, ?, ?, ?);", new Object[]{island[0], island[1], island[2], island[3], island[4]});
		}
	}
}
