package antibot.engine.color;

import java.awt.Color;

/**
 * 오렌지색: Config 의 "Color" 선택지입니다.
 */
public class OrangeColor extends Color {
	public OrangeColor() {
		super(ORANGE.getRGB());
	}
}
