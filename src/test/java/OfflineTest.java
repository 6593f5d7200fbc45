import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// The screens that work without the server, in the order a new player meets them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OfflineTest
{
	static Duel duel;

	@BeforeClass
	public static void start()
	{
		duel = Phone.start();
	}

	@Test
	public void a_splashThenMainMenu()
	{
		Phone.shows(duel,duel.mainCanvas);
		// At launch mainCanvas is the splash StartCanvas, and key 0 leaves it.
		StartCanvas splash = (StartCanvas)duel.mainCanvas;
		assertNotNull(splash.splashImage);
		splash.keyPressed(Canvas.KEY_NUM0);
		List menu = duel.mainMenu;
		Phone.shows(duel,menu);
		// Later tests select by these positions: 0 Nová hra, 1 Účet, 2 Nápověda, 3 Info, 4 Konec.
		String[] entries = {" Nová hra"," Účet"," Nápověda"," Info"," Konec"};
		for(int i=0;i<entries.length;i++)
			assertEquals(entries[i],menu.getString(i));
	}

	@Test
	public void b_placementRules()
	{
		Phone.select(duel,duel.mainMenu,0);
		PlacementCanvas board = (PlacementCanvas)duel.boardCanvas;
		Phone.place(board,4,0,0);
		assertEquals(0,board.sc[4]);
		// The four at x 0, y 0 fills ownBoard[0..3][0], so the first index runs along x.
		assertEquals(1,duel.ownBoard[3][0]);

		// a three right under the four touches it: refused and still in hand, then one row lower it stands
		Phone.place(board,3,0,1);
		assertEquals(0,duel.ownBoard[0][1]);
		assertEquals(2,board.mode);
		assertEquals(1,board.sc[3]);
		// One press of 8 moves the held three from y 1 to y 2, leaving a free row below the four;
		// its cells are [0..2][2].
		board.keyPressed(Canvas.KEY_NUM8);
		board.keyPressed(Canvas.KEY_NUM5);
		assertEquals(1,duel.ownBoard[2][2]);
		assertEquals(1,board.mode);

		duel.commandAction(duel.doneCommand,board);
		// stays waits 500 ms, so a late switch away from the board would still fail here.
		Phone.stays(duel,board);

		// FLEET[0] and FLEET[1] already stand. FLEET[9] is placed below after a refused try at y
		// 7.
		for(int s=2;s<9;s++)
			Phone.place(board,Phone.FLEET[s][0],Phone.FLEET[s][1],Phone.FLEET[s][2]);
		// the last ship, taken and refused beside another: Hotovo still keeps the board
		Phone.place(board,1,5,7);
		duel.commandAction(duel.doneCommand,board);
		Phone.stays(duel,board);

		// Moves the held one from y 7 to y 8, which is FLEET[9]'s place. With all ten placed,
		// Hotovo opens challengeMenu.
		board.keyPressed(Canvas.KEY_NUM8);
		board.keyPressed(Canvas.KEY_NUM5);
		duel.commandAction(duel.doneCommand,board);
		Phone.shows(duel,duel.challengeMenu);
	}

	@Test
	public void c_gameWithoutAccountAsksForLogin() throws Exception
	{
		Phone.select(duel,duel.challengeMenu,1);
		Phone.shows(duel,duel.alert);
		assertEquals("Neni vyplneno login a heslo.",duel.alert.getString());
		Phone.dismiss(duel);
		Phone.shows(duel,duel.loginForm);
	}

	@Test
	public void d_accountIsSavedAndShownAgain()
	{
		duel.nameField.setString("anna");
		duel.passwordField.setString("tajne");
		duel.commandAction(duel.saveCommand,duel.loginForm);
		Phone.shows(duel,duel.mainMenu);

		// The fields are cleared first, so the checks prove Účet refills them from the store.
		duel.nameField.setString("");
		duel.passwordField.setString("");
		Phone.select(duel,duel.mainMenu,1);
		Phone.shows(duel,duel.loginForm);
		assertEquals("anna",duel.nameField.getString());
		assertEquals("tajne",duel.passwordField.getString());
		assertEquals("anna|tajne",new AccountStore().load());
	}

	@Test
	public void e_noServerRefusesTheLogin()
	{
		// No server runs in this class, so the login fails with the same alert a wrong password
		// gives in CreateGameTest.
		Phone.newGameWithFleet(duel);
		Phone.select(duel,duel.challengeMenu,0);
		Phone.waitFor(() -> "Neplatny login".equals(duel.alert.getString()),8);
	}

	@Test
	public void f_helpAndInfo() throws Exception
	{
		// e_ left the alert on screen, so the main menu is shown directly.
		duel.showMainMenu();
		Phone.select(duel,duel.mainMenu,2);
		Phone.shows(duel,duel.helpForm);
		assertTrue(duel.helpItem.getText().startsWith("Tvorba mapy"));
		// a call pauses Duel on the help page; resumed, its Menu still leads back
		Command menu = duel.menuCommand;
		MIDletBridge.getMIDletAccess(duel).pauseApp();
		MIDletBridge.getMIDletAccess(duel).startApp();
		duel.commandAction(menu,duel.helpForm);
		Phone.shows(duel,duel.mainMenu);
		Phone.select(duel,duel.mainMenu,3);
		assertTrue(duel.infoItem.getText().startsWith("DUEL sea battle"));
		duel.commandAction(duel.menuCommand,duel.infoForm);
		Phone.shows(duel,duel.mainMenu);
	}

	@Test
	public void g_konecEndsTheMidlet()
	{
		Phone.select(duel,duel.mainMenu,4);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != duel,5);
		assertNotSame(duel,MIDletBridge.getCurrentMIDlet());
	}
}
