/*
 * Shows the party's quest log as one scrollable block of wrapped text under a fixed 30-pixel title
 * bar. The constructor turns each quest id in party.questLog into a Quest, using the DataReader
 * from Quest.create and caching each Quest in the shared Quest.cache. It joins the quest texts
 * into numbered entries that GameScreen.wrapText splits to fit the panel. paint draws the visible
 * slice of those lines, and onKey moves the slice.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuestListPanel extends Widget {
    private GameScreen screen;
    private GameCanvas2 party;
    private String title = "任务列表";
    private Sprite arrowUp;
    private Sprite arrowDown;
    private String[] lines;
    private int lineHeight = GameScreen.fontHeight + 2;
    private int visibleLines;
    private int scrollOffset;
    private DataReader questData;

    public QuestListPanel(GameCanvas2 party, GameScreen screen, int panelWidth, int panelHeight) {
        this.screen = screen;
        this.party = party;
        this.setSize(panelWidth, panelHeight);
        Sprite.load("arrow", null, false, (byte)0);
        this.arrowUp = Sprite.copyOrGet("arrowup", false);
        this.arrowDown = Sprite.copyOrGet("arrowdown", false);
        // questData has no initializer, so this test is true in the constructor and Quest.create
        // runs once per panel.
        if (this.questData == null) {
            this.questData = Quest.create();
        }

        // Discarding the shared cache makes every quest be rebuilt from questData each time a
        // panel is built.
        if (Quest.cache != null) {
            Quest.cache.clear();
            Quest.cache = null;
        }

        String text = "";

        // Slots are filled from the start; a zero ends the list
        for(int index = 0; index < this.party.questLog.length && this.party.questLog[index] != 0; ++index) {
            // The reader is queried with the quest id's decimal text.
            String[] questText = this.questData.lookup(this.party.questLog[index] + "");
            byte questId = this.party.questLog[index];

            try {
                if (Quest.cache == null) {
                    Quest.cache = new Hashtable();
                }

                // Entries are stored under a new Byte but read back with a GameCanvas2.byteCache
                // key, so the text line below finds them only when the two keys compare equal.
                Byte key = new Byte(questId);
                if (!Quest.cache.containsKey(key)) {
                    Quest quest = new Quest(questId, questText);
                    Quest.cache.put(key, quest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each entry is labelled with its 1-based position; the trailing newline keeps quests
            // on separate lines after wrapping.
            text = text + "任务" + (index + 1) + ":" + ((Quest)Quest.cache.get(GameCanvas2.byteCache[this.party.questLog[index]])).text + "\n";
        }

        // Lines that fit below the title bar after both paddings. For example, height 200, padding
        // 5 and font 16 (line height 18) give 160 / 18 = 8.
        this.visibleLines = (panelHeight - 30 - this.padding - this.padding) / this.lineHeight;
        this.scrollOffset = 0;
        if (text != null) {
            Vector wrapped = new Vector();
            // The wrapping width is the panel width minus both margins.
            GameScreen.wrapText(wrapped, text, panelWidth - this.margin - this.margin);
            this.lines = new String[wrapped.size()];
            wrapped.copyInto(this.lines);
        } else {
            this.lines = null;
        }
    }

    public final void release() {
        this.arrowUp = null;
        this.arrowDown = null;
        this.questData = null;
    }

    public final void paint(Graphics graphics) {
        this.party.paint(graphics);
        this.drawFrame(ListMenu.startX, ListMenu.startY, this.width, 30, graphics);
        this.drawFrame(ListMenu.startX, ListMenu.startY + 30, this.width, this.height - 30, graphics);
        int left = ListMenu.startX;
        int top = ListMenu.startY;
        byte anchor = 20;
        // Resets the clip to the full screen before drawing text, so a narrower clip left by
        // earlier drawing cannot cut the lines.
        graphics.setClip(0, 0, this.screen.getWidth(), this.screen.getHeight());
        // Centers the title. x is half the panel width minus half the measured text width; y is
        // the bar's middle (15) minus half the font height.
        GameScreen.drawWhiteText(this.title, left + (this.width >> 1) - (GameScreen.measureText(this.title) >> 1), top + 15 - (GameScreen.fontHeight >> 1), 16777215, 4066565, anchor, graphics);
        int lineY = ListMenu.startY + 30 + this.padding;

        // Draws from scrollOffset until the panel is full or the lines run out, stepping down by
        // lineHeight.
        for(int line = this.scrollOffset; line < this.scrollOffset + this.visibleLines && line < this.lines.length; ++line) {
            GameScreen.drawWhiteText(this.lines[line], ListMenu.startX + this.margin, lineY, 16777215, 4066565, anchor, graphics);
            lineY += this.lineHeight;
        }

        // Arrows appear only while lines are hidden above or below the window.
        if (this.scrollOffset != 0) {
            this.arrowUp.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + 30 + this.padding + 3, graphics);
            this.arrowUp.nextFrame();
        }

        if (this.scrollOffset + this.visibleLines < this.lines.length) {
            this.arrowDown.paintFrame(ListMenu.startX + (this.width >> 1) - 2, ListMenu.startY + this.height - 3, graphics);
            this.arrowDown.nextFrame();
        }

    }

    public final boolean containsPoint(int pointX, int pointY) {
        return false;
    }

    public final void onKey(int key) {
        if (!this.debounceKey(key)) {
            if (key == 1) {
                // Key 1 scrolls up as far as the first line. Key 2 scrolls down only while lines
                // remain below, so scrolling stops when the last line reaches the bottom.
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                }
            } else if (key == 2 && this.scrollOffset + this.visibleLines < this.lines.length) {
                ++this.scrollOffset;
            }

        }
    }
}
