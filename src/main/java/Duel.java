/*
 * Runs a two-player sea battle client on a MIDP phone. List and form screens lead from ship
 * placement and a saved login to creating or joining a game over HTTP, then to a turn-based battle
 * canvas. commandAction runs on the UI thread; for network work it sets the shared task number and
 * starts a fresh worker thread whose run() branches on it. Worker tasks chain: login (1) goes
 * through prepareGame to create (3) or list (4), then to the wait loops (6, 7), then startBattle,
 * which starts joining (9) or polling (2); shots go from fireShot to task 10. Boards, flags and
 * session strings are plain fields read and written by the UI thread, the workers and the
 * canvases.
 */
import com.siemens.mp.game.Vibrator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Duel extends MIDlet implements CommandListener, Runnable
{
	// System globals
	int polling = 0;
	/**
	 * Selects the branch of run() for the next worker: 1 login, 2 poll, 3 create, 4 list, 5
	 * connect, 6 and 7 wait loops, 8 accept, 9 join, 10 fire, 11 reject.
	 */
	int task    = 0;

	// Board globals
	int gameType  = 0;	
	/**
	 * Server id of the current game, parsed from the create reply or taken from gameIds by list
	 * position, and sent with every game request.
	 */
	int gameId    = 0;
	/**
	 * Only 1 or 2 are set here: 1 while the opponent's shots are marked on ownBoard and after a
	 * loss, 2 when our turn starts and after our own shots; mainCanvas is repainted after each
	 * change.
	 */
	int turnPhase = 1;

	/**
	 * Own ships, indexed [row][column] 0 to 9: 0 water, 1 ship, 2 water the opponent shot at, 3
	 * ship the opponent hit.
	 */
	int [][] ownBoard   = new int[10][10];
	/**
	 * Opponent's grid as learned from our shots: 0 unknown, 1 hit, 2 miss or water known to be
	 * empty around a sunk ship.
	 */
	int [][] enemyBoard = new int[10][10];	
	/**
	 * Game ids in the same order as the inviteList entries; showGameList fills it and task 5 reads
	 * it by selected index.
	 */
	int [] gameIds      = new int[200];

	// Battle globals
	int waiting = 0;
	/**
	 * Player ids in the same order as the incomingList entries, filled by showChallenges and read
	 * by tasks 8 and 11.
	 */
	int [] playerIds = new int[300];
	int lastResult   = 0;
	int lastCode     = 0;
	/**
	 * Set to 1 whenever it becomes our turn to shoot, and to 99 while the opponent is on turn or
	 * the game is over.
	 */
	int phase        = 0;
	/**
	 * Cell picked for the next shot; fireShot copies it into shotRow and shotCol, so the cell
	 * scored by task 10 is the one sent even if this pair changes meanwhile.
	 */
	int pendingRow   = 0;
	int pendingCol   = 0;
	int shotRow      = 0;
	int shotCol      = 0;	
	/**
	 * Last opponent shot parsed by the poll loop.
	 */
	int hitRow       = 0;
	int hitCol       = 0;
	int responded;

	/**
	 * Sent as ver on login; a reply starting with 9 makes the client show the update notice.
	 */
	int version  = 12;
    /**
     * Runs 1 to 5 while an incoming shot is animated, reset to 0 after each shot in the
     * opponent-keeps-turn branch.
     */
    int animFrame = 0;	
	/**
	 * Milliseconds slept after each poll request and before a fire request is retried.
	 */
	long pollDelay = 2000;

	// Random helper globals
	boolean colorDisplay;
	/**
	 * While true, the main menu gains a last entry that returns to the battle canvas.
	 */
	boolean inBattle    = false;
	/**
	 * Cleared for every new placement; doneCommand moves on to the challenge menu only while it is
	 * true.
	 */
	boolean mapReady    = false;

	// String & HTTP globals
	String response    = "";
	/**
	 * Text after the first line of a successful login reply, sent back as pref.
	 */
	String preference  = "";
	String userName    = "";
	String password    = "";
	String extraText   = "";
	/**
	 * Own ship cells serialised by prepareGame and sent when creating or joining a game.
	 */
	String shipsPos    = "";
	String sessionId   = "";

	/**
	 * Script names such as login.php are appended to this for every request.
	 */
	String baseUrl     = "http://seabattle.example/duel/m/";
	
	// Screen objects
	List mainMenu;
	List mapMenu;
	List challengeMenu;
	List inviteList;
	List incomingList;
	List settingsList;

	Alert alert;	
	Image iconNew;
	Image iconAccount;
	Image iconEnd;
	Image iconHelp;
	Image iconInfo;
	Image iconBack;
	
	/**
	 * Holds the saved account as one "name|password" string.
	 */
	AccountStore store;
	StringItem statusItem;
	StringItem helpItem;
	StringItem infoItem;
	Form loginForm;
	Form statusForm;
	Form helpForm;
	Form infoForm;
	TextField nameField;
	TextField passwordField;
	TextField mapNameField;

	Command menuCommand;
	Command loginCommand;
	Command doneCommand;
	Command saveMapCommand;
	Command saveCommand;
	Command refreshCommand;
	Command acceptCommand;
	Command rejectCommand;
	Command backCommand;

	/**
	 * Starts as the start screen; startBattle replaces it with the battle canvas that the poll and
	 * fire tasks repaint.
	 */
	Canvas mainCanvas;
	Canvas boardCanvas;
	Display display;

	/**
	 * Most recently started worker; the wait loops of tasks 6 and 7 stop once this points to
	 * another thread.
	 */
	Thread worker;
	
	// MIDLET CONSTRUCTOR
	public Duel()
	{
		display     = Display.getDisplay(this);
		// Decides between the colour and monochrome icon sets in showMainMenu.
		colorDisplay = display.isColor();
		mainCanvas  = new StartCanvas(this);
		display.setCurrent(mainCanvas);
	}

	// OBJECT INITIALISATON
	public void startApp()
	{
		// Resumed after a pause: the screens and their commands are already made
		if(store != null)
			return;

		store = new AccountStore();
		alert = new Alert(" ");

		alert.setType(AlertType.CONFIRMATION);
		// With FOREVER the alert stays until dismissed, then the screen passed with it to
		// setCurrent appears.
		alert.setTimeout(Alert.FOREVER);

		menuCommand        = new Command("Menu",Command.BACK,2);
		loginCommand       = new Command("Login",Command.SCREEN,2);
		doneCommand        = new Command("Hotovo",Command.SCREEN,2);
		saveMapCommand     = new Command("Ulozit mapu",Command.SCREEN,2);
		saveCommand        = new Command("Uloz",Command.SCREEN,2);
		refreshCommand     = new Command("Obnovit",Command.SCREEN,2);
		acceptCommand      = new Command("Prijmout",Command.SCREEN,2);
		rejectCommand      = new Command("Odmitnout",Command.SCREEN,2);
		backCommand        = new Command("Zpet",Command.BACK,2);

		statusItem         = new StringItem("\n","");

		nameField          = new TextField("Jméno","",20,TextField.ANY);
		passwordField      = new TextField("Heslo","",20,TextField.PASSWORD);
		mapNameField       = new TextField("Název mapy","",25,TextField.ANY);

		loginForm          = new Form("Login");
		loginForm.append(nameField);
		loginForm.append(passwordField);
		loginForm.addCommand(saveCommand);

		statusForm         = new Form("");
		statusForm.append(statusItem);

		mapMenu            = new List("Mapa",List.IMPLICIT);		
		mapMenu.append(" Nová mapa",null);
		mapMenu.append(" Ulozena mapa",null);
		mapMenu.addCommand(menuCommand);
	
		// MULTIPLE lets entry 0 be toggled; the poll loop checks it before vibrating.
		settingsList        = new List("Nastaveni",List.MULTIPLE);
		settingsList.append("Vibrace",null);
		settingsList.addCommand(menuCommand);

		challengeMenu       = new List("Hra",List.IMPLICIT);
		challengeMenu.append(" Vyzvat ostatní",null);
		challengeMenu.append(" Prijmout výzvu",null);
		challengeMenu.addCommand(menuCommand);

		// Replaced by a new list each time showGameList runs.
		inviteList         = new List("Hry",List.IMPLICIT);
		inviteList.addCommand(refreshCommand);
		inviteList.addCommand(menuCommand);

		// Replaced by a new list each time showChallenges runs.
		incomingList         = new List("Prijate vyzvy",List.IMPLICIT);
		incomingList.addCommand(acceptCommand);
		incomingList.addCommand(rejectCommand);
	    incomingList.addCommand(menuCommand);

	}

	// !!! DISPLAY MAIN MENU METHOD !!!
	public void showMainMenu()
	{
		// Clean up
		mainMenu = null;
		iconNew  = null;
		iconAccount = null;
		System.gc();

		// Load the necessary icons to be displayed in the MAIN MENU
		try
		{
			// If a load throws, the icons not yet loaded stay null; List.append takes a null
			// image, so the menu still shows its texts.
			if(colorDisplay)
			{
				iconNew           = Image.createImage("/ico/ico_new_c.png");
				iconAccount       = Image.createImage("/ico/ico_acc_c.png");
				iconEnd           = Image.createImage("/ico/ico_end_c.png");
		        iconHelp          = Image.createImage("/ico/ico_help_c.png");
			    iconInfo           = Image.createImage("/ico/ico_info_c.png");
				iconBack            = Image.createImage("/ico/ico_back_c.png");
			} else
			{
			    iconNew             = Image.createImage("/ico/ico_new.png");
				iconAccount      = Image.createImage("/ico/ico_acc.png");
				iconEnd             = Image.createImage("/ico/ico_end.png");
		    	iconHelp            = Image.createImage("/ico/ico_help.png");
			    iconInfo            = Image.createImage("/ico/ico_info.png");
				iconBack            = Image.createImage("/ico/ico_back.png");
			}
				
		}catch(Exception emptyIcon){}

		// The append order fixes the indexes that commandAction switches on: 0 new game, 1
		// account, 2 help, 3 info, 4 exit, 5 settings, 6 back to battle only while inBattle.
		mainMenu = new List("Menu",List.IMPLICIT);		
		mainMenu.append(" Nová hra",iconNew);
		mainMenu.append(" Účet",iconAccount);
		mainMenu.append(" Nápověda",iconHelp);
		mainMenu.append(" Info",iconInfo);
		mainMenu.append(" Konec",iconEnd);
		mainMenu.append(" Nastavení",null);
		if(inBattle)
		{
			mainMenu.append(" Zpet",iconBack);
		}
        mainMenu.setCommandListener(this);
		display.setCurrent(mainMenu);
	}
	
	// The state pause app has no actions
	public void pauseApp(){}

	// Any cleanUp we want to do
	public void destroyApp(boolean unconditional)
	{
		// Clearing waiting and polling makes the loops of tasks 2, 6 and 7 end at their next
		// check.
		waiting = 0;
		polling = 0;
		worker  = null;
		System.gc();
		notifyDestroyed();
	}

	// MAIN EVENT HANDLER 
	public void commandAction(Command c,Displayable d)
	{
		// GENERAL USE
		// refresh
		if(c == refreshCommand)
		{
			// Task 4 fetches the game list again on a new worker, so the request does not block
			// the UI thread.
			task   = 4;
			worker = null;
			System.gc();
			worker = new Thread(this);
			worker.start();
		}

		// MAIN MENU
		if(d == mainMenu)
		{
			// The handlers below are separate ifs, so one command can be seen by more than one of
			// them; here the selected index follows showMainMenu's append order.
			switch(mainMenu.getSelectedIndex())
			{
				// Clear the boards and display the ship placement screen
				case 0:
					// Both boards are cleared so a new placement and battle start from water and
					// unknown cells only.
					for(int i=0;i<10;i++)
					{
						for(int k=0;k<10;k++)
						{
							ownBoard[i][k] = 0;
							enemyBoard[i][k] = 0;
						}
					}
					mapReady = false;
					boardCanvas = null;
					mainMenu    = null;
			        iconNew        = null;
					iconAccount = null;
					iconHelp    = null;
					iconInfo     = null;
					System.gc();
					boardCanvas = new PlacementCanvas(this);
					boardCanvas.addCommand(menuCommand);
					boardCanvas.addCommand(doneCommand);
					boardCanvas.setCommandListener(this);
					display.setCurrent(boardCanvas);
					break;

				// Display ACCOUNT menu
				case 1:
					// An empty string means nothing is saved; otherwise it is split at the first
					// '|' into name and password.
					String userAccount = store.load();
					if(userAccount.length() > 0)
					{
						nameField.setString(userAccount.substring(0,userAccount.indexOf('|')));
						passwordField.setString(userAccount.substring(userAccount.indexOf('|')+1));
					}
					loginForm.setCommandListener(this);
					display.setCurrent(loginForm);
					break;

				// Display HELP menu
				case 2:
					helpForm = null;
					helpItem = null;
					System.gc();
					String helpText = "Tvorba mapy : 2 a 8 - vyber lodi, 5- potvrzeni, 2, 4, 6, 8 - pohyb po mape, 1- zmena orientace, 5-umisteni. Bitva : 2, 4, 6 a 8 - pohyb kurzoru, strelba : 5, prepinani obzarovek - *.\nVice na http://seabattle.example/duel/";
					helpForm         = new Form("Nápověda");
					helpItem         = new StringItem("",helpText);
					helpForm.append(helpItem);
					helpForm.addCommand(menuCommand);
					helpForm.setCommandListener(this);
					display.setCurrent(helpForm);
					break;

				// Display INFO menu
				case 3:
					infoForm = null;
					infoItem = null;
					System.gc();
					String infoText = "DUEL sea battle, verze 1.0, vyrobil Kormoran (c) 2003";
					infoForm     = new Form("Info");
					infoItem     = new StringItem("",infoText);
					infoForm.append(infoItem);
					infoForm.addCommand(menuCommand);
					infoForm.setCommandListener(this);
					display.setCurrent(infoForm);
					break;
				
				// EXIT the game
				case 4:
					destroyApp(true);
					break;
				// Display SETTINGS
				case 5:
					settingsList.setCommandListener(this);
					display.setCurrent(settingsList);
					break;
				case 6:
					// Reached only while inBattle; shows the battle canvas again without touching
					// its state.
					display.setCurrent(mainCanvas);
					break;
			}
		}

		// LOGIN handler
		if(d == loginForm)
		{
			if(c == saveCommand)
			{
				// Saved in the same "name|password" form that load is split by.
				store.save(nameField.getString() + "|" + passwordField.getString());
				showMainMenu();
			}
		}

		// BACK command handler
		if(c == backCommand)
		{
			// Clearing waiting stops the wait loops of tasks 6 and 7; backCommand is on the status
			// form and both challenge lists.
			waiting = 0;
			boardCanvas.setCommandListener(this);
			display.setCurrent(boardCanvas);
		}

		// MAP menu
		if(d == mapMenu)
		{
			switch(mapMenu.getSelectedIndex())
			{
				// New map
				case 0:
					inBattle = false;
 					boardCanvas = null;
					System.gc();
					boardCanvas = new PlacementCanvas(this);
					boardCanvas.addCommand(menuCommand);
					boardCanvas.addCommand(doneCommand);
					boardCanvas.setCommandListener(this);
					display.setCurrent(boardCanvas);
					break;
			}
		}

		// DONE handler
		if(c == doneCommand)
		{
			// doneCommand is on the placement canvas; without a ready map the same canvas is shown
			// again.
			if(mapReady)
			{
				worker = null;
				System.gc();
				challengeMenu.setCommandListener(this);
				display.setCurrent(challengeMenu);
			} else
			{
				boardCanvas.setCommandListener(this);
				display.setCurrent(boardCanvas);
			}
		}
		//  "Back to menu" handler
		if(c == menuCommand)
		{
			// waiting is cleared but polling is not, so a running battle poll keeps going and the
			// menu then offers the way back to it.
			helpForm = null;
			helpItem = null;
			infoForm = null;
			infoItem = null;
			System.gc();
			waiting = 0;
			showMainMenu();
		}                

		// CHALLENGE menu
		if(d == challengeMenu)
		{
			// SELECT_COMMAND is what an IMPLICIT list fires when an entry is chosen.
			if(c == List.SELECT_COMMAND)
			{
				// MAKE GAME
				switch(challengeMenu.getSelectedIndex())
				{
					// Vyzvat ostatni (CREATE GAME)
					case 0:
						// gameType 1 creates a game and 2 joins one; it later picks prepareGame's
						// task, startBattle's role and is sent as gtyp.
						gameType = 1;
						break;

					// Prijmout vyzvu (ACCEPT or "join" GAME)
					case 1:
						gameType = 2;
						break;
				}

				// Playing needs saved credentials; without them error 6 opens the login form.
				String userAccount = store.load();
				if(userAccount.length() > 0)
				{
					userName = userAccount.substring(0,userAccount.indexOf('|'));
					password = userAccount.substring(userAccount.indexOf('|')+1);
		            showStatus("Login :","\nPripojuji se k serveru ...");
					task   = 1;
					worker = null;
					System.gc();
					worker = new Thread(this);
					worker.start();
				} else
				{
					showError(6);
				}
			}
		}
		// INVITE list        (JOIN GAME)
		if(d == inviteList)
		{
			if(c == List.SELECT_COMMAND)
			{
				// Task 5 reads the selected inviteList index on the worker thread.
				task = 5;
				showStatus("Pripojeni :","\nPripojuji se k serveru ...");
				worker = null;
				System.gc();
				worker = new Thread(this);
				worker.start();
			}
		}

		// INCOMING challenges
		if(d == incomingList)
		{
			// Accept works both by choosing the entry and by the accept command; clearing waiting
			// ends the task-6 loop first.
			if(c == List.SELECT_COMMAND || c == acceptCommand)
			{
				waiting = 0;		// stop incoming check
				worker  = null;     // prep. worker
				System.gc();        // clean up
				task    = 8;		// ACCEPT incoming player
				worker  = new Thread(this);
				worker.start();
			}
			if(d == incomingList && c == rejectCommand)
			{
                waiting = 0;
                worker = null;
                System.gc();
                // Task 11 reports the rejection and then starts waiting for challenges again.
                task = 11;
                worker = new Thread(this);
                worker.start();
			}
		}
	}

    // Run function, the world inside a THREAD
    public void run()
    {
        switch(task)
		{
			// This will log in a user
			case 1:
				// No answer reads as the server's refusal "0", or as the empty answer " " where the task asks again
				try
				{
					response = Network.request(baseUrl + "login.php","l=" + userName + "&p=" + password + "&ver=" + version);
				}catch(Exception loginError){ response = "0"; }

				// Only the first character decides: 1 success, 0 refusal (also set on network
				// failure), 9 outdated version; any other character leaves the status screen
				// showing.
				String loginState = response.substring(0,1);

				if(loginState.equals("1"))
				{
					// The id runs from index 2 to the next newline and the preference is the rest:
					// for "1 S42\nP" sessionId is "S42" and preference "P".
					sessionId  = response.substring(2,response.indexOf('\n',2));
					preference = response.substring(response.indexOf('\n',2)+1);

					prepareGame(sessionId);
				}

				if(loginState.equals("0"))
				{
					showError(1);
				}

				if(loginState.equals("9"))
				{
					// The notice stays five seconds before the main menu returns.
					showStatus("","Tato verze neni aktualni, updatujte na seabattle.example/duel/");
					try
					{
						Thread.sleep(5000);
					}catch(Exception wait){}
					showMainMenu();
				}
				break;

			// POLL thread
			case 2:
				while(polling == 1)
				{
					System.gc();
					try
					{
						// gtyp tells the server whether we created or joined the game.
						response = Network.request(baseUrl + "gaming.php","id=" + sessionId + "&gid=" + gameId + "&gtyp=" + gameType);
					}catch(Exception pollError){ response = " "; }

					try
					{
						// Sleeping before the reply is handled keeps requests at least pollDelay
						// apart.
						Thread.sleep(pollDelay);
					}catch(Exception sleepGetInfo){}

					// Replies starting with anything but 0, 1 or 2, including the " " set on
					// failure, are printed and the loop polls again.
					if(!(response.substring(0,1).equals("0") || response.substring(0,1).equals("1") || response.substring(0,1).equals("2")))
					{
						System.out.println(response);
						continue;
					}
	
					// Opponent's shots, opponent keeps the turn
					if(response.substring(0,1).equals("0"))
					{
						// Shots are listed as "x<row>,<col>x" entries; begin 1 skips the first x.
						// For "x3,4xx7,1x": end 4 gives "3,4", row 3 column 4; begin 6, end 9
						// gives "7,1"; end 9 equals length-1, so the loop stops.
						if(response.length() > 1)
						{
							responded = 1;
							String shots = response.substring(1);
							
							int begin = 1;
							int end   = 0;	
							while(end < shots.length()-1)
							{
								end = shots.indexOf('x',begin);
	
								String coord = shots.substring(begin,end);
	
								hitRow = Integer.parseInt(coord.substring(0,1));
								hitCol = Integer.parseInt(coord.substring(2));
	
								// Cells already at 2 or 3 match neither test, so a shot listed
								// again by a later poll is neither redrawn nor vibrated.
								if(ownBoard[hitRow][hitCol] == 0)
								{
									if(settingsList.isSelected(0))
									{
										// Short 50 ms pulse for a miss, long 500 ms pulse for a
										// hit below.
										Vibrator.triggerVibrator(50);
									}
									ownBoard[hitRow][hitCol] = 2;
									// Five frames 140 ms apart, about 0.7 s per shot, each
									// repainting the battle canvas.
									for(int a=1;a<6;a++)
									{
										animFrame = a;
										turnPhase = 1;
										mainCanvas.repaint();
										try
										{
											Thread.sleep(140);
										}catch(Exception wait){}
									}
								}
								if(ownBoard[hitRow][hitCol] == 1)
								{
									ownBoard[hitRow][hitCol] = 3;
									if(settingsList.isSelected(0))
									{
										Vibrator.triggerVibrator(500);
									}
									for(int a=1;a<6;a++)
									{
										animFrame = a;
										turnPhase = 1;
										mainCanvas.repaint();
										try
										{
											Thread.sleep(140);
										}catch(Exception wait){}
									}
								}
								animFrame = 0;
								begin = end+2;
							}
						}
						// The opponent keeps the turn, so polling goes on.
						continue;
					}

					// Opponent's shots, then it is our turn
					if(response.substring(0,1).equals("1"))
					{
						if(response.length() > 1)
						{
                            responded = 1;
                            String shots = response.substring(1);
							
							int begin = 1;
							int end   = 0;	
							while(end < shots.length()-1)
							{
								end = shots.indexOf('x',begin);
	
								String coord = shots.substring(begin,end);
	
								hitRow = Integer.parseInt(coord.substring(0,1));
								hitCol = Integer.parseInt(coord.substring(2));
	
								// Same parsing and marking as the branch above, without vibration.
								if(ownBoard[hitRow][hitCol] == 0)
								{
									ownBoard[hitRow][hitCol] = 2;
									for(int a=1;a<6;a++)
									{
										animFrame = a;
										turnPhase = 1;
										mainCanvas.repaint();
										try
										{
											Thread.sleep(140);
										}catch(Exception wait){}
									}
								}
								if(ownBoard[hitRow][hitCol] == 1)
								{
									ownBoard[hitRow][hitCol] = 3;
									for(int a=1;a<6;a++)
									{
										animFrame = a;
										turnPhase = 1;
										mainCanvas.repaint();
										try
										{
											Thread.sleep(140);
										}catch(Exception wait){}
									}
	
								}
								begin = end+2;
							}
						}

						try
						{
							// The pause lets the last marks be seen before the turn changes.
							Thread.sleep(1500);
						}catch(Exception wait){}

						phase   = 1;
						// With polling at 0 the loop ends after this pass, handing control to the
						// player's shots.
						polling = 0;
						turnPhase = 2;
						mainCanvas.repaint();
						continue;
					}

					// LOSING outcome
					if(response.substring(0,1).equals("2"))
					{
						// Cleared first so the loop ends after the loss is shown.
						polling = 0;

						if(response.length() > 1)
						{
							String shots = response.substring(1);
							
							int begin = 1;
							int end   = 0;	
							while(end < shots.length()-1)
							{
								end = shots.indexOf('x',begin);
	
								String coord = shots.substring(begin,end);
	
								hitRow = Integer.parseInt(coord.substring(0,1));
								hitCol = Integer.parseInt(coord.substring(2));
	
								// Marks are set without animation because the game is already
								// over.
								if(ownBoard[hitRow][hitCol] == 0)
								{
									ownBoard[hitRow][hitCol] = 2;
									turnPhase = 1;
									mainCanvas.repaint();
								}
								if(ownBoard[hitRow][hitCol] == 1)
								{
									ownBoard[hitRow][hitCol] = 3;
									turnPhase = 1;
									mainCanvas.repaint();
								}
								begin = end+2;
							}
						}
						showStatus("","Prohral jsi ...");
						try
						{
							Thread.sleep(2500);
						}catch(Exception wait){}
						phase = 99;
						inBattle = false;
						turnPhase = 1;
						mainCanvas.repaint();
						display.setCurrent(mainCanvas);
					}
				}
				break;
			
			// !!! CREATE-GAME task !!!
			case 3:
				try
				{
					// The ships are sent with an extra leading x; a reply "1123" gives gameId 123,
					// then task 6 waits for challengers.
					response = Network.request(baseUrl + "makegame.php","pole=x" + shipsPos + "&id=" + sessionId + "&pref=" + preference);
				}catch(Exception makeError){ response = "0"; }

				String gameState = response.substring(0,1);
			
				if(gameState.equals("0"))
				{
					showError(2);
				}
				if(gameState.equals("1"))
				{
					gameId = Integer.parseInt(response.substring(1));
					waiting = 1;
					startTask(6);
				}
				break;
			
			// !!! LIST-GAMES task !!!
			case 4:
				System.gc();
				try
				{
					response = Network.request(baseUrl + "listgames.php","id=" + sessionId + "&pref=" + preference);
				}catch(Exception listError){ response = " "; }
				
				// A failed request yields " ", which showGameList turns into an empty list.
				showGameList(response);
				break;

			// !!! CONNECT with player task !!!
			case 5:
				// The index maps through gameIds because the list shows names only.
				gameId = gameIds[inviteList.getSelectedIndex()];
	
				try
				{
					response = Network.request(baseUrl + "waitgame.php","id=" + sessionId + "&gid=" + gameId);
				}catch(Exception connectError){ response = "0"; }
	
				// Any reply other than "0" counts as joined, and task 7 waits for the owner's
				// answer.
				if(!response.equals("0"))
				{
					waiting = 1;
					startTask(7);
				} else
				{
					showError(4);
				}
                break;

			// WAITING for incoming players
            case 6:
                // a wait left by Odmitnout ends here: the one started after it goes on
                while(waiting == 1 && worker == Thread.currentThread())
                {
					try
					{
						// The challenge list is fetched and redisplayed every six seconds; on
						// failure it is shown empty.
						response = Network.request(baseUrl + "showpl.php","id=" + sessionId + "&gid=" + gameId);
					}catch(Exception incomingError1){ response = " "; }
					showChallenges(response);
					try
					{
						Thread.sleep(6000);
					}catch(Exception waitShort){}
                }
				break;

			// WAITING for player status
			case 7:
				while(waiting == 1 && worker == Thread.currentThread())
				{
					try
					{
						response = Network.request(baseUrl + "wstatus.php","id=" + sessionId + "&gid=" + gameId);
					}catch(Exception incomingError2){ response = " "; }

					// Reply codes: 0 still waiting, 1 accepted, 2 refused by the owner, 3 another
					// player chosen; 2 and 3 return to the game list after two seconds.
					if(response.equals("0"))
					{
						showStatus("Pripojeni :","\nCekam na potvrzeni ...");
					}
					if(response.equals("1"))
					{
                        // startBattle clears waiting and replaces worker, so this loop ends after
                        // its sleep.
                        startBattle();
					}
                    if(response.equals("2"))
                    {
                        waiting = 0;
                        showStatus("Status:","\nMajitel hry odmitl pripojeni");
                        try
                        {
                            Thread.sleep(2000);
                        }catch(Exception wait){}
                        startTask(4);
                    }
                    if(response.equals("3"))
                    {
                        waiting = 0;
                        showStatus("Status:","\nByl vybran jiny hrac");
                        try
                        {
                            Thread.sleep(2000);
                        }catch(Exception wait){}
                        startTask(4);
                    }

					try
					{
						Thread.sleep(6000);
					}catch(Exception waitShort){}
				}
				break;

			// ACCEPT INCOMING challenge
			case 8:
				try
				{
					// The selected index maps through playerIds to the player being accepted; any
					// reply but "0" starts the battle.
					response = Network.request(baseUrl + "accpl.php","id=" + sessionId + "&pid=" + playerIds[incomingList.getSelectedIndex()]);
				}catch(Exception acceptError){ response = "0"; }
				if(!response.equals("0"))
				{
					startBattle();
				} else
				{
					showError(4);
				}
				break;

			// JOIN game
			case 9:			
				try
				{
					// Our ships go with the joined game; only failure is handled, success leaves
					// the battle canvas as it is.
					response = Network.request(baseUrl + "joingame.php","id=" + sessionId + "&pole=x" + shipsPos + "&gid=" + gameId);
				}catch(Exception joinError){ response = "0"; }
				if(response.equals("0"))
				{
					showError(5);
				}
			break;

			// FIRE
			case 10:
			    // The shot cell was fixed by fireShot before this thread started.
			    responded = 1;
				try
				{
                    response = Network.request(baseUrl + "shoot.php","id=" + sessionId + "&gid=" + gameId + "&gtyp=" + gameType + "&tx=" + shotRow + "&ty=" + shotCol + "&pref=" + preference);
			    }catch(Exception fireError){ response = " "; }

				// The first character is checked, then the whole reply is parsed, so it must be
				// that one digit: 0 miss, 1 hit, 2 win, 3 sunk.
				if(response.substring(0,1).equals("0") || response.substring(0,1).equals("1") || response.substring(0,1).equals("2") || response.substring(0,1).equals("3"))
				{
					switch(Integer.parseInt(response))
					{
						// On a miss the mark shows for one second, then task 2 polls for the
						// opponent's shots.
						case 0:
							enemyBoard[shotRow][shotCol] = 2;
							turnPhase = 2;
							phase = 99;
							mainCanvas.repaint();
							try
							{
								Thread.sleep(1000);
							}catch(Exception sleep){}
							turnPhase = 1;
							mainCanvas.repaint();
							polling = 1;
							startTask(2);
							break;
						case 1:
							// A hit keeps the turn: phase stays 1 so another shot can follow.
							enemyBoard[shotRow][shotCol] = 1;
							turnPhase = 2;
							phase = 1;
							mainCanvas.repaint();
							break;
							
						case 2:
							enemyBoard[shotRow][shotCol] = 1;
							showStatus("","Zvitezil jsi !");
							try
							{
								Thread.sleep(2500);
							}catch(Exception wait){}
							turnPhase = 2;
							inBattle = false;
							phase = 99;
							mainCanvas.repaint();
							display.setCurrent(mainCanvas);
							break;
							
						case 3:
							// Ship sunk: mark the water around it as missed
							if(shotRow>0)
								if(enemyBoard[shotRow-1][shotCol] == 0)
									enemyBoard[shotRow-1][shotCol] = 2;
						
							if(shotRow<9)
								if(enemyBoard[shotRow+1][shotCol] == 0)
									enemyBoard[shotRow+1][shotCol] = 2;
						
							if(shotCol>0)
								if(enemyBoard[shotRow][shotCol-1] == 0)
									enemyBoard[shotRow][shotCol-1] = 2;
						
							if(shotCol<9)
								if(enemyBoard[shotRow][shotCol+1] == 0)
									enemyBoard[shotRow][shotCol+1] = 2;
						
							
							// Each walk follows hit cells (1) away from the shot, marking both
							// sides and the unknown cell past the ship's end.
							for(int z=1;shotRow+z<10 && enemyBoard[shotRow+z][shotCol] == 1;z++)
							{
								if(shotCol>0)
									enemyBoard[shotRow+z][shotCol-1]=2;
								if(shotCol<9)
									enemyBoard[shotRow+z][shotCol+1]=2;
								if(shotRow+z+1<10)
									if(enemyBoard[shotRow+z+1][shotCol] == 0)
										enemyBoard[shotRow+z+1][shotCol] = 2;
							}
							for(int z=1;shotRow-z>-1 && enemyBoard[shotRow-z][shotCol] == 1;z++)
							{
								if(shotCol>0)
									enemyBoard[shotRow-z][shotCol-1]=2;
								if(shotCol<9)
									enemyBoard[shotRow-z][shotCol+1]=2;
								if(shotRow-z>0)
									if(enemyBoard[shotRow-z-1][shotCol] == 0)
										enemyBoard[shotRow-z-1][shotCol] = 2;
							}
							for(int z=1;shotCol+z<10 && enemyBoard[shotRow][shotCol+z] == 1;z++)
							{
								if(shotRow>0)
									enemyBoard[shotRow-1][shotCol+z]=2;
								if(shotRow<9)
									enemyBoard[shotRow+1][shotCol+z]=2;
								if(shotCol+z+1<10)
									if(enemyBoard[shotRow][shotCol+z+1] == 0)
										enemyBoard[shotRow][shotCol+z+1] = 2;	
							}
							for(int z=1;shotCol-z>-1 && enemyBoard[shotRow][shotCol-z] == 1;z++)
							{
								if(shotRow>0)
									enemyBoard[shotRow-1][shotCol-z]=2;
								if(shotRow<9)
									enemyBoard[shotRow+1][shotCol-z]=2;
								if(shotCol-z>0)
									if(enemyBoard[shotRow][shotCol-z-1] == 0)
										enemyBoard[shotRow][shotCol-z-1] = 2;
							}
							enemyBoard[shotRow][shotCol] = 1;
							phase = 1;
							turnPhase = 2;
							mainCanvas.repaint();
							break;
					}
				}
				else
				{
					// Any other reply, including " " after a failure, sends the same shot again
					// after pollDelay.
					try
					{
						Thread.sleep(pollDelay);
					}catch(Exception wait){}
					startTask(10);
				}
				break;
			
			// Reject challenge
			case 11:
			    try
			    {
			        // A failed request is ignored; waiting resumes either way.
			        response = Network.request(baseUrl + "canclusr.php","pid=" + playerIds[incomingList.getSelectedIndex()] + "&gid=" + gameId);
			    }catch(Exception rejectError){}
			    waiting = 1;
			    startTask(6);
			    break;
		}
    }

	// !!! START the given task in a new worker thread !!!
	public void startTask(int i)
	{
		// task is set before the thread starts; replacing worker also ends a running wait loop of
		// tasks 6 or 7 at its next check.
		task   = i;
		worker = null;
		System.gc();
		worker = new Thread(this);
		worker.start();
	}

	// !!! ERROR displayer !!!
	public void showError(int i)
	{
		switch(i)
		{
			// Login error
			case 1:
				alert.setString("Neplatny login");
				loginForm.setCommandListener(this);
				// The alert shows first, and the given screen follows when it is dismissed.
				display.setCurrent(alert,loginForm);
				break;

			// Create game error
			case 2:
				alert.setString("Hru se nepovedlo vytvorit");
				display.setCurrent(alert,boardCanvas);
				break;

			// Player has left error
			case 4:
				alert.setString("Hrac uz neceka na spojeni.");
				incomingList.setCommandListener(this);
				display.setCurrent(alert,incomingList);
				break;

            // Join game error
            case 5:
                alert.setString("Hra uz neexistuje.");
				display.setCurrent(alert,boardCanvas);
				break;

			// Login & Password field error
			case 6:
				alert.setString("Neni vyplneno login a heslo.");
				loginForm.setCommandListener(this);
				display.setCurrent(alert,loginForm);
				break;
		}
	}

	// !!! STATUS displayer !!!
	public void showStatus(String title, String statItem)
	{
		// A new form is built each call; only the login and connect screens get backCommand, which
		// clears waiting and returns to the placement canvas.
		statusForm = null;
		statusItem = null;
		System.gc();
		
		statusForm = new Form("");
		statusItem         = new StringItem("","");
		statusForm.append(statusItem);
		statusItem.setLabel(title);
		statusItem.setText(statItem);

		if(title.equals("Login :") || title.equals("Pripojeni :"))
		{
			statusForm.addCommand(backCommand);
			statusForm.setCommandListener(this);

		}
		display.setCurrent(statusForm);
	}

 	// !!! Serialise ship positions and start the chosen game task !!!
	public void prepareGame(String r)
	{
		// Row-major scan of ship cells: ships at (0,1) and (0,2) give "x0,1xx0,2x", the same entry
		// format the poll loop parses.
		shipsPos = "";
		for(int a=0;a<10;a++)
		{
			for(int i=0;i<10;i++)
			{
				if(ownBoard[a][i] == 1)
					shipsPos = shipsPos + "x" + a + "," + i + "x";
			}
		}
		// gameType 1 starts task 3 and 2 starts task 4; any other value starts no task.
		switch(gameType)
		{
	        // CREATE GAME
			case 1:
				task   = 3;
                worker = null;
                System.gc();
				worker = new Thread(this);
				worker.start();
				break;

			// LIST GAMES
			case 2:
			    task   = 4;
				worker = null;
				System.gc();
				worker = new Thread(this);
				worker.start();
				break;
		}
	}

	public void showGameList(String resp)
	{
		// The reply is "id,name," pairs from index 0: for "12,red,15,blue," gameIds gets 12 and 15
		// and the list shows red and blue; a reply of " " gives an empty list.
		int begin  = 0;
		int end    = 0;
		int count  = 0;

		inviteList = null;
		System.gc();
		inviteList = new List("Vyzvy od :",List.IMPLICIT);
		inviteList.addCommand(backCommand);
		inviteList.addCommand(refreshCommand);
		inviteList.addCommand(menuCommand);

		while(end+1 < resp.length())
		{
			end = resp.indexOf(',',begin);
			gameIds[count] = Integer.parseInt(resp.substring(begin,end));
			count++;
			begin = end+1;
			end = resp.indexOf(',',begin);
			inviteList.append(resp.substring(begin,end),null);
			begin = end+1;
		}
		inviteList.setCommandListener(this);
		display.setCurrent(inviteList);
	}

	// SHOW INCOMING challenges
	public void showChallenges(String resp)
	{
		// begin is 1, so the first character of the reply is skipped before the "id,name," pairs:
		// " 7,red," gives playerIds[0] 7 and one entry red.
		int begin  = 1;
		int end    = 0;
		int count  = 0;

		incomingList = null;
		System.gc();
		incomingList = new List("Prijate vyzvy",List.IMPLICIT);
		incomingList.addCommand(backCommand);
		incomingList.addCommand(acceptCommand);
		incomingList.addCommand(rejectCommand);
		incomingList.addCommand(menuCommand);

		// A single space means there are no challenges
		if(!resp.equals(" "))
		{
			while(end+1 < resp.length())
			{
				end = resp.indexOf(',',begin);
				playerIds[count] = Integer.parseInt(resp.substring(begin,end));
				count++;
				begin = end+1;
				end = resp.indexOf(',',begin);
				incomingList.append(resp.substring(begin,end),null);
				begin = end+1;
			}
		}
		incomingList.setCommandListener(this);
		display.setCurrent(incomingList);
	}
	// START BATTLE method
	public void startBattle()
	{					
		// Clearing waiting ends the wait loops that call this method.
		responded = 1;
		inBattle = true;						
		waiting = 0;
        mainCanvas = null;
		incomingList = null;
		inviteList = null;
		mainMenu = null;
	    System.gc();				
		// The joiner shoots first (phase 1) and task 9 sends its ships; the creator waits with
		// phase 99.
		if(gameType == 2)
		{
			phase     = 1;
			turnPhase = 2;
			task      = 9;
			worker    = null;
			System.gc();
			worker    = new Thread(this);
			worker.start();
		} else
		{
			phase = 99;
		}
		mainCanvas = null;
		System.gc();
		mainCanvas = new BattleCanvas(this);
		mainCanvas.addCommand(menuCommand);
		mainCanvas.setCommandListener(this);
		display.setCurrent(mainCanvas);

		// The creator's poll starts only after mainCanvas is the battle canvas, because the poll
		// loop repaints mainCanvas.
		if(gameType == 1)
		{
			polling = 1;
			task    = 2;
			worker = null;
			System.gc();
			worker = new Thread(this);
			worker.start();
		}
	}

	// !!! FIRE a shot !!!
	public void fireShot()
	{
		worker = null;
		System.gc();
		// The pending cell is copied before task 10 starts, so the request and the marks use the
		// same cell.
		shotRow = pendingRow;
		shotCol = pendingCol;
		task = 10;
		worker = new Thread(this);
		worker.start();		
	}
}
