/*
 * Renders a numeric code as a barcode image, with the digits encoded in pairs: the first digit of
 * each pair sets five bars, the second sets the five spaces between them, and each bar or space is
 * narrow or wide. The constructor validates the layout parameters and derives bar widths and image
 * size. setText turns the input into an even-length digit string with a check digit and splits it
 * into start, middle and end captions. createImage then paints background, frame, captions and
 * bars, laying bars left to right through the shared cursor currPosition, so setText must run
 * before createImage.
 */
package palio.modules.barcode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class BarCode {

    /**
     * Indexed by digit value; each pattern lists five elements, 'W' meaning wide and any other
     * letter narrow, and every entry holds exactly two 'W', which the oneCharWidth formula in the
     * constructor relies on.
     */
    private static String[] CODES = new String[]{
            "NNWWN",
            "WNNNW",
            "NWNNW",
            "WWNNN",
            "NNWNW",
            "WNWNN",
            "NWWNN",
            "NNNWW",
            "WNNWN",
            "NWNWN"
    };

    /**
     * Inclusive bounds for the wide-to-narrow ratio enforced by checkWideToNarrow.
     */
    private static float WIDE_TO_NARROW_MIN = 2.0f;
    private static float WIDE_TO_NARROW_MAX = 3.0f;
    private static float WIDE_TO_NARROW_019 = 2.2f;

//  Parameters
    private String name;
    private int id;
    private int frameSize;
    private int narrowBarWidth;
    private float wideToNarrow;
    private int wideBarWidth;
    private int sizeBigFonts;
    private String fontNameBigFonts;
    private int fontStyleBigFonts;
    private int bigGroup;
    private int bigSpace;
    private int bigGroupSpace;
    private int sizeSmallFonts;
    private String fontNameSmallFonts;
    private int fontStyleSmallFonts;
    private int firstSmallLetterX;
    private int firstSmallLetterY;
    private int secondSmallLetterX;
    private int secondSmallLetterY;
    private int firstBigLetterX;
    private int firstBigLetterY;
    private int startQuietZone;
    private int endQuietZone;
    private int barCodeX;
    private int barCodeY;
    private int barCodeHeight;
    private int downSpaceHeight;
    private int charsNumber;
    private int startCharsNumber;
    private int endCharsNumber;
    private Color backgroundColor;
    private Color frameColor;
    private Color startSmallColor;
    private Color endSmallColor;
    private Color bigColor;
    private Color barColor;

//  Derivative parameters
    private int oneCharWidth;
    /**
     * Width of the whole bar area: start pattern, charsNumber digits and end pattern, fixed once
     * in the constructor.
     */
    private int barWidth;
    private int drawingWidth;
    private int drawingHeight;

//  Fields needed for creating image, modified during drawing graphics
    private String startSmallText;
    private String endSmallText;
    private String bigText;
    /**
     * Left edge where the next bar or space begins; every drawBar or skipped space advances it,
     * and createImage puts it back to barCodeX when done.
     */
    private int currPosition;



    /**
     * Both ends are inclusive; int arguments are widened to float, so the same check serves the
     * character counts.
     */
    private boolean checkValue(float value, float min, float max) {
        boolean result = false;
        if (value >= min && value <= max) {
            result = true;
        }
        return result;
    }

    private void checkWideToNarrow(float _wideToNarrow) throws BarCodeException {
            if (!checkValue(_wideToNarrow, WIDE_TO_NARROW_MIN, WIDE_TO_NARROW_MAX)) {
            throw new BarCodeException("WIDE_TO_NARROW should be from <2.0f, 3.0f>.");
            }
    }

    private void checkCharsNumber(int _charsNumber,
            int _startCharsNumber,
            int _endCharsNumber,
            int _bigGroup) throws BarCodeException {
        // Each caption count may range from zero, meaning no caption, up to the whole code length.
        if (!checkValue(_startCharsNumber, 0, _charsNumber)) {
            throw new BarCodeException("SMALL_CHARS_NUMBER should be from <0, " +
                        _charsNumber + ">.");
        }
        if (!checkValue(_endCharsNumber, 0, _charsNumber)) {
            throw new BarCodeException("SMALL_CHARS_NUMBER should be from <0, " +
                        _charsNumber + ">.");
        }
        if (_startCharsNumber + _endCharsNumber > _charsNumber) {
            throw new BarCodeException("SMALL_CHARS_NUMBER + END_CHARS_NUMBER should "
                    + "be less than " + _charsNumber + ".");
        }
        // Requiring at least 1 also keeps the modulo by bigGroup in drawText from dividing by
        // zero.
        if (!checkValue(_bigGroup, 1, _charsNumber - _startCharsNumber - _endCharsNumber)) {
            throw new BarCodeException("BIG_GROUP should be from <1, " +
                        (_charsNumber - _startCharsNumber - _endCharsNumber) + ">.");
        }
    }

    /**
     * Each quiet zone must be at least ten narrow widths, e.g. a narrow width of 2 needs 20 or
     * more.
     */
    private void checkQuietZones(int start, int end, int x) throws BarCodeException {
        if (start < 10 * x) {
            throw new BarCodeException("START_QUIET_ZONE should be greater "
                    + "(or equal) than " + (10 * x));
        }
        if (end < 10 * x) {
            throw new BarCodeException("END_QUIET_ZONE should be greater "
                    + "(or equal)  than " + (10 * x));
        }
    }

    /**
     * Validation runs between assignments, so any BarCodeException aborts construction and no
     * partly checked instance escapes.
     */
    public BarCode(String _name,
            int _id,
            int _frameSize,
            int _narrowBarWidth,
            float _wideToNarrow,
            int _sizeBigFonts,
            String _fontNameBigFonts,
            int _fontStyleBigFonts,
            int _bigGroup,
            int _bigSpace,
            int _bigGroupSpace,
            int _sizeSmallFonts,
            String _fontNameSmallFonts,
            int _fontStyleSmallFonts,
            int _firstSmallLetterX,
            int _firstSmallLetterY,
            int _secondSmallLetterX,
            int _secondSmallLetterY,
            int _firstBigLetterX,
            int _firstBigLetterY,
            int _endQuietZone,
            int _barCodeX,
            int _barCodeY,
            int _barCodeHeight,
            int _downSpaceHeight,
            int _charsNumber,
            int _startCharsNumber,
            int _endCharsNumber,
            Color _backgroundColor,
            Color _frameColor,
            Color _startSmallColor,
            Color _endSmallColor,
            Color _bigColor,
            Color _barColor) throws BarCodeException {

        name = _name;
        id = _id;
        frameSize = _frameSize;
        narrowBarWidth = _narrowBarWidth;
        checkWideToNarrow(_wideToNarrow);
        wideToNarrow = _wideToNarrow;
        sizeBigFonts = _sizeBigFonts;
        fontNameBigFonts = _fontNameBigFonts;
        fontStyleBigFonts = _fontStyleBigFonts;
        bigGroup = _bigGroup;
        bigSpace = _bigSpace;
        bigGroupSpace = _bigGroupSpace;
        sizeSmallFonts = _sizeSmallFonts;
        fontNameSmallFonts = _fontNameSmallFonts;
        fontStyleSmallFonts = _fontStyleSmallFonts;
        firstSmallLetterX = _firstSmallLetterX;
        firstSmallLetterY = _firstSmallLetterY;
        secondSmallLetterX = _secondSmallLetterX;
        secondSmallLetterY = _secondSmallLetterY;
        firstBigLetterX = _firstBigLetterX;
        firstBigLetterY = _firstBigLetterY;
        endQuietZone = _endQuietZone;
        barCodeX = _barCodeX;
        barCodeY = _barCodeY;
        barCodeHeight = _barCodeHeight;
        downSpaceHeight = _downSpaceHeight;
        charsNumber = _charsNumber;
        startCharsNumber = _startCharsNumber;
        endCharsNumber = _endCharsNumber;
        checkCharsNumber(_charsNumber,
                _startCharsNumber,
                _endCharsNumber,
                _bigGroup);
        backgroundColor = _backgroundColor;
        frameColor = _frameColor;
        startSmallColor = _startSmallColor;
        endSmallColor = _endSmallColor;
        bigColor = _bigColor;
        barColor = _barColor;

        // The start quiet zone is derived from where the bars begin minus the frame, e.g. barCodeX
        // 22 and frameSize 2 give 20.
        startQuietZone = barCodeX - frameSize;
        checkQuietZones(startQuietZone, endQuietZone, narrowBarWidth);
        // Rounds down, e.g. narrow 2 with ratio 2.5 gives a wide width of 5.
        wideBarWidth = (int) Math.floor(narrowBarWidth * wideToNarrow);

        // Each digit has two wide and three narrow elements, e.g. 2*5 + 3*2 = 16.
        oneCharWidth = 2 * wideBarWidth + 3 * narrowBarWidth;
        // The 6 narrow plus 1 wide covers the start pattern (four narrow) and end pattern (one
        // wide, two narrow); with six digits this is 6*16 + 12 + 5 = 113.
        barWidth = charsNumber * oneCharWidth +
                6 * narrowBarWidth + wideBarWidth;

        // Example: frame 2, quiet zones 20 and 20, bars 113 give 4 + 40 + 113 = 157 pixels.
        drawingWidth = frameSize * 2 +
                startQuietZone + endQuietZone +
                barWidth;
        drawingHeight = barCodeY + barCodeHeight + downSpaceHeight + frameSize;
        currPosition = barCodeX;
    }


    public int getId() {
        return id;
    }



//  Calculating check sum of code, that is String composed
//  of only digits.
    private String calculateCheckSum(String text) {
        String result = text;
        int checkSum = 0;
        // Digits at even indices from the left weigh 3 and the rest 1, e.g. "01234" sums 0 + 1 + 6
        // + 3 + 12 = 22.
        for (int i = 0; i < text.length(); i++) {
            int weight = 1;
            if (i % 2 == 0) {
                weight = 3;
            }
            int nextNumber = Integer.parseInt("" + text.charAt(i));
            checkSum += weight * nextNumber;
        }
        // The outer modulo turns a sum ending in 0 into check digit 0 instead of 10; for 22 it
        // appends 8, giving "012348".
        result += ((10 - (checkSum % 10)) % 10);
        return result;
    }



//  Setting text in code, that will be numbers only from 0 to 9.
//  Other chars are transformed to char code (it makes numbers).
//  Even-long text gets a leading '0' char, check sum digit is added on the end.

    public void setText(String text) throws BarCodeException {
        String newText = "";
        if(text == null) {
            throw new BarCodeException("Empty code.");
        }
        if(text.length() == 0) {
            throw new BarCodeException("Empty code.");
        }
        if(text.length() == 1) {
            throw new BarCodeException("Code should have at least 2 chars.");
        }
        // A non-digit is replaced by the decimal text of its char code, e.g. "A1" becomes "651",
        // so one input char may add several digits.
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (!Character.isDigit(character)) {
                newText += (int) character;
            } else {
                newText += character;
            }
        }
        // Padding an even-length string to odd length means the appended check digit always leaves
        // an even count, which drawBarCodes needs to read digits in pairs.
        if (newText.length() % 2 == 0) {
            newText =  "0" + newText;
        }
        newText = calculateCheckSum(newText);
        // The three substrings split the final string in order; if startCharsNumber plus
        // endCharsNumber exceeds its length, substring throws StringIndexOutOfBoundsException.
        startSmallText = newText.substring(0, startCharsNumber);
        endSmallText = newText.substring(
                newText.length() - endCharsNumber, newText.length());
        bigText = newText.substring(
                startCharsNumber, newText.length() - endCharsNumber);
        if (startSmallText == null) {
            startSmallText = "";
        }
        if (endSmallText == null) {
            endSmallText = "";
        }
        if (bigText == null) {
            bigText = "";
        }
    }



    private void drawBackground(Graphics2D g2) {
        g2.setPaint(backgroundColor);
        g2.fill(new Rectangle2D.Double(0, 0, drawingWidth, drawingHeight));
    }


    /**
     * The stroke is centred on the image border, so half of its 2*frameSize width falls outside
     * the image and frameSize pixels remain visible inside.
     */
    private void drawFrame(Graphics2D g2) {
        g2.setStroke(new BasicStroke(2 * frameSize));
        g2.setPaint(frameColor);
        g2.draw(new Rectangle2D.Double(0, 0, drawingWidth, drawingHeight));
    }

    /**
     * Draws one character at a time, stepping bigSpace to the right each time; the bigGroup
     * spacing applies to the small captions too.
     */
    private void drawText(Graphics2D g2,
            String fontName,
            int fontStyle,
            int fontSize,
            Color fontColor,
            String text,
            int startX,
            int startY) {
        Font font = new Font(fontName, fontStyle, fontSize);
        g2.setFont(font);
        g2.setPaint(fontColor);
        int position = startX;
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            // Adds bigGroupSpace before each index leaving remainder 1, e.g. with bigGroup 3
            // before indices 1, 4 and 7; with bigGroup 1 the remainder is always 0 and no gap is
            // added.
            if (i % bigGroup == 1) {
                position += bigGroupSpace;
            }
            g2.drawString("" + character, position, startY);
            position += bigSpace;
        }
    }



    private void drawStartSmallText(Graphics2D g2) {
        drawText(
                g2,
                fontNameSmallFonts,
                fontStyleSmallFonts,
                sizeSmallFonts,
                startSmallColor,
                startSmallText,
                firstSmallLetterX,
                firstSmallLetterY);
    }

    private void drawEndSmallText(Graphics2D g2) {
        drawText(
                g2,
                fontNameSmallFonts,
                fontStyleSmallFonts,
                sizeSmallFonts,
                endSmallColor,
                endSmallText,
                secondSmallLetterX,
                secondSmallLetterY);
    }


    private void drawBigText(Graphics2D g2) {
        drawText(
                g2,
                fontNameBigFonts,
                fontStyleBigFonts,
                sizeBigFonts,
                bigColor,
                bigText,
                firstBigLetterX,
                firstBigLetterY);
    }



    /**
     * Fills one bar at the cursor with the full bar height and moves the cursor past it.
     */
    private void drawBar(Graphics2D g2, int barWidth) {
        g2.setPaint(barColor);
        g2.setStroke(new BasicStroke(1));
        g2.fill(new Rectangle2D.Double(currPosition, barCodeY, barWidth, barCodeHeight));
        currPosition += barWidth;
    }

    /**
     * A white element only advances the cursor, leaving the background showing as the space.
     */
    private void drawWideBar(Graphics2D g2, boolean black) {
        if (black) {
            drawBar(g2, wideBarWidth);
        } else {
            currPosition += wideBarWidth;
        }
    }

    private void drawNarrowBar(Graphics2D g2, boolean black) {
        if (black) {
            drawBar(g2, narrowBarWidth);
        } else {
            currPosition += narrowBarWidth;
        }
    }

    /**
     * Start pattern: narrow bar, narrow space, narrow bar, narrow space, four narrow widths in
     * total.
     */
    private void drawStartCharacter(Graphics2D g2) {
        drawNarrowBar(g2, true);
        drawNarrowBar(g2, false);
        drawNarrowBar(g2, true);
        drawNarrowBar(g2, false);
    }

    /**
     * End pattern: wide bar, narrow space, narrow bar.
     */
    private void drawEndCharacter(Graphics2D g2) {
        drawWideBar(g2, true);
        drawNarrowBar(g2, false);
        drawNarrowBar(g2, true);
    }

    /**
     * Alternates bar then space five times, taking bar widths from the first digit's pattern and
     * space widths from the second's, so the pair spans 2*(2*wide + 3*narrow).
     */
    private void draw2Chars(Graphics2D g2, char black, char white) {
        int blackNumber = Integer.parseInt(black + "");
        int whiteNumber = Integer.parseInt(white + "");
        String blackString = CODES[blackNumber];
        String whiteString = CODES[whiteNumber];
        for (int i = 0; i < 5; i++) {
            if (blackString.charAt(i) == 'W') {
                drawWideBar(g2, true);
            } else {
                drawNarrowBar(g2, true);
            }
            if (whiteString.charAt(i) == 'W') {
                drawWideBar(g2, false);
            } else {
                drawNarrowBar(g2, false);
            }
        }
    }

    /**
     * Reading charAt(i + 1) relies on setText having produced an even-length string.
     */
    private void drawBarCodes(Graphics2D g2, String code) {
        drawStartCharacter(g2);
        for (int i = 0; i < code.length(); i += 2) {
            char black = code.charAt(i);
            char white = code.charAt(i + 1);
            draw2Chars(g2, black, white);
        }
        drawEndCharacter(g2);
    }



    /**
     * Until setText has run, the caption fields are null and the length checks here throw
     * NullPointerException.
     */
    public BufferedImage createImage() {
        BufferedImage result = new BufferedImage(
                drawingWidth, drawingHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = result.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        drawBackground(g2);
        drawFrame(g2);
        if (startSmallText.length() != 0) {
            drawStartSmallText(g2);
        }
        if (endSmallText.length() != 0) {
            drawEndSmallText(g2);
        }
        if (bigText.length() != 0) {
            drawBigText(g2);
        }
        // The bars encode the full string, captions included, since the three parts rejoin it in
        // their original order.
        drawBarCodes(g2, startSmallText + bigText + endSmallText);
        // Resetting the cursor lets a later call on the same instance start the bars at barCodeX
        // again.
        currPosition = barCodeX;
        return result;
    }
}
