/*
 * Static drawing helpers for a framed area on a GameCanvas. setArea, setCenteredArea or
 * setAreaPreset fix the rectangle in areaX..areaHeight, and drawBorder, drawMessage and selectItem
 * all draw into it, so the area must be set before they are called. drawMessage types text one
 * character at a time with a growing-clip animation, reads inline colour codes, and pages with an
 * input wait whenever the box fills; selectItem runs its own key loop and returns the chosen row.
 * confirm, showDialog, selectIndexed and drawHeadedText chain these calls. Colours and cursor
 * state are static, so a colour code in one message still applies to later drawText calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Painter
{
    public static int areaX = 0;
    public static int areaY = 0;
    public static int areaWidth = 0;
    public static int areaHeight = 0;
    private static int frameDelay=10000;
    public static int textColor = 0xffffff;
    public static int shadowColor = 0x222222;
    public static int selectedTextColor=0xff0000;
    public static int selectedColor=0x888888;
    /**
     * confirm returns true only for index 0 of this pair.
     */
    private static final String[] yesNoLabels = {"是", "否"};

    /**
     * These three are computed once, when the class is first used, from GameCanvas statics, so
     * GameCanvas must set its sizes before that.
     */
    private static int buttonWidth = GameCanvas.fontHeight * 3;
    private static int maxX = GameCanvas.screenWidth - 10;
    private static int startY = (GameCanvas.screenHeight - buttonWidth) / 2;

    /**
     * Width and height still free in the current box while drawMessage types; parseColorCode's '|'
     * code changes cursorRemainX.
     */
    private static int cursorRemainX = 0;
    private static int cursorRemainY = 0;
    private static int charWidth = 0;
    private static int lineHeight = 0;
    /**
     * The message being typed, shared with parseColorCode, which may rewrite it.
     */
    private static String currentText=null;
    private static Image buttonImage=null;

    public static void drawBorder(Graphics g, int x, int y, int w, int h)
    {
        int t=1;
        int tt=t*2;
        g.setColor(0x808080);
        // Six nested fills, each about one pixel further in; with t=1 the outermost starts 5
        // pixels outside the area, so for w=100 it is 110 wide.
        g.fillRect(x - 4-t, y - 4-t, w + 8+tt, h + 8+tt);
        g.setColor(0xffffff);
        g.fillRect(x - 3-t, y - 3-t, w + 6+tt, h + 6+tt);
        g.setColor(0xc0c0c0);
        g.fillRect(x - 2-t, y - 2-t, w + 4+tt, h + 4+tt);
        g.setColor(0x000000);
        g.fillRect(x - 1-t, y - 1-t, w + 1+tt, h + 2+tt);
        g.setColor(0x808080);
        g.fillRect(x -t, y -t, w + 1+tt, h + 2+tt);
        // The last fill is the background, one pixel wider than the area on each side.
        g.setColor(0x6088);
        g.fillRect(x -t, y -t, w +tt, h + 1+tt);
    }

    public static int selectIndexed(Graphics g, String[] txt, final int[] data)
    {
        // Mismatched or empty arrays return -1. Otherwise the chosen row is mapped to its data
        // value, and a menu-key exit keeps -1.
        if (txt.length != data.length || txt.length <= 0)
        {
            System.out.println("txt number is not data number.");
            return -1;
        }
        int n = selectItem(g, txt);
        if (n >= 0)
        {
            n = data[n];
        }
        return n;
    }

    public static boolean confirm(Graphics g, final String head)
    {
        // The prompt fills the top band first; the yes/no menu then uses a box one wide character
        // wide and two lines tall, centred on screen.
        showDialog(g, head);
        setCenteredArea(1, 2);
        if (selectItem(g, yesNoLabels) == 0)
        {
            return true;
        }
        return false;
    }

    public static void showDialog(Graphics g, final String text)
    {
        // Band from x 5 to maxX, starting buttonWidth down and buttonWidth (three font heights)
        // tall.
        setArea(5, buttonWidth, maxX, buttonWidth);
        drawMessage(g, text);
    }

    public static void drawText(Graphics g, String s, int x, int y)
    {
        drawTextColored(g,s, x, y, textColor, shadowColor);
    }

    public static void drawTextColored(Graphics g,String s, int x, int y,int color,int color2)
    {
        // 'R' ... 'W' marks a highlighted run; the markers are drawn as spaces
    	String plain = s.replace('R',' ');
        plain = plain.replace('W',' ');
    	g.setColor(color2);
    	g.drawString(plain, x+1,y+1, 0);
    	g.setColor(color);
        g.drawString(plain, x,y, 0);
        if (s.indexOf("R")>=0)
        {
            int b=s.indexOf("R");
            int e=s.indexOf("W", b);
            // An R with no closing W colours everything up to the end.
            if (e<0)
            {
                e=s.length()-1;
            }
            int p=0;
            GameCanvas canvas=GameCanvas.instance;
            g.setColor(0xff0000);
            while (b >= 0)
            {
                // Each pass consumes the text through the run's W, so p accumulates the widths of
                // everything before the next run.
                String a=s.substring(0,b).replace('W',' ');
                String c=s.substring(b,e+1);
                s=s.substring(e+1,s.length());
                c=c.replace('R',' ');
                c=c.replace('W',' ');
                p=p+canvas.font.stringWidth(a);
                g.drawString(c,x+p,y, 0);
                p=p+canvas.font.stringWidth(c);
                b=s.indexOf("R");
                e=s.indexOf("W", b);
                if (e<0)
                {
                    e=s.length()-1;
                }
            }
        }
    }

    public static int selectItem(Graphics g, String[] txt)
    {
        int line = 0;
        boolean ok = false;

        int startY, startX;
        startX = Painter.areaX;
        startY =Painter.areaY;
        int realStart = startY;
        int lineHeight =GameCanvas.fontHeight;
        GameUtil.beginPhase();
        GameUtil.setPhase(0);
        while (!ok)
        {   //レポートキーの状態,ユーザインターフェースを監視する
            GameUtil.beginPhase();
            drawBorder(g, Painter.areaX, Painter.areaY, Painter.areaWidth, Painter.areaHeight);
            GameCanvas.pushClip(g, Painter.areaX, Painter.areaY, Painter.areaWidth, Painter.areaHeight);
            for (int i = 0; i < txt.length; i++)
            {
                // Rows are placed from startY, which scrolls above areaY when the highlighted row
                // would fall below the box.
                int offsetY = startY + lineHeight * i;
                if (line == i)
                {
                    g.setColor(selectedColor);
                    g.fillRect(startX, offsetY - 1,
                           Painter.areaWidth, lineHeight + 1);
                    g.setColor(shadowColor);
                    g.drawString(txt[i], startX + 1, offsetY + 1, 0);
                    g.setColor(selectedTextColor);
                    g.drawString(txt[i], startX, offsetY, 0);
                }
                else
                {   //文本
                    g.setColor(shadowColor);
                    g.drawString(txt[i], startX + 1, offsetY + 1, 0);
                    g.setColor(textColor);
                    g.drawString(txt[i], startX, offsetY, 0);
                }
            }
            GameCanvas.popClip(g);
            if(txt.length*lineHeight>Painter.areaHeight)
            {
                int sy=line*Painter.areaHeight/txt.length;
                if(line==txt.length-1)
                {
                    sy=Painter.areaHeight-3;
                }

                g.setColor(0);
                g.fillRect(Painter.areaX + Painter.areaWidth-3, Painter.areaY, 4, Painter.areaHeight);
                g.setColor(0xffffff);
                g.fillRect(Painter.areaX + Painter.areaWidth-3, Painter.areaY+sy, 4, 3);

            }
            if (GameCanvas.isKeyPressedThisFrame(1))
            {
                line--;
            }
            else
            if (GameCanvas.isKeyPressedThisFrame(16))
            {
                line++;
            }
            else
            if (GameCanvas.isKeyPressedThisFrame(64))
            {
                // A page jump moves by as many rows as fit in the area (areaHeight/lineHeight).
                line -= Painter.areaHeight/lineHeight;
            }
            else
            if (GameCanvas.isKeyPressedThisFrame(4))
            {
                line += Painter.areaHeight/lineHeight;
            }

            // Stepping past either end wraps to the other end; a page jump past the last row lands
            // on row 0.
            if (line < 0)
            {
                line = txt.length - 1;
            }
            else
            if (line >= txt.length)
            {
                line = 0;
            }
            if (startY + lineHeight * line + lineHeight >
                Painter.areaY + Painter.areaHeight)
            {
                startY -= (startY + lineHeight * line + lineHeight) -
                    (Painter.areaY + Painter.areaHeight);
            }
            else
            if (startY + lineHeight * line < Painter.areaY)
            {
                startY += Painter.areaY - (startY + lineHeight * line);
            }
            // startY never moves below the top of the area.
            if (startY > Painter.areaY)
            {
                startY = Painter.areaY;
            }
            // The cancel key ends with the highlighted row; the menu key ends with -1.
            if (GameCanvas.isCancelPressed() || GameCanvas.isMenuPressed())
            {
                ok = true;
                if (GameCanvas.isMenuPressed())
                {
                    line = -1;
                }
            }
            GameCanvas.clearReleasedKeys();
            GameEngine.device.waitForInput();
            GameEngine.delay(60);
        }
        return line;
    }

    public static void drawMessage(Graphics g, String txt)
    {
        if (txt == null)
        {
            return;
        }
        currentText = txt;

        // Only the height of the graphics context's current font and the width of the first
        // character are checked.
        if (areaHeight < g.getFont().getHeight())
        {
            System.out.println("Error: not enough HEIGHT to draw.");
            return;
        }
        if (areaWidth < g.getFont().charWidth(txt.charAt(0)))
        {
            System.out.println("Error: not enough WIDTH to draw.");
            return;
        }

        drawBorder(g, areaX, areaY, areaWidth, areaHeight);
        cursorRemainX = areaWidth;
        cursorRemainY = areaHeight;
        charWidth = 0;
        lineHeight = g.getFont().getHeight();

        int curX = areaX + areaWidth / 2 - 4;
        int curY = areaY + areaHeight - 6;
        int startX = areaX;
        int startY=areaY;
        int translateY = 0;
        boolean suspended=false;
        for (int i = 0; i < txt.length(); i++)
        {
            GameUtil.beginPhase();
            // Any key press switches the rest of the current page to instant drawing; the flag
            // resets at each page break.
            if (GameCanvas.isAnyKeyPressed())
            {
                suspended = true;
            }
            charWidth = g.getFont().charWidth(txt.charAt(i));
            {
                // Colour codes take no width; i skips len-1 characters because the loop adds one
                // more.
                int colorCmdLen=parseColorCode(i);
                if(colorCmdLen!=0)
                {
                    i=i+colorCmdLen-1;
                    continue;
                }
                // A character that does not fit wraps to a new line, with a line pitch of
                // lineHeight+2.
                if (cursorRemainX < charWidth)
                {
                    cursorRemainY -= lineHeight + 2;
                    cursorRemainX = areaWidth;
                    startX=areaX;
                    startY+=lineHeight+2;
                }
                //非显示区
                if (cursorRemainY <= lineHeight)
                {
                    suspended=false;
                    GameCanvas.instance.flushScreen();
                    GameCanvas.waitForInput(frameDelay);
                    drawBorder(g, areaX, areaY,
                               areaWidth, areaHeight);
                    //グラフィックリセット
                    cursorRemainY = areaHeight;
                    cursorRemainX = areaWidth;
                    startX = areaX;
                    startY = areaY;
                }
                if(suspended)
                {
                    g.setColor(shadowColor);
                    g.drawChar(currentText.charAt(i), startX + 1, startY + 1, 0);
                    g.setColor(textColor);
                    g.drawChar(currentText.charAt(i), startX, startY, 0);
                }
                else
                {
                    //文字アニメーション
                    int step=3;
                    // The clip grows over three flushes; a 10-wide character with lineHeight 12 is
                    // revealed through clips of 4x4, 6x7 and 12x14.
                    for(int j=step;j>0;j--)
                    {
                        GameCanvas.pushClip(g, startX, startY, (charWidth+2)/j, (lineHeight+2)/j);
                        g.setColor(shadowColor);
                        g.drawChar(currentText.charAt(i), startX + 1, startY + 1, 0);
                        g.setColor(textColor);
                        g.drawChar(currentText.charAt(i), startX, startY, 0);
                        GameCanvas.popClip(g);
                        GameCanvas.instance.flushScreen();
                    }
                    GameUtil.endPhase();
                }
                // Characters are spaced two pixels apart.
                startX+=charWidth+2;
                cursorRemainX-=charWidth+2;
            }
        }
        GameCanvas.instance.flushScreen();
        GameCanvas.popClip(g);
        currentText = null;
        GameCanvas.waitForInput(frameDelay);
    }

    public static void drawButtons(Graphics g,int x,int y,int width,int height,boolean show1,boolean show2)
    {
        if(buttonImage==null)
        {
            buttonImage=GameEngine.getImage("/button.png");
        }
        // The image holds two buttons side by side, each half its width, drawn bottom-aligned in
        // the given box; altLayout swaps which corner each goes to.
        int w=buttonImage.getWidth()/2;
        int h=buttonImage.getHeight();
        if(show1)
        {
            GameEngine.device.drawRegion(buttonImage,0, 0,w,h,GameCanvas.combineFlags(false,false), x+(GameCanvas.altLayout?width-w:0), y+height-h, 0);
        }
        if(show2)
        {
            GameEngine.device.drawRegion(buttonImage,w, 0,w,h,GameCanvas.combineFlags(false,false), x+(GameCanvas.altLayout?0:width-w), y+height-h, 0);
        }
    }

    public static void drawHeadedText(Graphics g,String s,int head)
    {
        Image image=null;
        if(head>0)
        {
            try
            {
                // A missing "/head<n>.png" is reported, and the text is shown without it.
                image=Image.createImage("/head"+head+".png");
            }
            catch(Exception ex)
            {
                System.err.println("Cannot found /head"+head+".png");
            }
        }
        setAreaPreset(12);
        if(image!=null)
        {
            // The head image sits at x 0 with its bottom edge on the top of the bottom band set by
            // preset 12.
            g.drawImage(image, 0, Painter.areaY-image.getHeight(), 0);
        }
        image=null;
        drawMessage(g,s);
    }

    private static int parseColorCode(int i)
    {
        int consume=0;
        char ch=currentText.charAt(i);
        // The letters R, G, B, N and W always act as colour codes in drawMessage, so they are
        // never drawn as text.
        if (ch == 'R')
        {
            textColor=0xff0000;consume=1;
        }
        else
        if (ch == 'G')
        {
            textColor=0x00ff00;consume=1;
        }
        else
        if (ch == 'B')
        {
            textColor=0x0000ff;consume=1;
        }
        else
        if (ch == 'N')
        {
            textColor=0x000000;consume=1;
        }
        else
        if (ch == 'W')
        {
            textColor=0xffffff;consume=1;
        }
        else
        if (ch=='|')
        {
            // Leaves room only for a character at most one pixel wider than '|', so the next
            // character normally wraps to a new line.
            cursorRemainX=charWidth+1;
            consume=1;
        }
        else
        if (ch=='#')
        {
            // Six hex digits follow, as in "#00ff00", which sets 0x00ff00 and consumes 7
            // characters.
            textColor=Integer.parseInt(currentText.substring(i+1,i+7),16);
            consume=7;
        }
        else
        if (ch=='@')
        {
            try
            {
                // "@1234" is rewritten to "@1230" and only its first four characters are skipped,
                // so the "0" is then drawn. If the four characters are not a number, nothing is
                // consumed and '@' is drawn.
                int n=Integer.parseInt(currentText.substring(i+1,i+5));
                String ts="0";
                int clen=5-(ts.length());
                currentText=currentText.substring(0,i+clen)+ts
                        +currentText.substring(i+5,currentText.length());
                consume=clen;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return consume;
    }

    public static void setArea(int x, int y, int width, int height)
    {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
    }

    public static void setCenteredArea(int numOfChar, int numOfLine)
    {
        // The arguments become pixels. With a character width and font height of 12 on a 176x208
        // screen, (1, 2) gives a box 12 by 24 at (82, 92).
        numOfChar = GameCanvas.chineseCharWidth * numOfChar;
        numOfLine = GameCanvas.fontHeight *numOfLine;
        setArea(GameCanvas.screenWidth / 2 - numOfChar / 2,
                GameCanvas.screenHeight/ 2 - numOfLine / 2,
                numOfChar, numOfLine);
    }

    public static void setAreaPreset(int preset)
    {
        // Preset 6 is a band eight lines tall below a top margin; preset 12 is a band three lines
        // tall, 5 pixels from the bottom and the sides; any other value leaves the area unchanged.
        GameCanvas canvas=GameCanvas.instance;
        if(preset==6)
        {
            setArea(15+GameCanvas.chineseCharWidth*2,GameCanvas.fontHeight+20,GameCanvas.screenWidth-(20+GameCanvas.chineseCharWidth*2),GameCanvas.fontHeight*8);
        }
        else
        if(preset==12)
        {
            setArea(5,GameCanvas.screenHeight-5-GameCanvas.fontHeight*3,GameCanvas.screenWidth-10,GameCanvas.fontHeight*3);
        }
    }
}
