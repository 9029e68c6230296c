package app.menu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

public final class MenuItem extends Command {
    /** Font to be used for drawing this {@link MenuItem} */
    Font f = Font.getDefaultFont();

    public MenuItem(String label, int commandType, int priority) {
        super(label, commandType, priority);
    }
}
