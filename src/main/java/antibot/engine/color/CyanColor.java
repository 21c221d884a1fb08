package antibot.engine.color;

import java.awt.Color;

/**
 * 남색: Config 의 "Color" 선택지입니다.
 */
public class CyanColor extends Color {
	public CyanColor() {
		super(CYAN.getRGB());
	}
}
