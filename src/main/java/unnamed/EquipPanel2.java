/*
 * Shows a three-tab item panel drawn over the owner canvas. loadList gathers one category group of
 * items from the owner into a ListMenu, loadDetails wraps the selected item's description for the
 * box below the list, and paint draws the tabs, the list and that box. onKey moves the list
 * selection or changes tab, and a tab change reloads the list. applyChoice lets the player pick a
 * party member, passes the selected item to owner.useItem and then rebuilds the list. listView is
 * null whenever the current group holds no items, and the methods that use it check for that
 * first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipPanel2 extends Widget
{

    private GameCanvas2 owner;
    private GameScreen gfx;
    private Image[] tabImages;
    /**
     * Current tab, kept between 0 and 2 by onKey; tabs 0 and 1 use their index as the mode, and
     * tab 2 uses mode 4.
     */
    private int pageIndex;
    private ListMenu listView;
    private int headerHeight;
    private String[] detailLines;
    /**
     * Category group being listed, which is 0, 1 or 4 here; it starts at 0, so the constructor
     * loads the first tab.
     */
    private int mode;

    public EquipPanel2(GameCanvas2 owner, GameScreen screen, int width, int height)
    {
        this.owner = owner;
        this.gfx = screen;
        tabImages = GameScreen.loadImages("/ie.png", 34, 36);
        setSize(width, height);
        // Header height is the tab image height plus 3 pixels plus padding on both sides, e.g.
        // 20-pixel images with padding 4 give 20 + 3 + 8 = 31.
        headerHeight = tabImages[0].getHeight() + 2 + 1 + (padding << 1);
        loadList(mode);
    }

    private void loadList(int newMode)
    {
        mode = newMode;
        Vector v;
        // Mode 4 gathers categories 4, 5 and 7, mode 0 gathers 0 and 6, and any other mode gathers
        // 1, 2 and 3.
        if(mode == 0 || mode == 4)
        {
            if(mode == 4)
            {
                // Each collectItems call receives the previous call's vector, and the last call's
                // result becomes the list.
                Vector vFood4 = owner.collectItems(null, (byte)4);
                Vector vFood5 = owner.collectItems(vFood4, (byte)5);
                v = owner.collectItems(vFood5, (byte)7);
            } else
            {
                Vector vFood0 = owner.collectItems(null, (byte)0);
                v = owner.collectItems(vFood0, (byte)6);
            }
        } else
        {
            Vector vWeapon = owner.collectItems(null, (byte)1);
            Vector vShield = owner.collectItems(vWeapon, (byte)2);
            v = owner.collectItems(vShield, (byte)3);
        }
        // With no items listView becomes null, so paint shows one empty frame, and list keys and
        // applyChoice do nothing.
        if(v.size() > 0)
        {
        	
        	String[] s = owner.itemLabels(v);
            byte[] bcode = GameCanvas2.itemIds(v);
            listView = null;
            int rows;
            // Picks 2 visible rows when four text lines would exceed 70 pixels, e.g. an 18-pixel
            // font gives 72 and 2 rows, while a 16-pixel font gives 64 and 4 rows.
            if(4 * GameScreen.fontHeight > 70)
            {
                rows = 2;
            } else
            {
                rows = 4;
            }
            listView = new ListMenu(width, rows, null, s, null, bcode, gfx, null, null);
            // The list sits directly below the tab header, and its details are loaded at once for
            // the initial selection.
            listView.setPosition(ListMenu.startX, ListMenu.startY + headerHeight);
            loadDetails(listView.getSelectedCode());
        } else
        {
        	
            listView = null;
        }
    }

    public final boolean containsPoint(int x, int y)
    {
    	return false;
    	
    }
    public final void release()
    {
        tabImages = null;
    }

    private void loadDetails(int code)
    {
        ItemDef def;
        // The code is narrowed to a byte for the lookup; an unknown code clears the details.
        if((def = ItemDef.find((byte)code)) != null)
        {
            String[] txt;
            Vector v = new Vector();
            // Wrap width is the panel width minus a margin on each side and 6 more pixels.
            GameScreen.wrapText(v, def.description, width - (margin << 1) - 6);
            detailLines = null;
            txt = new String[v.size()];
            v.copyInto(txt);
            detailLines = txt;
        } else
        {
            detailLines = null;
        }
    }

    final void applyChoice()
    {
        // The mode 4 tab only lists items and has nothing to apply; an empty list also has nothing
        // to apply.
        if(mode == 4)
        {
            return;
        }
        if(listView == null || listView.getItemCount() == 0)
        {
            return;
        }
        // Names and class codes are parallel per party member; each name gets a suffix, and the
        // suffix differs between mode 0 and modes 1 to 3.
        String[] aName = owner.partyNames();
        byte[] aCode = owner.partyClasses();
        if(mode == 0)
        {
            for(int i = 0; i < owner.partySize; i++)
            {
                aName[i] = (new StringBuffer()).append(aName[i]).append("\u4F7F\u7528").toString();
            }

        } else
        if(mode == 1 || mode == 3 || mode == 2)
        {
            for(int i = 0; i < owner.partySize; i++)
            {
                aName[i] = (new StringBuffer()).append(aName[i]).append("\u88C5\u5907").toString();
            }

        } else
        {
            return;
        }
        ListMenu menu;
        (menu = new ListMenu(width >> 1, 3, null, aName, null, aCode, gfx, null, null)).setKeys((byte)0, (byte)1);
        byte num;
        // The picker yields a class code, or -1 when nothing is chosen; the code is turned back
        // into a party position before the selected item is used.
        if((num = ListMenu.selectCode(true, menu, gfx)) != -1)
        {
            byte pos = owner.partyIndexOf(num);
            int itemId = listView.getSelectedCode();
            owner.useItem(pos, (byte)itemId);
        }
        // The list is rebuilt even when nothing was chosen, so its counts and selection reflect
        // any item just used.
        loadList(mode);
    }

    public final void onKey(int key)
    {
        if(debounceKey(key))
        {
            return;
        }
        if(key == 51 || key == 57)
        {
            return;
        }
        if(key == 1)
        {
            if(listView == null)
            {
                return;
            }
            listView.onKey(key);
            // Details are reloaded only when the list holds more than one item, because with one
            // item the selection cannot change.
            if(listView.getItemCount() > 1)
            {
                loadDetails(listView.getSelectedCode());
            }
        } else
        if(key == 2)
        {
            if(listView == null)
            {
                return;
            }
            listView.onKey(key);
            if(listView.getItemCount() > 1)
            {
                loadDetails(listView.getSelectedCode());
            }
        } else
        if(key == 4)
        {
            // Key 4 lowers the tab index and key 8 raises it; at 0 and 2 respectively the key is
            // ignored and nothing reloads.
            if(pageIndex <= 0)
            {
                return;
            }
            pageIndex--;
            loadList(pageIndex);
        } else
        if(key == 8)
        {
            if(pageIndex >= 2)
            {
                return;
            }
            pageIndex++;
            if(pageIndex == 2)
            {
                loadList(4);
            } else
            {
                loadList(pageIndex);
            }
        }
    }

    public final void paint(Graphics g)
    {
        // The owner canvas is painted first, so the panel draws on top of it.
        owner.paint(g);
        drawFrame(x + ListMenu.startX, y + ListMenu.startY, width, headerHeight, g);
        for(int i = 0; i < 3; i++)
        {
            // Tab i is offset by i times the width of tab i, which spaces the tabs evenly only
            // when all tab images share one width.
            int tabX = ListMenu.startX + x + margin + 2 + i * tabImages[i].getWidth();
            int tabY = ListMenu.startY + y + padding + 2;
            g.drawImage(tabImages[i], tabX, tabY, 20);
            if(pageIndex == i)
            {
                drawCorners(tabX, tabY, (tabX + tabImages[i].getWidth()) + 2, tabY + tabImages[i].getHeight(), 0xffffff, g);
            }
        }

        if(listView != null)
        {
            listView.paint(g);
            int posX = ListMenu.startX + x;
            int posY = ListMenu.startY + headerHeight + listView.getHeight2();
            // The detail box fills the height left under the header and the list, and each wrapped
            // line is drawn one font height below the previous one.
            drawFrame(posX, posY, width, height - headerHeight - listView.getHeight2(), g);
            if(detailLines != null && detailLines.length > 0)
            {
                g.setColor(0);
                for(int i = 0; i < detailLines.length; i++)
                {
                    GameScreen.drawColoredText(detailLines[i], posX + margin + 1, posY + i * GameScreen.fontHeight + margin, 0xffffff, 0, 20, g);
                }

                return;
            }
        } else
        {
            drawFrame(x + ListMenu.startX, ListMenu.startY + headerHeight, width, height - headerHeight, g);
        }
    }
}
