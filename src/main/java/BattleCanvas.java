/*
 * Draws the battle phase as two off-screen boards and turns keypad presses into aiming and firing
 * on the shared game object. The constructor picks a size from the screen, loads matching images,
 * and paints both map backgrounds and my ships. paint shows buf1 or buf2 according to
 * game.turnPhase, first redrawing that buffer's tiles when ready is set. keyPressed moves the
 * aiming cell (pendingRow, pendingCol), fires through game.fireShot and swaps the shown board on
 * the star key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleCanvas extends Canvas {

	// startup stuff
	Duel game;
	/**
	 * Size class from the screen: 1 leaves images, offsets and cell unset, while 2 and 3 both use
	 * 6-pixel cells.
	 */
	int scale = 1;
	boolean colorMode;

	// Graphics stuff
	boolean ready;
	boolean dirty;
	Graphics g1, g2;
	Image buf1, buf2;

	// Images
	Image[] imgNumbers = new Image[5];
	Image imgMap1, imgMap2, imgGrey, imgMy1, imgMy2, imgMy3, imgOp1, imgOp2;

	// +colorMode

	Image imgE1, imgE2, imgE3, imgE4;

	// Graphic parameters
	int offsetX, offsetY, cell, ships;

	// draws my board with the hit animation, or the opponent's board with the aiming cursor
	protected void paint(Graphics g) {
		switch (game.turnPhase) {
		// player turn - paint buf1

		case 1:
			if (ready)
				drawMyBoard();

			g.setColor(0, 0, 0);

			g.drawImage(buf1, 0, 0, Graphics.LEFT | Graphics.TOP);
			// draw explosion if there is animFrame

			if ((game.animFrame > 0) && (colorMode)) {
				switch (game.animFrame) {
				case 1:
					// Each explosion frame is centred on the hit cell. For the 8-pixel frame with
					// cell 6 the shift is (6-8)/2 = -1, so hitRow 2 and offsetX 9 give x = 12 + 9
					// - 1 = 20; hitRow sets x and hitCol sets y.
					g.drawImage(imgE1, game.hitRow * cell + offsetX + (cell - 8)
							/ 2, game.hitCol * cell + offsetY + (cell - 8) / 2,
							Graphics.LEFT | Graphics.TOP);
					break;

				case 2:
					g.drawImage(imgE2, game.hitRow * cell + offsetX + (cell - 12)
							/ 2, game.hitCol * cell + offsetY
							+ (cell - 12) / 2, Graphics.LEFT | Graphics.TOP);
					break;

				case 3:
					g.drawImage(imgE3, game.hitRow * cell + offsetX + (cell - 16)
							/ 2, game.hitCol * cell + offsetY
							+ (cell - 16) / 2, Graphics.LEFT | Graphics.TOP);
					break;

				case 4:
					g.drawImage(imgE4, game.hitRow * cell + offsetX + (cell - 16)
							/ 2, game.hitCol * cell + offsetY
							+ (cell - 16) / 2, Graphics.LEFT | Graphics.TOP);
					break;
				}
			}

			break;

		// opponent phase - draw buf2

		case 2:

			if (ready)
				drawOpponentBoard();

			// The colour set here is used by the cursor lines and frames drawn after the buffer.
			if (colorMode)
				g.setColor(0, 255, 0);
			else
				g.setColor(255, 255, 255);

			g.drawImage(buf2, 0, 0, Graphics.LEFT | Graphics.TOP);

			// draw cursor on top with pending X and Y

			if (game.phase == 1) {
				//x-
				if (game.pendingRow > 0)
					g.drawLine(offsetX, game.pendingCol * cell + offsetY + cell
							/ 2 - 1, game.pendingRow * cell + offsetX - 2,
							game.pendingCol * cell + offsetY + cell / 2 - 1);

				//x+
				if (game.pendingRow < 9)
					g.drawLine((game.pendingRow + 1) * cell + offsetX,
							game.pendingCol * cell + offsetY + cell / 2 - 1, 10
									* cell + offsetX, game.pendingCol * cell
									+ offsetY + cell / 2 - 1);

				//y-
				if (game.pendingCol > 0)
					g.drawLine(game.pendingRow * cell + offsetX + cell / 2 - 1,
							offsetY, game.pendingRow * cell + offsetX + cell
									/ 2 - 1, game.pendingCol * cell + offsetY
									- 2);
				
				//y+
				if (game.pendingCol < 9)
					g.drawLine(game.pendingRow * cell + offsetX + cell / 2 - 1,
							(game.pendingCol + 1) * cell + offsetY,
							game.pendingRow * cell + offsetX + cell / 2 - 1, 10
									* cell + offsetY - 1);

				// Two nested frames one pixel apart give a two-pixel border round the aimed cell.
				// The four lines above run through the cell's centre from the grid edge to the
				// outer frame, for example pendingRow 3 with cell 6 and offsetX 9 ends the left
				// line at x = 18 + 9 - 2 = 25.
				g.drawRect(game.pendingRow * cell + offsetX - 2,
						game.pendingCol * cell + offsetY - 2, cell + 2, cell + 2);
				g.drawRect(game.pendingRow * cell + offsetX - 1,
						game.pendingCol * cell + offsetY - 1, cell, cell);
			}

			break;
		}
	}

	//this is actually controlling the firing sequence on the battle board

	protected void keyPressed(int keyCode) {
		// paint skips redrawing tiles into the buffers while ready is false.
		ready = false;

		switch (keyCode) {
		case KEY_STAR:

			// The star key swaps which board paint shows, in any phase.
			if (game.turnPhase == 1)
				game.turnPhase = 2;
			else
				game.turnPhase = 1;

			repaint();
			break;

		case KEY_NUM5:

			// A shot is taken only while phase is 1 and the aimed enemy cell is still 0; phase 99
			// then blocks aiming and firing until phase is 1 again.
			if ((game.phase == 1)
					&& (game.enemyBoard[game.pendingRow][game.pendingCol] == 0)
					&& (game.phase == 1)) {

				game.fireShot();
				game.phase = 99;
			}

			break;

		case KEY_NUM2:

			// Cursor moves keep pendingRow and pendingCol within 0 to 9 and act only while phase
			// is 1.
			if ((game.pendingCol > 0) && (game.phase == 1)) {
				game.pendingCol--;
				repaint();
			}

			break;

		case KEY_NUM8:

			if ((game.pendingCol < 9) && (game.phase == 1)) {
				game.pendingCol++;
				repaint();
			}

			break;

		case KEY_NUM4:

			if ((game.pendingRow > 0) && (game.phase == 1)) {
				game.pendingRow--;
				repaint();
			}

			break;

		case KEY_NUM6:

			if ((game.pendingRow < 9) && (game.phase == 1)) {
				game.pendingRow++;
				repaint();
			}

			break;
		}

		ready = true;
	}

	public BattleCanvas(Duel duel) {

		ready = true;
		dirty = true;

		for (int count = 0; count < 5; count++) {
			try {
				imgNumbers[count] = Image.createImage("/img/num_" + count
						+ ".png");
			} catch (Exception e) {
			}
		}

		game = duel;
		colorMode = game.colorDisplay;

		// set offscreen buffers
		buf1 = Image.createImage(getWidth(), getHeight());
		// Both buffers cover the full screen and start white before the map images are drawn over
		// them.
		buf2 = Image.createImage(getWidth(), getHeight());

		g1 = buf1.getGraphics();
		g2 = buf2.getGraphics();

		g1.setColor(255, 255, 255);
		g2.setColor(255, 255, 255);

		g1.fillRect(0, 0, getWidth(), getHeight());
		g2.fillRect(0, 0, getWidth(), getHeight());

		// set scale
		if (getWidth() > 100 && getHeight() > 63)
			scale = 2;

		// Example: 128 by 128 passes both tests and ends at 3, 101 by 70 stops at 2, and any width
		// of 100 or less keeps 1.
		if (getWidth() > 100 && getHeight() > 79)
			scale = 3;

		switch (scale) {
		case 1:
			break;

		case 2:

			try {
				imgMap1 = Image.createImage("/img/my_map_2.png");
				imgMap2 = Image.createImage("/img/op_map_2.png");
				imgGrey = Image.createImage("/img/grey_3.png");
				imgMy1 = Image.createImage("/img/my_1_3.png");
				imgMy2 = Image.createImage("/img/my_2_3.png");
				imgMy3 = Image.createImage("/img/my_3_3.png");
				imgOp1 = Image.createImage("/img/op_1_3.png");
				imgOp2 = Image.createImage("/img/op_2_3.png");
				// a colour phone draws the hit animation at this size too
				if (colorMode) {
					imgE1 = Image.createImage("/img/exp_1_c.png");
					imgE2 = Image.createImage("/img/exp_2_c.png");
					imgE3 = Image.createImage("/img/exp_3_c.png");
					imgE4 = Image.createImage("/img/exp_4_c.png");
				}
			} catch (Exception e) {
			}

			// Scale 2 differs from 3 only in its images and a smaller top offset; board cell (x,
			// y) sits at x*cell+offsetX, y*cell+offsetY.
			offsetX = 9;
			offsetY = 2;
			cell = 6;
			break;

		case 3:

			try {
				if (colorMode) {
					imgMap1 = Image.createImage("/img/my_map_3_c.png");
					imgMap2 = Image.createImage("/img/op_map_3_c.png");
					imgGrey = Image.createImage("/img/grey_3_c.png");
					imgMy1 = Image.createImage("/img/my_1_3_c.png");
					imgMy2 = Image.createImage("/img/my_2_3_c.png");
					imgMy3 = Image.createImage("/img/my_3_3_c.png");
					imgOp1 = Image.createImage("/img/op_1_3_c.png");
					imgOp2 = Image.createImage("/img/op_2_3_c.png");
					imgE1 = Image.createImage("/img/exp_1_c.png");
					imgE2 = Image.createImage("/img/exp_2_c.png");
					imgE3 = Image.createImage("/img/exp_3_c.png");
					imgE4 = Image.createImage("/img/exp_4_c.png");
				} else {
					imgMap1 = Image.createImage("/img/my_map_3.png");
					imgMap2 = Image.createImage("/img/op_map_3.png");
					imgGrey = Image.createImage("/img/grey_3.png");
					imgMy1 = Image.createImage("/img/my_1_3.png");
					imgMy2 = Image.createImage("/img/my_2_3.png");
					imgMy3 = Image.createImage("/img/my_3_3.png");
					imgOp1 = Image.createImage("/img/op_1_3.png");
					imgOp2 = Image.createImage("/img/op_2_3.png");
				}
			} catch (Exception e) {
			}

			offsetX = 9;
			offsetY = 9;
			cell = 6;
			break;
		}

		// draw both board backgrounds, then my ships
		g1.drawImage(imgMap1, 0, 0, Graphics.LEFT | Graphics.TOP);
		g2.drawImage(imgMap2, 0, 0, Graphics.LEFT | Graphics.TOP);
		// Only my ships are drawn now; enemy tiles enter buf2 when paint runs for turnPhase 2.
		drawMyBoard();
	}

	/**
	 * Tiles are drawn over whatever buf1 already holds and nothing is erased, so a cell's image
	 * changes only by being covered. Values 1, 2 and 3 pick imgMy1 to imgMy3, any other value
	 * draws nothing, and the first index is the column.
	 */
	public void drawMyBoard() {
		dirty = true;

		g1.setColor(0, 0, 0);

		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++) {
				if (game.ownBoard[x][y] == 1)
					g1.drawImage(imgMy1, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);

				if (game.ownBoard[x][y] == 2)
					g1.drawImage(imgMy2, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);

				if (game.ownBoard[x][y] == 3)
					g1.drawImage(imgMy3, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);
			}
	}

	/**
	 * Same overlay rule on buf2 for enemyBoard values 1 and 2; 0 marks a cell not yet fired at,
	 * which keyPressed requires before firing.
	 */
	public void drawOpponentBoard() {
		dirty = true;

		g2.setColor(255, 255, 255);

		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++) {
				if (game.enemyBoard[x][y] == 1)
					g2.drawImage(imgOp1, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);

				if (game.enemyBoard[x][y] == 2)
					g2.drawImage(imgOp2, x * cell + offsetX, y * cell + offsetY,
							Graphics.LEFT | Graphics.TOP);
			}
	}
}
