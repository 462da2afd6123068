/*
 * Shows the game's modal text box in one of four modes, or none: a message closed by confirm or by
 * a given digit key, a notice that closes itself, a yes/no question and a selectable list. The
 * show methods set the mode (state 0 hidden, 1 message, 2 notice, 3 yes/no, 4 list), load the
 * text, measure it and start the opening animation. Each frame, update turns the HUD key flags
 * into key codes for handleKey, and render draws the box centred on a 240x320 screen. Until the
 * animation has finished, keys are ignored. Closing reports back through the callback's owning
 * ScriptRunner, the active quest, or onStart/onStop.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox 
{

    /**
     * Static and shared by every box, including the static drawFrame, so at least one DialogBox
     * must have been constructed before any frame is drawn.
     */
    private static Image cornerImage;   
    private int state;
    /**
     * The digit key that must be pressed to end a message, or -1 when any confirm key may close
     * it.
     */
    private long awaitedDigit;
    private int tickCount;
    int pendingAction;
    private boolean animating;
    private int animOffset;
    private int textHeight;
    private int textWidth;
    private long lastTime;
    private int selectedIndex;
    private int menuX;
    private int menuY;
    private boolean yesSelected;
    private char[] headerText;
    private char[] text;
    private int lineSizes[];
    private int lineColors[];
    private TextRenderer renderer;
    Listener callback;  
    private char[] hintText;
    private MusicPlayer musicPlayer;
    int scrollOffset;

    public DialogBox()
    {
        state = 0;
        // -1 means no digit is awaited, so confirm keys can close the box.
        awaitedDigit = -1L;
        yesSelected = true;
        scrollOffset = 0;
        renderer = TextRenderer.getInstance();
        musicPlayer = MusicPlayer.getInstance();
        TextTable textTable = TextTable.getInstance();
        hintText = textTable.getChars((short) 71);
        textTable.getChars((short) 66);
        textTable.getChars((short) 143);
        cornerImage = ImageCache.getInstance().loadImage((short) 44);
    }

    public final void update()
    {
        // Only the first pressed flag in this chain is handled each call, and clearing pressed
        // stops the same press from being handled again on the next frame.
        Camera input = GameState.hud.keyState;
        if(input.isPressed(14))
        {
            handleKey(-5);
            input.pressed = 0;
        } else
        if(input.isPressed(17))
        {
            handleKey(-6);
            input.pressed = 0;
        } else
        if(input.isPressed(18))
        {
            handleKey(-7);
            input.pressed = 0;
        } else
        if(input.isPressed(11))
        {
            handleKey(-1);
            input.pressed = 0;
        } else
        if(input.isPressed(2))
        {
            handleKey(Canvas.KEY_NUM2);
            input.pressed = 0;
        } else
        if(input.isPressed(5))
        {
            handleKey(Canvas.KEY_NUM5);
            input.pressed = 0;
        } else
        if(input.isPressed(13))
        {
            handleKey(-2);
            input.pressed = 0;
        } else
        if(input.isPressed(8))
        {
            handleKey(Canvas.KEY_NUM8);
            input.pressed = 0;
        } else
        if(input.isPressed(9))
        {
            handleKey(Canvas.KEY_NUM9);
            input.pressed = 0;
        } else
        if(input.isPressed(7))
        {
            handleKey(Canvas.KEY_NUM7);
            input.pressed = 0;
        } else
        if(input.isPressed(3))
        {
            handleKey(Canvas.KEY_NUM3);
            input.pressed = 0;
        }
        // Notices take no keys, so they close once 2000 ms have passed since showNotice stamped
        // lastTime.
        if(state != 2)
            return;
        if(GameCanvas.lastTick - lastTime >= 2000L)
            close();
    }

    public final boolean isActive()
    {
        if(state != 0)
            return true;
        return false;
    }

    /**
     * Keys are dropped while the box opens, so nothing can be chosen before the text is visible.
     */
    public final void handleKey(int keyCode)
    {
        if(animating)
            return;
        ScriptRunner runner;
        switch(state)
        {
        case 1:
            // render counts frames in tickCount, so confirm works only after more than five frames
            // have been drawn, which stops a held key from closing the box at once. close does
            // nothing while a digit is awaited.
            if(!animating && tickCount > 5 && (keyCode == -5 || keyCode == Canvas.KEY_NUM5))
                close();
            // KEY_NUM0 is 48, so pressing KEY_NUM3 (51) gives 3 and matches awaitedDigit 3. This
            // path ends the box itself, because close refuses while a digit is awaited.
            if(awaitedDigit >= 0L && keyCode - Canvas.KEY_NUM0 == awaitedDigit)
            {
                awaitedDigit = -1L;
                state = 0;
                text = null;
                lineSizes = null;
                lineColors = null;
                if(callback != null && (runner = callback.getOwner()) != null)
                    runner.onCallback(0, null);
            }
            return;

        case 3:
            switch(keyCode)
            {
            case -5: 
            case Canvas.KEY_NUM5:
                // close clears the state first and sends no runner callback for yes/no boxes, so
                // the answer is sent only here.
                close();
                if(callback != null)
                    if(yesSelected)
                        callback.onStart();
                    else
                        callback.onStop();
                break;

            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
            case -2: 
            case -1: 
                // With two rows, both up and down just switch between them.
                yesSelected = !yesSelected;
                break;
            }
            return;

        case 4:
            switch(keyCode)
            {
            case -1: 
            case Canvas.KEY_NUM2:
                if(selectedIndex > 0)
                    selectedIndex--;
                break;

            case -2: 
            case Canvas.KEY_NUM8:
                // The index is kept within 0..lineSizes.length-1, so the list never wraps around.
                if(selectedIndex < lineSizes.length - 1)
                    selectedIndex++;
                break;

            case -5: 
            case Canvas.KEY_NUM5:
                state = 0;
                text = null;
                lineSizes = null;
                lineColors = null;
                if(callback != null && (runner = callback.getOwner()) != null)
                    runner.onCallback(selectedIndex, null);
                break;
            }
            return;
        }
    }

    public final void render(Graphics g)
    {
        if(state == 0)
            return;
        switch(state)
        {
        case 1:
        case 2:
            // Counts frames shown, which handleKey uses as the earliest-close delay.
            tickCount++;
            // Subtraction binds before the shift, so this is (240 - textWidth) / 2. For textWidth
            // 200 it gives x 20, a frame at 9 and a frame width of 222.
            int x = 240 - textWidth >> 1;
            int y = 320 - textHeight >> 1;
            int rx = x - 11;
            int ry = y - 7;
            int rw = textWidth + 22;
            int rh = textHeight + 14;
            if(animating)
            {
                // During opening the box is animOffset pixels high and kept centred on its final
                // position. It grows 20 px each frame and, once it reaches full height, resets to
                // 5 and ends the animation, which unlocks handleKey.
                drawFancyBox(g, rx, ry - scrollOffset + (rh - animOffset >> 1), rw, animOffset);
                animOffset += 20;
                if(animOffset >= rh)
                {
                    animOffset = 5;
                    animating = false;
                }
            }
            else
            {
                drawFancyBox(g, rx, ry - scrollOffset, rw, rh);
                renderer.drawWrappedColored(g, text, textWidth, x, y + 2 - scrollOffset, 16776546, 16267311, 0);
            }
            return;

        case 3:
            x = 240 - textWidth >> 1;
            // The two 16 px answer rows make the box 32 px taller, so the text starts 16 px higher
            // to keep the whole box centred.
            y = 320 - textHeight - 32 >> 1;
            rx = x - 11;
            ry = y - 7;
            rw = textWidth + 22;
            rh = textHeight + 14 + 32 + 2;
            if(animating)
            {
                drawAnimatedBox(g, rx, ry, rw, rh);
                return;
            }
            drawFrame(g, rx, ry, rw, rh);
            renderer.drawWrappedColored(g, text, textWidth, x, y + 2 - scrollOffset, 4208452, 16267311, 16775912);
            g.setColor(4208452);
            int rowY = y + textHeight;
            int selW = textWidth + 16;
            // The row drawn first belongs to yesSelected == true, and the second row to false.
            // Only the selected row gets the highlight bar and the highlight colour.
            if(yesSelected)
            {
                g.setColor(8349281);
                g.fillRect(rx + 3, rowY, selW, 16);
                g.setColor(16056162);
            }
            int _tw = renderer.charWidth('\u662F');
            renderer.drawChar(g, '\u662F', 240 - _tw >> 1, rowY + 1);
            g.setColor(4208452);
            rowY += 16;
            if(!yesSelected)
            {
                g.setColor(8349281);
                g.fillRect(rx + 3, rowY, selW, 16);
                g.setColor(16056162);
            }
            _tw = renderer.charWidth('\u5426');
            renderer.drawChar(g, '\u5426', 240 - _tw >> 1, rowY + 1);
            return;

        case 4:
            // menuX and menuY are the frame's corner, worked out in showList. The text area sits
            // 11 px right and 7 px below it.
            x = menuX + 11;
            y = menuY + 7;
            rw = textWidth + 22;
            rh = textHeight + 14;
            if(animating)
            {
                drawAnimatedBox(g, menuX, menuY, rw, rh);
                return;
            }
            drawFrame(g, menuX, menuY, rw, rh);
            rowY = 0;
            g.setColor(4208709);
            // The header is centred on the screen's middle column. The height it returns pushes
            // the option rows down.
            rowY += renderer.drawWrappedColored(g, headerText, textWidth, 120 - (textWidth >> 1), y, 4208452, 16267311, 16775912);
            y += rowY;
            int count = lineSizes.length;
            rowY = y + 16;
            int lineStart = 0;
            for(int i = 0; i < count; i++)
            {
                // Each entry was packed by showList as the length in the low 16 bits and the pixel
                // width in the high bits.
                int lineLen = lineSizes[i] & 0xffff;
                int lineW = lineSizes[i] >> 16;
                // Each option is centred in the text area, and its highlight extends by a quarter
                // of the spare width on each side. For textWidth 200 and lineW 80, the option
                // starts 60 px in, pad is 30 and the bar is 140 px wide.
                _tw = x + (textWidth - lineW >> 1);
                int pad = textWidth - lineW >> 2;
                int color;
                if(i == selectedIndex)
                {
                    g.setColor(8349281);
                    g.fillRect(_tw - pad, rowY - 2, lineW + (pad << 1), 16);
                    color = 16056162;
                } else
                {
                    color = 4208709;
                }
                renderer.drawText(g, text, lineStart, lineLen, _tw, rowY, color);
                // Options lie back to back in one char array, so each row starts where the
                // previous one ended.
                lineStart += lineLen;
                rowY += 16;
            }
            return;
        }
    }

    public final void show(char[] s)
    {
        tickCount = 0;
        state = 1;
        setText(s);
        // This resets any digit wait. showUntilDigit therefore sets its digit only after calling
        // show.
        awaitedDigit = -1L;
    }

    public final void show(String s)
    {
        show(s.toCharArray());
    }

    public final void showUntilDigit(char[] text, long digit)
    {
        show(text);
        awaitedDigit = digit;
    }

    private void setText(char[] chars)
    {
        animOffset = 5;
        animating = true;
        text = chars;
        // The whole text is treated as one segment with one colour.
        lineSizes = new int[1];
        lineSizes[0] = chars.length;
        lineColors = new int[1];
        lineColors[0] = 16777215;
        measure();
        // Stamps the time the box opened, which is the start of a notice's 2000 ms lifetime.
        lastTime = GameCanvas.lastTick;
    }

    /**
     * Works out the wrapped text size: '&' forces a new line, lines wrap once they would pass 213
     * px, and each line is 16 px high. With 8 px characters, "AB&C" gives width 16 and height 32.
     * A trailing '&' still counts its line, but an empty last line adds no height.
     */
    private void measure()
    {
        textHeight = 0;
        textWidth = 0;
        int lineW = 0;
        int len = text.length;
        for(int i = 0; i < len; i++)
        {
            char c = text[i];
            if(c == '&')
            {
                textHeight += 16;
                if(textWidth < lineW)
                    textWidth = lineW;
                lineW = 0;
                continue;
            }
            int w = renderer.charWidth(c);
            if(lineW + w > 213)
            {
                // Once any line has wrapped, the box takes the full wrap width.
                textWidth = 213;
                textHeight += 16;
                lineW = w;
            } else
            {
                lineW += w;
            }
        }

        if(lineW > 0)
            textHeight += 16;
        if(textWidth < lineW)
            textWidth = lineW;
    }

    public final void showNotice(char[] s)
    {
        state = 2;
        setText(s);
        lastTime = GameCanvas.lastTick;
    }

    /**
     * Builds a gain or purchase message: text 24 when buying, 25 otherwise, followed by the item
     * name in braces and details that depend on item.kind. Unlike setText, it leaves awaitedDigit
     * and tickCount as they are.
     */
    public final void showItemGain(boolean buy, Item item, int itemType, int price)
    {
        lastTime = GameCanvas.lastTick;
        state = 1;
        switch(item.kind)
        {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            Buff buff = new Buff(item);
            StringBuffer message = new StringBuffer();
            int textId = 25;
            if(buy)
                textId = 24;
            message.append(TextTable.getInstance().getChars((short)textId));
            message.append(" {").append(item.name).append("}").append(buff.describeEffects());
            text = message.toString().toCharArray();
            measure();
            break;

        case 6:
            Buff cardBuff = new Buff(item);
            StringBuffer cardMessage = new StringBuffer();
            int cardTextId = 25;
            if(buy)
                cardTextId = 24;
            cardMessage.append(TextTable.getInstance().getChars((short)cardTextId));
            // Takes the third '&'-separated field of the template description, so that description
            // needs at least three fields or the index fails.
            String skillText = DrawUtil.split(new String(cardBuff.template.description), '&')[2];
            cardMessage.append(" {").append(item.name).append("} Th\u1EBB v\u00F5 t\u01B0\u1EDBng & K\u1EF9 n\u0103ng v\u00F5 t\u01B0\u1EDBng").append(skillText);
            text = cardMessage.toString().toCharArray();
            measure();
            break;

        default:
            // This branch also fills a four-segment length and colour table: the lead text, the
            // price, the name and an optional description.
            lineSizes = new int[4];
            lineColors = new int[4];
            StringBuffer priceMessage = new StringBuffer();
            int priceTextId = 25;
            if(buy)
                priceTextId = 24;
            priceMessage.append(TextTable.getInstance().getChars((short)priceTextId));
            lineSizes[0] = priceMessage.length();
            lineColors[0] = 7594741;
            priceMessage.append(' ');
            priceMessage.append(price);
            priceMessage.append(' ');
            lineSizes[1] = priceMessage.length() - lineSizes[0];
            lineColors[1] = 16711680;
            priceMessage.append("{");
            priceMessage.append(item.name);
            priceMessage.append("}");
            lineSizes[2] = item.name.length;
            lineColors[2] = Buff.getColor(itemType);
            // Combat buffs add their description and a fixed notice on extra '&' lines. Other
            // bought items, except type 165, add just the description.
            if(Buff.isCombatBuff(item.typeId))
            {
                priceMessage.append("&");
                priceMessage.append(item.description);
                priceMessage.append("& V\u1EADt ph\u1EA9m \u0111\u00E3 \u0111\u01B0\u1EE3c t\u1EF1 \u0111\u1ED9ng s\u1EED d\u1EE5ng");
                lineSizes[3] += 9;
            } else
            if(buy && item.typeId != 165)
            {
                priceMessage.append('&');
                lineSizes[3] = 0;
                priceMessage.append(item.description);
                lineSizes[3] += item.description.length + 1;
            }
            lineColors[3] = 16777215;
            text = priceMessage.toString().toCharArray();
            break;
        }
        // This measures the text built by any branch and restarts the opening animation.
        measure();
        animating = true;
        animOffset = 5;
    }

    public final void showOptions(char[] s)
    {
        state = 3;
        // A new question always starts on the first answer row.
        yesSelected = true;
        setText(s);
    }

    /**
     * lineSizes must hold the plain length of each option in options, in order. The array is
     * changed in place, and each width is ORed into its high bits, so lengths must fit in 16 bits.
     */
    public final void showList(char[] options, char[] headerText, int[] lineSizes)
    {
        selectedIndex = 0;
        this.headerText = headerText;
        text = options;
        state = 4;
        this.lineSizes = lineSizes;
        textWidth = TextRenderer.textWidthRange(headerText, 0, headerText.length);
        // A header wider than 210 px is wrapped at 210 px. Otherwise it takes one 16 px line.
        if(textWidth > 210)
        {
            textWidth = 210;
            textHeight = renderer.measureWrappedHeight(headerText, textWidth);
        } else
        {
            textHeight = 16;
        }
        int offset = 0;
        int count = lineSizes.length;
        for(int i = 0; i < count; i++)
        {
            int len = lineSizes[i];
            int width = TextRenderer.textWidthRange(options, offset, len);
            if(width > textWidth)
                textWidth = width;
            textHeight += 16;
            offset += len;
            // high 16 bits keep the line's pixel width, low bits its length
            lineSizes[i] |= width << 16;
        }

        animating = true;
        animOffset = 5;
        // Centres the frame, which is 22 px wider and 14 px taller than the text area.
        menuX = 240 - textWidth - 22 >> 1;
        menuY = 320 - textHeight - 14 >> 1;
    }

    /**
     * The same grow-from-centre opening as in render's message branch, drawn with the plain frame.
     * It draws nothing once the animation has ended.
     */
    private final void drawAnimatedBox(Graphics g, int x, int y, int width, int height)
    {
        if(animating)
        {
            drawFrame(g, x, y + (height - animOffset >> 1), width, animOffset);
            animOffset += 20;
            if(animOffset >= height)
            {
                animOffset = 5;
                animating = false;
                return;
            }
        }
    }

    /**
     * Draws the message frame as four nested outlines, a filled inside and two stripes along the
     * bottom. The left half of cornerImage is drawn at the top-left corner, and the same half is
     * drawn again at the top-right through drawAligned with mode 2.
     */
    private static void drawFancyBox(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(2429968);
        g.drawRect(x, y, width, height);
        g.setColor(7526355);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(1445904);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(4607819);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(2626321);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
        g.setColor(13112597);
        g.fillRect(x + 3, y + height - 3, width - 5, 1);
        g.setColor(7410964);
        g.fillRect(x + 3, y + height - 5, width - 5, 2);
        int cornerW = cornerImage.getWidth() >> 1;
        int cornerH = cornerImage.getHeight();
        DrawUtil.drawClipped(g, cornerImage, x - 2, y - 2, 0, 0, cornerW, cornerH);
        DrawUtil.drawAligned(g, cornerImage, 0, 0, cornerW, cornerH, 2, x + width - cornerW + 3, y - 2, 0);
    }

    /**
     * The plain frame used by the question and list boxes, with the same corner decoration as
     * drawFancyBox.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(7526355);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        g.setColor(1445904);
        g.drawRect(x + 3, y + 3, width - 6, height - 6);
        g.setColor(14872783);
        g.fillRect(x + 3, y + 3, width - 5, height - 5);
        int cornerW = cornerImage.getWidth() >> 1;
        int cornerH = cornerImage.getHeight();
        DrawUtil.drawClipped(g, cornerImage, x - 2, y - 2, 0, 0, cornerW, cornerH);
        DrawUtil.drawAligned(g, cornerImage, 0, 0, cornerW, cornerH, 2, x + width - cornerW + 3, y - 2, 0);
    }

    public final void close()
    {
        // A box waiting for a digit cannot be closed here. Only the matching key in handleKey ends
        // it.
        if(awaitedDigit >= 0L)
            return;
        text = null;
        lineSizes = null;
        lineColors = null;
        int previous = state;
        state = 0;
        // Yes/no answers are reported by handleKey through onStart/onStop, so no further callback
        // is sent here.
        if(previous == 3)
            return;
        if(callback == null)
            return;
        // a quest paying its lines (Quest.showRewards) takes the close itself unless a script waits for them at op 23 (ScriptRunner.onCallback case 23)
        Quest quest = GameState.hud == null ? null : GameState.hud.quest;
        if(quest != null && (callback.getOwner() == null || callback.getOwner().opcode != 23))
        {
            // When quest.advance(0) reports true, the quest is cleared from the HUD.
            if(quest.advance(0))
                GameState.hud.quest = null;
            return;
        }
        ScriptRunner runner;
        if((runner = callback.getOwner()) != null)
            runner.onCallback(0, null);
    }

    /**
     * Draws a volume meter: five bars, 10 to 22 px high in steps of 3, bottom-aligned at y 160 and
     * spaced 13 px apart from x 80. Bars 1..volume are filled, so volume 3 fills the first three.
     */
    public final void drawVolume(Graphics g, int labelColor, int outlineColor, int fillColor)
    {
        g.setColor(labelColor);
        renderer.drawTextAt(g, hintText, 50, 149);
        int x = 80;
        int volume = musicPlayer.volume;
        int height = 10;
        for(int i = 1; i <= 5; i++)
        {
            g.setColor(outlineColor);
            g.drawRect(x, 160 - height, 10, height);
            if(i <= volume)
            {
                g.setColor(fillColor);
                g.fillRect(x + 1, 160 - height + 1, 8, height - 2);
            }
            height += 3;
            x += 13;
        }
    }
}
