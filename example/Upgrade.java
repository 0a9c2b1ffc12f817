import java.nio.file.Files;
import java.nio.file.Path;

import de.bramezo.h2.UpgradeDB;

/** Upgrades the database at args[0] (user args[1], password args[2]), first running the SQL file args[3] if given. */
public class Upgrade
{
	public static void main(String[] args) throws Exception
	{
		// Without a fourth argument, null is passed and no script runs first.
		String preUpgradeScript = args.length > 3 ? Files.readString(Path.of(args[3])) : null;
		new UpgradeDB(args[0], args[1], args[2], preUpgradeScript).upgrade();
	}
}
