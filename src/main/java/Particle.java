/*
 * Runs a fixed pool of up to 60 short-lived screen particles, drawn as crosses, sprite frames or
 * numbers built from digit strips. spawn fills the first free slot and picks a motion and a draw
 * style from kind. drawAll, called each frame, draws every live particle, steps its motion and
 * frees the slot once life falls below zero. loadImages must run before particles are drawn,
 * because all particles share one Sprite and the four digit images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Particle {
    /**
     * null marks a free slot; count tracks occupied slots only so that drawAll can return at once
     * when none are live.
     */
    private static Particle[] particles = new Particle[60];

    private static int count = 0;

    private static Image[] digitImages = new Image[4];

    private short x;

    private short y;

    private short dx;

    private short dy;

    private short dz;

    private short life;

    private short speed;

    private short accel;

    private int colour;

    private short kind;

    private short delay;

    private short gravity;

    private byte drawMode = 0;

    private byte moveMode = 0;

    private byte spriteId = 0;

    private static Sprite sprite = null;

    private Particle() {
    }

    public static void loadImages() {
        // digitImages[0] doubles as the loaded marker, so a repeat call does nothing until
        // releaseImages clears it.
        if (digitImages[0] != null) {
            return;
        }
        try {
            sprite = new Sprite();
            sprite.sheet = new SoundPlayer("/hit", 0, true);
            digitImages[0] = Image.createImage("/num0.png");
            digitImages[1] = Image.createImage("/num1.png");
            digitImages[2] = Image.createImage("/num2.png");
            digitImages[3] = Image.createImage("/num3.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void drawDigitZero(Graphics g, int x, int y, int n) {
        // Each digit strip holds glyphs 0 to 9 side by side, sep pixels apart; strip zero uses
        // 16-pixel cells and the other strips use 12.
        final int sep = 16;
        if (n < 0) {
            n = -n;
        }
        drawDigitsWith(g, sep, n, digitImages[0], x, y);
    }

    public static void drawDigitOne(Graphics g, int x, int y, int n) {
        final int sep = 12;
        if (n < 0) {
            n = -n;
        }
        drawDigitsWith(g, sep, n, digitImages[1], x, y);
    }

    public static void drawDigitTwo(Graphics g, int x, int y, int n) {
        final int sep = 12;
        if (n < 0) {
            n = -n;
        }
        drawDigitsWith(g, sep, n, digitImages[2], x, y);
    }

    public static void drawDigitThree(Graphics g, int x, int y, int n) {
        final int sep = 12;
        if (n < 0) {
            n = -n;
        }
        drawDigitsWith(g, sep, n, digitImages[3], x, y);
    }

    private static void drawDigitsWith(Graphics g, int sep, int n, Image img,
                                       int x, int y) {
        // digits is filled least significant first, and numDigits ends as the index of the leading
        // digit; the array holds up to six digits.
        byte[] digits = new byte[6];
        byte numDigits = 0;
        int startx = x;

        while (n >= 10) {
            digits[numDigits++] = (byte) (n % 10);
            n /= 10;
        }
        digits[numDigits] = (byte) n;

        int i = 0;
        // Centres the number on x, then draws from the leading digit, one pixel apart. For 305
        // with sep 12, digits is 5, 0, 3 and numDigits is 2, so x moves left by 12 and the 3 is
        // drawn by clipping a 12 by 30 cell and shifting the strip left by 36.
        x -= (numDigits * sep) / 2;
        while (i <= numDigits) {
            GameCanvas.pushClip(g, x, y, sep, 30);
            g.drawImage(img, x - (digits[numDigits - i]) * sep, y, 0);
            x += (sep + 1);

            GameCanvas.popClip(g);

            i++;
        }
    }

    public static void releaseImages() {
        for (int i = 0; i < digitImages.length; i++) {
            digitImages[i] = null;
        }
        if (sprite != null) {
            sprite.release();
        }
        sprite = null;
    }

    private void updateMotion() {
        if (moveMode < 0) {
            return;
        }

        if (moveMode == 0) {
            stepSteer();
        } else if (moveMode == 1) {
            stepEase();
        } else if (moveMode == 2) {
            stepLinear();
        } else if (moveMode == 3) {
            stepTowardTarget();
        }
    }

    private void stepSteer() {
        // Splits speed across the axes in proportion to dx and dy over the sum of all three
        // FixedMath magnitudes; dz only enlarges the divisor.
        int sum = FixedMath.magnitude(dx) + FixedMath.magnitude(dy) + FixedMath.magnitude(dz);

        int stepX = (int) ((1000 * (int) dx * (int) speed / sum) / 1000);
        int stepY = (int) ((1000 * (int) dy * (int) speed / sum) / 1000);

        x += stepX;
        y += stepY;
        // gravity is added to y and then grows by 5, so the fall speeds up each frame; a negative
        // start gives an initial rise.
        y += gravity;
        gravity += 5;
        speed += accel;
        life--;
    }

    private void stepEase() {
        // Here dx and dy are a target point. Each step covers a tenth of the remaining distance
        // plus one unit toward it, so the particle never stalls short. From x 0 toward 25 the
        // steps are 3, then 3 again (22/10 + 1).
        int stepX = ((int) (dx - x) / 10) + (dx > x ? 1 : dx < x ? -1 : 0);
        int stepY = ((int) (dy - y) / 10) + (dy > y ? 1 : dy < y ? -1 : 0);

        x += stepX;
        y += stepY;
        speed += accel;

        // Reaching the target sets life to 0, which the decrement below takes to -1, so drawAll
        // frees the slot.
        if (dx == x && dy == y) {
            life = 0;
        }
        life--;
    }

    private void stepLinear() {
        x += dx;
        y += dy;
        life--;
    }

    private void stepTowardTarget() {
        // Divides the remaining distance by the frames left, so the particle lands on the target
        // when life is 1. From x 0 toward 30 with life 3, the steps are 10, 10 and 10.
        if (life > 0) {
            if (x > dx) {
                x -= (int) ((x - dx) / life);
            } else if (x < dx) {
                x += (int) ((dx - x) / life);
            }

            if (y > dy) {
                y -= (int) ((y - dy) / life);
            } else if (y < dy) {
                y += (int) ((dy - y) / life);
            }
        }
        life--;
    }


    private void drawSelf(Graphics g) {
        if (delay-- > 0) { // Delay more frames before start
            return;
        }

        // The one shared sprite is switched to this particle's animation and advanced on each
        // particle's draw, so all particles showing it step through a single frame sequence.
        if (spriteId == 0) {
            sprite.setAnimation(1, true);
            sprite.advanceFrame();
            sprite.drawAt(g, x, y);
        } else if (spriteId == 1) {
            sprite.setAnimation(0, true);
            sprite.advanceFrame();
            sprite.drawAt(g, x, y);
        }

        // colour is the fill colour for the cross, but in the digit modes it is the value that
        // gets drawn.
        if (drawMode == 0) {
            int c = g.getColor();
            g.setColor(this.colour);
            g.fillRect(x - 1, y, 3, 1);
            g.fillRect(x, y - 1, 1, 3);
            g.setColor(c);
        } else if (drawMode == 1) {
            if (spriteId == 1) {
                drawDigitZero(g, x, y, this.colour);
            } else {
                drawDigitOne(g, x, y, this.colour);
            }
        } else if (drawMode == 2) {
            drawDigitTwo(g, x, y, this.colour);
        } else if (drawMode == 3) {
            drawDigitThree(g, x, y, this.colour);
        }
        updateMotion();
    }

    public static void drawAll(Graphics g) {
        if (count <= 0) {
            return;
        }

        for (int i = 0; i < 60; i++) {
            if (particles[i] == null) {
                continue;
            }
            particles[i].drawSelf(g);
            // Removal happens after drawing, so a particle whose life has just reached 0 is still
            // shown once.
            if (particles[i].life < 0) {
                particles[i] = null;
                count--;
            }
        }
    }

    public static void spawn(int x, int y, int dx, int dy, int dz, int speed,
                             int accel, int life, int color, int kind, int delay, int gravity,
                             int spriteId) {

        // Crear partícula
        Particle p = new Particle();

        // Copiar parametros
        p.x = (short) x;
        p.y = (short) y;
        p.dx = (short) dx;
        p.dy = (short) dy;
        p.dz = (short) dz;
        p.speed = (short) speed;
        p.accel = (short) accel;
        p.life = (short) life;
        p.colour = color;
        p.kind = (short) kind;
        p.delay = (short) delay;
        p.gravity = (short) gravity;

        // Parámetros para kind

        if (p.kind == 0) { // Gravity, cross
            p.moveMode = 0;
            p.drawMode = 0;
        } else if (p.kind == 1) { // Easing, cross
            p.moveMode = 1;
            p.drawMode = 0;
        } else if (p.kind == 2) { // Gravity, number
            p.moveMode = 0;
            p.drawMode = 1;
        } else if (p.kind == 3) { // Linear, number
            p.moveMode = 2;
            p.drawMode = 1;
        } else if (p.kind == 5) { // Linear, number with third digit set
            p.moveMode = 2;
            p.drawMode = 2;
        } else if (p.kind == 6) { // Linear, number with fourth digit set
            p.moveMode = 2;
            p.drawMode = 3;
        } else if (p.kind == 4) { // Toward target coordinates, cross
            p.moveMode = 3;
            p.drawMode = 0;
        }

        p.spriteId = (byte) spriteId;

        // Incluir en la lista

        for (int i = 0; i < 60; i++) {
            if (particles[i] == null) {
                particles[i] = p;
                p = null;
                count++;
                break;
            }
        }
    }

}
