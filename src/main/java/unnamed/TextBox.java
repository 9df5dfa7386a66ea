package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TextBox.class
 * Renders multi-line text with:
 *   - in-text colour codes (#r = red, #w = white, any other code = black);
 *     text outside colour codes gets colour 0
 *   - smooth single-line scrolling
 *   - down-arrow indicator sprite when more text is below the fold
 */
public final class TextBox extends Widget {

    private TextLine          currentSegment = null;
    private GameScreen        canvas = null;
    private int               totalLines;
    private int               pageLines;
    /**
     * The line pitch is the font height plus 2 pixels. It sets both the box height and the step
     * between drawn lines.
     */
    private int               lineHeight = GameScreen.fontHeight + 2;
    private java.util.Vector  segments = null;

    private int               scrollOffset;
    private boolean           scrollingDown;
    private boolean           scrollingUp;
    /**
     * This equals the font height, so one paint call completes a whole row of scrolling.
     */
    private int               scrollStep = GameScreen.fontHeight;
    private int               scrollTop;

    /**
     * Static, so every TextBox shares this sprite, and release on any box clears it for all of
     * them.
     */
    private static Sprite     arrowDownIcon = null;
    private Image             icon = null;
    private int               iconSide = -1;          // -1 none, 0 left inset, else right inset

    private GameCanvas2       screen;                 // optional backdrop scene

    public TextBox(GameScreen canvas, int width, int height) {
        super();
        this.canvas = canvas;
        setSize(width, height);
    }

    /** With scene backdrop */
    public TextBox(GameScreen canvas, int width, int height, GameCanvas2 screen) {
        super();
        this.canvas = canvas;
        this.screen = screen;
        setSize(width, height);
    }

    /** Full screen */
    public TextBox(GameScreen canvas) {
        super();
        this.canvas = canvas;
        setSize(GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
    }

    /**
     * setText(String, int)
     * Parses a mixed-colour string into TextLine segments. Sets the text
     * box's height so that the given number of lines fits between the padding
     * (at the top and bottom), capped at the screen height.
     *
     * Colour codes: '#' followed by 'r' (red) or 'w' (white) sets the segment
     * colour (any other code gives black), and the segment runs to the next '#'.
     *
     * If an exception occurs during processing, a fallback single segment is
     * rebuilt using the original, unprocessed text so the user still sees
     * *something*.
     */
    public final void setText(String text, int lines) {
        String   original = new String(text);
        // This is the width available for wrapping; an icon on either side takes its width off.
        int      wrapWidth = this.width;

        if (this.iconSide != -1) {
            wrapWidth = this.width - this.icon.getWidth();
        }

        try {
            if (this.segments == null) {
                this.segments = new java.util.Vector();
            } else {
                this.segments.removeAllElements();
            }

            this.pageLines = lines;
            // The height is the requested lines plus padding above and below plus 2 border pixels.
            // For example, 5 lines at lineHeight 14 with padding 6 give 70 + 12 + 2 = 84.
            int requested = this.pageLines * this.lineHeight + (padding << 1) + 2;

            // The height is capped at the screen height, and pageLines shrinks to what fits. For
            // example, a height of 80 gives (80 - 14) / 14 = 4 lines.
            if (requested > GameScreen.getScreenHeight()) {
                requested = GameScreen.getScreenHeight();
                this.pageLines = (requested - ((padding << 1) + 2)) / this.lineHeight;
            }

            setSize(this.width, requested);

            // Segment parsing loop
            TextLine prev = null;
            try {
                int hashIndex;
                while ((hashIndex = text.indexOf('#')) != -1) {
                    // Text preceding this colour code becomes its own segment
                    if (hashIndex != 0) {
                        // Each segment starts where the previous one ended (its spaceLeft and
                        // endX), so colour changes can share a wrapped line.
                        prev = new TextLine(this,
                                0,
                                text.substring(0, hashIndex),
                                prev == null ? 0 : prev.spaceLeft,
                                prev == null ? 0 : prev.endX,
                                wrapWidth);
                        this.segments.addElement(prev);
                    }

                    // Decode colour code that follows '#'
                    char code = text.charAt(hashIndex + 1);
                    int  colour = 0;

                    switch (code) {
                        case 'r': colour = 0xff0000; break;
                        case 'w': colour = 0xffffff; break;
                        default:  colour = 0x000000; break; // 'b' and unknown codes
                    }

                    // Walk past colour code, scan for terminating '#'
                    text = text.substring(hashIndex + 2, text.length());
                    // With no closing '#', endIndex is -1 and substring throws, which leaves the
                    // loop through the catch below.
                    int endIndex = text.indexOf('#');

                    prev = new TextLine(this,
                            colour,
                            text.substring(0, endIndex),
                            prev == null ? 0 : prev.spaceLeft,
                            prev == null ? 0 : prev.endX,
                            wrapWidth);
                    this.segments.addElement(prev);

                    // Skip terminator, loop to next segment
                    text = text.substring(endIndex + 1, text.length());
                }
            } catch (Exception ex) {
                // A malformed colour code stops parsing; the remaining text is added below
                ex.printStackTrace();
            }

            // Trailing plain-text segment
            if (text != null && text.length() > 0) {
                TextLine tail = new TextLine(this,
                        0,
                        text,
                        prev == null ? 0 : prev.spaceLeft,
                        prev == null ? 0 : prev.endX,
                        wrapWidth);
                this.segments.addElement(tail);
            }

            int index = 0;
            TextLine last = null;
            for (int i = 0; i < this.segments.size(); i++) {
                last = (TextLine) this.segments.elementAt(i);
                // assignLineNumbers numbers this segment's lines from index on and returns the
                // next free number, so numbering runs on across segments.
                index = last.assignLineNumbers(index);
            }

            // A last line that still has space left has been started but not yet counted, so it is
            // added to the total.
            if (last != null && last.spaceLeft > 0) {
                index++;
            }

            this.totalLines = index;
            if (this.totalLines > this.pageLines) {
                // Arrow sprites are loaded only when the text overflows one page.
                Sprite.load("arrow", null, false, (byte) 0);
                Sprite.copyOrGet("arrowup", false);
                arrowDownIcon = Sprite.copyOrGet("arrowdown", false);
            }

        } catch (Exception cleanupEx) {
            // Rebuild a single plain segment from the pristine original
            // string and finalise line count.
            cleanupEx.printStackTrace();

            this.segments = new java.util.Vector();
            // The fallback shows all the text, colour codes included, as one segment in colour 0.
            TextLine fallback = new TextLine(this, 0, original, 0, 0, wrapWidth);
            this.segments.addElement(fallback);

            int index = 0;
            TextLine last = null;
            for (int i = 0; i < this.segments.size(); i++) {
                last = (TextLine) this.segments.elementAt(i);
                index = last.assignLineNumbers(index);
            }

            if (last != null && last.spaceLeft > 0) {
                index++;
            }

            this.totalLines = index;
            if (this.totalLines > this.pageLines) {
                Sprite.load("arrow", null, false, (byte) 0);
                Sprite.copyOrGet("arrowup", false);
                arrowDownIcon = Sprite.copyOrGet("arrowdown", false);
            }
        }
    }

    /**
     * onKey(int key)
     * Responds to:
     *   2 or 16 -> scroll down a line
     *   1       -> scroll up a line
     */
    public final void onKey(int key) {
        // A held key is ignored for 300 ms after its first press, then passes on every call.
        if (debounceKey(key)) {
            return;
        }

        if (key == 2 || key == 0x10) {
            // This only starts the scroll; paint moves scrollTop. Scrolling down stops once the
            // last page is shown.
            if (this.scrollTop < this.totalLines - this.pageLines) {
                this.scrollingDown = true;
            }
        } else if (key == 1) {
            if (this.scrollTop > 0) {
                this.scrollingUp = true;
            }
        }
    }

    public final boolean isAtEnd() {
        // Also true when the whole text fits one page, since the right side is then zero or
        // negative.
        return this.scrollTop >= this.totalLines - this.pageLines;
    }

    public final void release() {
        this.segments = null;
        arrowDownIcon = null;
        this.icon = null;
    }

    /**
     * Always false, so handlePointer reports no hit while this box has focus.
     */
    public final boolean containsPoint(int x, int y) {
        return false;
    }

    /**
     * paint(Graphics)
     * Draws the window frame around the text area, walks every wrapped line
     * and blits it (with scroll offset), and paints the down-arrow sprite when
     * more text exists below.
     */
    public final void paint(Graphics graphics) {
        if (this.screen != null) {
            this.screen.paint(graphics);
        }

        drawFrame(this.x, this.y, this.width, this.height, graphics);

        int extraInset = 0;
        if (this.iconSide == 0) {
            extraInset = this.icon.getWidth();
        }

        int textX = this.x + 1 + margin + extraInset;
        int textY = this.y + 1 + padding;
        graphics.setClip(textX, textY, this.width - (margin << 1) - 2,
                this.height - (padding << 1) - 2);

        int segCount = this.segments.size();
        // A positive scrollOffset lifts the lines while scrolling down; a negative one lowers them
        // while scrolling up.
        int drawY = textY - this.scrollOffset;
        int drawX = textX;

        for (int s = 0; s < segCount; s++) {
            this.currentSegment = (TextLine) this.segments.elementAt(s);
            int lineCount = this.currentSegment.lineNumbers.length;
            graphics.setColor(this.currentSegment.color);

            int anyVisible = 0;
            int rightmostX = drawX;

            for (int l = 0; l < lineCount; l++) {
                // Lines outside the page window are skipped without advancing drawY, so the first
                // visible line lands at textY.
                if (this.currentSegment.lineNumbers[l] < this.scrollTop
                        || this.currentSegment.lineNumbers[l] >= this.scrollTop + this.pageLines) {
                    continue;
                }

                // Anchor 20 is top-left.
                GameScreen.drawColoredText(this.currentSegment.lines[l], drawX, drawY,
                        this.currentSegment.color, 0x3e0d05, 20, graphics);

                anyVisible = 1;
                rightmostX = drawX;
                drawX = textX;
                drawY += this.lineHeight;
            }

            // If this segment ends mid-line, the next segment should continue on
            // the same y-line starting after this segment's last visible glyph.
            if (anyVisible != 0 && this.currentSegment.spaceLeft > 0) {
                drawY -= this.lineHeight;
                // For example, a last line drawn at x 13 that is 40 pixels wide makes the next
                // segment start at x 53.
                drawX = rightmostX
                        + GameScreen.getTextWidth(this.currentSegment.lines[lineCount - 1]);
            }
        }

        // Smooth scroll animation — each tick advances one scrollStep; when we've
        // moved by a full font height, scrollTop advances one row.
        if (this.scrollingDown) {
            // Because scrollStep equals fontHeight, the first tick already reaches the limit, so
            // each key press moves scrollTop by exactly one row.
            this.scrollOffset += this.scrollStep;
            if (this.scrollOffset >= GameScreen.fontHeight) {
                this.scrollOffset = 0;
                this.scrollingDown = false;
                this.scrollTop++;
            }
        } else if (this.scrollingUp) {
            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset <= -GameScreen.fontHeight) {
                this.scrollOffset = 0;
                this.scrollingUp = false;
                this.scrollTop--;
            }
        }

        // The full-screen clip is restored so later drawing is not cut to the text area.
        graphics.setClip(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());

        // This condition implies totalLines > pageLines, which is the case in which setText loaded
        // arrowDownIcon.
        if (this.scrollTop + this.pageLines < this.totalLines) {
            arrowDownIcon.paintFrame(this.x + (this.width >> 1) - 2, this.y + this.height - 2, graphics);
            arrowDownIcon.nextFrame();
        }
    }

    static int getMargin() {
        return margin;
    }

}
