/*
 * Runs the in-game menu as a small state machine in which state picks the page: 0 main list, 1
 * options, 2 slot list, 3 confirm dialog, 4 info page and 5 image page, while cursor, page and
 * infoPage hold the position inside it. handleInput reads keys and moves between pages through
 * activateItem and its per-page helpers, update advances the blink and page timers, and paint or
 * paintBackground draw the result. Rows are text ids kept in menuItems, filled by initMenus and
 * rewritten when options toggle, and all text goes through the shared Game.textWrapper. Effects
 * such as starting play or toggling sound are written into Game's static fields.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 主菜单 / Main Menu.
 * Menu pages, options, info pages, scores and image pages.
 */
public final class MainMenu
{

    /**
     * Shared wrapper taken from Game.textWrapper, so each setLayout call here also changes its
     * layout for other code.
     */
    public TextWrapper text;
    /**
     * Image shown on page 5. It is set to null before each load, so a failed load leaves it null.
     */
    public Image pageImage;
    /**
     * Time of the previous update, or -1 to make the next update use a zero delta.
     */
    public long lastTime;
    /**
     * Counts up to 500 ms. Each overflow flips promptVisible, so the prompt shows for one interval
     * and hides for the next.
     */
    public long blinkTimer;
    public boolean promptVisible;
    /**
     * Time on the current text page in display mode 1. Past 4000 ms the page advances and this
     * goes back to 0.
     */
    public long pageTimer;
    /**
     * Selected row on the current page. On page 5 it is instead the image index 0..2, and on page
     * 3 index 0 is the first choice (74).
     */
    public int cursor;
    /**
     * Text page shown by drawPagedText. It is kept in 0..text.lastPage by updatePageScroll and
     * update, and resumeGame sets it back to 0.
     */
    public int page;
    /**
     * Text ids of the rows, one array per state, with up to 7 rows each. The options rows are
     * overwritten when toggled so that they show the current setting.
     */
    public int[][] menuItems;
    /**
     * Row count per state, used for cursor wrap-around and layout. Index 4 is never set, since
     * page 4 has no cursor.
     */
    public int[] itemCounts;
    /**
     * Current page, 0..5. handleInput, activateItem and paint all branch on it.
     */
    public int state;
    /**
     * Which confirm dialog page 3 shows. It picks the title from confirmTitleIds and the action in
     * activateConfirm.
     */
    public int confirmKind;
    /**
     * Info text shown on page 4, and also the image index saved so that a link confirm can go back
     * to that image.
     */
    public int infoPage;
    public int displayMode;
    /**
     * Static, so the main-list cursor outlives this instance. activateItem stores it from page 0
     * and resumeGame restores it.
     */
    public static int lastCursorPos = 0;

    public MainMenu()
    {
        text = Game.textWrapper;
        menuItems = new int[6][7];
        // One row count per state, indexed like menuItems.
        itemCounts = new int[6];
        // This is allocated before initMenus runs, because initMenus writes confirmTitleIds[0..4].
        confirmTitleIds = new int[5];
        promptVisible = false;
        initMenus();
    }

    /**
     * 重置绘图状态 / Reset rendering state.
     * Sets color to black (0,0,0), full-screen clip, and resets the timers.
     * @param setMenu true also resets the display mode to 0
     */
    public final void resetGraphics(boolean setMenu)
    {
        Game.setColor(0, 0, 0);
        Game.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        if(setMenu)
            displayMode = 0;
        // -1 makes the next update use a zero delta instead of the time since an older frame.
        lastTime = -1L;
        blinkTimer = 0L;
        pageTimer = 0L;
    }

