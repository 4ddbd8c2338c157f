package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 文本样式: 字体、位置和重叠判断
 */
public final class TextStyle {

    public short index = 0;
    /* 左边坐标像素位置 */
    public short left = 0;
    /* 文本宽度 */
    public short width = 0;
    /* 重叠文本左边坐标 */
    public short otherLeft = 0;
    /* 重叠文本宽度 */
    public short otherWidth = 0;

    /* 字体 */
    public static Font font;
    /* 中文字符宽度(像素) */
    public static byte charWidth = 12;
    /* 行高(像素) */
    public static byte lineHeight = 12;

    Resources owner = null;

    public TextStyle() {
        // System face, plain style, small size. Every new instance resets the shared static font.
        setFont(Font.getFont(0, 0, 8));
    }

    /**
     * 判断当前文本与另一文本在水平方向上是否重叠
     */
    public final boolean overlaps() {
        // Touching at this text's right edge counts as overlap. For example, left 10 and width 20
        // overlap with otherLeft 30.
        return otherLeft <= (left + width) && left < (otherLeft + otherWidth);
    }

    /**
     * 设置字体并更新测量参数
     */
    public static void setFont(Font font) {
        TextStyle.font = font;
        // Width is measured on a CJK glyph. Both values are cast to byte.
        charWidth = (byte) font.charWidth('中');
        lineHeight = (byte) font.getHeight();
    }
}
