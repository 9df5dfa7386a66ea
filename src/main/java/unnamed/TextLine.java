package unnamed;

import java.util.Vector;

/**
 * Wraps one coloured run of text so that it continues on the text box line where the previous run
 * ended. The constructor places the first piece in the width left over, wraps the rest at the full
 * inner width, and records where the run ends and how much room it leaves for the next run.
 * assignLineNumbers then numbers the wrapped lines, and toString lists them with their numbers.
 */
final class TextLine {
   String[] lines;
   int color;
   int endX;
   int spaceLeft;
   int[] lineNumbers;

   TextLine(TextBox textBox, int color, String content, int prevSpaceLeft, int prevEndX, int wrapWidth) {
      this.color = color;
      Vector wrapped = new Vector();
      String firstWrapped = null;
      // Less than 12 pixels left counts as a full line, so the whole run wraps at the inner width:
      // wrapWidth minus two margins minus 2.
      if (prevSpaceLeft < 12) {
         GameScreen.wrapText(wrapped, content, wrapWidth - (TextBox.getMargin() << 1) - 2);
      } else {
         GameScreen.wrapText(wrapped, content, prevSpaceLeft);
         firstWrapped = (String)wrapped.elementAt(0);
      }

      if (prevSpaceLeft < 12) {
         this.lines = new String[wrapped.size()];
         wrapped.copyInto(this.lines);
      } else if (wrapped.size() > 1) {
         // Only the first piece goes into the leftover space; the remainder is wrapped again at
         // the full inner width.
         content = content.substring(firstWrapped.length(), content.length());
         wrapped.removeAllElements();
         wrapped.addElement(firstWrapped);
         GameScreen.wrapText(wrapped, content, wrapWidth - (TextBox.getMargin() << 1) - 2);
         this.lines = new String[wrapped.size()];
         wrapped.copyInto(this.lines);
      } else {
         this.lines = new String[]{firstWrapped};
      }

      // A trailing newline sets endX to wrapWidth, so spaceLeft goes negative and is cut to 0,
      // e.g. 200 - 200 - 8 - 2 = -10 with a margin of 4.
      if (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
         this.endX = wrapWidth;
      } else if (this.lines.length == 1) {
         // A run that fits on one line continues from prevEndX, so its width is added to it.
         this.endX = GameScreen.getTextWidth(this.lines[this.lines.length - 1]) + prevEndX;
      } else {
         this.endX = GameScreen.getTextWidth(this.lines[this.lines.length - 1]);
      }

      this.spaceLeft = wrapWidth - this.endX - (TextBox.getMargin() << 1) - 2;
      if (this.spaceLeft < 12) {
         this.spaceLeft = 0;
         this.endX = 0;
      }

   }

   public final String toString() {
      // assignLineNumbers must run first; each line shows as "number:text", and the result ends
      // with a space.
      String result = this.lineNumbers[0] + ":" + this.lines[0];

      for(int i = 1; i < this.lines.length; ++i) {
         result = result + "\n" + this.lineNumbers[i] + ":" + this.lines[i];
      }

      return result + " ";
   }

   final int assignLineNumbers(int startLineNum) {
      this.lineNumbers = new int[this.lines.length];

      for(int i = 0; i < this.lines.length; ++i) {
         this.lineNumbers[i] = startLineNum++;
      }

      // The returned number is for the next run's first line: it is reused when this run's last
      // line still has room, e.g. start 5 with 3 lines gives 5, 6, 7 and returns 7, or 8 if the
      // line is full.
      return this.spaceLeft == 0 ? startLineNum : startLineNum - 1;
   }
}
