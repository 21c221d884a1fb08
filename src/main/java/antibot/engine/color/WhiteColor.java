package antibot.engine.color;

import java.awt.Color;

/**
 * 흰색: Config 의 "Color" 선택지입니다.
 */
public class WhiteColor extends Color {
	public WhiteColor() {
		super(WHITE.getRGB());
	}
}
