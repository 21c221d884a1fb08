package antibot.engine.color;

import java.awt.Color;

/**
 * 분홍색: Config 의 "Color" 선택지입니다.
 */
public class PinkColor extends Color {
	public PinkColor() {
		super(PINK.getRGB());
	}
}
