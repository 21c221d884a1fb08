package antibot.engine.color;

import java.awt.Color;

/**
 * 노랑색: Config 의 "Color" 선택지입니다.
 */
public class YellowColor extends Color {
	public YellowColor() {
		super(YELLOW.getRGB());
	}
}
