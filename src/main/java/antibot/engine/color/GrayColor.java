package antibot.engine.color;

import java.awt.Color;

/**
 * 회색: Config 의 "Color" 선택지입니다.
 */
public class GrayColor extends Color {
	public GrayColor() {
		super(GRAY.getRGB());
	}
}
