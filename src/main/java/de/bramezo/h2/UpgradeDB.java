/*
 * Moves an H2 database from an older on-disk format to the format of the driver on the classpath,
 * and records which format the files now use. getVersion reads a marker file beside the database
 * or infers the old version from an existing .mv.db file. For that old version only, upgrade runs
 * a child JVM with a bundled older H2 jar to apply an optional script and export everything to a
 * SQL file. It then deletes the database files and rebuilds them by running that file through the
 * current driver. The marker is written last, so an exception earlier leaves it unchanged.
 */
package de.bramezo.h2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

public class UpgradeDB
{
	private String path;
	private String username;
	private String password;
	private String preUpgradeScript;
	private File dir;
	private File versionFile;
	
	/**
	 * The upgrader checks the recorded database version, exports an old database with
	 * the bundled older H2 jar and imports it again with the current driver.
	 * It requires the older jar version to be available as a resource.
	 */
	public UpgradeDB(String path, String username, String password, String preUpgradeScript)
	{
		this.path = path;
		this.username = username;
		this.password = password;
		this.preUpgradeScript = preUpgradeScript;
		// For a path of data/app the marker is data/h2.version and the database file
		// data/app.mv.db.
		dir = new File(path).getParentFile();
		versionFile = new File(dir, "h2.version");
	}
	
	public void upgrade() throws Exception
	{
		String version = getVersion();
		// A null version means neither the marker nor a database file exists, so nothing is
		// upgraded.
		if(dir.exists() && version != null)
		{
			boolean needUpdate = false;
			String oldJar = null;
			// Resolved through the PATH of the child process.
			String java = "java";
			String osname = System.getProperty("os.name").toLowerCase();
			if(osname.contains("win"))
			{
				java += ".exe";
			}
			if(version.equals("1.4.191.1"))
			{
				// Copies the jar out of the resource, which may sit inside a packaged jar.
				File jar = File.createTempFile("h2-1.4.191.1", ".jar");
				jar.deleteOnExit();
				InputStream in = getClass().getResourceAsStream("/h2-1.4.191.1.jar");
				Files.copy(in, jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				oldJar = jar.getPath();
				needUpdate = true;
			}
			if(needUpdate)
			{
				String url = "jdbc:h2:" + path;
				if(preUpgradeScript != null)
				{
					File pre = new File("preUpgrade.sql");
					Files.write(pre.toPath(), preUpgradeScript.getBytes("UTF-8"));
					// The script runs before the export, so its changes end up in the dump.
					ProcessBuilder pb = new ProcessBuilder(java, "-cp", oldJar, "org.h2.tools.RunScript", "-url", url, "-user", username, "-password", password, "-script", pre.getName());
					pb.inheritIO();
					Process p = pb.start();
					int ret = p.waitFor();
					sleep(1000);
					// The script file is deleted before the exit code is checked, so it is removed
					// even when the run failed.
					boolean del = pre.delete();
					if(!del)
					{
						throw new RuntimeException("Unable to delete preUpdate Script");
					}
					if(ret != 0)
					{
						throw new RuntimeException("Unable to run preUpdate Script. Process returned '" + ret + "'");
					}
				}
				// The dump is written relative to the working directory and read back from there
				// by RUNSCRIPT below.
				ProcessBuilder pb = new ProcessBuilder(java, "-cp", oldJar, "org.h2.tools.Script", "-url", url + ";COMPRESS=true", "-user", username, "-password", password, "-script", "backupupgrade.sql");
				pb.inheritIO();
				Process p = pb.start();
				int ret = p.waitFor();
				if(ret != 0)
				{
					throw new RuntimeException("Unable to upgrade database. Update process returned '" + ret + "'");
				}
				sleep(1000);
				File files[] = dir.listFiles();
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					// Deletes only the files of this database, named after it with a dot behind.
					if(f.getName().startsWith(new File(path).getName() + "."))
					{
						boolean del = f.delete();
						if(!del)
						{
							throw new RuntimeException("Unable to delete old Database files");
						}
					}
				}
				Class.forName("org.h2.Driver");
				// The files were just deleted, so connecting with the current driver creates an
				// empty database that the script fills.
				Connection con = DriverManager.getConnection(url, username, password);
				try
				{
					Statement stm = con.createStatement();
					stm.execute("RUNSCRIPT FROM 'backupupgrade.sql'");
					stm.close();
				}
				finally
				{
					con.close();
				}
				new File("backupupgrade.sql").deleteOnExit();
			}
		}
		String currentVersion = "2.0.206";
		// The marker is only rewritten when it does not already hold the current version.
		if(!currentVersion.equals(version))
		{
			versionFile.getParentFile().mkdir();
			OutputStream out = new FileOutputStream(versionFile);
			out.write(currentVersion.getBytes("UTF-8"));
			out.close();
		}
	}

	private void sleep(int millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	private String getVersion() throws IOException
	{
		String version = null;
		if(versionFile.exists())
		{
			byte buf[] = Files.readAllBytes(versionFile.toPath());
			version = new String(buf, "UTF-8");
		}
		else
		{
			if(new File(path + ".mv.db").exists())
			{
				version = "1.4.191.1";
			}
		}
		return version;
	}

	
}
