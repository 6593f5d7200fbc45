import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Duel (dan) joins the test's eve: refused once, then accepted, and sinks her ships
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JoinGameTest
{
	static Duel duel;
	static String eve;

	@BeforeClass
	public static void start() throws Exception
	{
		duel = Phone.startWithServer();
		eve  = Phone.login(duel,"eve");
		// The answer is "1" followed by the game id, so eve's game is 1. Her ships are the two at
		// 2,2 and 2,3 and the one at 7,7.
		assertEquals("11",Phone.post(duel,"makegame","pole=xx2,2xx2,3xx7,7x&id=" + eve + "&pref="));
	}

	@Test
	public void a_joinRefusedThenAccepted() throws Exception
	{
		// The server has not seen dan yet, and it keeps the first password it gets for a name.
		duel.store.save("dan|heslo");
		Phone.newGameWithFleet(duel);
		Phone.select(duel,duel.challengeMenu,1);
		Phone.waitFor(() -> Phone.lists(duel.inviteList,"eve"),8);

		// Obnovit shows a game opened since
		Phone.post(duel,"makegame","pole=xx0,0x&id=" + Phone.login(duel,"fred") + "&pref=");
		duel.commandAction(duel.refreshCommand,duel.inviteList);
		Phone.waitFor(() -> Phone.lists(duel.inviteList,"eve","fred"),8);

		// with the network gone the choice fails and says so; back through Nová hra
		Phone.network(false);
		Phone.select(duel,duel.inviteList,0);
		Phone.waitFor(() -> "Hrac uz neceka na spojeni.".equals(duel.alert.getString()),8);
		Phone.network(true);
		Phone.newGameWithFleet(duel);
		Phone.select(duel,duel.challengeMenu,1);
		Phone.waitFor(() -> duel.display.getCurrent() == duel.inviteList && Phone.lists(duel.inviteList,"eve","fred"),8);

		Phone.select(duel,duel.inviteList,0);
		Phone.says(duel,"\nCekam na potvrzeni ...",8);
		String waiting = Phone.post(duel,"showpl","id=" + eve + "&gid=1");
		assertTrue(waiting.endsWith(",dan,"));
		// showpl answers a space, then "id,name," pairs: " 7,dan," gives "7".
		String dan = waiting.substring(1,waiting.indexOf(','));

		Phone.post(duel,"canclusr","pid=" + dan + "&gid=1");
		Phone.says(duel,"\nMajitel hry odmitl pripojeni",8);
		Phone.waitFor(() -> duel.display.getCurrent() == duel.inviteList && Phone.lists(duel.inviteList,"eve","fred"),8);

		// chosen again at once: the refused wait ends after its sleep, one goes on
		Phone.select(duel,duel.inviteList,0);
		Phone.says(duel,"\nCekam na potvrzeni ...",8);
		Thread.sleep(6500);
		assertEquals(1,Phone.workers());
		assertEquals("1",Phone.post(duel,"accpl","id=" + eve + "&pid=" + dan));
		Phone.waitFor(() -> duel.display.getCurrent() instanceof BattleCanvas,10);
	}

	@Test
	public void b_battleWon() throws Exception
	{
		BattleCanvas battle = (BattleCanvas)duel.mainCanvas;
		// dan shoots first: a miss passes the turn to eve, hers back to dan
		battle.keyPressed(Canvas.KEY_NUM5);
		Phone.waitFor(() -> duel.enemyBoard[0][0] == 2 && duel.polling == 1,5);
		// Here eve owns the game, so she is gtyp 1; "1" is her turn, followed by dan's miss at
		// 0,0.
		assertEquals("1x0,0x",Phone.post(duel,"gaming","id=" + eve + "&gid=1&gtyp=1"));
		// Dan's fleet has no ship at 9,9.
		assertEquals("0",Phone.post(duel,"shoot","id=" + eve + "&gid=1&gtyp=1&tx=9&ty=9&pref="));
		Phone.waitFor(() -> duel.phase == 1 && duel.ownBoard[9][9] == 2,10);

		// a hit, fired as the network drops: marked only once it gets through; then the ship sunk,
		// and the water around it is marked
		Phone.keys(battle,Canvas.KEY_NUM6,2);
		Phone.keys(battle,Canvas.KEY_NUM8,2);
		Phone.network(false);
		battle.keyPressed(Canvas.KEY_NUM5);
		Thread.sleep(3000);
		// While the network is down the hit is not marked.
		assertEquals(0,duel.enemyBoard[2][2]);
		Phone.network(true);
		Phone.waitFor(() -> duel.enemyBoard[2][2] == 1 && duel.phase == 1,8);
		// The water around the two is marked only once it sinks.
		assertEquals(0,duel.enemyBoard[2][4]);
		battle.keyPressed(Canvas.KEY_NUM8);
		battle.keyPressed(Canvas.KEY_NUM5);
		Phone.waitFor(() -> duel.enemyBoard[2][3] == 1 && duel.phase == 1,5);
		assertEquals(2,duel.enemyBoard[2][4]);
		assertEquals(2,duel.enemyBoard[1][3]);

		// From 2,3 to 7,7: five on the first index, four on the second.
		Phone.keys(battle,Canvas.KEY_NUM6,5);
		Phone.keys(battle,Canvas.KEY_NUM8,4);
		battle.keyPressed(Canvas.KEY_NUM5);
		Phone.says(duel,"Zvitezil jsi !",5);
		assertTrue(Phone.post(duel,"gaming","id=" + eve + "&gid=1&gtyp=1").startsWith("2"));
	}
}
