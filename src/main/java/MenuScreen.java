/*
 * Runs the front-end menu as a stage machine keyed by byte codes. start picks the first stage;
 * advance runs each tick to load sprite sheets, apply a queued stage and tick the splash timer;
 * paint draws the current stage; handleKeys routes input to a handler for that stage. Handlers
 * either switch at once through changeState or queue a stage through requestState, and advance
 * applies it after delay ticks. Once stage 33 sets initialized, advance drops the menu's arrays
 * and images and either hands over to another screen or stops animation. Every method first
 * compares checkKeyA or checkKeyB with a ConstantTable entry and does nothing on a mismatch.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Screen {

    /* ---------- layout constants ---------- */
    public final int statsX = 113;
    /**
     * paintStats puts one stat row every rowHeight pixels, starting at statsTopY, so the three
     * rows sit at y 201, 217 and 233, with their bars 4 pixels lower.
     */
    public final int rowHeight = 16;
    public final int statsTopY = 201;
    public final int imageY = 148;
    /**
     * paintStats frames the level thumbnail with a black rectangle at (79,125) of 80x70, plus a
     * second rectangle one pixel larger on every side.
     */
    public final int boxX = 79;
    public final int boxY = 125;
    public final int boxWidth = 80;
    public final int boxHeight = 70;
    public final int labelX = 82;
    public final int rowCount = 4;
    public final int footerY = 154;
    public final int listY = 140;
    /**
     * paintCars places its three thumbnails at x = columnX + columnSpacing * slot, which is 43,
     * 100 and 157 for slots 0, 1 and 2.
     */
    public final int columnX = 43;
    public final int columnSpacing = 57;
    public final int bottomY = 202;

    /** sprite indices of the level thumbnails */
    public int[] pageFrames = {28, 29, 30, 27};

    /* ---------- menu state ---------- */
    private GameCanvas model;
    /**
     * changeState(33) is the only place that sets this. From then on, advance only runs the
     * teardown branch and paint only draws the loading bar at 0.
     */
    private boolean initialized = false;
    /**
     * On teardown, -1 makes advance call stopAnimation, and any other value is passed to
     * model.changeScreen. Stage 32 sets it to 1, and confirming the exit question sets it to -1.
     */
    private int targetIndex = -1;
    /**
     * Starts at -1, so changeState never drops the first stage requested as being the current one.
     */
    private byte stage = -1;

    /** current cursor position in the active list */
    private byte selection = 0;
    /**
     * Splash countdown. changeState(2) sets it to 3000, advance subtracts delta each tick, and
     * paint chooses the splash image from its range.
     */
    private int timer;

    /** item ids of the main menu rows */
    private int[] menuItems = {5, 6, 7, 9, 8, 11};

    /** text ids drawn for the main menu rows */
    private int[] menuLabels = {7, 8, 9, 11, 10, 13};

    /** sprite sheets loaded before the menu is shown */
    public int[] sequence = {43, 28, 29, 30, 27, 24, 25, 34, 35, 26, 37, 36, 44, 46};

    /** label colour (yellow) */
    public int highlightColor = 0xFFFF00;
    /**
     * keyRows and rowFrames run in parallel: paintCars indexes rowFrames with selection, which
     * navigate keeps below keyRows.length.
     */
    public int[] keyRows = {12, 13, 14};
    public int[] rowFrames = {20, 21, 22};

    /* ---------- shared flags ---------- */
    public byte pendingAction = -1;
    /**
     * Number of ticks advance waits before it applies pendingAction. It only counts down while a
     * request is pending, and handleMenuKey sets it to 10 after any confirm.
     */
    public int delay = 0;
    public int holdFrames = 20;
    /**
     * Set by requestState and cleared by advance once it has called changeState(pendingAction).
     */
    public boolean actionPending = false;
    public Image logoSmall;
    public Image logoLarge;

    /** one entry per selectable slot */
    private static final short[] slotOrder = {0, 1, 2, 3};
    /**
     * Stays -1 until setSlot runs. paintStats indexes pageFrames with it, so it relies on
     * changeState(5) having set it to the level index first.
     */
    private short currentSlot = -1;
    public int cursorIndex = 0;
    /**
     * Ticks left before advanceScan tries the next sheet. It starts at 0, so the first call loads
     * at once.
     */
    private int countdown;
    /**
     * Position in sequence of the next sprite sheet advanceScan will try.
     */
    private int scanIndex;

    /**
     * Each method compares one of these two public static values with entry 18 or 19 of
     * ConstantTable.checkValues and returns at once when they differ.
     */
    public static int checkKeyA = 16072;
    public static int checkKeyB = 51983;

    /**
     * Picks the first stage: a nextState left by the Screen base class if one is set, otherwise
     * the score stage 26 once model.ready is set, otherwise the splash stage 2. progress is reset
     * to 0 so that paint shows the loading bar outside the splash. Any exception from saving the
     * profile is printed and ignored.
     */
    public void start() {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        model = GameCanvas.getInstance();
        progress = 0;
        if (super.nextState != -1) changeState(super.nextState);
        else if (model.ready) changeState((byte) 26);
        else changeState((byte) 2);
        try {
            model.saveProfile();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setSlot(short slot) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        if (slot != currentSlot) currentSlot = slot;
    }

    public void setCursor(int cursor) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        if (cursor != cursorIndex) cursorIndex = cursor;
    }

    public void refresh() {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
    }

    public void reset() {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
    }

    /**
     * Has the model preload its sprites, drops the thumbnail frame table and then asks the model
     * to collect garbage.
     */
    public void release() {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        model.preloadSprites();
        pageFrames = null;
        model.collectGarbage(true);
    }

    public void advance(int delta) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // Once initialized, every tick ends in this branch. paint only draws the loading bar, and
        // handleKeys has no case for stage 33, so the arrays nulled here are not read again.
        if (initialized) {
            if (targetIndex == -1) {
                model.stopAnimation();
            } else {
                pageFrames = null;
                menuItems = null;
                menuLabels = null;
                sequence = null;
                logoSmall = null;
                logoLarge = null;
                rowFrames = null;
                keyRows = null;
                // Waits one second before switching screens, with the loading bar at 0 left on
                // screen.
                GameCanvas.sleepMillis(1000);
                model.changeScreen(targetIndex);
            }
            return;
        }
        // Until every sheet is loaded, ticks go only to advanceScan, so no queued stage or stage
        // logic runs.
        if (progress < 100) {
            advanceScan(delta);
            return;
        }
        // A queued stage takes effect only after delay has counted down to 0. With delay already
        // at 0, it applies on the next tick.
        if (actionPending) {
            if (delay > 0) delay--;
            else if (delay == 0) {
                changeState(pendingAction);
                actionPending = false;
            }
        }
        switch (stage) {
            case 2:
                // The timer > 0 test makes the garbage collection and the request for the main
                // menu happen just once, on the tick where the timer crosses 0.
                if (timer > 0) {
                    timer -= delta;
                    if (timer <= 0) {
                        System.gc();
                        requestState((byte) 4);
                    }
                }
                break;
            // Row 3 switches between item 9 with label 11 and item 10 with label 12, depending on
            // whether the director is enabled. Confirming that row therefore flips the setting,
            // and the label changes on the next tick.
            case 4:
                if (model.director.enabled) {
                    menuItems[3] = 9;
                    menuLabels[3] = 11;
                   stepModel(delta);
                } else {
                    menuItems[3] = 10;
                    menuLabels[3] = 12;
                    stepModel(delta);
                }
                break;
            case 5:
                stepModel(delta);
                break;
        }
        // Stage 32 is entered after a race has been set up. It sets targetIndex to 1 and queues
        // stage 33, which starts the teardown that calls changeScreen(1).
        if (stage == 32) {
            targetIndex = 1;
            requestState((byte) 33);
        }
    }

    /**
     * Loads at most one sheet per call, then waits 64 units of delta before the next. progress is
     * 100 * scanIndex / sequence.length, so with 14 sheets it reads 7 after the first load and 100
     * after the last. At 100, countdown is set to Integer.MAX_VALUE so no further load is tried.
     */
    private void advanceScan(int delta) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        if (countdown <= 0 && progress < 100) {
            int found = 0;
            // The loop keeps going in the same call while loads return false, so several failed
            // sheets can be passed over at once, but it stops after the first success.
            while (found < 1 && scanIndex < sequence.length) {
                if (model.getSprites().loadSprite(sequence[scanIndex])) found += 1;
                // A sheet that fails to load is skipped, so loading always reaches 100.
                scanIndex++;
                progress = 100 * scanIndex / sequence.length;
            }
            if (progress < 100) countdown = 64;
            else countdown = Integer.MAX_VALUE;
        } else {
            countdown -= delta;
        }
    }

    private void stepModel(int delta) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        model.getSprites().update(delta);
    }

    public void paint(Graphics graphics) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        graphics.setFont(GameCanvas.font);
        // Outside the splash, the loading bar replaces the stage while sheets are still loading or
        // once teardown has begun. Teardown draws the bar at 0.
        if (stage != 2 && (progress < 100 || initialized)) {
            model.drawLoading(graphics, initialized ? 0 : progress);
            return;
        }
        switch (stage) {
            case 2:
                // The timer counts down from 3000. Above 2000 the small logo shows, from 2000 down
                // to 1001 the large logo, and at 1000 or less sheet 25 fills the screen. Each
                // phase drops the image reference of the phase before it.
                if (timer <= 2000) {
                    if (timer > 1000) {
                        if (logoSmall != null) logoSmall = null;
                        if (logoLarge == null) logoLarge = ImageLoader.load("/logo_1.png");
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP. Subtracting half the
                        // height centres the logo on (120,160).
                        if (logoLarge != null) graphics.drawImage(logoLarge, 120, 160 - logoLarge.getHeight() / 2, 17);
                    } else {
                        if (logoLarge != null) logoLarge = null;
                        // The splash does not wait for advanceScan, so sheet 25 is loaded here if
                        // it has not been loaded yet.
                        if (SpriteBank.sheets[25] == null) model.getSprites().loadSprite(25);
                        SpriteBank.sheets[25].drawWithFlags(graphics, 0, 0, 0, 0, 0);
                    }
                } else {
                    if (logoSmall == null) logoSmall = ImageLoader.load("/logo_0.png");
                    graphics.drawImage(logoSmall, 120, 160 - logoSmall.getHeight() / 2, 17);
                }
                break;
            case 4:
            		paintMenu(graphics);
                break;
            case 5:
            		paintTracks(graphics);
                break;
            case 9:
            		paintHelp(graphics);
                break;
            case 10:
            		paintAbout(graphics);
                break;
            case 26:
            		paintScore(graphics);
                break;
            case 35:
            		paintBackground(graphics);
            		paintExitQuestion(graphics, 15);
                break;
            case 39:		paintCars(graphics);
            break;

        }
    }

    private void paintCars(Graphics graphics) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        paintBackground(graphics);
        paintTitle(graphics, 16);
        paintFooter(graphics);
        // Draws keyRows.length thumbnails starting at the selected row and wrapping modulo the row
        // count. Rows at or beyond unlockedCars use frame 3 instead of their own.
        for (int row = selection; row < selection + keyRows.length; ++row) {
            // next is the offset plus one, modulo the row count. The selected row (offset 0)
            // therefore lands in the middle column at x 100, the following row lands on the right
            // at 157, and the one after wraps to the left at 43. With selection 2, that puts rows
            // 1, 2 and 0 from left to right.
            int next = (row - selection + 1) % keyRows.length;
            int current = row % keyRows.length;
            int x = columnX + columnSpacing * next;
            if (current < model.unlockedCars) SpriteBank.sheets[26].drawWithFlags(graphics, x, listY, current, 0, 0);
            else SpriteBank.sheets[26].drawWithFlags(graphics, x, listY, 3, 0, 0);
        }
        graphics.setColor(highlightColor);
        // The label of the selected row is taken from rowFrames and centred under the middle
        // thumbnail.
        model.sprites.drawLabel(graphics, rowFrames[selection], 100, bottomY);
        model.drawArrows(graphics, true, true);
    }

    private void paintBackground(Graphics graphics) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // While sheet 25 is missing, the full 240x320 area is cleared to black. Otherwise sheet 24
        // is drawn at the origin.
        if (SpriteBank.sheets[25] == null) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else SpriteBank.sheets[24].drawWithFlags(graphics, 0, 0, 0, 0, 0);
    }

    private void paintTitle(Graphics graphics, int title) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // Draws the title bar sheet at model.topY, then the title text centred at x 120, moved
        // down by model.menuPadding.
        SpriteBank.sheets[34].drawWithFlags(graphics, 0, model.topY, 0, 0, 0);
        graphics.setColor(highlightColor);
        model.sprites.drawLabel(graphics, title, 120, model.topY + model.menuPadding);
    }

    private void paintMenu(Graphics graphics) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        SpriteBank.sheets[24].drawWithFlags(graphics, 0, 0, 0, 0, 0);
        model.drawMenuItems(graphics, menuLabels, selection);
        model.drawArrows(graphics, true, false);
    }

    public void paintFooter(Graphics graphics) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        // Anchor 24 is Graphics.RIGHT | Graphics.TOP, so the second frame's right edge sits at x
        // 236, mirroring the first frame at x 4.
        SpriteBank.sheets[35].drawWithFlags(graphics, 4, footerY, 2, 0, 0);
        SpriteBank.sheets[35].drawWithFlags(graphics, 236, footerY, 3, 0, 24);
    }

    private void paintBar(Graphics graphics, int x, int y, int value, int frame) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // 6094848 is 93 in 16.16, so scaled is the whole part of value times 93. The bar gets
        // scaled * 8 / 93 segments, 7 pixels apart. A value of 65536 gives scaled 93 and 8
        // segments.
        int scaled = FixedMath.multiply(value, 6094848) >> 16;
        for (int step = 0; step < scaled * 8 / 93; ++step) SpriteBank.sheets[46].drawWithFlags(graphics, x + step * 7, y, frame, 0, 0);
    }

    /**
     * Draws three labelled bars (route, wave value and time) for currentSlot, each in its own
     * frame 0, 1 or 2. Below them it draws that slot's thumbnail centred at imageY, inside the two
     * box outlines.
     */
    private void paintStats(Graphics graphics, boolean arrows, boolean footer, boolean stats) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        paintBackground(graphics);
        paintTitle(graphics, 15);
        paintFooter(graphics);
        graphics.setFont(GameCanvas.font);
        if (stats) {
            int y = statsTopY;
            graphics.setColor(16777215);
            model.sprites.drawLabel(graphics, 17, labelX, y);
            paintBar(graphics, statsX, y + 4, model.getScaledRoute(currentSlot), 0);
            y += rowHeight;
            model.sprites.drawLabel(graphics, 18, labelX, y);
            paintBar(graphics, statsX, y + 4, model.getScaledWaveValue(currentSlot), 1);
            y += rowHeight;
            model.sprites.drawLabel(graphics, 19, labelX, y);
            paintBar(graphics, statsX, y + 4, model.getScaledTime(currentSlot), 2);
            y += rowHeight;
        }
        SpriteBank.sheets[pageFrames[currentSlot]].drawWithFlags(graphics, model.getCenterX(), imageY, 0, 0, 17);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(16291102);
        graphics.drawRect(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
    }

    private void paintTracks(Graphics graphics) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        paintStats(graphics, false, false, true);
        paintTitle(graphics, 15);
        model.drawArrows(graphics, true, true);
    }

    private void paintHelp(Graphics graphics) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        graphics.setFont(GameCanvas.font);
        // Frame 0 of sheet 35 is anchored at the top centre (17) and frame 1 at the bottom centre
        // (33, HCENTER | BOTTOM) of the 320-pixel screen, around help page 21.
        model.drawPage(graphics, 21);
        SpriteBank.sheets[35].drawWithFlags(graphics, 120, 3, 0, 0, 17);
        SpriteBank.sheets[35].drawWithFlags(graphics, 120, 317, 1, 0, 33);
        model.drawArrows(graphics, false, true);
    }

    private void paintAbout(Graphics graphics) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        model.drawBackground(graphics);
        SpriteBank.sheets[44].drawWithFlags(graphics, 120, 50, 0, 0, 17);
        model.drawArrows(graphics, false, true);
    }

    private void paintScore(Graphics graphics) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        model.drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.setFont(GameCanvas.font);
        // The labels read rank, total time and fastest lap.
        graphics.drawString(new StringBuffer().append("名次:").append(model.rank).toString(), 5, 60, 0);
        StringBuffer timeBuffer = new StringBuffer().append("全程用时:");
        graphics.drawString(timeBuffer.append(GameCanvas.formatTime(model.currentValue)).toString(), 5, 75, 0);
        StringBuffer bestBuffer = new StringBuffer().append("单圈最快:");
        graphics.drawString(bestBuffer.append(GameCanvas.formatTime(model.lastValue)).toString(), 5, 90, 0);
        model.drawArrows(graphics, true, true);
    }

    private void paintExitQuestion(Graphics graphics, int hint) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        model.drawBackground(graphics);
        model.drawLines(graphics, 18, 120, 70, 3);
        model.drawArrows(graphics, true, true);
    }

    /**
     * Stages with no case here (2, 32 and 33) ignore input.
     */
    public void handleKeys(int flags, int code) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        switch (stage) {
            case 4:
            		handleMenuKey(flags, code);
                break;
            case 5:
            		handleLevelKey(flags, code);
                break;
            case 9:
            case 10:
            		handlePageKey(flags, code);
                break;
            case 26:
            		handleScoreKey(flags, code);
                break;
            case 35:
            		handleExitKey(flags, code);
                break;
            case 39:		handleCarKey(flags, code);
            break;

        }
    }

    private void handleCarKey(int flags, int code) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        // Mode 1 selects the second set of key masks and wraps around the three rows.
        switch (navigate(flags, code, keyRows.length, 1)) {
            case 1:
                // Confirm only acts when the highlighted row, selection, is below unlockedCars.
                if (selection < model.unlockedCars) {
                    model.setCar(selection);
                    model.setLevel((byte) 3);
                    model.loadLevel(false, (byte) -1, (byte) -1);
                    requestState((byte) 32);
                }
                break;
            case 2:
                // Back resets selection, but changeState(5) then sets it to the stored level index
                // anyway.
                selection = 0;
                requestState((byte) 5);
                break;
            case 3:
            		// Moving the cursor only records the row in cursorIndex. paintCars reads
            		// selection directly.
            		setCursor(selection);
                break;

        }
    }

    private void handleMenuKey(int flags, int code) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        // Mode 0 uses the first key masks and wraps over the six rows. The action depends on the
        // item id at the cursor, not on the row number, because row 3 changes between items 9 and
        // 10.
        switch (navigate(flags, code, menuItems.length, 0)) {
            case 1:
                switch (menuItems[selection]) {
                    case 5:
                        // Item 5 is in row 0, so this stores level index 0 and starts a race with
                        // car 1 without going through level or car selection.
                        model.setLevelIndex(selection);
                        model.setCar((byte) 1);
                        model.setLevel((byte) 3);
                        model.loadLevel(false, (byte) -1, (byte) -1);
                        requestState((byte) 32);
                        break;
                    case 6:
                        requestState((byte) 5);
                        break;
                    case 7:
                        requestState((byte) 9);
                        break;
                    case 8:
                        requestState((byte) 10);
                        break;
                    case 9:
                        model.director.setEnabled(false);
                        break;
                    case 10:
                        model.director.setEnabled(true);
                        break;
                    case 11:
                    		// Exit goes straight to the question stage rather than through the
                    		// queue.
                    		changeState((byte) 35);
                        break;

                }
                // Delays whichever stage a confirm has queued by 10 ticks.
                delay = 10;
                break;

        }
    }

    /**
     * Moves the cursor for the given keys; returns 1 on confirm, 2 on back,
     * 3 when the cursor moved, 4 for the remaining keys and 0 otherwise.
     */
    private byte navigate(int flags, int code, int count, int mode) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return 0;
        }
        // Confirm is detected from the flag bits 0x1020 or codes 6, 9 or 2. 4128 equals 0x1020, so
        // exactly those bits are cleared to stop the confirm from firing again.
        if ((flags & 0x1020) != 0 || code == 6 || code == 9 || code == 2) {
            model.resetKeyMode();
            model.clearFlags(4128);
            model.getDirector().playTone(-1, 1);
            return 1;
        }
        if (code == 3 || code == 10 || code == 7) {
            model.resetKeyMode();
            model.getDirector().playTone(-1, 1);
            return 2;
        }
        // Mode bit 1 chooses between two sets of masks for next, previous and the remaining keys.
        int keyNext = (mode & 1) != 0 ? 65600 : 16640;
        int keyPrev = (mode & 1) != 0 ? 32784 : 8196;
        int keyOk = (mode & 1) != 0 ? 24836 : 98384;
        int isNext = (flags & keyNext) != 0 ? 1 : 0;
        int isPrev = (flags & keyPrev) != 0 ? 1 : 0;
        int isOk = (flags & keyOk) != 0 ? 1 : 0;
        if (isNext != 0) {
            model.clearFlags(keyNext);
            // Going past the end wraps to the other end, unless mode bit 2 is set, in which case
            // it clamps. With count 6, next from row 5 gives 0, or stays at 5 when clamping.
            if (++selection >= count) {
                if ((mode & 2) != 0) selection = (byte) (count - 1);
                else selection = 0;
            }
            model.getDirector().playTone(-1, 1);
            return 3;
        } else {
            if (isPrev != 0) {
                model.clearFlags(keyPrev);
                if (--selection < 0) {
                    if ((mode & 2) != 0) selection = 0;
                    else selection = (byte) (count - 1);
                }
                model.getDirector().playTone(-1, 1);
                return 3;
            }
            if (isOk != 0) {
                model.clearFlags(keyOk);
                return 4;
            }
            return 0;
        }
    }

    private void handleLevelKey(int flags, int code) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        // The four level slots are used. Moving updates currentSlot, so the stats and thumbnail
        // follow the cursor.
        switch (navigate(flags, code, slotOrder.length, 1)) {
            case 1:
                model.setLevelIndex(selection);
                selection = 0;
                // Stores the chosen level and moves on to car selection, starting at the first
                // car.
                requestState((byte) 39);
                break;
            case 2:
                requestState((byte) 4);
                break;
            case 3:
            		setSlot(selection);
                break;

        }
    }

    private void handlePageKey(int flags, int code) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // The model handles the page keys first, and code 3 then also returns to the main menu.
        model.handlePageKey(flags, code);
        if (code == 3) {
            model.resetKeyMode();
            requestState((byte) 4);
        }
    }

    private void handleExitKey(int flags, int code) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // Code 9 confirms the exit: targetIndex -1 makes the teardown call stopAnimation. Codes 10
        // and 3 go back to the menu at once.
        if (code == 9) {
            model.resetKeyMode();
            targetIndex = -1;
            requestState((byte) 33);
        } else if (code == 10 || code == 3) {
            model.resetKeyMode();
            changeState((byte) 4);
        }
    }

    private void handleScoreKey(int flags, int code) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        // Uses the same confirm test as navigate, apart from codes 6 and 9. Both confirm and code
        // 3 queue a return to the main menu, and only confirm plays a tone.
        if ((flags & 0x1020) != 0 || code == 2) {
            model.resetKeyMode();
            model.clearFlags(4128);
            model.getDirector().playTone(-1, 1);
            requestState((byte) 4);
        } else if (code == 3) {
            model.resetKeyMode();
            requestState((byte) 4);
        }
    }

    /**
     * Overwrites any request still pending. advance applies it once delay reaches 0.
     */
    private void requestState(byte state) {
        if (checkKeyA != ConstantTable.checkValues[18]) {
            return;
        }
        pendingAction = state;
        actionPending = true;
    }

    private void changeState(byte state) {
        if (checkKeyB != ConstantTable.checkValues[19]) {
            return;
        }
        // Asking for the current stage does nothing, so its setup, such as the timer or the
        // selection, is not run again.
        if (stage == state) return;
        // Leaving the splash marks the model ready, so later calls to start open the score stage
        // instead of the splash.
        if (stage == 2) model.ready = true;
        switch (state) {
            case 2:
                timer = 3000;
                model.setSoftKeyModes(0, 0);
                break;
            case 4:
                selection = 0;
                model.setSoftKeyModes(7, 6);
                break;
            case 5:
                model.setSoftKeyModes(3, 6);
                if (state == 5) {
                    // The level list opens on the stored level index, and currentSlot follows it
                    // so the stats show that level.
                    selection = model.getLevelIndex();
                    if (currentSlot != selection) setSlot(selection);
                } else selection = 0;
                break;
            case 9:
                model.openHelpPage();
                model.setSoftKeyModes(3, 0);
                break;
            case 10:
                model.openAboutPage();
                model.setSoftKeyModes(3, 0);
                break;
            case 26:
                model.setSoftKeyModes(3, 2);
                break;
            case 32:
                model.setSoftKeyModes(0, 0);
                break;
            case 33:
                model.setSoftKeyModes(0, 0);
                // Setting initialized switches advance and paint to the teardown path.
                initialized = true;
                break;
            case 35:
                model.setSoftKeyModes(10, 9);
                model.setWrappedLine(68, model.getWrapWidth());
                break;

        }
        // The new stage is recorded only after its setup has run. The model's flags and key mode
        // are then cleared on every switch.
        stage = state;
        model.resetFlags();
        model.resetKeyMode();
    }
}
