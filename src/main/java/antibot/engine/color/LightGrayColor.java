package antibot.engine.color;

import java.awt.Color;

/**
 * 밝은 회색: Config 의 "Color" 선택지입니다.
 */
public class LightGrayColor extends Color {
	public LightGrayColor() {
		super(LIGHT_GRAY.getRGB());
	}
}
