/*
 * Holds a small default font and byte metrics derived from it, a fixed set of tip strings, help
 * and about texts, and wrapText, which splits marked-up strings into lines. In wrapText, '$' ends
 * a line, '&' ends a line and indents the next one, and a line also breaks where its measured
 * width plus indent would exceed maxWidth. helpText and aboutText are written in the same '$'
 * markup.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextUtil {

    public static String helpText;
    public static String aboutText;

    static {
        Font.getDefaultFont();
    }

    // 预计算字体尺寸和行高
    public static final Font defaultFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * Each metric is cast to byte, so a pixel value above 127 would wrap negative.
     */
    public static final byte fontHeight = (byte) TextUtil.defaultFont.getHeight();

    /**
     * wrapText uses twice this width as the indent after an '&'.
     */
    public static final byte charWidth = (byte) TextUtil.defaultFont.charWidth('\u6211');

    // 半行高
    public static final byte halfFontHeight = (byte) (TextUtil.fontHeight >> 1);
    // 单行行高（字号+4 行距）
    public static final byte lineHeight = (byte) (TextUtil.fontHeight + 4);

    /**
     * 返回第 index 条提示
     */
    public static String getTip(int index) {
        // Any index outside 0–7, including negative ones, gets the default tip.
        switch (index) {
            case 0:
                return "Siêu spree, người ta không mong muốn khác!";
            case 1:
                return "Mua tăng gấp đôi các phôi có thể được dễ dàng giải phóng mặt bằng!";
            case 2:
                return "华丽武将参上！在聚宝阁中购买“一骑当千”，超强伤害，全屏攻击，大杀四方！";
            case 3:
                return "“神火奇兵”拥有超强的伤害与广阔的攻击范围，还在等什么？快去聚宝阁中购买吧！";
            case 4:
                return "主城防御值太少怎么办？到聚宝阁中购买“固若金汤”防御值提升一倍！";
            case 5:
                return "元宝获得太少了？快去聚宝阁中购买“积草屯粮”一次性获得2000元宝，剩余的元宝可累计到下一关使用！";
            case 6:
                return "Cánh tay đều có một vai trò khác nhau theo các đặc tính của từng người lính được đặt là giải phóng mặt bằng của vị vua";
            case 7:
                return "每一大关的武将技能各不相同，购买“一骑当千”即可全部体验！";
            default:
                return "Sự chú ý của chiến sĩ, phạm vi tấn công, và địa điểm để tối đa hóa phạm vi tấn công tối đa hiệu quả cho mỗi người lính!";
        }
    }

    /**
     * 文字自动换行
     */
    public static String[] wrapText(String text, int maxWidth) {
        // Starting both the scan and the first line at 1 means character 0 is always treated as a
        // marker and never appears in the output.
        int lineCount = 0, start = 1, indentWidth = TextUtil.charWidth * 2, indent = 0;
        Vector lines = new Vector();
        // 首字符为 & 则缩进
        if (text.charAt(0) == 38) {
            indent = indentWidth;
        }
        for (int i = 1; i < text.length(); i++) {
            // '$' closes the current line without including itself, and the next line has no
            // indent.
            if (text.charAt(i) == 36) { // 换行
                lines.addElement(text.substring(start, i));
                start = i + 1;
                indent = 0;
                lineCount++;
            } else if (text.charAt(i) == 38) { // 换行并缩进
                lines.addElement(text.substring(start, i));
                start = i + 1;
                indent = indentWidth;
                lineCount++;
            } else {
                // This measures characters start through i inclusive; on overflow the line ends
                // before i and i starts the next line, so no character is dropped.
                if (indent + TextUtil.defaultFont.substringWidth(text, start,
                        i - start + 1) > maxWidth) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                    indent = 0;
                    lineCount++;
                }
            }
        }
        // The remainder is always added, even when empty, so text ending in '$' yields a final
        // empty line.
        lines.addElement(text.substring(start));
        lineCount++;
        // lineCount rises exactly once per addElement, so it equals the vector size and every slot
        // is filled.
        String[] result = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    static {
        // Both strings begin with '$', which wrapText consumes as its leading marker, and a
        // doubled '$' produces an empty line.
        helpText = "$<操作说明>$方向键或2468键：$光标移动$数字1，3：$移动地图$确认键或5键：$确定$*键：$召唤武将（需要付费开启）$#键：$暂停、继续$左软键：系统菜单，确定$右软键：聚宝阁，返回$";
        aboutText = "$<游戏名称>$三国英雄杀-群殴传$版本：V1.00$$<游戏开发商>$示例游戏工作室$<客服电话>$000-0000-0000$<客服邮箱>$support@studio.example$$";
    }
}
