/*
 * Draws a soft-key menu over a Canvas and turns key and pointer events into CommandListener calls.
 * paint draws both soft-key labels and, while open, a popup list above them, walking any chain of
 * sub-menus. Sizes computed while painting are reused by pointerPressed, so its hit tests depend
 * on an earlier paint.
 */
package app.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Menu {

	/**
	 * Not final: once -21 or -22 arrives, keyPressed switches both soft-key codes for every Menu,
	 * and -6 and -7 stop counting as soft keys.
	 */
	private static int _LEFT_SOFT_ = -6,
			_RIGHT_SOFT_ = -7;
	private static int _BACK_ = -8,
			_CLEAR_ = -11;

	// Private properties
	private String left = null; // Label of the primary command
	private boolean open = false; // Whether menu open
	private int index = 0; // Index of selected item
	private Vector /* of MenuItem */ items = new Vector();

	private Font font = null; // used to draw the soft key labels
	private int RH = 0, fh = 0; // row height and font height
	private Canvas canvas = null; // menu is tied to a particular Canvas
	private Menu subMenu = null;
	private MenuItem primary = null;
	private CommandListener cl; // Command Listener
	/**
	 * width only grows, to the widest label plus 8 in openMenu; height and limit are set in
	 * drawMenu, and limit stays 0 until the first paint.
	 */
	private int width, height, limit;
	private String caption = null;
	private boolean showSelected = true;

	// Static properties
	private static Image scrollUpDown = null;
	/**
	 * When true the Menu label is drawn and handled on the left soft key and the primary command
	 * on the right; false mirrors both.
	 */
	private static boolean swapSoftKeys = true;
	private static int softkeyRowHeight = 0;
	private static boolean enabled = true;

	/**
	 * Creates an empty {@link Menu} for the given canvas.
	 */
	public Menu(Canvas mc) {
		canvas = mc;
	}

	public final void addCommand(MenuItem c) {

		// Only the first command whose priority number equals Command.SCREEN becomes primary;
		// every later one, even with that priority, is listed as an item.
		if (primary == null && c.getPriority() == Command.SCREEN) {
			// Latest command is marked as primary
			if (primary != null /* Ok, its a replacement .. be cool */) {
				items.addElement(primary);
			}
			primary = c;
			left = primary.getLabel();
		} else {
			items.addElement(c);
		}
	}

	public final void removeCommand(MenuItem cmd) {
		if (cmd == primary) {
			primary = null;
			left = null;
		} else {
			items.removeElement(cmd);
		}
	}

	public final void setCommandListener(CommandListener cl) {
		if (enabled) {
			this.cl = cl;
		} else {
			canvas.setCommandListener(cl);
		}
	}

	/*
	 * ======================= DRAWING MENU =====================================
	 */

	public final void paint(Graphics g) {
		if (enabled) {
			if (items.size() > 0) {
				drawMenu(g, 0, 0, -1);
			}
		}
	}

	private final static void drawLabel(Graphics g, String label, int X, int Y,
			int bgColor, int color, int alignment, boolean popup) {

		if (label != null) {
			if (popup) {
				int x = X - 2;
				int h = g.getFont().getHeight();
				int l = g.getFont().stringWidth(label);
				g.setColor(0x808080);
				if ((alignment & Graphics.RIGHT) != 0) {
					x -= l;
				}
				g.fillRoundRect(x - 2, Y, l + 6, h, 5, 5);
				g.setColor(0x000000);
				g.drawRoundRect(x - 2, Y, l + 6, h, 5, 5);
			}
			g.setColor(bgColor);
			g.drawString(label, X + 1, Y + 1, alignment);
			g.setColor(color);
			g.drawString(label, X, Y, alignment);
		}
	}

	private void drawMenu(Graphics g, int depth, int pX, int oY) {

		Menu current = this;

		// Walks this menu and then each sub-menu in turn instead of recursing; pX becomes the
		// parent's width and depth grows by one per level.
		while (true) {

			if (current.font == null) {

				current.font = Font.getDefaultFont();
				current.fh = current.font.getHeight();
				current.RH = current.fh + 2;
				current.limit = current.canvas.getHeight() - current.RH - 4;
			}

			// Set font for drawing menu

			g.setFont(current.font);

			softkeyRowHeight = current.fh + 2;

			// Draw the Labels at the bottom
			String left = "Menu", right = null;

			// A single item replaces the Menu label with its own, because openMenu fires a lone
			// item instead of opening.
			if (current.items.size() == 1 && current.showSelected) {
				left = ((MenuItem) (current.items.elementAt(0))).getLabel();
			} else if (current.items.size() == 0) {
				left = "";
			}

			if (current.open) {
				right = "Cancel";
			} else if (current.left != null) {
				right = current.left;
			}

			if (!swapSoftKeys) {
				String temp = left;
				left = right;
				right = temp;
			}
			drawLabel(g,
					right,
					current.canvas.getWidth() - 8,
					current.canvas.getHeight() - softkeyRowHeight + 3,
					0x666666,
					0xffffff,
					Graphics.TOP | Graphics.RIGHT,
					true);
			drawLabel(g,
					left,
					6,
					current.canvas.getHeight() - softkeyRowHeight + 3,
					0x666666,
					0xffffff,
					Graphics.TOP | Graphics.LEFT,
					true);

			if (!current.open) return;

			// Actual Drawing Of Menu

			current.height = current.items.size() * current.RH + 4;

			// Example: canvas height 320 and a 16 pixel font make RH and softkeyRowHeight 18,
			// three items give height 58, and at depth 0 the popup top is 320 - 1 - 58 - 0 - 18 =
			// 243. Each deeper level sits 4 pixels higher.
			int h = current.canvas.getHeight() - 1 - current.height - (depth << 2) - softkeyRowHeight;
			int w;
			// With the Menu key on the left the popup starts at pX and is pulled back so its right
			// edge stays on screen; otherwise it is right-aligned, shifted left by depth*3 and pX,
			// clamped at 0.
			if (swapSoftKeys) {
				w = pX;
				if (pX + current.width > current.canvas.getWidth()) {
					w = current.canvas.getWidth() - current.width;
				}
			} else {
				w = current.canvas.getWidth() - 1 - current.width - depth * 3 - pX;
				if (w < 0) w = 0;
			}

			if (oY != -1 && oY < h) h = oY;

			// Draw Box
			g.setColor(0xffffff);
			g.fillRoundRect(w, h, current.width, current.height, 2, 2);
			g.setColor(0x666666);
			g.drawRoundRect(w, h, current.width, current.height, 2, 2);
			g.setColor(0xcccccc);
			g.drawRoundRect(w + 1, h + 1, current.width - 2, current.height - 2, 2, 2);

			// Draw Shadow
			g.drawLine(w - 1, h, w - 1, h + current.height - 1);
			g.drawLine(w + current.width, h, w + current.width, h + current.height - 1);
			g.drawLine(w, h - 1, w + current.width - 1, h - 1);
			g.drawLine(w, h + current.height, w + current.width - 1, h + current.height);

			oY = -1;

			h += 2;
			for (int i = 0; i < current.items.size(); i++) {

				MenuItem c = (MenuItem) current.items.elementAt(i);

				boolean sel = current.index == i;

				g.setFont(c.f);
				int rh = c.f.getHeight() + 2;
				if (sel) { // Draw Selected Bar
					g.setColor(0xa0a0a0);
					g.fillRect(w + 3, h, current.width - 5, rh);
				}
				g.setColor(0);
				g.drawString(c.getLabel(), w + 4, h + 1, Graphics.LEFT | Graphics.TOP);
				if (current.subMenu == null) oY = h;
				h += current.RH;
			}

			if (current.subMenu == null) {

				break;
			}
			pX = current.width;
			current = current.subMenu;
			depth++;
		}
	}

	private void openMenu() {
		if (items.size() == 1) {

			if (cl != null) cl.commandAction((MenuItem) items.elementAt(0), canvas);

		} else {

			open = true;
			for (int i = 0; i < items.size(); i++) {
				MenuItem c = (MenuItem) items.elementAt(i);

				int w = c.f.stringWidth(c.getLabel()) + 8;

				if (width < w) width = w;
			}
			canvas.repaint();
		}
	}

	/*
	 * ======================= EVENT HANDLING =====================================
	 */

	/**
	 * <p>
	 * Forward the {@link Canvas#pointerPressed(int, int)}
	 */
	public final boolean pointerPressed(int x, int y) {

		if (!enabled) {
			return false;
		}

		if (open) {

			if (subMenu != null) {
				subMenu.pointerPressed(x, y);
			} else {

				// Mirroring x lets the same x < width test work when the popup is right-aligned.
				if (!swapSoftKeys) x = canvas.getWidth() - x;
				int top = canvas.getHeight() - height - softkeyRowHeight;
				if (x < width && y > top) {
					// Picks the first row whose bottom reaches y; with top 244 and RH 18, a tap at
					// y 270 fails row 0 (bottom 262) and selects row 1 (bottom 280).
					for (int i = 0; i < items.size(); i++, top += RH) {
						if (top + RH >= y) {
							index = i;
							fireSelected();
							return true;
						}
					}
				} else
					open = false;
			}
		} else {

			// Below limit the tap is on the soft-key row; the half holding the Menu label opens
			// the menu, the other fires the primary command and still returns false.
			if (y > limit) {
				if (swapSoftKeys && x < canvas.getWidth() / 2 ||
						!swapSoftKeys && x > canvas.getWidth() / 2) {
					openMenu();
					canvas.repaint();
					return true;
				} else {
					if (cl != null && primary != null) {
						cl.commandAction(primary, canvas);
					}
				}
			}
		}
		return false;
	}

	private final void fireSelected() {
		MenuItem c = (MenuItem) items.elementAt(index);
		open = false;
		if (cl != null) {
			cl.commandAction(c, canvas);
		}
	}

	/**
	 * Menu key processing entry point.
	 * 
	 * @param firedActionId
	 *        key code of the event.
	 * @param firedKeyGameCode
	 *        game action matching, like Canvas.FIRE for example.
	 */
	public final boolean keyPressed(int firedActionId, int firedKeyGameCode) {

		// Returns before soft-key detection, so an empty menu never switches to the -21/-22 codes.
		if (items.size() == 0) {
			return false;
		}

		// Is it a soft key or a game action key?
		// Test this feature on your target device!!!
		if (firedActionId == _LEFT_SOFT_ || firedActionId == _RIGHT_SOFT_) {
			// Soft keys clear the game action so a device mapping them to FIRE or a direction does
			// not also move or fire the selection.
			firedKeyGameCode = 0;
		}
		// A navigation game action clears the key code, so it is not also matched as a soft or
		// back key below.
		if (firedKeyGameCode == Canvas.DOWN ||
				firedKeyGameCode == Canvas.RIGHT ||
				firedKeyGameCode == Canvas.UP ||
				firedKeyGameCode == Canvas.LEFT ||
				firedKeyGameCode == Canvas.FIRE) {
			firedActionId = 0;
		}
		// Alternative soft key codes
		if (firedActionId == -21 ||
				(firedActionId == -22 && _LEFT_SOFT_ != -21)) {
			_LEFT_SOFT_ = -21;
			_RIGHT_SOFT_ = -22;
		}

		if (!enabled) {
			return false;
		}

		if (open) {

			if (subMenu != null) {
				subMenu.keyPressed(firedActionId, firedKeyGameCode);

				// A closed sub-menu is dropped; when FIRE closed it, an item was chosen, so this
				// menu closes too.
				if (subMenu != null && !subMenu.open) {
					subMenu = null;
					if (firedKeyGameCode == Canvas.FIRE) {
						open = false;
					}
				}
				return true;
			}

			switch (firedKeyGameCode) {
			case Canvas.DOWN:
				index = (index + 1) % items.size();
				canvas.repaint();
				break;
			case Canvas.UP:
				// Adding items.size() keeps the operand non-negative so UP wraps: with 3 items,
				// index 0 gives (3 - 1) % 3 = 2.
				index = (items.size() + (index - 1)) % items.size();
				canvas.repaint();
				break;
			case Canvas.RIGHT:
			case Canvas.FIRE:
				fireSelected();
				canvas.repaint();
				break;
			case Canvas.LEFT:
				open = false;
				canvas.repaint();
				break;
			}

			if (firedActionId == _RIGHT_SOFT_ ||
					firedActionId == _LEFT_SOFT_ ||
					firedActionId == _BACK_) {
				open = false;
				canvas.repaint();
			}

		} else {
			// The left soft key returns false even after opening the menu or firing the primary
			// command; the right soft key returns true.
			if (firedActionId == _LEFT_SOFT_) {
				if (swapSoftKeys) {
					openMenu();
				} else if (primary != null && cl != null) {
					cl.commandAction(primary, canvas);
				}
				return false;
			} else if (firedActionId == _RIGHT_SOFT_) {
				if (!swapSoftKeys) {
					openMenu();
				} else if (primary != null && cl != null) {
					cl.commandAction(primary, canvas);
				}
			} else if (firedActionId == _BACK_ || firedActionId == _CLEAR_) {
				open = false;
				canvas.repaint();
			} else {
				return false;
			}
		}
		return true;
	}

}
