package antibot.engine.color;

import java.awt.Color;

/**
 * 녹색: Config 의 "Color" 선택지입니다.
 */
public class GreenColor extends Color {
	public GreenColor() {
		super(GREEN.getRGB());
	}
}
