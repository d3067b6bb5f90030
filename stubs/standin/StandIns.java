/*
 * Stand-in launcher: starts the directory, mail and bulletin stand-in servers on this machine,
 * sharing the user table in stubs/users.txt. Arguments (all optional): the directory port
 * (902) and the user table file.
 */
package standin;

public class StandIns
{
	public static void main(String[] args) throws Exception
	{
		int dndPort = args.length > 0 ? Integer.parseInt(args[0]) : DirectoryServer.DEFAULT_PORT;
		Users users = new Users(args.length > 1 ? args[1] : Users.DEFAULT_FILE);
		new DirectoryServer(users, dndPort).start();
		new MailServer(users, 2151).start();
		new BulletinServer(users, BulletinServer.DEFAULT_PORT).start();
		System.out.println("Stand-ins running: directory on port " + dndPort
				+ ", mail on 2151, bulletins on 119. Ctrl-C stops them.");
		Thread.currentThread().join();
	}
}
