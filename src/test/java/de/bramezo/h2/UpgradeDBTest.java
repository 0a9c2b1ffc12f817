/*
 * Checks UpgradeDB against real H2 databases: most tests write a database with the bundled older
 * H2 engine, run the upgrade, then read the result back with the H2 driver on the test class path.
 * Each test gets a fresh TemporaryFolder, so db/test, db/notes.txt and db/h2.version never carry
 * over between tests. The checks cover the reported engine version, the rows, the h2.version file
 * beside the database, and whether unrelated files survive.
 */
package de.bramezo.h2;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpgradeDBTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String path()
	{
		return new File(tmp.getRoot(), "db/test").getAbsolutePath();
	}

	/** Writes a database with the bundled H2 1.4.191, loaded through JarClassLoader. */
	private String createOldDatabase(String password) throws Exception
	{
		File jar = new File(UpgradeDB.class.getResource("/h2-1.4.191.1.jar").toURI());
		JarClassLoader loader = new JarClassLoader(jar);
		// Asserts that JarClassLoader gives back one Class object when the same name is loaded
		// twice.
		assertSame(loader.loadClass("org.h2.Driver"), loader.loadClass("org.h2.Driver"));
		// The old driver is built and called directly instead of through DriverManager, which
		// would hand the URL to the current driver on the class path.
		Driver driver = (Driver) loader.loadClass("org.h2.Driver").getDeclaredConstructor().newInstance();
		assertEquals("1.4", driver.getMajorVersion() + "." + driver.getMinorVersion());
		Properties info = new Properties();
		info.put("user", "sa");
		info.put("password", password);
		// Connecting creates the database files, and closing the connection before returning
		// leaves them free for the upgrade.
		try (Connection con = driver.connect("jdbc:h2:" + path(), info))
		{
			fill(con, "item1", "item2");
		}
		return path();
	}

	/** Creates the table ITEM holding the given names, numbered from 1. */
	private void fill(Connection con, String... names) throws Exception
	{
		con.createStatement().execute("CREATE TABLE ITEM(ID INT PRIMARY KEY, NAME VARCHAR(20))");
		PreparedStatement ps = con.prepareStatement("INSERT INTO ITEM VALUES(?, ?)");
		for (int i = 0; i < names.length; i++)
		{
			ps.setInt(1, i + 1);
			ps.setString(2, names[i]);
			ps.executeUpdate();
		}
	}

	/** Reads the version and the item names with the current driver. */
	private String read(String path) throws Exception
	{
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + path, "sa", "pw"); Statement stm = con.createStatement())
		{
			// H2VERSION reports the engine that opened the file, and GROUP_CONCAT ordered by ID
			// joins names in insert order, so a fully upgraded database reads as "2.0.206
			// item1,item2".
			ResultSet rs = stm.executeQuery("SELECT H2VERSION(), GROUP_CONCAT(NAME ORDER BY ID) FROM ITEM");
			rs.next();
			return rs.getString(1) + " " + rs.getString(2);
		}
	}

	private String versionFile() throws Exception
	{
		// The version file sits in the database's folder, not beside db/test itself, and is
		// compared as a whole string.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), "db/h2.version").toPath()), "UTF-8");
	}

	/** Writes a file that belongs to no database into the database folder. */
	private File notes() throws Exception
	{
		File notes = new File(tmp.getRoot(), "db/notes.txt");
		Files.write(notes.toPath(), "notes".getBytes("UTF-8"));
		return notes;
	}

	@Test
	public void upgradesOldDatabaseFromPackagedJar() throws Exception
	{
		String path = createOldDatabase("pw");
		File notes = notes();
		// Packs the older engine into a jar, as an application built into a jar holds it.
		File jar = tmp.newFile("app.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("h2-1.4.191.1.jar"));
			Files.copy(new File(UpgradeDB.class.getResource("/h2-1.4.191.1.jar").toURI()).toPath(), out);
		}
		// The platform loader is the parent, so only app.jar, UpgradeDB's code and the current H2
		// are visible; UpgradeDB must find the older engine as a jar nested inside app.jar.
		URL[] urls = { jar.toURI().toURL(), UpgradeDB.class.getProtectionDomain().getCodeSource().getLocation(), org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation() };
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
		{
			Object upgrade = loader.loadClass(UpgradeDB.class.getName()).getConstructor(String.class, String.class, String.class, String.class).newInstance(path, "sa", "pw", null);
			upgrade.getClass().getMethod("upgrade").invoke(upgrade);
		}
		assertEquals("2.0.206 item1,item2", read(path));
		assertEquals("2.0.206", versionFile());
		// The upgrade must not delete files in the folder that belong to no database.
		assertTrue(notes.exists());
	}

	@Test
	public void runsPreUpgradeScriptWithOldEngine() throws Exception
	{
		String path = createOldDatabase("pw");
		// The script runs on the old engine before the data moves, so row 2 arrives renamed.
		new UpgradeDB(path, "sa", "pw", "UPDATE ITEM SET NAME = 'changed' WHERE ID = 2;").upgrade();
		assertEquals("2.0.206 item1,changed", read(path));
	}

	@Test
	public void leavesCurrentOrMissingDatabaseAlone() throws Exception
	{
		// With no database present, the upgrade must create none yet still record 2.0.206; a
		// second run over a current-format database must leave its data as it is.
		String path = path();
		new File(tmp.getRoot(), "db").mkdir();
		File notes = notes();
		new UpgradeDB(path, "sa", "pw", null).upgrade();
		assertTrue(notes.exists());
		assertFalse(new File(path + ".mv.db").exists());
		assertEquals("2.0.206", versionFile());
		try (Connection con = DriverManager.getConnection("jdbc:h2:" + path, "sa", "pw"))
		{
			fill(con, "current");
		}
		new UpgradeDB(path, "sa", "pw", null).upgrade();
		assertEquals("2.0.206 current", read(path));
	}

	@Test
	public void failedExportKeepsOldDatabase() throws Exception
	{
		// The wrong password makes the export fail, which must leave the old .mv.db file in place
		// and write no version file.
		String path = createOldDatabase("secret");
		try
		{
			new UpgradeDB(path, "sa", "wrong", null).upgrade();
			fail();
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unable to upgrade database"));
		}
		assertTrue(new File(path + ".mv.db").exists());
		assertFalse(new File(tmp.getRoot(), "db/h2.version").exists());
	}
}