    /**
     * 处理输入 / Handle input.
     * Menu navigation, option toggling, back/exit logic.
     */
    public final void handleInput()
    {
        // Back key. On pages 1–5 it steps back one level; on page 0 it leaves the menu.
        if(Game.isKeyDown(16384))
        {
            if(state == 3 || state == 2 || state == 1 || state == 5 || state == 4)
            {
                // Cancelling the clear-scores dialog goes back to options rather than the main
                // list.
                if(state == 3 && confirmKind == 3)
                {
                    state = 1;
                    cursor = 0;
                    Game.redraw();
                    return;
                }
                // On deviceType 3 the link confirm returns to the image page it came from, which
                // infoPage keeps.
                if(state == 3 && confirmKind == 4 && Game.deviceType == 3)
                {
                    state = 5;
                    cursor = infoPage;
                    Game.redraw();
                    return;
                }
                // Leaving the image page drops the image before gc and puts the cursor on row 4,
                // which initMenus gives the link item (125) on devices other than type 0.
                if(state == 5)
                {
                    pageImage = null;
                    System.gc();
                    state = 0;
                    cursor = 4;
                    Game.redraw();
                    Game.tileMap.hudDirty = true;
                    return;
                }
                resumeGame();
                Game.redraw();
                return;
            } else
            {
                // In state 0 this key leaves the menu: the map is paused, its HUD shown again, the
                // saved checkpoint kept and the remembered cursor reset to 0.
                Game.menuOpen = false;
                Game.hudHidden = false;
                Game.tileMap.pause();
                Game.tileMap.hudDirty = true;
                Game.tileMap.paused = false;
                lastCursorPos = 0;
                Game.redraw();
                return;
            }
        }
        // The info page handles its own scrolling keys and ignores the cursor, so the rest of this
        // method is skipped.
        if(state == 4)
        {
            updatePageScroll();
            return;
        }
        if(Game.isKeyDown(1))
        {
            // The image page has no list cursor, so this key is only consumed there. Releasing it
            // stops a held key from moving the cursor again on the next call.
            if(state != 5)
            {
                cursor--;
                if(cursor < 0)
                    cursor = itemCounts[state] - 1;
            }
            Game.releaseKey(1);
        }
        if(Game.isKeyDown(2) && state != 5)
        {
            cursor++;
            if(cursor == itemCounts[state])
                cursor = 0;
            Game.releaseKey(2);
        }
        if(Game.isKeyDown(16))
        {
            activateItem();
            Game.redraw();
        }
        // On page 5 this key steps to the next image and wraps after itemCounts[5] (3). Example:
        // cursor 1 → 2 loads logo.png, and cursor 2 → 0 loads game_0.png.
        if(Game.isKeyDown(8192))
        {
            if(state != 5)
            {
                activateItem();
            } else
            {
                cursor++;
                if(cursor == itemCounts[state])
                    cursor = 0;
                pageImage = null;
                try
                {
                    if(cursor < 2)
                        pageImage = Image.createImage("/game_" + cursor + ".png");
                    else
                        pageImage = Image.createImage("/logo.png");
                }
                catch(Exception e) { }
            }
            Game.redraw();
        }
    }

    /**
     * 更新菜单状态 / Update menu state (page auto-advance, blink timer).
     */
    public final void update()
    {
        // With lastTime at -1 the delta stays 0, so time spent outside the menu does not jump the
        // timers.
        long delta = 0L;
        long time = Game.now();
        if(lastTime != -1L)
            delta = time - lastTime;
        switch(displayMode)
        {
        case 1:
            pageTimer += delta;
            // Every 4 s this advances one page and wraps to 0 after the last. It advances only
            // while text.allFits is set and never past text.lastPage.
            if(pageTimer > 4000L)
            {
                // The layout is set before lastPage is read so that the page bounds match layout
                // 1.
                text.setLayout((byte)1, 0);
                if(page == text.lastPage)
                    page = 0;
                else
                if(text.allFits)
                {
                    page++;
                    if(page > text.lastPage)
                        page--;
                }
                pageTimer = 0L;
            }
            break;

        case 2:
            break;
        }
        blinkTimer += delta;
        // The test is > 500 rather than >=. Example: deltas of 300 then 250 make 550, which flips
        // the prompt and resets the count to 0, dropping the 50 ms excess.
        if(blinkTimer > 500L)
        {
            blinkTimer = 0L;
            promptVisible = !promptVisible;
        }
        lastTime = time;
        if(Game.isKeyDown(16))
        {
            // The first press selects slot 0. Later presses resume from the checkpoint only while
            // Game.checkpoint.saved is set. pendingAction 2 is set either way.
            if(Game.selectedSlot == -1)
                Game.selectedSlot = 0;
            else
            if(Game.checkpoint.saved)
                Game.continueFromCheckpoint = true;
            Game.pendingAction = 2;
            Game.releaseKey(16);
        }
    }

