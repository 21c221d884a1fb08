package antibot.engine.color;

import java.awt.Color;

/**
 * 검정: Config 의 "Color" 선택지입니다.
 */
public class BlackColor extends Color {
	public BlackColor() {
		super(BLACK.getRGB());
	}
}
