import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real Duel headless in this JVM and presses its keys and commands as a player would
class Phone
{
	// Ten ships lying (size, x, y): 4, 3, 3, 2, 2 at x 0 on rows 0, 2, 4, 6, 8; 2, 1, 1, 1, 1 at x 5
	static final int[][] FLEET = {{4,0,0},{3,0,2},{3,0,4},{2,0,6},{2,0,8},{2,5,0},{1,5,2},{1,5,4},{1,5,6},{1,5,8}};

	static int serverPort;

	// ... with the game's server stand-in on a free port, reached through the proxy setting
	static Duel startWithServer() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back.
		serverPort = DuelServer.start(0).getAddress().getPort();
		System.setProperty("http.proxyHost","127.0.0.1");
		// each request opens its own connection, so a dropped network shows at once
		System.setProperty("http.keepAlive","false");
		network(true);
		return start();
	}

	// The network drops (the proxy setting points at a port where nothing listens) or comes back
	static void network(boolean up)
	{
		// Nothing listens on port 1 of this host, so every request fails until the network comes
		// back.
		System.setProperty("http.proxyPort","" + (up ? serverPort : 1));
	}

	// The game's threads now running
	static int workers()
	{
		int count = 0;
		// Counts the frames of Duel.run across every thread in the JVM.
		for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for(StackTraceElement frame : stack)
				if(frame.getClassName().equals("Duel") && frame.getMethodName().equals("run"))
					count++;
		return count;
	}

	static Duel start()
	{
		// With the system class loader, Duel is the same class the test was compiled against, so
		// the cast below works. Record stores are kept in memory.
		Headless.main(new String[]{"--usesystemclassloader","--rms","memory","Duel"});
		Duel duel = (Duel)MIDletBridge.getCurrentMIDlet();
		// Duel's store is set during startup, and the tests use it at once.
		waitFor(() -> duel.store != null,5);
		return duel;
	}

	// The screen is set on the phone's own thread: wait until it shows
	static void shows(Duel duel, Displayable screen)
	{
		waitFor(() -> duel.display.getCurrent() == screen,8);
	}

	// ... and stays: nothing else is set after it
	static void stays(Duel duel, Displayable screen)
	{
		try
		{
			// Half a second for any later screen change to show.
			Thread.sleep(500);
		}catch(InterruptedException e){}
		if(duel.display.getCurrent() != screen)
			throw new AssertionError("left " + screen + " for " + duel.display.getCurrent());
	}

	// The alert's own Done key, as the player presses it (MIDP 1.0 hands no listener out: reflection)
	static void dismiss(Duel duel) throws Exception
	{
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		((CommandListener)listener.invoke(duel.alert)).commandAction(Alert.DISMISS_COMMAND,duel.alert);
	}

	static void select(Duel duel, List list, int index)
	{
		list.setSelectedIndex(index,true);
		duel.commandAction(List.SELECT_COMMAND,list);
	}

	static void keys(PlacementCanvas canvas, int key, int times)
	{
		for(int i=0;i<times;i++)
			canvas.keyPressed(key);
	}

	static void keys(BattleCanvas canvas, int key, int times)
	{
		for(int i=0;i<times;i++)
			canvas.keyPressed(key);
	}

	// Choose the size with 8, take the ship with 5, move it from the corner with 6 and 8, put it with 5
	static void place(PlacementCanvas board, int size, int x, int y)
	{
		// Presses of 8 from board.ship down to size: from 4 to 2 takes two presses.
		keys(board,Canvas.KEY_NUM8,board.ship - size);
		board.keyPressed(Canvas.KEY_NUM5);
		keys(board,Canvas.KEY_NUM6,x);
		keys(board,Canvas.KEY_NUM8,y);
		board.keyPressed(Canvas.KEY_NUM5);
	}

	// Nová hra, the whole FLEET, Hotovo: the Hra menu
	static void newGameWithFleet(Duel duel)
	{
		duel.showMainMenu();
		select(duel,duel.mainMenu,0);
		for(int[] s : FLEET)
			place((PlacementCanvas)duel.boardCanvas,s[0],s[1],s[2]);
		// Hotovo with the full fleet opens the challenge menu.
		duel.commandAction(duel.doneCommand,duel.boardCanvas);
	}

	// The list holds just these entries (Duel renews its lists: null while it builds them)
	static boolean lists(List list, String... entries)
	{
		if(list == null || list.size() != entries.length)
			return false;
		for(int i=0;i<entries.length;i++)
			if(!list.getString(i).equals(entries[i]))
				return false;
		return true;
	}

	// The status screen says this (rebuilt for each message, null meanwhile)
	static void says(Duel duel, String text, int seconds)
	{
		waitFor(() -> duel.statusItem != null && text.equals(duel.statusItem.getText()),seconds);
	}

	// The other player: the test's own calls to the server, through the game's Network
	static String post(Duel duel, String script, String params) throws Exception
	{
		return Network.request(duel.baseUrl + script + ".php",params);
	}

	static String login(Duel duel, String name) throws Exception
	{
		// The server refuses ver below 12, and every test player uses the password heslo. The
		// answer "1 5\n" gives the session id "5".
		String answer = post(duel,"login","l=" + name + "&p=heslo&ver=12");
		return answer.substring(2,answer.indexOf('\n'));
	}

	static void waitFor(BooleanSupplier condition, int seconds)
	{
		// The deadline is computed in long. The condition is tested before the deadline, so a
		// condition that is true late still passes; it is polled every 50 ms.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out after " + seconds + " s");
			try
			{
				Thread.sleep(50);
			}catch(InterruptedException e){}
		}
	}
}