    /**
     * 绘制菜单背景 / Draw the main menu background and the blinking prompt.
     */
    public final void paintBackground()
    {
        Camera camera = Game.camera;
        switch(displayMode)
        {
        case 0:
            Game.graphics.setColor(0);
            Game.graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
            if(Game.sheets != null && Game.sheets[7] != null)
                Game.sheets[7].drawFullImage(20, 0);
            break;
        }
        if(promptVisible)
        {
            // Text set 1 uses layout 1 and the others use layout 0. The prompt (text 104) is drawn
            // centred on the camera's horizontal midpoint at the bottom edge.
            if(Game.textSetId != 1)
                text.setLayout((byte)0, 0);
            else
                text.setLayout((byte)1, 0);
            text.drawLine(104, camera.screenX + camera.width >> 1, Game.screenHeight, 24, camera, -1, false);
        }
    }

    /**
     * 绘制 / Paint the current menu screen.
     */
    public final void paint(Camera camera)
    {
        // Pages 4 and 5 draw their own full screens. Every other page draws the title, the rows
        // and the cursor underline below.
        if(state == 4)
        {
            drawSubPage(camera);
            return;
        }
        if(state == 5)
        {
            drawSplash(camera);
            return;
        }
        drawBottomBar();
        int startY = 10;
        if(state == 3)
        {
            text.setLayout((byte)0, 0);
            text.layoutLines(confirmTitleIds[confirmKind], camera.width - 10, camera.height);
            text.drawPage(0, camera.width >> 1, camera.screenY + 40, 8, camera);
            // Pushes the items below the title. With lineHeight 14 and gap 2 this gives 3*16-5 =
            // 43.
            startY = (text.lineHeight + text.gap) * 3 - 5;
        }
        text.setLayout((byte)0, 3);
        // Row height is lineHeight + gap, and the weapon list uses a fixed 100. Example: 3 items
        // with rows of 16 and gap 2 give 48-4 = 44.
        int totalH = state == 2 ? 100 : itemCounts[state] * (text.lineHeight + text.gap) - 2 * text.gap;
        for(int i = 0; i < itemCounts[state]; i++)
        {
            text.setLayout((byte)0, 3);
            int w = text.drawLine(menuItems[state][i], Game.screenWidth >> 1, (Game.screenHeight - totalH >> 1) + i * (text.lineHeight + text.gap) + startY, 12, camera, -1, false);
            // The underline is 8 px wider than the text and centred, 10 px below the row's y.
            // Example: text 60 px wide on a 176 px screen gives w 68 and a line from x 54 to 122.
            if(i == cursor)
            {
                w += 8;
                Game.setColor(255, 0, 0);
                int x1 = Game.screenWidth - w >> 1;
                int y = (Game.screenHeight - totalH >> 1) + i * (text.lineHeight + text.gap) + startY + 10;
                Game.drawLine(x1, y, x1 + w, y);
            }
        }
        // Soft-key labels 115 and 113 apply to list and confirm pages; pages 4 and 5 set their
        // own.
        Game.drawSoftKeys(115, 113);
    }

    //-------------------------------------------------------------------------
    // Internal helpers
    //-------------------------------------------------------------------------

    /** 执行当前选中项 */
    private void activateItem()
    {
        // Only the main list's cursor is remembered, so resumeGame returns to the row that opened
        // a sub-page.
        if(state == 0)
            lastCursorPos = cursor;
        switch(state)
        {
        case 0:
            activateMainMenu();
            return;

        case 1:
            activateOptions();
            return;

        case 2:
            startGame();
            return;

        case 3:
            activateConfirm();
            return;

        case 5:
            selectStoreLink();
            return;

        case 4:
        default:
            return;
        }
    }

    /** 主菜单项激活 */
    private void activateMainMenu()
    {
        // The branch follows the text id of the selected row, not its index, because the main list
        // differs by device type.
        switch(menuItems[0][cursor])
        {
        case 53:
            state = 4;
            infoPage = 0;
            return;

        case 54:
            state = 3;
            // Cursor 1 preselects the second choice (75), so selecting at once cancels the quit
            // dialog instead of confirming it.
            cursor = 1;
            confirmKind = 1;
            return;

        case 55:
            state = 4;
            infoPage = 1;
            return;

        case 57:
            state = 1;
            cursor = 0;
            return;

        case 58:
            state = 4;
            infoPage = 2;
            return;

        case 110:
            state = 2;
            // Cheat 8 lists all 6 slots; otherwise the count follows Game.unlockedLevels.
            itemCounts[2] = Game.isCheatOn(8) ? 6 : Game.unlockedLevels;
            cursor = 0;
            return;

        case 125:
            // Device type 1 shows info text 126, type 3 shows the image pages from image 0, and
            // any other type opens the link confirm directly.
            if(Game.deviceType == 1)
            {
                state = 4;
                infoPage = 3;
                return;
            }
            if(Game.deviceType == 3)
            {
                pageImage = null;
                System.gc();
                state = 5;
                cursor = 0;
                try
                {
                    pageImage = Image.createImage("/game_" + cursor + ".png");
                }
                catch(Exception e) { }
            } else
            {
                state = 3;
                cursor = 0;
                confirmKind = 4;
            }
            return;
        }
    }

