package unnamed;

import java.util.Vector;

final class TextLine {
   String[] lines;
   int index;
   int height;
   int padding;
   int[] lineNumbers;

   TextLine(TextBox textBox, int index, String content, int wraplen, int margin, int spottype) {
      this.index = index;
      Vector wrapped = new Vector();
      String firstWrapped = null;
      if (wraplen < 12) {
         GameScreen.wrapText(wrapped, content, spottype - (TextBox.getMargin() << 1) - 2);
      } else {
         GameScreen.wrapText(wrapped, content, wraplen);
         firstWrapped = (String)wrapped.elementAt(0);
      }

      if (wraplen < 12) {
         this.lines = new String[wrapped.size()];
         wrapped.copyInto(this.lines);
      } else if (wrapped.size() > 1) {
         content = content.substring(firstWrapped.length(), content.length());
         wrapped.removeAllElements();
         wrapped.addElement(firstWrapped);
         GameScreen.wrapText(wrapped, content, spottype - (TextBox.getMarginLeft() << 1) - 2);
         this.lines = new String[wrapped.size()];
         wrapped.copyInto(this.lines);
      } else {
         this.lines = new String[]{firstWrapped};
      }

      if (content.length() > 0 && content.charAt(content.length() - 1) == '\n') {
         this.height = spottype;
      } else if (this.lines.length == 1) {
         this.height = GameScreen.getTextWidth(this.lines[this.lines.length - 1]) + margin;
      } else {
         this.height = GameScreen.getTextWidth(this.lines[this.lines.length - 1]);
      }

      this.padding = spottype - this.height - (TextBox.getMarginTop() << 1) - 2;
      if (this.padding < 12) {
         this.padding = 0;
         this.height = 0;
      }

   }

   public final String toString() {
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

      return this.padding == 0 ? startLineNum : startLineNum - 1;
   }
}
