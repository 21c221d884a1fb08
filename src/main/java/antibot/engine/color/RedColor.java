package antibot.engine.color;

import java.awt.Color;

/**
 * 빨강색: Config 의 "Color" 선택지입니다.
 */
public class RedColor extends Color {
	public RedColor() {
		super(RED.getRGB());
	}
}
