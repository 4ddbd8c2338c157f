package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 文本样式: 字体、位置和重叠判断
 */
public final class TextStyle {

    public short x = 0;
    /* 当前行顶部坐标像素位置 */
    public short y = 0;
    /* 当前行高度 */
    public short rowHeight = 0;
    /* 可见区域顶部坐标 */
    public short scrollY = 0;
    /* 可见区域高度 */
    public short lastY = 0;

    /* 字体 */
    public static Font font;
    /* 中文字符宽度(像素) */
    public static byte charWidth = 12;
    /* 行高(像素) */
    public static byte lineHeight = 12;

    public Resources icons = null;

    public TextStyle() {
        // System face, plain style, small size. Every new instance resets the shared static font.
        setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    /**
     * 判断当前行与可见区域在垂直方向上是否重叠
     */
    public final boolean isVisible() {
        // Touching at the row's bottom edge counts as overlap. For example, y 10 and rowHeight 20
        // overlap with scrollY 30.
        return scrollY <= (y + rowHeight) && y < (scrollY + lastY);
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
