/*
 * Shows a feed of wrapped text lines that rise from below the middle of the screen, each line
 * dropped once it reaches the middle. addMessage wraps incoming text into lines, appends each line
 * with its arrival time and resets the scroll start. paint hands up to visibleCount lines to
 * drawLines, which moves the scroll, draws the lines and removes the head line. items and
 * timestamps are kept in step, with one entry each per line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatPanel extends Widget {
   Vector items;
   private Vector timestamps;
   /**
    * Vertical pitch of one line: the font height plus a 2 pixel gap.
    */
   private int lineSpacing = GameScreen.fontHeight + 2;
   private int speakerIndex;
   /**
    * addMessage writes the speaker it receives into slot 3 and sets speakerIndex to 3.
    */
   private String[] speakerPrefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
   private int visibleCount = 8;
   /**
    * Y of the first drawn line; the head line leaves once this reaches half the screen height.
    */
   private int scrollY;
   private long lastScrollTime;

   public ChatPanel(GameScreen screen) {
      this.items = new Vector();
      this.timestamps = new Vector();
      this.setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
      this.setPosition(0, 0);
      GameScreen.font.stringWidth(this.speakerPrefixes[0]);
   }

   public final void onKey(int key) {
   }

   public final boolean containsPoint(int x, int y) {
      return false;
   }

   public final void addMessage(String text, String speaker) {
      this.speakerPrefixes[this.speakerIndex = 3] = speaker;
      Vector lines = new Vector();
      // The wrap width leaves 20 pixels, which matches the 10 pixel left inset used when drawing.
      GameScreen.wrapText(lines, text, this.width - 20);
      int count = lines.size();

      for(int i = 0; i < count; ++i) {
         this.items.addElement(lines.elementAt(i));
         this.timestamps.addElement(new Long(System.currentTimeMillis()));
      }

      this.lastScrollTime = System.currentTimeMillis();
      this.visibleCount = 5;
      // Restarts the feed five line pitches below the middle, e.g. screen height 320 and pitch 14
      // give 160 + 70 = 230.
      this.scrollY = (GameScreen.screenHeight >> 1) + this.lineSpacing * this.visibleCount;
   }

   private void drawLines(int startIndex, int count, Graphics g) {
      this.items.elementAt(0);
      int textX = this.x + 10;
      // lines scroll upward by one pixel every 100 ms until they reach the middle of the screen
      if (this.scrollY > GameScreen.screenHeight >> 1 && System.currentTimeMillis() - this.lastScrollTime >= 100L) {
         --this.scrollY;
         this.lastScrollTime = System.currentTimeMillis();
      }

      if (count == this.visibleCount) {
         // Shows only as many lines as have risen into view, e.g. with start 230, scrollY 216 and
         // pitch 14 this gives (230 - 216) / 14 = 1 line.
         count = ((GameScreen.screenHeight >> 1) + this.lineSpacing * this.visibleCount - this.scrollY) / this.lineSpacing;
      }

      for(int i = 0; i < count; ++i) {
         String line = (String)this.items.elementAt(i + startIndex);
         int textColor;
         // The last drawn line, and the first line once it is within one pitch of the middle, use
         // 14540253; every other line uses 16777215.
         if (i != count - 1 || i == this.items.size()) {
            if (this.scrollY <= (GameScreen.screenHeight >> 1) + this.lineSpacing && i == 0) {
               textColor = 14540253;
            } else {
               textColor = 16777215;
            }
         } else {
            textColor = 14540253;
         }

         GameScreen.drawColoredText(line, textX, this.lineSpacing * i + this.scrollY, textColor, 10066329, 20, g);
      }

      // When the top line reaches the middle, scrollY moves down one pitch while the head line and
      // its timestamp are removed, so the next line takes its place without a jump.
      if (this.scrollY <= GameScreen.screenHeight >> 1) {
         this.scrollY += this.lineSpacing;
         this.items.removeElementAt(0);
         this.timestamps.removeElementAt(0);
      }

   }

   public final void release() {
      // paint reads items, so it must not run after release.
      this.items = null;
      this.timestamps = null;
   }

   public final void paint(Graphics g) {
      if (this.items.size() > 0) {
         if (this.items.size() < this.visibleCount) {
            this.drawLines(0, this.items.size(), g);
         } else {
            this.drawLines(0, this.visibleCount, g);
         }

      }
   }
}
