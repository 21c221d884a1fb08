package antibot.engine.color;

import java.awt.Color;

/**
 * 어두운 회색: Config 의 "Color" 선택지입니다.
 */
public class DarkGrayColor extends Color {
	public DarkGrayColor() {
		super(DARK_GRAY.getRGB());
	}
}
