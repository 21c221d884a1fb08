package antibot.engine.color;

import java.awt.Color;

/**
 * 파랑: Config 의 "Color" 선택지입니다.
 */
public class BlueColor extends Color {
	public BlueColor() {
		super(BLUE.getRGB());
	}
}
