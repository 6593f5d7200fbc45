import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

// Duel (anna) creates a game; the test's bob and carl wait for it, carl plays it and wins
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreateGameTest
{
	/**
	 * Shared by all tests, which run in name order, each starting from the screen and server state
	 * the one before left.
	 */
	static Duel duel;
	static String bob;
	static String carl;

	@BeforeClass
	public static void start() throws Exception
	{
		duel = Phone.startWithServer();
		// anna's phone has a colour screen of the middle size: the boards at scale 2
		((DeviceDisplayImpl)DeviceFactory.getDevice().getDeviceDisplay()).setDisplayPaintable(new Rectangle(0,0,120,70));
		// anna logs in first with the password Phone.login sends, and the server keeps the first
		// password a name uses, so the password saved next no longer matches.
		Phone.login(duel,"anna");
		bob  = Phone.login(duel,"bob");
		carl = Phone.login(duel,"carl");
	}

	@Test
	public void a_wrongPasswordIsRefused()
	{
		duel.store.save("anna|spatne");
		Phone.newGameWithFleet(duel);
		Phone.select(duel,duel.challengeMenu,0);
		// MicroEmulator shows an alert at once but queues other screens, so the status form set
		// before it may still come after it: wait for the alert's text
		Phone.waitFor(() -> "Neplatny login".equals(duel.alert.getString()),8);
	}

	@Test
	public void b_createRefuseAndAccept() throws Exception
	{
		duel.store.save("anna|heslo");
		Phone.select(duel,duel.challengeMenu,0);
		Phone.waitFor(() -> duel.display.getCurrent() == duel.incomingList,8);
		// Game 1 is anna's, the first this server made; listgames leaves out bob's own games.
		assertEquals("1,anna,",Phone.post(duel,"listgames","id=" + bob + "&pref="));
		assertEquals("1",Phone.post(duel,"waitgame","id=" + bob + "&gid=1"));
		assertEquals("1",Phone.post(duel,"waitgame","id=" + carl + "&gid=1"));
		Phone.waitFor(() -> Phone.lists(duel.incomingList,"bob","carl"),8);

		// Odmitnout bob: he is told, and waiting goes on with carl alone
		duel.incomingList.setSelectedIndex(0,true);
		duel.commandAction(duel.rejectCommand,duel.incomingList);
		Phone.waitFor(() -> Phone.lists(duel.incomingList,"carl"),8);
		// The server answers 2 to a refused player.
		assertEquals("2",Phone.post(duel,"wstatus","id=" + bob + "&gid=1"));
		// the wait that Odmitnout left ends after its sleep: one goes on
		Thread.sleep(6500);
		// Phone.workers counts the threads running Duel.run.
		assertEquals(1,Phone.workers());

		duel.commandAction(duel.acceptCommand,duel.incomingList);
		Phone.waitFor(() -> duel.display.getCurrent() instanceof BattleCanvas,8);
		assertEquals("1",Phone.post(duel,"wstatus","id=" + carl + "&gid=1"));
		// carl's fleet is the cells 5,5 and 5,6, so anna's shot at 0,0 in d_ misses.
		assertEquals("1",Phone.post(duel,"joingame","id=" + carl + "&pole=xx5,5xx5,6x&gid=1"));
	}

	@Test
	public void c_vibrationFollowsTheSetting() throws Exception
	{
		PrintStream console = System.out;
		PrintStream errors = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The Vibrator prints to System.out; errors go to the same buffer, so an exception trace
		// from Duel's threads fails the check after the animation.
		System.setOut(new PrintStream(printed,true));
		System.setErr(System.out);
		try
		{
			// carl hits and keeps shooting: no vibration while Vibrace is off
			assertEquals("1",shoot(0,0));
			// Duel learns of carl's shot by polling; 3 marks a hit on its own board.
			Phone.waitFor(() -> duel.ownBoard[0][0] == 3,10);
			assertFalse(printed.toString().contains("Vibrator"));

			// Menu, Nastavení, Vibrace on, Menu, then Zpet: back in the battle
			duel.commandAction(duel.menuCommand,duel.mainCanvas);
			Phone.select(duel,duel.mainMenu,5);
			Phone.shows(duel,duel.settingsList);
			duel.settingsList.setSelectedIndex(0,true);
			duel.commandAction(duel.menuCommand,duel.settingsList);
			Phone.shows(duel,duel.mainMenu);
			// Zpet is the last entry, so it is found by size rather than by a fixed index.
			int back = duel.mainMenu.size() - 1;
			assertEquals(" Zpet",duel.mainMenu.getString(back));
			Phone.select(duel,duel.mainMenu,back);
			Phone.shows(duel,duel.mainCanvas);

			assertEquals("1",shoot(1,0));
			Phone.waitFor(() -> printed.toString().contains("Vibrator: 500 ms"),10);
			// each frame of the hit animation was drawn
			Phone.waitFor(() -> duel.animFrame == 0,5);
			assertFalse(printed.toString().contains("Exception"));
		} finally
		{
			System.setOut(console);
			System.setErr(errors);
		}
	}

	@Test
	public void d_battleLost() throws Exception
	{
		// carl's miss passes the turn to anna
		assertEquals("0",shoot(9,9));
		// Phase 1 is anna's turn; 2 marks carl's miss at 9,9.
		Phone.waitFor(() -> duel.phase == 1 && duel.ownBoard[9][9] == 2,10);

		BattleCanvas battle = (BattleCanvas)duel.mainCanvas;
		// The cursor starts at 0,0, where carl has no ship.
		battle.keyPressed(Canvas.KEY_NUM5);
		Phone.waitFor(() -> duel.enemyBoard[0][0] == 2 && duel.polling == 1,5);
		// Carl's turn (1), followed by anna's shot at 0,0, which is reported to him once.
		assertEquals("1x0,0x",Phone.post(duel,"gaming","id=" + carl + "&gid=1&gtyp=2"));

		// carl sinks the four, then every other ship: the last one wins
		assertEquals("1",shoot(2,0));
		// 0,0 and 1,0 were hit in c_, so 3,0 sinks the four.
		assertEquals("3",shoot(3,0));
		String last = "";
		// One shot per cell of FLEET[1] to FLEET[9]; only the last answer, the whole fleet sunk,
		// is checked.
		for(int s=1;s<10;s++)
			for(int c=0;c<Phone.FLEET[s][0];c++)
				last = shoot(Phone.FLEET[s][1] + c,Phone.FLEET[s][2]);
		assertEquals("2",last);
		Phone.says(duel,"Prohral jsi ...",30);
		// 5,8 is the last cell carl shot.
		assertEquals(3,duel.ownBoard[5][8]);
	}

	static String shoot(int row, int col) throws Exception
	{
		// tx is the first board index and ty the second; gtyp 2 is the joiner's side.
		return Phone.post(duel,"shoot","id=" + carl + "&gid=1&gtyp=2&tx=" + row + "&ty=" + col + "&pref=");
	}
}