    /** 选择当前图片页对应的链接 / Pick the link of the shown image page */
    private void selectStoreLink()
    {
        state = 3;
        // cursor is 0..2 on page 5, so storeUrls needs at least 3 entries. infoPage keeps the
        // image so that cancelling can return to it.
        Game.storeUrl = Game.storeUrls[cursor];
        infoPage = cursor;
        cursor = 0;
        confirmKind = 4;
        Game.tileMap.hudDirty = true;
    }

    /** 确认对话框 */
    private void activateConfirm()
    {
        // 74 is the first confirm choice, and its effect depends on confirmKind.
        if(menuItems[3][cursor] == 74)
        {
            switch(confirmKind)
            {
            case 1:
                Game.pendingAction = 13;
                return;

            case 4: // open the link, then quit
                // The half-second sleep and the yield run before destroyApp. If any step throws,
                // the trace is printed and the dialog stays open.
                try
                {
                    EA_MoHA_MIDlet.instance.platformRequest(Game.storeUrl);
                    Thread.sleep(500L);
                    Thread.yield();
                    EA_MoHA_MIDlet.instance.destroyApp(true);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                return;

            case 3: // clear scores and go back
                // Scores are cleared before resumeGame, which also leaves page 3 for the main
                // list.
                clearScores();
                resumeGame();
                return;

            default:
                return;
            }
        }
        switch(confirmKind)
        {
        case 4:
            // On device type 3 cancelling goes back to the image that chose the link, restored
            // from infoPage.
            if(Game.deviceType == 3)
            {
                state = 5;
                Game.redraw();
                cursor = infoPage;
                return;
            }
            resumeGame();
            return;

        case 3: // back to the options menu
            state = 1;
            cursor = 0;
            return;

        case 1:
            resumeGame();
            return;

        default:
            return;
        }
    }

    /** 选项设置 */
    private void activateOptions()
    {
        // Each setting has a pair of ids, on and off. Either id of a pair toggles the flag, and
        // the row is then rewritten to the id matching the new value.
        switch(menuItems[1][cursor])
        {
        case 47:
        case 48:
            Game.sfxOn = !Game.sfxOn;
            if(Game.sfxOn)
                menuItems[1][cursor] = 47;
            else
                menuItems[1][cursor] = 48;
            return;

        case 49:
        case 50:
            Game.musicOn = !Game.musicOn;
            if(Game.musicOn)
            {
                menuItems[1][cursor] = 49;
                // playMenuMusic runs only when music is turned on.
                Game.playMenuMusic();
            } else
            {
                menuItems[1][cursor] = 50;
            }
            return;

        case 51:
        case 52:
            Game.vibrateOn = !Game.vibrateOn;
            if(Game.vibrateOn)
                menuItems[1][cursor] = 51;
            else
                menuItems[1][cursor] = 52;
            return;

        case 59: // ask before clearing the scores
            state = 3;
            // As with the quit dialog, the cursor starts on the second, cancelling choice.
            cursor = 1;
            confirmKind = 3;
            return;
        }
    }

    /** 开始游戏 */
    private void startGame()
    {
        // Clearing checkpoint.saved makes this start fresh rather than continue. selectedSlot
        // takes the slot row, and pendingAction 2 hands control back to Game.
        Game.menuOpen = false;
        Game.tileMap.pause();
        Game.tileMap.paused = false;
        Game.checkpoint.saved = false;
        Game.tileMap.hudDirty = true;
        Game.selectedSlot = cursor;
        MusicPlayer.stopCurrent();
        Game.redraw();
        Game.pendingAction = 2;
    }

    /** 绘制底部栏 */
    private static void drawBottomBar()
    {
        Game.setClip(0, Game.screenHeight - 14, Game.screenWidth, 14);
        // When the map state is 19 or 20, the second setClip replaces the bottom strip. Nothing is
        // drawn here, and the full-screen clip is put back so the menu drawn next is not cut to it.
        if(Game.tileMap.getState() == 19 || Game.tileMap.getState() == 20)
            Game.setClip(0, 155, 45, 40);
        Game.setClip(0, 0, Game.screenWidth, Game.screenHeight);
    }

    /** 绘制信息页 / Draw an info page */
    private void drawSubPage(Camera camera)
    {
        // The bottom bar and the right soft key (113) are drawn first for every info page, and the
        // text is drawn over them.
        drawBottomBar();
        Game.drawSoftKeys(-1, 113);
        switch(infoPage)
        {
        case 0:
        case 1:
        {
            drawPagedText(camera);
            return;
        }

        case 2:
        {
            drawScores(camera);
            Game.drawSoftKeys(-1, 113);
            return;
        }

        // Info pages 3 and 4 differ only in text id, 126 or 127. Each draws one page that is 20 px
        // narrower than the camera's right edge and starts 10 px above its top.
        case 3:
        {
            text.setLayout((byte)1, 0);
            text.layoutLines(126, camera.screenX + camera.width - 20, camera.height);
            text.drawPage(0, camera.screenX + camera.width >> 1, -10 + camera.screenY, 12, camera);
            return;
        }

        case 4:
        {
            text.setLayout((byte)1, 0);
            text.layoutLines(127, camera.screenX + camera.width - 20, camera.height);
            text.drawPage(0, camera.screenX + camera.width >> 1, -10 + camera.screenY, 12, camera);
            return;
        }

        default:
            return;
        }
    }

    /** 绘制分页文本 / Draw paged text */
    private void drawPagedText(Camera camera)
    {
        // Info page 0 uses text 34 and page 1 uses text 35.
        int textId = infoPage != 0 ? 35 : 34;
        // The text area leaves 77 px at the top and 75 px at the bottom. Example: a screen 320 px
        // high gives a 168 px area, and the arrows sit at y 257.
        int h = Game.screenHeight - 77 - 75;
        text.setLayout((byte)1, 0);
        text.layoutLines(textId, 220, h);
        text.drawPage(page, camera.screenX + camera.width >> 1, 77, 12, camera);
        text.drawPageArrows(camera.screenX + camera.width >> 1, Game.screenHeight - 75 + 12);
    }

    /** 绘制成绩 / Draw scores */
    private void drawScores(Camera camera)
    {
        text.setLayout((byte)1, 0);
        int emptyCount = 0;
        // A negative score marks an empty slot, as clearScores writes -1. Only slots with scores
        // get a row, and the row positions still follow the slot index i.
        for(int i = 0; i < 6; i++)
            if(Game.scores[i] >= 0L)
            {
                // Rows are 2*lineHeight - 12 apart, so lineHeight 14 gives 16 px.
                text.drawLine(98 + i, 1, 40 + camera.screenY + i * ((text.lineHeight << 1) - 12), 2, camera, -1, false);
                Game.drawHudLine(true, i, 167, 40 + camera.screenY + i * ((text.lineHeight << 1) - 12), 0L);
                text.drawText(String.valueOf(Game.scores[i]), 25 + (camera.screenX + camera.width - 25), 40 + camera.screenY + i * ((text.lineHeight << 1) - 12), 1, -1, false);
            } else
            {
                emptyCount++;
            }
        // The fixed message shows only when all 6 slots are empty.
        if(emptyCount == 6)
        {
            // black outline first, then the text on top
            String s = "\u65e0\u6700\u597d\u6210\u7ee9!";
            // Anchor 68 is BASELINE|LEFT. Four black copies offset by 1 px diagonally frame the
            // coloured copy at (72,160).
            Game.graphics.setColor(0);
            Game.graphics.drawString(s, 71, 161, 68);
            Game.graphics.drawString(s, 71, 159, 68);
            Game.graphics.drawString(s, 73, 161, 68);
            Game.graphics.drawString(s, 73, 159, 68);
            Game.graphics.setColor(231, 211, 132);
            Game.graphics.drawString(s, 72, 160, 68);
        }
    }

    /** 绘制图片页 / Draw the image page */
    private void drawSplash(Camera camera)
    {
        Game.setColor(0, 0, 0);
        Game.setClip(0, 0, Game.screenWidth, Game.screenHeight);
        int textId;
        // Images 0 and 1 are anchored top-centre (17) at y 30 with caption 128. The logo is
        // centred on the screen (3) with caption 129.
        if(cursor < 2)
        {
            Game.graphics.drawImage(pageImage, Game.screenWidth >> 1, 30, 17);
            drawBottomBar();
            textId = 128;
        } else
        {
            Game.graphics.drawImage(pageImage, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
            drawBottomBar();
            textId = 129;
        }
        text.setLayout((byte)1, 0);
        // The caption is laid out in a 230×50 box, and only its first page is drawn, 70 px above
        // the bottom edge.
        text.layoutLines(textId, 230, 50);
        text.drawPage(0, camera.screenX + camera.width >> 1, Game.screenHeight - 70, 24, camera);
        Game.drawSoftKeys(112, 113);
    }

    private void updatePageScroll()
    {
        // Forward moves only while text.allFits is set and stop at text.lastPage. Back stops at 0.
        if((Game.isKeyDown(16) || Game.isKeyDown(2)) && text.allFits)
        {
            page++;
            if(page > text.lastPage)
                page--;
        }
        if(Game.isKeyDown(1))
        {
            page--;
            if(page < 0)
                page = 0;
        }
        Game.redraw();
    }

    /**
     * Returns the menu to the main list, not to play. It sets the flags that show the menu,
     * restores the saved main cursor and resets the text layout and page.
     */
    public final void resumeGame()
    {
        Game.menuOpen = true;
        Game.hudHidden = true;
        Game.tileMap.pause();
        Game.tileMap.hudDirty = true;
        state = 0;
        cursor = lastCursorPos;
        text.setLayout((byte)0, 0);
        page = 0;
    }

    /** 初始化菜单项 */
    private void initMenus()
    {
        // Device type 0 gets 5 main rows without the slot list (110) and link (125) rows. Other
        // device types get 7 rows, with the link item at index 4.
        if(Game.deviceType != 0)
        {
            menuItems[0][0] = 110;
            menuItems[0][1] = 58;
            menuItems[0][2] = 57;
            menuItems[0][3] = 53;
            menuItems[0][4] = 125;
            menuItems[0][5] = 55;
            menuItems[0][6] = 54;
            itemCounts[0] = 7;
        } else
        {
            menuItems[0][0] = 58;
            menuItems[0][1] = 57;
            menuItems[0][2] = 53;
            menuItems[0][3] = 55;
            menuItems[0][4] = 54;
            itemCounts[0] = 5;
        }
        // On the confirm page row 0 (74) runs the action and row 1 (75) cancels.
        menuItems[3][0] = 74;
        menuItems[3][1] = 75;
        itemCounts[3] = 2;
        // Option rows start from the current Game flags, so the labels match the settings before
        // any toggle.
        menuItems[1][0] = Game.sfxOn ? 47 : 48;
        menuItems[1][1] = Game.musicOn ? 49 : 50;
        menuItems[1][2] = Game.vibrateOn ? 51 : 52;
        menuItems[1][3] = 59;
        itemCounts[1] = 4;
        menuItems[2][0] = 98;
        menuItems[2][1] = 99;
        menuItems[2][2] = 100;
        menuItems[2][3] = 101;
        menuItems[2][4] = 102;
        menuItems[2][5] = 103;
        // This is a count taken when the menu is built; activateMainMenu recomputes it each time
        // the slot list opens.
        itemCounts[2] = Game.unlockedLevels;
        // Page 5 has 3 images, game_0, game_1 and the logo, so the image cursor wraps at 3.
        itemCounts[5] = 3;
        // Indexed by confirmKind. The menus set kinds 1, 3 and 4.
        confirmTitleIds[0] = 79;
        confirmTitleIds[1] = 79;
        confirmTitleIds[2] = 76;
        confirmTitleIds[3] = 80;
        confirmTitleIds[4] = 127;
    }

    private static void clearScores()
    {
        // -1 marks each slot as empty, so drawScores skips all six and shows its empty message.
        for(int i = 0; i < 6; i++)
            Game.scores[i] = -1L;
    }

    public int[] confirmTitleIds;    // title text ids, indexed by confirmKind

}
