/*
 * Draws a skill-point panel: one line with the remaining points, a hint line, and eight skill
 * slots numbered 0 to 7. Slot 0 sits at the top centre, slots 1 to 3 run down the left side, slot
 * 4 is at the bottom centre, and slots 5 to 7 run up the right side. paint reads each slot's level
 * from slotLevels and marks selectedSlot with red corners. onKey moves selectedSlot around this
 * ring, and findSelectedSkillId maps it to the first id in skillTypes that belongs to that slot's
 * group. Level numbers come from a digit sheet that drawNumber loads on first use and drawDigits
 * cuts into glyphs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillPanel2 extends Widget
{

    private GameScreen gfx;
    private Backdrop backdrop;
    private Widget overlay;

    /**
     * Skill ids known to the actor, scanned in array order by findSelectedSkillId.
     */
    private byte[] skillTypes;
    /**
     * Level per slot, read at indexes 1 to 7, so it needs at least 8 entries; a level of 0 shows
     * the empty label and no number.
     */
    private byte[] slotLevels;
    public String hintText = "";
    /**
     * -1 means no slot is marked; no key in onKey moves away from -1, so a caller sets the first
     * slot through this public field.
     */
    public int selectedSlot;
    private int skillPoints;

    private Image[] numberImages;
    
    private Image cachedImage = null;
    /**
     * -1 makes drawNumber load the digit sheet on first use; 0 means the sheet is loaded.
     */
    private int imageState = -1;
    private Image digitSheet;
    private int digitWidth = 5;
    private int digitHeight = 8;

    public SkillPanel2(int x, int y, int width, int height, byte[] levels, byte[] skillTypes, byte actorId, int skillPoints, GameScreen screen, Backdrop backdrop, Widget overlay)
    {
        this.gfx = screen;
        this.backdrop = null;
        this.overlay = null;
        this.skillPoints = skillPoints;
        this.slotLevels = levels;
        this.skillTypes = skillTypes;
        setSize(width, height);
		setPosition(x, y);
        selectedSlot = -1;
    }

    public final void release()
    {
        
        numberImages = null;
        cachedImage = null;
    }

    public final void paint(Graphics g)
    {
        // A non-null overlay is painted instead of the backdrop, never together with it.
        if(overlay != null)
        {
            overlay.paint(g);
        } else
        if(backdrop != null)
        {
            backdrop.paint(g);
        }
        drawFrame(x, y, width, height, g);
        // size is the width of a fixed sample string; it serves as each slot's cell size and as
        // the unit of the whole layout.
        int size = GameScreen.getTextWidth("\u4E002");
        int layoutY = y;
        // Both header lines are placed at the panel's horizontal centre, with the remaining points
        // first and the hint one font height lower.
        GameScreen.drawWhiteText((new StringBuffer()).append("\u5269\u4F59\u6280\u80FD\u70B9\uFF1A").append(skillPoints).toString(), x + (width >> 1),  y + padding, 0xffffff, 0x3e0805, 17, g);
        GameScreen.drawWhiteText(hintText, x + (width >> 1),  y + padding + GameScreen.fontHeight, 0xffffff, 0x3e0805, 17, g);
        // Slots start three font heights below the padding, and slot 0 is drawn half a cell above
        // this line.
        layoutY += padding + GameScreen.fontHeight + GameScreen.fontHeight + GameScreen.fontHeight;
        // Slot 0 always shows the same label and no level number.
        GameScreen.drawColoredText("\u6280", x + (width >> 1),  layoutY - (size >> 1), 0xffffff, 0x3e0805, 17, g);
        if(selectedSlot == 0)
        {
            // Each marker spans one cell around the slot's centre, from half a cell left of it to
            // half a cell right, starting one pixel up and to the left.
            Widget.drawCorners(x + (width >> 1) - (size >> 1) - 1, (layoutY - (size >> 1)) - 1, (x + (width >> 1) + size) - (size >> 1), (layoutY - (size >> 1)) + size - 1, 0xff0000, g);
        }
        // Left-column slots are centred two cells left of the panel centre and right-column slots
        // two cells right; a zero level picks the empty label.
        GameScreen.drawColoredText(slotLevels[1] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) - (size << 1),  layoutY, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[1] != 0)
        {
            // The level number starts at the slot's right half-cell edge, half a cell plus 4
            // pixels below the label.
            drawNumber((new StringBuffer()).append(slotLevels[1]).append("").toString(), x + (width >> 1) - (size << 1) + (size >> 1), layoutY + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 1)
        {
            Widget.drawCorners((x + (width >> 1) - (size << 1) - (size >> 1)) - 1, layoutY - 1, ((x + (width >> 1)) - (size << 1) + size) - (size >> 1), (layoutY + size) - 1, 0xff0000, g);
        }
        GameScreen.drawColoredText(slotLevels[7] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) + (size << 1),  layoutY, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[7] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[7]).append("").toString(), x + (width >> 1) + (size << 1) + (size >> 1), layoutY + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 7)
        {
            Widget.drawCorners((x + (width >> 1) + (size << 1) - (size >> 1)) - 1, layoutY - 1, ((x + (width >> 1)) + (size << 1) + size) - (size >> 1), (layoutY + size) - 1, 0xff0000, g);
        }
        // Rows step down by half a cell plus 3 pixels. For example, with y 0, padding 4, font
        // height 16 and size 20, slot 0 is drawn at 42, slots 1 and 7 at 52, slots 2 and 6 at 78,
        // slots 3 and 5 at 104 and slot 4 at 114.
        layoutY += (size >> 1) + 3;
        GameScreen.drawColoredText(slotLevels[2] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) - (size << 1),  layoutY + (size >> 1) + 3, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[2] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[2]).append("").toString(), x + (width >> 1) - (size << 1) + (size >> 1), (layoutY + (size >> 1) + 3) + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 2)
        {
            Widget.drawCorners((x + (width >> 1) - (size << 1) - (size >> 1)) - 1, (layoutY + (size >> 1) + 3) - 1, ((x + (width >> 1)) - (size << 1) + size) - (size >> 1), ((layoutY + (size >> 1) + 3) + size) - 1, 0xff0000, g);
        }
        GameScreen.drawColoredText(slotLevels[6] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) + (size << 1),  layoutY + (size >> 1) + 3, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[6] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[6]).append("").toString(), x + (width >> 1) + (size << 1) + (size >> 1), (layoutY + (size >> 1) + 3) + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 6)
        {
            Widget.drawCorners((x + (width >> 1) + (size << 1) - (size >> 1)) - 1, (layoutY + (size >> 1) + 3) - 1, ((x + (width >> 1)) + (size << 1) + size) - (size >> 1), ((layoutY + (size >> 1) + 3) + size) - 1, 0xff0000, g);
        }
        layoutY += ((size >> 1) + 3) << 1;
        GameScreen.drawColoredText(slotLevels[3] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) - (size << 1),  layoutY + (size >> 1) + 3, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[3] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[3]).append("").toString(), x + (width >> 1) - (size << 1) + (size >> 1), (layoutY + (size >> 1) + 3) + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 3)
        {
            Widget.drawCorners((x + (width >> 1) - (size << 1) - (size >> 1)) - 1, (layoutY + (size >> 1) + 3) - 1, ((x + (width >> 1)) - (size << 1) + size) - (size >> 1), ((layoutY + (size >> 1) + 3) + size) - 1, 0xff0000, g);
        }
        // Slot 4 sits at the panel centre, half a cell below slots 3 and 5.
        GameScreen.drawColoredText(slotLevels[4] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1),  (layoutY + (size >> 1) + 3) + (size >> 1), 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[4] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[4]).append("").toString(), x + (width >> 1) + (size >> 1), (layoutY + (size >> 1) + 3) + size + 4, 0, 11, g);
        }
        if(selectedSlot == 4)
        {
            Widget.drawCorners((x + (width >> 1) - (size >> 1)) - 1, ((layoutY + (size >> 1) + 3) + (size >> 1)) - 1, ((x + (width >> 1)) + size) - (size >> 1), (((layoutY + (size >> 1) + 3) + (size >> 1)) - 1) + size, 0xff0000, g);
        }
        GameScreen.drawColoredText(slotLevels[5] == 0 ? "\u7A7A" : "\u6280", x + (width >> 1) + (size << 1),  layoutY + (size >> 1) + 3, 0xffffff, 0x3e0805, 17, g);
        if(slotLevels[5] != 0)
        {
            drawNumber((new StringBuffer()).append(slotLevels[5]).append("").toString(), x + (width >> 1) + (size << 1) + (size >> 1), (layoutY + (size >> 1) + 3) + (size >> 1) + 4, 0, 11, g);
        }
        if(selectedSlot == 5)
        {
            Widget.drawCorners((x + (width >> 1) + (size << 1) - (size >> 1)) - 1, (layoutY + (size >> 1) + 3) - 1, ((x + (width >> 1)) + (size << 1) + size) - (size >> 1), ((layoutY + (size >> 1) + 3) + size) - 1, 0xff0000, g);
        }
    }

    private void drawNumber(String s, int x, int y, int i, int count, Graphics g)
    {
        // "/num0.png" is split into 11 equal cells, e.g. a 55-pixel-wide sheet gives 5-pixel
        // digits.
        if(digitSheet == null || imageState != 0)
        {
            int capacity = 11;
            
            digitSheet = GameScreen.loadImage((new StringBuffer()).append("/num").append(0).append(".png").toString());
            digitWidth = digitSheet.getWidth() / capacity;
            digitHeight = digitSheet.getHeight();
            imageState = 0;
        }
        drawDigits(s, digitSheet, x, y, digitWidth, digitHeight, g);
    }

    /**
     * Draws each character by clipping to one cell and drawing the whole sheet shifted left by
     * that glyph's offset, e.g. '7' with 5-pixel cells shifts the sheet 35 pixels left.
     */
    private void drawDigits(String s, Image img, int x, int y, int digitW, int digitH, Graphics g)
    {
        int len = s.length();
        int srcX = 0;
        for(int i = 0; i < len; i++)
        {
            char c;
            if((c = s.charAt(i)) >= '0' && c <= '9')
            {
                // Digits use cells 0 to 9, '/' and '+' share cell 10, and '-' uses cell 11; any
                // other character repeats the previous glyph, or glyph 0 at the start.
                srcX = (c - 48) * digitW;
            } else
            if(c == '/' || c == '+')
            {
                srcX = digitW * 10;
            } else
            if(c == '-')
            {
                srcX = digitW * 11;
            }
            g.setClip(x, y, digitW, digitH);
            g.drawImage(img, x - srcX, y, 20);
            x += digitW;
        }
        // The clip is reset to the whole screen so later drawing is not confined to the last cell.
        g.setClip(0, 0, gfx.getWidth(), gfx.getHeight());
    }

    public final boolean containsPoint(int x, int y)
    {
		return false;
	}

    public final void onKey(int key)
    {
        // Keys that debounceKey consumes are ignored.
        if(debounceKey(key))
        {
            return;
        }
        // Key 1 climbs the side columns (3 to 2 to 1 and 5 to 6 to 7); from the top row, 1, 0 or 7
        // clears the selection, and slot 4 does not move.
        if(key == 1)
        {
            if(selectedSlot == 1 || selectedSlot == 0 || selectedSlot == 7)
            {
                selectedSlot = -1;
                return;
            }
            if(selectedSlot == 2)
            {
                selectedSlot = 1;
                return;
            }
            if(selectedSlot == 3)
            {
                selectedSlot = 2;
                return;
            }
            if(selectedSlot == 5)
            {
                selectedSlot = 6;
                return;
            }
            if(selectedSlot == 6)
            {
                selectedSlot = 7;
                return;
            }
        } else
        if(key == 2)
        {
            // Key 2 moves down the side columns (1 to 2 to 3 and 7 to 6 to 5); all other slots
            // stay put.
            if(selectedSlot == 1)
            {
                selectedSlot = 2;
                return;
            }
            if(selectedSlot == 2)
            {
                selectedSlot = 3;
                return;
            }
            if(selectedSlot == 6)
            {
                selectedSlot = 5;
                return;
            }
            if(selectedSlot == 7)
            {
                selectedSlot = 6;
                return;
            }
        } else
        if(key == 4)
        {
            // Key 4 moves leftward along the top row (7 to 0 to 1) and the bottom row (5 to 4 to
            // 3); all other slots stay put.
            if(selectedSlot == 7)
            {
                selectedSlot = 0;
                return;
            }
            if(selectedSlot == 0)
            {
                selectedSlot = 1;
                return;
            }
            if(selectedSlot == 5)
            {
                selectedSlot = 4;
                return;
            }
            if(selectedSlot == 4)
            {
                selectedSlot = 3;
                return;
            }
        } else
        if(key == 8)
        {
            // Key 8 moves the other way along the same rows, 1 to 0 to 7 and 3 to 4 to 5.
            if(selectedSlot == 1)
            {
                selectedSlot = 0;
                return;
            }
            if(selectedSlot == 0)
            {
                selectedSlot = 7;
                return;
            }
            if(selectedSlot == 3)
            {
                selectedSlot = 4;
                return;
            }
            if(selectedSlot == 4)
            {
                selectedSlot = 5;
                return;
            }
        }
    }

    /**
     * Slot 0 always gives 1. Each other slot accepts four ids and returns the first entry of
     * skillTypes in its set; the result is -1 if nothing matches or no slot is selected. For
     * example, slot 1 with skillTypes {3, 9, 2} returns 9.
     */
    public final int findSelectedSkillId()
    {
        if(selectedSlot == 0)
        {
            return 1;
        }
        if(selectedSlot == 1)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                // The id sets of slots 1 to 7 do not overlap, so any id belongs to at most one
                // slot.
                if(skillTypes[i] == 2 || skillTypes[i] == 9 || skillTypes[i] == 20 || skillTypes[i] == 27)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 2)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 4 || skillTypes[i] == 14 || skillTypes[i] == 22 || skillTypes[i] == 29)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 3)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 6 || skillTypes[i] == 16 || skillTypes[i] == 24 || skillTypes[i] == 31)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 4)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 8 || skillTypes[i] == 18 || skillTypes[i] == 26 || skillTypes[i] == 33)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 5)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 7 || skillTypes[i] == 17 || skillTypes[i] == 25 || skillTypes[i] == 32)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 6)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 5 || skillTypes[i] == 15 || skillTypes[i] == 23 || skillTypes[i] == 30)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        if(selectedSlot == 7)
        {
            for(int i = 0; i < skillTypes.length; i++)
            {
                if(skillTypes[i] == 3 || skillTypes[i] == 10 || skillTypes[i] == 21 || skillTypes[i] == 28)
                {
                    return skillTypes[i];
                }
            }

            return -1;
        }
        return -1;
    }
}
